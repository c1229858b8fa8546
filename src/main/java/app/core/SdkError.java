/*
 * Pairs an engine error's origin, the status code, with its detail. Both are immutable.
 */
package app.core;

/**
 * An engine error: where it came from (the status code) and its detail. The detail code is an
 * app.sdk.ErrorCode for CORE_ERROR, an app.plugin.ErrorCode for PLUGIN_ERROR, an
 * app.backend.BackendError for BACKEND_ERROR, and the server's code for the two remote kinds.
 */
public final class SdkError {

    public enum SdkStatusCode {
        OK,
        GENERAL_ERROR,
        CORE_ERROR,
        PLUGIN_ERROR,
        BACKEND_ERROR,
        BACKEND_HTTP_ERROR,
        BACKEND_REMOTE_ERROR
    }

    private final SdkStatusCode statusCode;
    private final ErrorDetail detail;

    public SdkError(SdkStatusCode statusCode, ErrorDetail detail) {
        this.statusCode = statusCode;
        this.detail = detail;
    }

    public SdkStatusCode getStatusCode() {
        return statusCode;
    }

    public ErrorDetail getDetail() {
        return detail;
    }

    public boolean isSuccess() {
        // Only the status code decides success. An OK error with a non-zero detail still counts as
        // success.
        return statusCode == SdkStatusCode.OK;
    }

    @Override
    public String toString() {
        // For example, BACKEND_ERROR with detail 7 "timeout" prints "BACKEND_ERROR 7 timeout", and
        // a null detail prints "null".
        return statusCode + " " + detail;
    }
}
