/*
 * Pairs an immutable numeric code with a description.
 */
package app.core;

/**
 * A numeric code and a description. How the code is read depends on the SdkError's status code.
 */
public final class ErrorDetail {

    private final int code;
    private final String description;

    public ErrorDetail(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // For example, code 7 with description "timeout" gives "7 timeout".
        return code + " " + description;
    }
}
