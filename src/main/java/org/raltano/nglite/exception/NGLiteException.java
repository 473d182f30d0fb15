/*
 * Checked base exception for the library's errors, carrying only a message.
 */
package org.raltano.nglite.exception;

public class NGLiteException extends Exception {
    public NGLiteException(String message) {
        super(message);
    }
}
