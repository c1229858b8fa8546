/*
 * A concrete AbstractSdkException that also keeps a caller-supplied message string in a
 * package-visible field, while the error and any cause go to the parent.
 */
package app.sdk;

import app.core.SdkError;

public class DetailedSdkException extends AbstractSdkException {

	String message;

	public DetailedSdkException(SdkError sdkError, String message) {
		super(sdkError);
		this.message = message;
	}

	public DetailedSdkException(SdkError sdkError, String message, Throwable throwable) {
		super(sdkError, throwable);
		this.message = message;
	}

	@Override
	public SdkError getError() {
		return super.getError();
	}
}
