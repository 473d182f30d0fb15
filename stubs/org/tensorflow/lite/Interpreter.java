// Stand-in for the TensorFlow Lite runtime's Interpreter, whose native engine can't load on this
// JVM: it runs the plain model text of standin.PlainModel (see the README).
package org.tensorflow.lite;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import standin.PlainModel;

public class Interpreter {
    private final PlainModel model;

    public Interpreter(ByteBuffer modelBuffer) {
        byte[] text = new byte[modelBuffer.remaining()];
        modelBuffer.duplicate().get(text);
        model = new PlainModel(new String(text, StandardCharsets.UTF_8));
    }

    public Tensor getInputTensor(int index) {
        return floatTensor(1, model.height, model.width, 3);
    }

    public Tensor getOutputTensor(int index) {
        return floatTensor(1, model.classes());
    }

    // Reads the input as channel-last floats and writes the class probabilities to the output.
    public void run(Object input, Object output) {
        FloatBuffer in = ((ByteBuffer) input).rewind().asFloatBuffer();
        float[] values = new float[in.remaining()];
        in.get(values);
        ((ByteBuffer) output).rewind().asFloatBuffer().put(model.classify(values, false));
    }

    public void close() {
    }

    // A tensor of floats, of which only shape() and dataType() are asked.
    private static Tensor floatTensor(int... shape) {
        return (Tensor) Proxy.newProxyInstance(Tensor.class.getClassLoader(), new Class<?>[]{Tensor.class},
                (proxy, method, args) -> method.getName().equals("shape") ? shape : DataType.FLOAT32);
    }
}
