/*
 * Maps the two password keyboards to byte codes and finds the one for a received byte by a linear
 * search over the constants.
 */
package lc;

/**
 * The keyboard a reader's password request asks for; byte 0 of the request selects it.
 */
public enum PasswordType {
    textPassword(0x00),
    numberPassword(0x01);

    private final int value;

    PasswordType(int value) {
        this.value = value;
    }

    /**
     * Throws IllegalArgumentException for a byte that names no keyboard.
     */
    public static PasswordType fromByte(byte b) {
        for (PasswordType type : values()) {
            // Compares unsigned: 0x00 gives textPassword, 0x01 gives numberPassword, and any other
            // byte throws.
            if (type.value == (b & 0xFF)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown password type " + (b & 0xFF));
    }
}
