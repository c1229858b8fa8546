package sdk.model;

/**
 * Names the public operation that produced an OperationResult, or OK.
 */
public enum ResultCode {
    OK,
    GENERAL_ERROR,
    SET_RF_INTERFACE_ACTIVE_FAILED,
    SET_NEON_FILE_ACTIVE_FAILED,
    LC_MESSAGE_TO_BACKEND_FAILED,
    PASSWORD_SEND_FAILED,
    LC_MESSAGE_SEND_FAILED
}
