/*
 * Checks how StatusMapper turns an internal SdkError (a status code plus an ErrorDetail), or any
 * Throwable, into a public OperationResult. Each result is judged through assertMapped on three
 * facets: the error type, the numeric error code and the ErrorInfo.ErrorCode. The status code
 * picks the type. For the SDK-side statuses the detail code is translated through a table that
 * detailCodesMapToTheirPublicCodes lists in full.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static sdk.model.ErrorInfo.ErrorCode.*;

import app.core.ErrorDetail;
import app.core.SdkError;
import app.core.SdkError.SdkStatusCode;
import app.core.SdkException;
import sdk.model.ErrorInfo;
import sdk.model.ErrorInfo.ErrorType;
import sdk.model.OperationResult;
import sdk.model.ResultCode;

import org.junit.Test;

public class StatusMapperTest {

    /**
     * Fixes the result code to PASSWORD_SEND_FAILED so tests can see it pass through unchanged,
     * with why as the detail message.
     */
    private static OperationResult map(SdkStatusCode status, int detailCode) {
        return StatusMapper.fromSdkStatus(ResultCode.PASSWORD_SEND_FAILED, new SdkError(status, new ErrorDetail(detailCode, "why")));
    }

    private static void assertMapped(ErrorType type, ErrorInfo.ErrorCode expected, OperationResult result) {
        assertEquals(type, result.getStatus().getErrorType());
        assertEquals(expected.getCode(), result.getStatus().getErrorCode());
        assertEquals(expected, result.getStatus().getSdkErrorCode());
    }

    /** Pairs of detail code (of the status code's own enum) and the public code it must give. */
    private static void assertSdkErrors(SdkStatusCode status, Object... pairs) {
        // pairs alternates an Integer detail code and an expected ErrorCode, so (CORE_ERROR, 30,
        // SDK_NOT_REGISTERED) checks that detail 30 maps to SDK_NOT_REGISTERED. An odd count runs
        // past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) {
            assertMapped(ErrorType.SDK_ERROR, (ErrorInfo.ErrorCode) pairs[i + 1], map(status, (Integer) pairs[i]));
        }
    }

    @Test
    public void eachStatusCodeGivesItsErrorTypeAndNativeCode() {
        // With an OK status the result is ok, keeps the detail message and carries the OK public
        // code.
        OperationResult ok = StatusMapper.fromSdkStatus(ResultCode.OK, new SdkError(SdkStatusCode.OK, new ErrorDetail(0, "done")));
        assertTrue(ok.isOk());
        assertEquals("done", ok.getErrorMessage());
        assertMapped(ErrorType.OK, OK, ok);

        // A general error keeps the caller's result code and message; its detail code 42 is not
        // surfaced.
        OperationResult general = map(SdkStatusCode.GENERAL_ERROR, 42);
        assertFalse(general.isOk());
        assertSame(ResultCode.PASSWORD_SEND_FAILED, general.getCode());
        assertEquals("why", general.getErrorMessage());
        assertMapped(ErrorType.SDK_ERROR, GENERAL_ERROR, general);

        // HTTP and remote backend errors keep the native number as their error code under their
        // own type; for HTTP the public ErrorCode falls back to GENERAL_ERROR.
        OperationResult http = map(SdkStatusCode.BACKEND_HTTP_ERROR, 404);
        assertEquals(ErrorType.HTTP_ERROR, http.getStatus().getErrorType());
        assertEquals(404, http.getStatus().getErrorCode());
        assertEquals(GENERAL_ERROR, http.getStatus().getSdkErrorCode());
        OperationResult remote = map(SdkStatusCode.BACKEND_REMOTE_ERROR, 1001);
        assertEquals(ErrorType.BACKEND_ERROR, remote.getStatus().getErrorType());
        assertEquals(1001, remote.getStatus().getErrorCode());
    }

    @Test
    public void detailCodesMapToTheirPublicCodes() {
        // app.sdk.ErrorCode
        assertSdkErrors(SdkStatusCode.CORE_ERROR, 0, GENERAL_ERROR, 2, WRONG_PARAMETER, 3, NOT_STARTED,
                20, NEON_FILE_IN_WRONG_STATE, 21, NEON_FILE_NOT_FOUND, 22, GENERAL_ERROR, 23, GENERAL_ERROR,
                24, READER_FOUND_REPORT_INVALID, 30, SDK_NOT_REGISTERED, 31, RF_INTERFACE_NOT_REGISTERED,
                32, RF_INTERFACE_NOT_ACTIVE, 33, RF_INTERFACE_NOT_HW_ENABLED, 40, LC_MESSAGE_QUEUE_FOR_BACKEND_FULL,
                60, GENERAL_ERROR, 70, DEVICE_STORAGE_FULL, 99, GENERAL_ERROR);
        // app.plugin.ErrorCode
        assertSdkErrors(SdkStatusCode.PLUGIN_ERROR, 0, GENERAL_ERROR, 2, NEON_FILE_NOT_FOUND, 3, RF_INTERFACE_OVERLOAD,
                4, CONNECTION_FAILED_TIMEOUT, 5, CONNECTION_FAILED_ABORTED_BY_APP, 6, LC_MESSAGE_QUEUE_FULL,
                7, PASSWORD_QUEUE_FULL);
        // app.backend.BackendError
        assertSdkErrors(SdkStatusCode.BACKEND_ERROR, 0, GENERAL_ERROR, 2, GENERAL_ERROR, 3, BACKEND_CONFIGURATION_ERROR,
                4, BACKEND_COMMUNICATION_ERROR, 5, BACKEND_COMMUNICATION_ERROR, 6, BACKEND_COMMUNICATION_ERROR,
                7, BACKEND_COMMUNICATION_ERROR, 8, BACKEND_COMMUNICATION_ERROR);
    }

    @Test
    public void throwablesKeepTheirSdkErrorOrBecomeGeneralErrors() {
        // An SdkException carries its SdkError, which is mapped as if passed directly, so detail
        // 30 still gives SDK_NOT_REGISTERED along with the exception's message.
        SdkException sdkException = new SdkException(new SdkError(SdkStatusCode.CORE_ERROR, new ErrorDetail(30, "not registered")));
        OperationResult fromSdk = StatusMapper.fromThrowable(ResultCode.LC_MESSAGE_SEND_FAILED, sdkException);
        assertSame(ResultCode.LC_MESSAGE_SEND_FAILED, fromSdk.getCode());
        assertEquals("not registered", fromSdk.getErrorMessage());
        assertMapped(ErrorType.SDK_ERROR, SDK_NOT_REGISTERED, fromSdk);

        // Any other throwable becomes a general SDK error that keeps its message.
        OperationResult fromPlain = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, new IllegalStateException("broken"));
        assertEquals("broken", fromPlain.getErrorMessage());
        assertMapped(ErrorType.SDK_ERROR, GENERAL_ERROR, fromPlain);
        // An empty or null message is replaced by the text GENERAL ERROR.
        assertEquals("GENERAL ERROR", StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, new RuntimeException("")).getErrorMessage());
        assertEquals("GENERAL ERROR", StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, new RuntimeException()).getErrorMessage());
    }
}
