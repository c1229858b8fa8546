/*
 * Describes the error part of an OperationResult. ErrorType tells where an error came from, and
 * ErrorCode lists the SDK's own codes with their numbers. fromCode turns a number received back
 * into a constant.
 */
package sdk.model;

/**
 * Error details of an OperationResult. SDK errors carry an ErrorCode; backend and HTTP errors carry
 * the code the server sent.
 */
public interface ErrorInfo {

    /**
     * Only SDK_ERROR results are described by an ErrorCode. For the others, getErrorCode holds the
     * server's number.
     */
    enum ErrorType {
        OK,
        SDK_ERROR,
        BACKEND_ERROR,
        HTTP_ERROR
    }

    /**
     * The numbers are grouped by tens: 0 to 3 are general, 10 is registration, the 20s cover files
     * and reader reports, the 30s RF interfaces and connections, the 40s message queues, the 50s
     * the backend, and 70 is storage. Gaps are left between the groups.
     */
    enum ErrorCode {
        OK(0),
        GENERAL_ERROR(1),
        WRONG_PARAMETER(2),
        NOT_STARTED(3),
        SDK_NOT_REGISTERED(10),
        NEON_FILE_NOT_FOUND(20),
        NEON_FILE_IN_WRONG_STATE(21),
        READER_FOUND_REPORT_INVALID(22),
        RF_INTERFACE_NOT_REGISTERED(30),
        RF_INTERFACE_NOT_ACTIVE(31),
        RF_INTERFACE_NOT_HW_ENABLED(32),
        RF_INTERFACE_OVERLOAD(33),
        CONNECTION_FAILED_TIMEOUT(34),
        CONNECTION_FAILED_ABORTED_BY_APP(35),
        LC_MESSAGE_QUEUE_FULL(40),
        PASSWORD_QUEUE_FULL(41),
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(42),
        BACKEND_CONFIGURATION_ERROR(50),
        BACKEND_COMMUNICATION_ERROR(51),
        DEVICE_STORAGE_FULL(70);

        /**
         * Kept separately from ordinal(), so reordering the constants does not change the numbers.
         */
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
            // A linear search over values(), which copies the array on every call. For example, 33
            // gives RF_INTERFACE_OVERLOAD.
            for (ErrorCode errorCode : values()) {
                if (errorCode.code == code) {
                    return errorCode;
                }
            }
            // For example, 60 gives GENERAL_ERROR. After this mapping an unknown code can no
            // longer be told apart from a real GENERAL_ERROR(1).
            return GENERAL_ERROR;
        }
    }

    ErrorType getErrorType();

    /**
     * The native code: an ErrorCode's code for SDK errors, the server's code otherwise.
     */
    int getErrorCode();

    ErrorCode getSdkErrorCode();

    String getDescription();
}
