package nglite.internal.core.data.ops;

import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp;

/**
 * Crops (or pads) an image about its centre to height x width.
 */
public class CropOp<T> extends ResizeWithCropOrPadOp {
    public CropOp(int height, int width) {
        super(height, width);
    }
}
