/*
 * Classifies bitmaps with a wrapped model interpreter and returns up to three labelled
 * recognitions. It also builds such classifiers for TensorFlow Lite and PyTorch Mobile models. The
 * nested Builder loads the model and labels, prepares input and output containers and the image
 * size, then hands them to the constructor. recognizeImage fills the input container from a bitmap
 * by a path chosen from the runtime type of its data, runs the interpreter into the output
 * container, post-processes the result and pairs scores with labels. Buffers are reused across
 * calls, and a static flag shared by all instances decides whether a PyTorch Mobile classifier
 * drops its first label once.
 */
package org.raltano.nglite.func;

import nglite.internal.core.ModelFactory;
import nglite.internal.core.ModelInterpreter;
import nglite.internal.core.classifier.BaseClassifier;
import nglite.internal.core.classifier.RecognitionComparator;
import nglite.internal.core.data.DataContainer;
import nglite.internal.core.data.ops.CropOp;
import nglite.internal.core.data.ops.DataProcessor;
import nglite.internal.core.data.ops.NormalizationOp;
import nglite.internal.core.data.ops.ResizeImageOp;
import nglite.internal.core.data.ops.RotationOp;
import nglite.internal.core.exception.GpuNotSupportedException;
import nglite.internal.core.model.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.os.Trace;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.util.Logger;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.TensorLabel;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class ImageClassifier<U extends DataContainer, V extends DataContainer> extends BaseClassifier {
    public static final Logger logger = new Logger();
    /**
     * Mutated by recognizeImage for PyTorch Mobile models, so its size can shrink by one after the
     * first call.
     */
    public List<String> labels;
    /**
     * Reused on every call; the Tensor path replaces its data with a fresh Tensor each time.
     */
    public U inputBuffer;
    public V outputBuffer;
    public DataProcessor<V> outputProcessor;
    /**
     * Target width for ResizeImageOp on the TensorImage/TensorBuffer path; the Tensor and
     * ByteBuffer paths ignore it.
     */
    public int imageSizeX;
    public int imageSizeY;
    /**
     * Static, so changing it affects every existing and future instance that has not yet trimmed.
     */
    public static boolean shouldTrimLabels = true;
    /**
     * Per-instance guard so remove(0) runs at most once, even across many recognizeImage calls.
     */
    private boolean labelsTrimmed;

    /**
     * Stores every argument by reference, so the caller's labels list is the one later trimmed;
     * note width comes before height.
     */
    public ImageClassifier(ModelInterpreter interpreter, U inputBuffer, V outputBuffer, DataProcessor<V> outputProcessor, List<String> labels, int x, int y) {
        this.interpreter = interpreter;
        imageSizeY = y;
        imageSizeX = x;
        this.inputBuffer = inputBuffer;
        this.outputBuffer = outputBuffer;
        this.labels = labels;
        this.outputProcessor = outputProcessor;
    }

    /**
     * Returns the value it set.
     */
    public static boolean setShouldTrimLabels(boolean flag){
        shouldTrimLabels = flag;
        return flag;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) throws NGLiteException {
        // Logs this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage");

        Trace.beginSection("loadImage");
        long startTime = SystemClock.uptimeMillis();

        // Loads the bitmap into the input buffer.
        inputBuffer.load(bitmap);

        // Creates processor for the TensorImage.
        int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());

        // Builds a new processor on each call: crop, nearest-neighbour resize to imageSizeX x
        // imageSizeY, no rotation, then normalisation by 127.5 and 127.5.
        if (inputBuffer.data instanceof TensorImage || inputBuffer.data instanceof TensorBuffer) {
            new DataProcessor.Builder<U>()
                    .add(new CropOp<>(cropSize, cropSize))
                    .add(new ResizeImageOp<>(imageSizeX, imageSizeY, ResizeImageOp.Interpolation.NEAREST_NEIGHBOR))
                    .add(new RotationOp<>(0))
                    .add(new NormalizationOp<>(127.5f, 127.5f))
                    .build().process(inputBuffer);
        } else if (inputBuffer.data instanceof Tensor) {

            // Fixed at 224x224, so the Tensor built by the Builder only serves the instanceof
            // check on the first call; each call swaps in a new Tensor.
            FloatBuffer buffer = Tensor.allocateFloatBuffer(3*224*224);
            // Reads a 224x224 region from the bitmap's top-left corner, so the bitmap must be at
            // least that large, and applies torchvision's RGB mean and standard deviation.
            TensorImageUtils.bitmapToFloatBuffer(inputBuffer.bitmap, 0, 0, 224, 224, TensorImageUtils.TORCHVISION_NORM_MEAN_RGB, TensorImageUtils.TORCHVISION_NORM_STD_RGB, buffer, 0);
            inputBuffer.data = Tensor.fromBlob(buffer, new long[]{1, 3, 224, 224});
        } else if (inputBuffer.data instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) (inputBuffer.data);
            Bitmap inputBitmap = inputBuffer.bitmap;

            // The loops read intValues as rows of 300, so the bitmap is expected to be exactly
            // 300x300; getPixels writes width times height ints, which must fit in the 90000-entry
            // array.
            int IMAGE_SIZE = 300;
            int[] intValues = new int[IMAGE_SIZE * IMAGE_SIZE];

            inputBitmap.getPixels(intValues, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

            // Writing restarts at position 0 each call; the buffer needs room for 300*300*3 =
            // 270000 floats.
            buffer.rewind();
            for (int i = 0; i < IMAGE_SIZE; ++i) {
                for (int j = 0; j < IMAGE_SIZE; ++j) {
                    int pixelValue = intValues[i * IMAGE_SIZE + j];

                    // Takes red, green and blue from the ARGB int and maps 0..255 to -1..1; alpha
                    // is dropped. For 0xFF8040: red 255 gives 1.0, green 128 gives about 0.0039,
                    // blue 64 gives about -0.498.
                    buffer.putFloat((((pixelValue >>  16) & 0xFF) - 127.5f) / 127.5f);
                    buffer.putFloat((((pixelValue >>  8) & 0xFF) - 127.5f) / 127.5f);
                    buffer.putFloat(((pixelValue & 0xFF) - 127.5f) / 127.5f);
                }
            }
        }


        long endTime = SystemClock.uptimeMillis();
        Trace.endSection();
        logger.v("Timecost to load the image: " + (endTime - startTime));

        // Runs the inference call.
        Trace.beginSection("runInference");
        startTime = SystemClock.uptimeMillis();
        // The interpreter reads the input container and writes into the output container, which is
        // then post-processed below.
        interpreter.run(inputBuffer, outputBuffer);
        endTime = SystemClock.uptimeMillis();
        Trace.endSection();
        logger.v("Timecost to run model inference: " + (endTime - startTime));

        // remove(0) permanently drops the first label from this classifier, once, while the static
        // flag shared by every instance is true.
        if(interpreter.model.info.framework == Model.Framework.PT_MOBILE && shouldTrimLabels && !labelsTrimmed){
            // Once removed, the label stays gone even if the static flag is later set back to
            // false.
            labels.remove(0);
            labelsTrimmed = true;
        }

        // Gets the map of label and probability.
        Map<String, Float> labeledProbability =
                new TensorLabel(labels, (TensorBuffer) outputProcessor.process(outputBuffer).data)
                        .getMapWithFloatValue();
        // Closes the outer recognizeImage trace section, so the ranking below is not traced.
        Trace.endSection();

        // Gets top-k results.
        int MAX_RESULTS = 3;

        // The capacity is only an initial size; every label is added, and the order comes from
        // RecognitionComparator.
        PriorityQueue<Recognition> pq =
                new PriorityQueue<Recognition>(MAX_RESULTS, new RecognitionComparator());

        // Labels are map keys, so duplicate label names collapse into a single entry.
        for (Map.Entry<String, Float> entry : labeledProbability.entrySet()) {
            // The label serves as both id and title; the location is null.
            pq.add(new Recognition("" + entry.getKey(), entry.getKey(), entry.getValue(), null));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // Caps polling at the queue size, so two labels give two results and a thousand labels
        // give three.
        int recognitionsSize = Math.min(pq.size(), MAX_RESULTS);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }

        return recognitions;

    }

    @Override
    public int getImageSizeX() {
        // Set at construction; the TFLite builder takes it from the input tensor shape, the
        // PyTorch builders use 224.
        return imageSizeX;
    }

    @Override
    public int getImageSizeY() {
        return imageSizeY;
    }

    @Keep
    static public class Builder{
        static public ImageClassifier generateTFLiteImageClassifier(@NonNull Context context, @NonNull String ModelName, @NonNull String labelName, @NonNull boolean enableGraphVisualization) throws NGLiteException, IOException {
            Model model = ModelFactory.Companion.loadTFLiteModel(context, ModelName, Model.Task.IMAGE_CLASSIFICATION, enableGraphVisualization);
            ModelFactory delegate = null;

            // 尝试使用GPU
            try{
                // If this throws, the delegate stays null and the interpreter gets no GPU
                // delegate.
                delegate = ModelFactory.Companion.createGpuFactory();
            }
            catch (GpuNotSupportedException exception) {
                // 不支持GPU时，使用CPU
                exception.printStackTrace();
                logger.w("NGLite Warning: GPU is not supported by the current version of TensorFlow Lite.");
            }
            ModelInterpreter tfInterpreter = new ModelInterpreter(model, delegate);

            // ------------------------------- 输入接口 -----------------------------------

            // 返回的数组为 [1, height, width, 3]

            int[] shape = tfInterpreter.getInputTensor(0).shape();
            // For an input shape of [1, 224, 224, 3], both sizes become 224.
            int imageSizeY = shape[1];
            int imageSizeX = shape[2];
            // The input TensorImage takes the model's own input data type, so the TensorImage path
            // is used at recognition.
            DataType imageDataType = tfInterpreter.getInputTensor(0).dataType();

            // 为输入数据分配空间
            TensorImage inputImageBuffer = new TensorImage(imageDataType);

            // 创建Input接口
            DataContainer inputBuffer = new DataContainer(inputImageBuffer);

            // ------------------------------- 输出接口 -----------------------------------

            int probabilityTensorIndex = 0;
            org.tensorflow.lite.Tensor probabilityTensor;
            // The backend engine is cast to a TensorFlow Lite Interpreter only for a TFLITE model.
            if(tfInterpreter.model.info.framework != Model.Framework.TFLITE){
                probabilityTensor = null;
            } else {
                // The shape of output tensor 0 sizes the fixed output buffer, which is always
                // allocated as FLOAT32.
                probabilityTensor = ((Interpreter) tfInterpreter.backend.engine).getOutputTensor(probabilityTensorIndex);
            }

            /** Output probability TensorBuffer. */
            TensorBuffer outputProbabilityBuffer = TensorBuffer.createFixedSize(probabilityTensor.shape(), DataType.FLOAT32);

            // 创建Output接口
            DataContainer outputBuffer = new DataContainer(outputProbabilityBuffer);

            // 图像后处理接口
            DataProcessor outputProcessor = ModelFactory.Companion.createPostProcessor();

            // FileUtil.loadLabels reads the named asset, one label per line.
            List<String> labels = FileUtil.loadLabels(context,labelName);

            // Raw types are used, so the input and output container types are not checked here.
            return new ImageClassifier(tfInterpreter, inputBuffer, outputBuffer, outputProcessor, labels, imageSizeX, imageSizeY);
        }

        /**
         * Yields a classifier whose input holds a Tensor, so recognizeImage takes the 224x224
         * torchvision path.
         */
        static public ImageClassifier generatePTMobileImageClassifierByTensor(@NonNull Context context, @NonNull String ModelName, @NonNull String labelName, @NonNull boolean enableGraphVisualization) throws NGLiteException, IOException {
            // Resets the shared static flag so this classifier's first recognizeImage call drops
            // the first label. generatePTMobileImageClassifierByTensorBuffer leaves the flag as it is.
            setShouldTrimLabels(true);
            Model model = ModelFactory.Companion.loadPTMobileModel(context, ModelName, Model.Task.IMAGE_CLASSIFICATION, enableGraphVisualization);
            // No delegate is passed for PyTorch Mobile models.
            ModelInterpreter ptInterpreter = new ModelInterpreter(model, null);

            // ------------------------------- 输入接口 -----------------------------------

            final int SIZE = 224;

            // 3*224*224 = 150528 floats, one plane per colour channel.
            FloatBuffer buffer = Tensor.allocateFloatBuffer(3*SIZE*SIZE);

            // Shape 1x3x224x224 matches the buffer length exactly.
            Tensor tensor  = Tensor.fromBlob(buffer, new long[]{1, 3, SIZE, SIZE});

            DataContainer inputBuffer = new DataContainer(tensor);

            // ------------------------------- 输出接口 -----------------------------------
            TensorBuffer outputProbabilityBuffer = TensorBuffer.createFixedSize(new int[]{0}, DataType.FLOAT32);

            // 创建Output接口
            DataContainer outputBuffer = new DataContainer(outputProbabilityBuffer);

            // 图像后处理接口
            DataProcessor outputProcessor = ModelFactory.Companion.createPostProcessor();

            List<String> labels = FileUtil.loadLabels(context,labelName);

            // Reports 224x224, which matches the size hard-coded in the Tensor path.
            return new ImageClassifier(ptInterpreter, inputBuffer, outputBuffer, outputProcessor, labels, SIZE, SIZE);
        }

        /**
         * Yields a classifier whose input holds a TensorBuffer, so recognizeImage uses the crop,
         * resize and normalisation pipeline at 224x224. If setShouldTrimLabels(false) ran earlier,
         * this classifier keeps its first label.
         */
        static public ImageClassifier generatePTMobileImageClassifierByTensorBuffer(@NonNull Context context, @NonNull String ModelName, @NonNull String labelName, @NonNull boolean enableGraphVisualization) throws NGLiteException, IOException {
            Model model = ModelFactory.Companion.loadPTMobileModel(context, ModelName, Model.Task.IMAGE_CLASSIFICATION, enableGraphVisualization);
            ModelInterpreter ptInterpreter = new ModelInterpreter(model, null);

            // ------------------------------- 输入接口 -----------------------------------

            final int SIZE = 224;


            // A dynamic buffer has no fixed shape yet; it takes its shape from the data later
            // loaded into it.
            TensorBuffer inputImageBuffer = TensorBuffer.createDynamic(DataType.FLOAT32);

            DataContainer inputBuffer = new DataContainer(inputImageBuffer);

            // ------------------------------- 输出接口 -----------------------------------
            TensorBuffer outputProbabilityBuffer = TensorBuffer.createFixedSize(new int[]{0}, DataType.FLOAT32);

            // 创建Output接口
            DataContainer outputBuffer = new DataContainer(outputProbabilityBuffer);

            // 图像后处理接口
            DataProcessor outputProcessor = ModelFactory.Companion.createPostProcessor();

            List<String> labels = FileUtil.loadLabels(context,labelName);

            // The output buffer passed here starts with shape {0} and holds no elements until
            // inference writes to it.
            return new ImageClassifier(ptInterpreter, inputBuffer, outputBuffer, outputProcessor, labels, SIZE, SIZE);
        }
    }
}
