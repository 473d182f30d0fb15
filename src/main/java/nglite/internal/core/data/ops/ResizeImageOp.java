package nglite.internal.core.data.ops;

import org.tensorflow.lite.support.image.ops.ResizeOp;

/**
 * Resizes an image to width x height (width first, unlike ResizeOp).
 */
public class ResizeImageOp<T> extends ResizeOp {
    public enum Interpolation { BILINEAR, NEAREST_NEIGHBOR }

    public ResizeImageOp(int width, int height, Interpolation interpolation) {
        super(height, width, ResizeMethod.valueOf(interpolation.name()));
    }
}
