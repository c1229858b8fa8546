/*
 * A checked exception carrying a message and, optionally, the underlying cause; it adds no fields
 * of its own.
 */
package errors;

/**
 * Failure of a DRM session operation (media.drm.DrmSession).
 */
public class DrmException extends Exception {

    public DrmException(String message) {
        super(message);
    }

    public DrmException(String message, Throwable cause) {
        super(message, cause);
    }
}
