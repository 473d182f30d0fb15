package nglite.internal.core.data;

import android.graphics.Bitmap;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * A model's input or output data (TensorImage, TensorBuffer, org.pytorch Tensor or ByteBuffer)
 * and the last bitmap loaded.
 */
public class DataContainer {
    public Object data;
    public Bitmap bitmap;

    public DataContainer(Object data) {
        this.data = data;
    }

    // A TensorBuffer takes the RGB values as [h, w, 3].
    public void load(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (data instanceof TensorImage) {
            ((TensorImage) data).load(bitmap);
        } else if (data instanceof TensorBuffer) {
            TensorBuffer rgb = TensorImage.fromBitmap(bitmap).getTensorBuffer();
            ((TensorBuffer) data).loadArray(rgb.getIntArray(), rgb.getShape());
        }
    }
}
