/*
 * Holds an immutable set of three interface flags that compares by value.
 */
package app.core;

/**
 * Which RF interfaces the device supports.
 */
public final class SupportedInterfaces {

    private final boolean bleCentral;
    private final boolean blePeripheral;
    private final boolean hce;

    public SupportedInterfaces(boolean bleCentral, boolean blePeripheral, boolean hce) {
        this.bleCentral = bleCentral;
        this.blePeripheral = blePeripheral;
        this.hce = hce;
    }

    public boolean isBleCentralSupported() {
        return bleCentral;
    }

    public boolean isBlePeripheralSupported() {
        return blePeripheral;
    }

    public boolean isHceSupported() {
        return hce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SupportedInterfaces)) return false;
        SupportedInterfaces other = (SupportedInterfaces) o;
        // All three flags must match for two instances to be equal.
        return bleCentral == other.bleCentral && blePeripheral == other.blePeripheral && hce == other.hce;
    }

    @Override
    public int hashCode() {
        // Each flag adds its own bit, so each of the eight combinations gets a distinct hash from
        // 0 to 7. For example, bleCentral plus hce gives 4+1 = 5.
        return (bleCentral ? 4 : 0) + (blePeripheral ? 2 : 0) + (hce ? 1 : 0);
    }

    @Override
    public String toString() {
        return "bleCentral=" + bleCentral + ", blePeripheral=" + blePeripheral + ", hce=" + hce;
    }
}
