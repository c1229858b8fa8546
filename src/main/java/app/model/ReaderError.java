/*
 * Immutable value that reports one failure as an error type, a numeric code and a text.
 * getSdkErrorCode interprets the number only for the OK and SDK_ERROR types.
 */
package app.model;

import sdk.model.ErrorInfo;

/**
 * The ErrorInfo of a ResultStatus: the error type, the native code and a description.
 */
public final class ReaderError implements ErrorInfo {

    private final ErrorType errorType;
    private final int errorCode;
    private final String description;

    public ReaderError(ErrorType errorType, int errorCode, String description) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The native code read as an SDK error code. Backend and HTTP codes are the server's own, so
     * they give GENERAL_ERROR.
     */
    @Override
    public ErrorCode getSdkErrorCode() {
        // For OK and SDK_ERROR the stored number is looked up with ErrorCode.fromCode. Any other
        // type, for example a backend error with code 404, gives GENERAL_ERROR whatever the number
        // is.
        if (errorType == ErrorType.OK || errorType == ErrorType.SDK_ERROR) {
            return ErrorCode.fromCode(errorCode);
        }
        return ErrorCode.GENERAL_ERROR;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Example: type SDK_ERROR, code 2 and text "x" print as "SDK_ERROR 2: x".
        return errorType + " " + errorCode + ": " + description;
    }
}
