package nglite.internal.core.classifier;

import java.util.Comparator;

/**
 * Orders recognitions by confidence, highest first.
 */
public class RecognitionComparator implements Comparator<BaseClassifier.Recognition> {
    @Override
    public int compare(BaseClassifier.Recognition a, BaseClassifier.Recognition b) {
        // The arguments are swapped to sort in descending order; a null confidence fails on
        // unboxing with NullPointerException.
        return Float.compare(b.getConfidence(), a.getConfidence());
    }
}
