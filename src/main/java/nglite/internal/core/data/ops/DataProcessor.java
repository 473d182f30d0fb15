/*
 * Applies a chain of TFLite support ops to whichever form a container holds. The builder sorts
 * each op: image ops go only to an ImageProcessor, tensor ops go to both processors, and any image
 * op drops the TensorProcessor. process then picks a path by the data's type and writes the result
 * back into the same container.
 */
package nglite.internal.core.data.ops;

import nglite.internal.core.data.DataContainer;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.Operator;
import org.tensorflow.lite.support.common.TensorOperator;
import org.tensorflow.lite.support.common.TensorProcessor;
import org.tensorflow.lite.support.image.ImageOperator;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Runs ops on a container's TensorImage or TensorBuffer and leaves the result in its data.
 */
public class DataProcessor<T extends DataContainer> {
    private final ImageProcessor images;
    // Null with image ops: a TensorBuffer then holds an image.
    private final TensorProcessor tensors;

    private DataProcessor(Builder<T> builder) {
        images = builder.images.build();
        tensors = builder.imageOps ? null : builder.tensors.build();
    }

    public T process(T container) {
        if (container.data instanceof TensorImage) {
            container.data = images.process((TensorImage) container.data);
        } else if (container.data instanceof TensorBuffer && tensors != null) {
            container.data = tensors.process((TensorBuffer) container.data);
        } else if (container.data instanceof TensorBuffer) {
            // The image ops work on a Bitmap, which only a UINT8 image gives.
            TensorImage image = new TensorImage(DataType.UINT8);
            // createFrom converts the values to UINT8, so floats are cast; the buffer must have a
            // shape TensorImage accepts as an image, such as [h, w, 3].
            image.load(TensorBuffer.createFrom((TensorBuffer) container.data, DataType.UINT8));
            container.data = images.process(image).getTensorBuffer();
        }
        // Data of any other type, such as a ByteBuffer or a PyTorch tensor, comes back untouched.
        return container;
    }

    public static class Builder<T extends DataContainer> {
        private final ImageProcessor.Builder images = new ImageProcessor.Builder();
        private final TensorProcessor.Builder tensors = new TensorProcessor.Builder();
        private boolean imageOps;

        public Builder<T> add(Operator<?> op) {
            if (op instanceof ImageOperator) {
                images.add((ImageOperator) op);
                imageOps = true;
            } else {
                // Tensor ops also join the image chain in their order, so they run on a
                // TensorImage as well; an Operator of neither kind fails this cast.
                images.add((TensorOperator) op);
                tensors.add((TensorOperator) op);
            }
            return this;
        }

        public DataProcessor<T> build() {
            return new DataProcessor<>(this);
        }
    }
}
