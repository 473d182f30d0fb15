/*
 * Wraps a Model in its engine and feeds it one input container per call. The constructor turns a
 * TFLite model's buffer into an Interpreter and keeps a PyTorch Module as it is. run then reshapes
 * the input into what that engine takes and fills the output container.
 */
package nglite.internal.core;

import nglite.internal.core.data.DataContainer;
import nglite.internal.core.model.Model;

import java.nio.ByteBuffer;

import org.pytorch.IValue;
import org.pytorch.Module;
import org.raltano.nglite.exception.NGLiteException;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Runs a loaded model on its engine: a TensorFlow Lite Interpreter or a PyTorch Mobile Module.
 */
public class ModelInterpreter {
    public static class Backend {
        /**
         * Holds either an Interpreter or a Module, as chosen in the constructor.
         */
        public Object engine;
    }

    public final Model model;
    public final Backend backend = new Backend();

    // No GPU delegate ships (see createGpuFactory), so the engine runs on the CPU.
    public ModelInterpreter(Model model, ModelFactory delegate) {
        this.model = model;
        backend.engine = model.info.framework == Model.Framework.TFLITE ? new Interpreter((ByteBuffer) model.content) : model.content;
    }

    public Tensor getInputTensor(int index) {
        // Works only for TFLite; when the engine is a Module, the cast throws ClassCastException.
        return ((Interpreter) backend.engine).getInputTensor(index);
    }

    public void run(DataContainer input, DataContainer output) throws NGLiteException {
        // A TensorImage is unwrapped to its TensorBuffer so both input kinds follow one path; a
        // ByteBuffer or a ready tensor passes through unchanged.
        Object data = input.data instanceof TensorImage ? ((TensorImage) input.data).getTensorBuffer() : input.data;
        if (backend.engine instanceof Interpreter && data instanceof TensorBuffer) {
            data = ((TensorBuffer) data).getBuffer();
        } else if (data instanceof TensorBuffer) {
            data = channelFirst((TensorBuffer) data);
        }
        if (backend.engine instanceof Interpreter && data instanceof ByteBuffer) {
            ((Interpreter) backend.engine).run(data, ((TensorBuffer) output.data).getBuffer());
        } else if (backend.engine instanceof Module && data instanceof org.pytorch.Tensor) {
            float[] result = ((Module) backend.engine).forward(IValue.from((org.pytorch.Tensor) data)).toTensor().getDataAsFloatArray();
            // The output is rebuilt as a [1, n] FLOAT32 buffer sized by the result and replaces
            // whatever output.data held; TFLite instead writes into the caller's preallocated
            // buffer.
            TensorBuffer buffer = TensorBuffer.createFixedSize(new int[]{1, result.length}, DataType.FLOAT32);
            buffer.loadArray(result);
            output.data = buffer;
        } else {
            // Any other pairing, such as a Module with a ByteBuffer or a String input, ends up
            // here.
            throw new NGLiteException(model.info.framework + " can't take " + data);
        }
    }

    // An image held as [h, w, 3] reaches the module as a [1, 3, h, w] tensor.
    private static org.pytorch.Tensor channelFirst(TensorBuffer image) {
        float[] hwc = image.getFloatArray();
        int[] shape = image.getShape();
        int h = shape[shape.length - 3];
        int w = shape[shape.length - 2];
        float[] chw = new float[hwc.length];
        for (int i = 0; i < hwc.length; i++) {
            // Interleaved index i is pixel i / 3 and channel i % 3, and its planar slot is channel
            // * h * w + pixel; for h = w = 2, i = 5 (pixel 1, blue) lands at 2 * 4 + 1 = 9.
            chw[(i % 3) * h * w + i / 3] = hwc[i];
        }
        return org.pytorch.Tensor.fromBlob(chw, new long[]{1, 3, h, w});
    }
}
