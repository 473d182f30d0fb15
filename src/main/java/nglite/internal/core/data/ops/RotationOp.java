package nglite.internal.core.data.ops;

import org.tensorflow.lite.support.image.ops.Rot90Op;

/**
 * Rotates an image anticlockwise by quarter turns.
 */
public class RotationOp<T> extends Rot90Op {
    public RotationOp(int quarterTurns) {
        super(quarterTurns);
    }
}
