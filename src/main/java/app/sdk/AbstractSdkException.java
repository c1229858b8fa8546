/*
 * Abstract SdkException subclass whose constructors pass the error, and any cause, straight to
 * SdkException; getError returns the parent's value unchanged.
 */
package app.sdk;

import app.core.SdkError;
import app.core.SdkException;

public abstract class AbstractSdkException extends SdkException {

	public AbstractSdkException(SdkError sdkError) {
		super(sdkError);
	}

	public AbstractSdkException(SdkError sdkError, Throwable throwable) {
		super(sdkError, throwable);
	}

	@Override
	public SdkError getError() {
		return super.getError();
	}
}
