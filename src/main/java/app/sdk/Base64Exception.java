/*
 * Base64 encode or decode failure carrying its SdkError and, optionally, the underlying cause.
 */
package app.sdk;

import app.core.SdkError;

/**
 * Thrown when a value cannot be base64 encoded or decoded.
 */
public class Base64Exception extends AbstractSdkException {

	public Base64Exception(SdkError sdkError) {
		super(sdkError);
	}

	public Base64Exception(SdkError sdkError, Throwable throwable) {
		super(sdkError, throwable);
	}
}
