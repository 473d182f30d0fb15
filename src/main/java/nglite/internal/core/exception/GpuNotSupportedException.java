/*
 * Checked NGLiteException thrown when a GPU delegate is asked for, as createGpuFactory always
 * does.
 */
package nglite.internal.core.exception;

import org.raltano.nglite.exception.NGLiteException;

public class GpuNotSupportedException extends NGLiteException {
    public GpuNotSupportedException(String message) {
        super(message);
    }
}
