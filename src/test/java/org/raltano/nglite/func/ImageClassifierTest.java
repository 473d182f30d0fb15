/*
 * Robolectric tests that build image classifiers from packaged assets, both through the builders
 * and by hand. They check the top three titles for solid-colour bitmaps, the reported input size
 * and the log output. RED and BLUE are the expected first three titles, in order. The trim-labels
 * flag is static, so each test that depends on it sets it before building.
 */
package org.raltano.nglite.func;

import static org.junit.Assert.*;

import nglite.internal.core.ModelFactory;
import nglite.internal.core.ModelInterpreter;
import nglite.internal.core.classifier.BaseClassifier.Recognition;
import nglite.internal.core.data.DataContainer;
import nglite.internal.core.model.Model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.func.ImageClassifier.Builder;
import org.raltano.nglite.util.Logger;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImageClassifierTest {
    // The model weighs red, gray, green and blue; PT_LABELS adds a first label to drop.
    private static final String MODEL = "colors.model", LABELS = "colors.txt", PT_LABELS = "colors_pt.txt";
    private static final List<String> RED = List.of("red", "gray", "green");
    private static final List<String> BLUE = List.of("blue", "gray", "green");
    private final android.content.Context context = RuntimeEnvironment.getApplication();

    {
        // Assets are read from this packaged file, resolved against the working directory; the
        // initializer runs for every test instance.
        context.getAssets().addAssetPath(new File("target/test-assets.apk").getAbsolutePath());
    }

    private static Bitmap bitmap(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static List<String> titles(ImageClassifier<?, ?> classifier, Bitmap bitmap) throws NGLiteException {
        return classifier.recognizeImage(bitmap).stream().map(Recognition::getTitle).toList();
    }

    // Built as an app builds its own, with a 300x300 ByteBuffer or other input data.
    private ImageClassifier<?, ?> ownClassifier(Object input) throws IOException {
        Model model = ModelFactory.Companion.loadTFLiteModel(context, MODEL, Model.Task.IMAGE_CLASSIFICATION, false);
        // The [1, 4] FLOAT32 output holds one probability per label, in the order the labels are
        // listed.
        return new ImageClassifier<>(new ModelInterpreter(model, null), new DataContainer(input),
                new DataContainer(TensorBuffer.createFixedSize(new int[]{1, 4}, DataType.FLOAT32)),
                ModelFactory.Companion.createPostProcessor(), List.of("red", "gray", "green", "blue"), 300, 300);
    }

    private static String logs() {
        // log.type is the int priority, so a warning reads as "5 message", which is the form the
        // Log.WARN check below builds by concatenation.
        return ShadowLog.getLogsForTag(Logger.TAG).stream().map(log -> log.type + " " + log.msg).toList().toString();
    }

    @Test
    public void tfliteBuilderTakesInputSizeAndWarnsOfNoGpu() throws Exception {
        var classifier = Builder.generateTFLiteImageClassifier(context, MODEL, LABELS, false);
        // The input shape is [1, 24, 32, 3], so width 32 is X and height 24 is Y.
        assertEquals(32, classifier.getImageSizeX());
        assertEquals(24, classifier.getImageSizeY());
        assertTrue(logs(), logs().contains(Log.WARN + " NGLite Warning: GPU"));
        // With the graph flag off, no tensor shapes are logged.
        assertFalse(logs(), logs().contains("FLOAT32"));
    }

    @Test
    public void tfliteClassifierCropsTheCentreAndGivesTopThree() throws Exception {
        var classifier = Builder.generateTFLiteImageClassifier(context, MODEL, LABELS, false);
        Bitmap wide = bitmap(Color.BLUE, 90, 30);
        // Red fills the middle 30x30 of the 90x30 frame and blue fills both sides, so red ranking
        // first depends on the centre being kept.
        new Canvas(wide).drawBitmap(bitmap(Color.RED, 30, 30), 30, 0, null);
        assertEquals(RED, titles(classifier, wide));
    }

    @Test
    public void ptMobileTensorBuilderDropsTheFirstLabel() throws Exception {
        ImageClassifier.setShouldTrimLabels(false);
        var classifier = Builder.generatePTMobileImageClassifierByTensor(context, MODEL, PT_LABELS, false);
        assertEquals(RED, titles(classifier, bitmap(Color.RED, 224, 224)));
        // This second build is thrown away; the first classifier must still give BLUE's titles
        // afterwards.
        Builder.generatePTMobileImageClassifierByTensor(context, MODEL, PT_LABELS, false);
        assertEquals(BLUE, titles(classifier, bitmap(Color.BLUE, 224, 224)));
    }

    @Test
    public void ptMobileTensorBufferClassifierFeedsChannelFirst() throws Exception {
        ImageClassifier.setShouldTrimLabels(true);
        var classifier = Builder.generatePTMobileImageClassifierByTensorBuffer(context, MODEL, PT_LABELS, false);
        assertEquals(RED, titles(classifier, bitmap(Color.RED, 60, 60)));
        // Inputs of other sizes, both square and not, must still classify correctly.
        assertEquals(BLUE, titles(classifier, bitmap(Color.BLUE, 300, 200)));
    }

    @Test
    public void ownClassifierFillsItsByteBuffer() throws Exception {
        // 300 * 300 pixels * 3 channels * 4 bytes per float = 1,080,000 bytes, in native order so
        // that the float view reads the values in the platform's byte order.
        var classifier = ownClassifier(ByteBuffer.allocateDirect(300 * 300 * 3 * 4).order(ByteOrder.nativeOrder()));
        assertEquals(BLUE, titles(classifier, bitmap(Color.BLUE, 300, 300)));
        // A second colour on the same classifier checks that the buffer is refilled on each call
        // rather than left holding the first image.
        assertEquals(RED, titles(classifier, bitmap(Color.RED, 300, 300)));
    }

    @Test
    public void labelsAreKeptWhileTheTrimFlagIsFalse() throws Exception {
        ImageClassifier.setShouldTrimLabels(false);
        var classifier = Builder.generatePTMobileImageClassifierByTensorBuffer(context, MODEL, LABELS, false);
        // LABELS has no extra first label, so with trimming off RED comes out unshifted.
        assertEquals(RED, titles(classifier, bitmap(Color.RED, 30, 30)));
    }

    @Test
    public void graphFlagLogsTensorsAndModule() throws Exception {
        Builder.generateTFLiteImageClassifier(context, MODEL, LABELS, true);
        Builder.generatePTMobileImageClassifierByTensor(context, MODEL, PT_LABELS, true);
        // Both builds log at verbose level: the shape pair comes from the TFLite model and the
        // module line from the PyTorch build.
        assertTrue(logs(), logs().contains("input [1, 24, 32, 3] FLOAT32, output [1, 4] FLOAT32"));
        assertTrue(logs(), logs().contains("PyTorch Mobile module: colors.model"));
    }

    @Test
    public void missingAssetsAndUnusableInputsFail() throws Exception {
        assertThrows(IOException.class, () -> Builder.generateTFLiteImageClassifier(context, "missing.model", LABELS, false));
        // A String input matches neither engine path in ModelInterpreter.run, which throws
        // NGLiteException.
        assertThrows(NGLiteException.class, () -> titles(ownClassifier("pixels"), bitmap(Color.RED, 8, 8)));
    }
}
