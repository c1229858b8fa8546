/*
 * Reports file name validation failures as a CORE_ERROR whose detail is the WRONG_PARAMETER code
 * plus the message.
 */
package app.core;

import app.sdk.ErrorCode;

/**
 * Thrown for a file name that is empty or has a negative version.
 */
public class FileNameException extends SdkException {

    public FileNameException(String message) {
        super(new SdkError(SdkError.SdkStatusCode.CORE_ERROR, new ErrorDetail(ErrorCode.WRONG_PARAMETER.getCode(), message)));
    }
}
