/*
 * Builds Model objects from asset files for the two engines, and the default post-processor for
 * classifier output. A TensorFlow Lite model keeps the memory-mapped file as its content, and
 * ModelInterpreter creates its Interpreter later. A PyTorch Mobile model is loaded into a Module
 * here. The graph flag only adds verbose logging, and asking for a GPU factory always throws
 * GpuNotSupportedException.
 */
package nglite.internal.core;

import nglite.internal.core.data.DataContainer;
import nglite.internal.core.data.ops.DataProcessor;
import nglite.internal.core.data.ops.NormalizationOp;
import nglite.internal.core.exception.GpuNotSupportedException;
import nglite.internal.core.model.Model;

import android.content.Context;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.Arrays;

import org.pytorch.LiteModuleLoader;
import org.raltano.nglite.util.Logger;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.support.common.FileUtil;

/**
 * Loads models from an app's assets. Called as ModelFactory.Companion.x(...).
 */
public class ModelFactory {
    private static final Logger logger = new Logger();

    public static class Companion {
        public static Model loadTFLiteModel(Context context, String name, Model.Task task, boolean graphFlag) throws IOException {
            // Throws IOException when the asset is missing or can't be mapped, before anything is
            // logged.
            MappedByteBuffer buffer = FileUtil.loadMappedFile(context, name);
            if (graphFlag) {
                // A short-lived Interpreter used only to read the tensor shapes; it is closed at
                // once, and the buffer, not this engine, goes into the Model.
                Interpreter engine = new Interpreter(buffer);
                Tensor in = engine.getInputTensor(0);
                Tensor out = engine.getOutputTensor(0);
                logger.v("TFLite input " + Arrays.toString(in.shape()) + " " + in.dataType() + ", output " + Arrays.toString(out.shape()) + " " + out.dataType());
                engine.close();
            }
            return new Model(Model.Framework.TFLITE, task, buffer);
        }

        public static Model loadPTMobileModel(Context context, String name, Model.Task task, boolean graphFlag) {
            if (graphFlag) {
                logger.v("PyTorch Mobile module: " + name);
            }
            return new Model(Model.Framework.PT_MOBILE, task, LiteModuleLoader.loadModuleFromAsset(context.getAssets(), name));
        }

        public static ModelFactory createGpuFactory() throws GpuNotSupportedException {
            throw new GpuNotSupportedException("No GPU delegate in this build");
        }

        // The output passes as float probabilities.
        public static DataProcessor<DataContainer> createPostProcessor() {
            // Mean 0 and std 1 leave each value unchanged, so the engine's probabilities pass
            // through as they are.
            return new DataProcessor.Builder<DataContainer>().add(new NormalizationOp<>(0, 1)).build();
        }
    }
}
