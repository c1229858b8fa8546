/*
 * Builds SdkError values for core and backend failures and turns exceptions back into them.
 * createErrorWithCause and createDefaultError only shape the description before delegating to
 * createError, which also builds the WRONG_PARAMETER errors that the base64 helpers throw as
 * Base64Exception.
 */
package app.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import app.backend.BackendError;

import app.core.ErrorDetail;
import app.core.SdkError;
import app.core.SdkException;

/**
 * Builds SdkError values and the base64 forms the plugin is configured with.
 */
public final class ErrorFactory {

	private ErrorFactory() {
	}

	/**
	 * A core error with the code and description; ErrorCode.OK gives a success.
	 */
	public static SdkError createError(ErrorCode code, String message) {
		// Only ErrorCode.OK yields status OK; every other code, GENERAL_ERROR included, becomes
		// CORE_ERROR, with the numeric code kept in the detail (FILE_NOT_FOUND gives detail code
		// 21).
		SdkError.SdkStatusCode status = code == ErrorCode.OK ? SdkError.SdkStatusCode.OK : SdkError.SdkStatusCode.CORE_ERROR;
		return new SdkError(status, new ErrorDetail(code.getCode(), message));
	}

	/**
	 * As createError, with the cause's message appended to the description.
	 */
	public static SdkError createErrorWithCause(ErrorCode code, String message, Throwable cause) {
		String description = message;
		// A null cause, or a null or empty cause message, leaves the description as given;
		// otherwise "read failed" with cause message "timeout" becomes "read failed: timeout".
		if (cause != null && cause.getMessage() != null && cause.getMessage().length() > 0) {
			description = message + ": " + cause.getMessage();
		}
		return createError(code, description);
	}

	/**
	 * As createError, described by the code's name.
	 */
	public static SdkError createDefaultError(ErrorCode code) {
		return createError(code, code.name());
	}

	/**
	 * A backend error, ready to throw.
	 */
	public static SdkException create(BackendError error, String message) {
		return new SdkException(new SdkError(SdkError.SdkStatusCode.BACKEND_ERROR, new ErrorDetail(error.getCode(), message)));
	}

	/**
	 * An SdkException's own error; any other exception becomes the given status with a general
	 * error detail.
	 */
	public static SdkError fromException(SdkError.SdkStatusCode code, Exception e) {
		// The status argument is ignored when the exception already carries an error; an
		// SdkException whose error is null falls through and is wrapped like any other exception.
		if (e instanceof SdkException && ((SdkException) e).getError() != null) {
			return ((SdkException) e).getError();
		}
		// A null exception or one with no message still yields an error, described as "GENERAL
		// ERROR".
		String description = (e != null && e.getMessage() != null && e.getMessage().length() > 0) ? e.getMessage() : "GENERAL ERROR";
		return new SdkError(code, new ErrorDetail(BackendError.GENERAL_ERROR.getCode(), description));
	}

	/**
	 * The UTF-8 bytes of the value, base64 encoded.
	 */
	public static byte[] encodeBase64(String value) throws Base64Exception {
		if (value == null) {
			throw new Base64Exception(createError(ErrorCode.WRONG_PARAMETER, "value to encode is null"));
		}
		return Base64.encode(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * The device id is the backend's base64 string; this gives its bytes.
	 */
	public static byte[] toDeviceIdBytes(String deviceId) throws Base64Exception {
		if (deviceId == null) {
			throw new Base64Exception(createError(ErrorCode.WRONG_PARAMETER, "device id is null"));
		}
		try {
			// Malformed input makes android.util.Base64 throw IllegalArgumentException, which is
			// rethrown below as Base64Exception with WRONG_PARAMETER and the original as cause.
			return Base64.decode(deviceId, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new Base64Exception(createErrorWithCause(ErrorCode.WRONG_PARAMETER, "device id is not base64", e), e);
		}
	}
}
