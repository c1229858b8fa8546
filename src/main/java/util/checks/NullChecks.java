/*
 * Throws NullPointerException with a message that names the missing value.
 */
package util.checks;

/**
 * Null checks used by the util.collections helpers.
 */
public final class NullChecks {

    private NullChecks() {
    }

    public static void checkParameterNotNull(Object value, String parameterName) {
        if (value == null) {
            // For example, checkParameterNotNull(null, "set") gives "Parameter specified as
            // non-null is null: parameter set".
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + parameterName);
        }
    }

    public static void checkValueNotNull(Object value, String expression) {
        if (value == null) {
            // The message starts with the expression text, for example "x must not be null".
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
