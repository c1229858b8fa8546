/*
 * Maps each LC message kind to its byte code, 0x01 to 0x09, and finds the kind for a received byte
 * by a linear search.
 */
package lc;

/**
 * Kinds of LC message a reader sends to the app; byte 0 of the message selects the kind.
 */
public enum LcMessageType {
    plainMessage(0x01),
    authenticationMessage(0x02),
    timeoutWithOneButton(0x03),
    messageWithTwoButtons(0x04),
    timeoutWithTwoButtons(0x05),
    accessDenied(0x06),
    noPermission(0x07),
    unLocked(0x08),
    timeoutUnknown(0x09);

    private final int value;

    LcMessageType(int value) {
        this.value = value;
    }

    /**
     * Throws IllegalArgumentException for a byte that names no kind.
     */
    public static LcMessageType fromByte(byte b) {
        for (LcMessageType type : values()) {
            // Masking with 0xFF reads the byte as unsigned, so (byte) 0x81 compares as 129,
            // matches no code and reaches the exception below.
            if (type.value == (b & 0xFF)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown LC message type " + (b & 0xFF));
    }
}
