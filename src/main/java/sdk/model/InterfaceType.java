/*
 * Each constant carries a readable name for display.
 */
package sdk.model;

/**
 * The RF interfaces a card can be used over.
 */
public enum InterfaceType {
    BLE_CENTRAL("BLE Central"),
    BLE_PERIPHERAL("BLE Peripheral"),
    NFC_HCE("NFC HCE");

    /**
     * This field is separate from Enum.name(). getName gives "NFC HCE", while name() and valueOf
     * use "NFC_HCE".
     */
    private final String name;

    InterfaceType(String name) {
        this.name = name;
    }

    /**
     * The display name, e.g. "BLE Peripheral".
     */
    public String getName() {
        return name;
    }
}
