/*
 * Carries an SdkError and uses its detail description as the exception message.
 */
package app.core;

/**
 * Base of the engine's exceptions; carries an SdkError.
 */
public class SdkException extends Exception {

    private final SdkError error;

    public SdkException(SdkError error) {
        super(describe(error));
        this.error = error;
    }

    public SdkException(SdkError error, Throwable cause) {
        super(describe(error), cause);
        this.error = error;
    }

    private static String describe(SdkError error) {
        // A null error or a null detail leaves the message null instead of throwing.
        return error == null || error.getDetail() == null ? null : error.getDetail().getDescription();
    }

    public SdkError getError() {
        return error;
    }
}
