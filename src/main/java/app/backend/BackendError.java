/*
 * Maps each transport-level backend failure to a fixed numeric detail code, and maps a code back
 * to its constant.
 */
package app.backend;

/**
 * Detail codes of BACKEND_ERROR: failures talking to the backend, as opposed to errors the backend
 * answers with.
 */
public enum BackendError {
    OK(0),
    GENERAL_ERROR(1),
    UNKNOWN_OPERATION(2),
    INVALID_BACKEND_PARAMETERS(3),
    INVALID_RESPONSE(4),
    HTTP_NETWORK_PROBLEM(5),
    HTTP_SSL_PROBLEM(6),
    HTTP_TIMEOUT(7),
    HTTP_SSL_PINNING(8);

    private final int code;

    BackendError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Unknown codes map to GENERAL_ERROR.
     */
    public static BackendError fromCode(int code) {
        // Scans values() in declaration order. For example, fromCode(7) returns HTTP_TIMEOUT, and
        // fromCode(42) finds no match and falls through.
        for (BackendError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return GENERAL_ERROR;
    }
}
