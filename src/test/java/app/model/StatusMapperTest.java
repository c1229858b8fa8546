package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.backend.BackendError;
import app.core.ErrorDetail;
import app.core.SdkError;
import app.core.SdkError.SdkStatusCode;
import app.core.SdkException;
import app.plugin.ErrorCode;
import sdk.model.ErrorInfo;
import sdk.model.ErrorInfo.ErrorType;
import sdk.model.OperationResult;
import sdk.model.ResultCode;

import org.junit.Test;

public class StatusMapperTest {

    private static OperationResult map(SdkStatusCode status, int detailCode) {
        return StatusMapper.fromSdkStatus(ResultCode.PASSWORD_SEND_FAILED, new SdkError(status, new ErrorDetail(detailCode, "why")));
    }

    private static void assertMapped(ErrorType type, ErrorInfo.ErrorCode expected, OperationResult result) {
        assertEquals(type, result.getStatus().getErrorType());
        assertEquals(expected.getCode(), result.getStatus().getErrorCode());
        assertEquals(expected, result.getStatus().getSdkErrorCode());
    }

    @Test
    public void eachStatusCodeGivesItsErrorTypeAndNativeCode() {
        OperationResult ok = StatusMapper.fromSdkStatus(ResultCode.OK, new SdkError(SdkStatusCode.OK, new ErrorDetail(0, "done")));
        assertTrue(ok.isOk());
        assertEquals("done", ok.getErrorMessage());
        assertMapped(ErrorType.OK, ErrorInfo.ErrorCode.OK, ok);

        OperationResult general = map(SdkStatusCode.GENERAL_ERROR, 42);
        assertFalse(general.isOk());
        assertSame(ResultCode.PASSWORD_SEND_FAILED, general.getCode());
        assertEquals("why", general.getErrorMessage());
        assertMapped(ErrorType.SDK_ERROR, ErrorInfo.ErrorCode.GENERAL_ERROR, general);

        assertMapped(ErrorType.SDK_ERROR, ErrorInfo.ErrorCode.WRONG_PARAMETER, map(SdkStatusCode.CORE_ERROR, 2));
        assertMapped(ErrorType.SDK_ERROR, ErrorInfo.ErrorCode.RF_INTERFACE_OVERLOAD, map(SdkStatusCode.PLUGIN_ERROR, 3));
        assertMapped(ErrorType.SDK_ERROR, ErrorInfo.ErrorCode.BACKEND_CONFIGURATION_ERROR, map(SdkStatusCode.BACKEND_ERROR, 3));

        OperationResult http = map(SdkStatusCode.BACKEND_HTTP_ERROR, 404);
        assertEquals(ErrorType.HTTP_ERROR, http.getStatus().getErrorType());
        assertEquals(404, http.getStatus().getErrorCode());
        assertEquals(ErrorInfo.ErrorCode.GENERAL_ERROR, http.getStatus().getSdkErrorCode());
        OperationResult remote = map(SdkStatusCode.BACKEND_REMOTE_ERROR, 1001);
        assertEquals(ErrorType.BACKEND_ERROR, remote.getStatus().getErrorType());
        assertEquals(1001, remote.getStatus().getErrorCode());
    }

    @Test
    public void coreCodesMapToTheirPublicCodes() {
        Object[][] table = {
                {app.sdk.ErrorCode.OK, ErrorInfo.ErrorCode.GENERAL_ERROR},
                {app.sdk.ErrorCode.NOT_STARTED, ErrorInfo.ErrorCode.NOT_STARTED},
                {app.sdk.ErrorCode.WRONG_FILE_STATE, ErrorInfo.ErrorCode.NEON_FILE_IN_WRONG_STATE},
                {app.sdk.ErrorCode.FILE_NOT_FOUND, ErrorInfo.ErrorCode.NEON_FILE_NOT_FOUND},
                {app.sdk.ErrorCode.FILE_INVALID, ErrorInfo.ErrorCode.GENERAL_ERROR},
                {app.sdk.ErrorCode.FILE_CONVERSION_ERROR, ErrorInfo.ErrorCode.GENERAL_ERROR},
                {app.sdk.ErrorCode.READER_FOUND_REPORT_INVALID, ErrorInfo.ErrorCode.READER_FOUND_REPORT_INVALID},
                {app.sdk.ErrorCode.SDK_NOT_REGISTERED, ErrorInfo.ErrorCode.SDK_NOT_REGISTERED},
                {app.sdk.ErrorCode.INTERFACE_NOT_REGISTERED, ErrorInfo.ErrorCode.RF_INTERFACE_NOT_REGISTERED},
                {app.sdk.ErrorCode.INTERFACE_NOT_ACTIVE, ErrorInfo.ErrorCode.RF_INTERFACE_NOT_ACTIVE},
                {app.sdk.ErrorCode.INTERFACE_NOT_HW_ENABLED, ErrorInfo.ErrorCode.RF_INTERFACE_NOT_HW_ENABLED},
                {app.sdk.ErrorCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL, ErrorInfo.ErrorCode.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL},
                {app.sdk.ErrorCode.INVALID_STORAGE_DATA, ErrorInfo.ErrorCode.GENERAL_ERROR},
                {app.sdk.ErrorCode.DEVICE_STORAGE_FULL, ErrorInfo.ErrorCode.DEVICE_STORAGE_FULL},
        };
        for (Object[] row : table) {
            assertMapped(ErrorType.SDK_ERROR, (ErrorInfo.ErrorCode) row[1], map(SdkStatusCode.CORE_ERROR, ((app.sdk.ErrorCode) row[0]).getCode()));
        }
    }

    @Test
    public void pluginAndBackendCodesMapToTheirPublicCodes() {
        Object[][] plugin = {
                {ErrorCode.FILE_NOT_FOUND, ErrorInfo.ErrorCode.NEON_FILE_NOT_FOUND},
                {ErrorCode.CONNECTION_FAILED_TIMEOUT, ErrorInfo.ErrorCode.CONNECTION_FAILED_TIMEOUT},
                {ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP, ErrorInfo.ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP},
                {ErrorCode.LC_MESSAGE_QUEUE_FULL, ErrorInfo.ErrorCode.LC_MESSAGE_QUEUE_FULL},
                {ErrorCode.LC_SERVICE0_QUEUE_FULL, ErrorInfo.ErrorCode.PASSWORD_QUEUE_FULL},
                {ErrorCode.OK, ErrorInfo.ErrorCode.GENERAL_ERROR},
        };
        for (Object[] row : plugin) {
            assertMapped(ErrorType.SDK_ERROR, (ErrorInfo.ErrorCode) row[1], map(SdkStatusCode.PLUGIN_ERROR, ((ErrorCode) row[0]).getCode()));
        }
        for (BackendError error : BackendError.values()) {
            ErrorInfo.ErrorCode expected = error.getCode() >= BackendError.INVALID_RESPONSE.getCode()
                    ? ErrorInfo.ErrorCode.BACKEND_COMMUNICATION_ERROR
                    : error == BackendError.INVALID_BACKEND_PARAMETERS ? ErrorInfo.ErrorCode.BACKEND_CONFIGURATION_ERROR : ErrorInfo.ErrorCode.GENERAL_ERROR;
            assertMapped(ErrorType.SDK_ERROR, expected, map(SdkStatusCode.BACKEND_ERROR, error.getCode()));
        }
    }

    @Test
    public void throwablesKeepTheirSdkErrorOrBecomeGeneralErrors() {
        SdkException sdkException = new SdkException(new SdkError(SdkStatusCode.CORE_ERROR, new ErrorDetail(30, "not registered")));
        OperationResult fromSdk = StatusMapper.fromThrowable(ResultCode.LC_MESSAGE_SEND_FAILED, sdkException);
        assertSame(ResultCode.LC_MESSAGE_SEND_FAILED, fromSdk.getCode());
        assertEquals("not registered", fromSdk.getErrorMessage());
        assertMapped(ErrorType.SDK_ERROR, ErrorInfo.ErrorCode.SDK_NOT_REGISTERED, fromSdk);

        OperationResult fromPlain = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, new IllegalStateException("broken"));
        assertEquals("broken", fromPlain.getErrorMessage());
        assertMapped(ErrorType.SDK_ERROR, ErrorInfo.ErrorCode.GENERAL_ERROR, fromPlain);
        assertEquals("GENERAL ERROR", StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, new RuntimeException("")).getErrorMessage());
        assertEquals("GENERAL ERROR", StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, new RuntimeException()).getErrorMessage());
    }
}
