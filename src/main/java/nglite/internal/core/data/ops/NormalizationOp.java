package nglite.internal.core.data.ops;

import org.tensorflow.lite.support.common.ops.NormalizeOp;

/**
 * Maps each value x to (x - mean) / std.
 */
public class NormalizationOp<T> extends NormalizeOp {
    public NormalizationOp(float mean, float std) {
        super(mean, std);
    }
}
