package nglite.internal.core.classifier;

import nglite.internal.core.ModelInterpreter;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

import org.raltano.nglite.exception.NGLiteException;

/**
 * A classifier that runs a model through its interpreter on a Bitmap.
 */
public abstract class BaseClassifier {
    protected ModelInterpreter interpreter;

    public abstract List<Recognition> recognizeImage(Bitmap bitmap) throws NGLiteException;

    public abstract int getImageSizeX();

    public abstract int getImageSizeY();

    /** One result: a label, its confidence and, where there is one, its place in the image. */
    public static class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        private final RectF location;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        @Override
        public String toString() {
            return "[" + id + "] " + title + " " + confidence + (location == null ? "" : " " + location);
        }
    }
}
