// Stand-in for PyTorch Mobile's native peer, whose libpytorch_jni_lite can't load on this JVM: it
// runs the plain model text of standin.PlainModel (see the README).
package org.pytorch;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import standin.PlainModel;

class LiteNativePeer implements INativePeer {
    private final PlainModel model;

    LiteNativePeer(String assetName, Object assetManager, Device device) {
        try (InputStream in = ((AssetManager) assetManager).open(assetName)) {
            model = new PlainModel(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void resetNative() {
    }

    // Takes a channel-first [1, 3, h, w] tensor and gives a [1, classes] one.
    public IValue forward(IValue... inputs) {
        float[] probabilities = model.classify(inputs[0].toTensor().getDataAsFloatArray(), true);
        return IValue.from(Tensor.fromBlob(probabilities, new long[]{1, probabilities.length}));
    }

    public IValue runMethod(String methodName, IValue... inputs) {
        throw new UnsupportedOperationException(methodName);
    }
}
