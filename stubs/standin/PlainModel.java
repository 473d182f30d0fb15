// Stand-in model for the stand-in engines in stubs/: no real inference engine runs here, so both
// read this plain text in place of a model file (see the README).
package standin;

/**
 * "height width", then "wR wG wB" per class; the output is the softmax of weights times RGB means.
 */
public class PlainModel {
    public final int height;
    public final int width;
    private final float[][] weights;

    public PlainModel(String text) {
        String[] values = text.trim().split("\\s+");
        if (values.length < 5 || (values.length - 2) % 3 != 0) {
            throw new IllegalArgumentException("Not a plain model");
        }
        height = Integer.parseInt(values[0]);
        width = Integer.parseInt(values[1]);
        weights = new float[(values.length - 2) / 3][3];
        for (int i = 2; i < values.length; i++) {
            weights[(i - 2) / 3][(i - 2) % 3] = Float.parseFloat(values[i]);
        }
    }

    public int classes() {
        return weights.length;
    }

    public float[] classify(float[] input, boolean channelFirst) {
        float[] mean = new float[3];
        int n = input.length / 3;
        for (int i = 0; i < input.length; i++) {
            mean[channelFirst ? i / n : i % 3] += input[i] / n;
        }
        float[] out = new float[weights.length];
        float sum = 0;
        for (int k = 0; k < out.length; k++) {
            out[k] = (float) Math.exp(weights[k][0] * mean[0] + weights[k][1] * mean[1] + weights[k][2] * mean[2]);
            sum += out[k];
        }
        for (int k = 0; k < out.length; k++) {
            out[k] /= sum;
        }
        return out;
    }
}
