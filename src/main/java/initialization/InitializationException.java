/*
 * Passes the SdkError that describes the invalid parameter unchanged to SdkException.
 */
package initialization;

import app.core.SdkError;
import app.core.SdkException;

/**
 * Thrown by SdkBackend.initialize when its parameters are invalid.
 */
public class InitializationException extends SdkException {

    public InitializationException(SdkError error) {
        super(error);
    }
}
