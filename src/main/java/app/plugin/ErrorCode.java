/*
 * Numbers each plugin failure with the code carried in the ErrorDetail of a PLUGIN_ERROR. fromCode
 * maps a number back to its constant.
 */
package app.plugin;

/**
 * Detail codes of PLUGIN_ERROR: failures reported by the RF plugin.
 */
public enum ErrorCode {
    OK(0),
    GENERAL_ERROR(1),
    FILE_NOT_FOUND(2),
    INTERFACE_OVERLOAD(3),
    CONNECTION_FAILED_TIMEOUT(4),
    CONNECTION_FAILED_ABORTED_BY_APP(5),
    LC_MESSAGE_QUEUE_FULL(6),
    LC_SERVICE0_QUEUE_FULL(7);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Unknown codes map to GENERAL_ERROR.
     */
    public static ErrorCode fromCode(int code) {
        // Linear search over the eight constants. Example: fromCode(6) gives
        // LC_MESSAGE_QUEUE_FULL, and fromCode(99) finds nothing and gives GENERAL_ERROR.
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return GENERAL_ERROR;
    }
}
