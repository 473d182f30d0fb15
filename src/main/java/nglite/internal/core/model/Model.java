package nglite.internal.core.model;

/**
 * A loaded model: what it is (info) and its content, the mapped file of a TensorFlow Lite model
 * or a PyTorch Mobile Module.
 */
public class Model {
    public enum Framework { TFLITE, PT_MOBILE }

    public enum Task { IMAGE_CLASSIFICATION }

    public static class Info {
        public Framework framework;
        public Task task;
    }

    public final Info info = new Info();
    public final Object content;

    public Model(Framework framework, Task task, Object content) {
        info.framework = framework;
        info.task = task;
        this.content = content;
    }
}
