/*
 * Extends SdkException directly, not AbstractSdkException, so catch blocks for
 * AbstractSdkException or DetailedSdkException do not catch it.
 */
package app.sdk;

import app.core.SdkError;
import app.core.SdkException;

public class SdkFailureException extends SdkException {
    public SdkFailureException(SdkError sdkError) {
        super(sdkError);
    }

    public SdkFailureException(SdkError sdkError, Throwable throwable) {
        super(sdkError, throwable);
    }

    @Override
    public SdkError getError() {
        return super.getError();
    }
}
