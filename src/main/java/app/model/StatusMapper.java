/*
 * Turns exceptions and SdkError values into OperationResult objects for callers. fromThrowable
 * keeps the error inside an SdkException and wraps any other throwable in a GENERAL_ERROR SdkError
 * built from its message, then hands it to fromSdkStatus. fromSdkStatus takes the error's status
 * code and detail code, picks an ErrorInfo type and numeric code, builds a ReaderError with the
 * detail's description and wraps it with the caller's ResultCode in a ResultStatus. The caller's
 * ResultCode is passed through unchanged, so whether the result counts as OK depends on it and not
 * on the mapping.
 */
package app.model;

import app.backend.BackendError;
import app.core.ErrorDetail;
import app.core.SdkError;
import app.core.SdkException;
import app.plugin.ErrorCode;
import sdk.model.ErrorInfo;
import sdk.model.OperationResult;
import sdk.model.ResultCode;

public abstract class StatusMapper {
    
    /**
     * t must not be null. An empty or null message becomes "GENERAL ERROR" and the detail code is
     * always 1, so an exception with message "timeout" becomes GENERAL_ERROR with detail (1,
     * "timeout").
     */
    public static OperationResult fromThrowable(ResultCode code, Throwable t) {
        SdkError sdkError;
        if (t instanceof SdkException) sdkError = ((SdkException)t).getError();
        else {
            String desc = (t.getMessage() != null && t.getMessage().length() > 0) ? t.getMessage() : "GENERAL ERROR";
            ErrorDetail detail = new ErrorDetail(1,desc);
            sdkError = new SdkError(SdkError.SdkStatusCode.GENERAL_ERROR, detail);
        }
        return fromSdkStatus(code, sdkError);
    }

    public static OperationResult fromSdkStatus(ResultCode code, SdkError status) {
        // These defaults apply unless a branch changes them. Any detail value that an inner switch
        // does not list keeps the GENERAL_ERROR code.
        ErrorInfo.ErrorType type = ErrorInfo.ErrorType.OK; ErrorInfo.ErrorCode errCode = ErrorInfo.ErrorCode.GENERAL_ERROR;
        int nativeCode = errCode.getCode();
        // Both status and its detail must be non-null, because the detail is read in several
        // branches and again after the switch.
        switch (status.getStatusCode()) {
            case OK:
                type = ErrorInfo.ErrorType.OK; errCode = ErrorInfo.ErrorCode.OK;
                nativeCode=errCode.getCode(); break;
            // Plugin errors decode the detail code through ErrorCode.fromCode and translate six
            // values. Every other value keeps GENERAL_ERROR.
            case PLUGIN_ERROR:
                type = ErrorInfo.ErrorType.SDK_ERROR;
                ErrorCode eCode = ErrorCode.fromCode(status.getDetail().getCode());
                switch (eCode) {
                    case INTERFACE_OVERLOAD:errCode=ErrorInfo.ErrorCode.RF_INTERFACE_OVERLOAD;
                        break;
                    case CONNECTION_FAILED_TIMEOUT:errCode=ErrorInfo.ErrorCode.CONNECTION_FAILED_TIMEOUT;
                        break;
                    case CONNECTION_FAILED_ABORTED_BY_APP:errCode= ErrorInfo.ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP;
                        break;
                    case LC_MESSAGE_QUEUE_FULL:errCode=ErrorInfo.ErrorCode.LC_MESSAGE_QUEUE_FULL;
                        break;
                    case LC_SERVICE0_QUEUE_FULL:errCode=ErrorInfo.ErrorCode.PASSWORD_QUEUE_FULL;
                        break;
                    case FILE_NOT_FOUND:errCode=ErrorInfo.ErrorCode.NEON_FILE_NOT_FOUND;
                        break;
                }
                nativeCode = errCode.getCode();
                break;
            // An invalid-parameters error maps to a configuration error, and five response or
            // transport problems map to a communication error. OK, GENERAL_ERROR,
            // UNKNOWN_OPERATION and any unlisted value keep GENERAL_ERROR.
            case BACKEND_ERROR:
                type = ErrorInfo.ErrorType.SDK_ERROR;
                BackendError bCode = BackendError.fromCode(status.getDetail().getCode());
                switch (bCode) {
                    case OK:
                    case GENERAL_ERROR:
                    case UNKNOWN_OPERATION:
                        break;
                    case INVALID_BACKEND_PARAMETERS:
                        errCode = ErrorInfo.ErrorCode.BACKEND_CONFIGURATION_ERROR;
                        break;
                    case INVALID_RESPONSE:
                    case HTTP_NETWORK_PROBLEM:
                    case HTTP_SSL_PROBLEM:
                    case HTTP_TIMEOUT:
                    case HTTP_SSL_PINNING:
                        errCode = ErrorInfo.ErrorCode.BACKEND_COMMUNICATION_ERROR;
                        break;
                }
                nativeCode = errCode.getCode();
                break;
            // For example, a detail code that decodes to WRONG_FILE_STATE gives type SDK_ERROR
            // with the NEON_FILE_IN_WRONG_STATE code. The five values grouped first, and any
            // unlisted value, keep GENERAL_ERROR.
            case CORE_ERROR:
                type = ErrorInfo.ErrorType.SDK_ERROR;
                app.sdk.ErrorCode resCode = app.sdk.ErrorCode.fromCode(status.getDetail().getCode());
                switch (resCode) {
                    case OK:
                    case GENERAL_ERROR:
                    case FILE_INVALID:
                    case FILE_CONVERSION_ERROR:
                    case INVALID_STORAGE_DATA:
                        break;
                    case WRONG_PARAMETER:
                        errCode = ErrorInfo.ErrorCode.WRONG_PARAMETER;
                        break;
                    case WRONG_FILE_STATE:
                        errCode = ErrorInfo.ErrorCode.NEON_FILE_IN_WRONG_STATE;
                        break;
                    case FILE_NOT_FOUND:
                        errCode = ErrorInfo.ErrorCode.NEON_FILE_NOT_FOUND;
                        break;
                    case READER_FOUND_REPORT_INVALID:
                        errCode = ErrorInfo.ErrorCode.READER_FOUND_REPORT_INVALID;
                        break;
                    case SDK_NOT_REGISTERED:
                        errCode = ErrorInfo.ErrorCode.SDK_NOT_REGISTERED;
                        break;
                    case INTERFACE_NOT_REGISTERED:
                        errCode = ErrorInfo.ErrorCode.RF_INTERFACE_NOT_REGISTERED;
                        break;
                    case INTERFACE_NOT_ACTIVE:
                        errCode = ErrorInfo.ErrorCode.RF_INTERFACE_NOT_ACTIVE;
                        break;
                    case INTERFACE_NOT_HW_ENABLED:
                        errCode = ErrorInfo.ErrorCode.RF_INTERFACE_NOT_HW_ENABLED;
                        break;
                    case NOT_STARTED:
                        errCode = ErrorInfo.ErrorCode.NOT_STARTED;
                        break;
                    case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                        errCode = ErrorInfo.ErrorCode.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
                        break;
                    case DEVICE_STORAGE_FULL:
                        errCode = ErrorInfo.ErrorCode.DEVICE_STORAGE_FULL;
                        break;
                }
                nativeCode = errCode.getCode();
                break;
            // For HTTP and remote backend errors the detail code is passed on as it is, not
            // translated, so a detail code of 404 gives type HTTP_ERROR with native code 404.
            case BACKEND_HTTP_ERROR:
                type = ErrorInfo.ErrorType.HTTP_ERROR;
                nativeCode = status.getDetail().getCode();
                break;
            case BACKEND_REMOTE_ERROR:
                type = ErrorInfo.ErrorType.BACKEND_ERROR;
                nativeCode = status.getDetail().getCode();
                break;
            // Other status codes, including the GENERAL_ERROR that fromThrowable builds, get type
            // SDK_ERROR with the default GENERAL_ERROR code.
            default:
                type = ErrorInfo.ErrorType.SDK_ERROR;
                break;
        }
        // The description always comes from the original detail, so the source message survives
        // even when the numeric code is remapped.
        ReaderError rStatus = new ReaderError(type, nativeCode, status.getDetail().getDescription());
        return new ResultStatus(code,rStatus);
    }
}
