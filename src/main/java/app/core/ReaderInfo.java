/*
 * Holds an immutable snapshot of one reader seen during BLE scanning, including the reader's
 * signal and advertising data.
 */
package app.core;

import java.util.UUID;

/**
 * A reader found by the BLE central interface, as the engine and plugin know it.
 */
public final class ReaderInfo {

    private final UUID uuid;
    private final String address;
    private final boolean primary;
    /**
     * The array is stored as given, and getPayload returns the same array, so changes made by a
     * caller are visible through this object.
     */
    private final byte[] payload;
    private final int rssi;
    private final int txPower;
    private final long timestamp;

    public ReaderInfo(UUID uuid, String address, boolean primary, byte[] payload, int rssi, int txPower, long timestamp) {
        this.uuid = uuid;
        this.address = address;
        this.primary = primary;
        this.payload = payload;
        this.rssi = rssi;
        this.txPower = txPower;
        this.timestamp = timestamp;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The Bluetooth address of the reader.
     */
    public String getAddress() {
        return address;
    }

    /**
     * True if the reader does not advertise the secondary service.
     */
    public boolean isPrimary() {
        return primary;
    }

    /**
     * The manufacturer specific data the reader advertises.
     */
    public byte[] getPayload() {
        return payload;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // For example, "Reader <uuid> (<address>)". The payload and signal values are left out.
        return "Reader " + uuid + " (" + address + ")";
    }
}
