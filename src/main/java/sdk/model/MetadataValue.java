/*
 * Holds one tagged value. The private constructor is reached only through the three factories, so
 * valueType always matches the field that is filled, and the getters use the tag to return only
 * the kind that was stored.
 */
package sdk.model;

/**
 * One custom metadata value of a card: a long, a string or base64 encoded bytes.
 */
public final class MetadataValue {

    public enum ValueType {
        longValue,
        stringValue,
        base64Value
    }

    /**
     * Long values use longValue. Both the string kind and the base64 kind share stringValue, and
     * valueType tells them apart.
     */
    private final ValueType valueType;
    private final Long longValue;
    private final String stringValue;

    private MetadataValue(ValueType valueType, Long longValue, String stringValue) {
        this.valueType = valueType;
        this.longValue = longValue;
        this.stringValue = stringValue;
    }

    public static MetadataValue ofLong(long value) {
        // The long is boxed to a Long, and stringValue stays null.
        return new MetadataValue(ValueType.longValue, value, null);
    }

    public static MetadataValue ofString(String value) {
        return new MetadataValue(ValueType.stringValue, null, value);
    }

    public static MetadataValue ofBase64(String value) {
        return new MetadataValue(ValueType.base64Value, null, value);
    }

    public ValueType getValueType() {
        return valueType;
    }

    /**
     * Needs no type check, because the string kinds leave longValue null.
     */
    public Long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        // The guard keeps a base64 value from being returned as plain text.
        return valueType == ValueType.stringValue ? stringValue : null;
    }

    public String getBase64Value() {
        return valueType == ValueType.base64Value ? stringValue : null;
    }

    @Override
    public String toString() {
        // For example, ofLong(42) gives "42". The other kinds return their text unchanged, and
        // ofString(null) gives null.
        return valueType == ValueType.longValue ? String.valueOf(longValue) : stringValue;
    }
}
