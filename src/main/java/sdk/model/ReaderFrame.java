/*
 * Holds one reader sighting: its UUID, Bluetooth address, whether it advertises one service or
 * two, the advertised payload, the signal values and the receive time. All fields are set once in
 * the constructor and only read after that. AppUtils.formatDesignator can turn the payload into
 * readable text.
 */
package sdk.model;

import java.util.UUID;

/**
 * A reader seen by the BLE central interface: its advertising data at one moment.
 */
public final class ReaderFrame {

    /**
     * PRIMARY readers advertise the primary service only, SECONDARY ones also the secondary.
     */
    public enum DeviceType {
        PRIMARY,
        SECONDARY
    }

    private final UUID uuid;
    private final String address;
    private final DeviceType deviceType;
    /**
     * Kept as the caller's own array. Changes made to it later through the caller or through
     * getPayload show up in this frame.
     */
    private final byte[] payload;
    private final int rssi;
    private final int txPower;
    private final long timestamp;

    /**
     * Does no checks, so null values and any numbers are accepted as given.
     */
    public ReaderFrame(UUID uuid, String address, DeviceType deviceType, byte[] payload, int rssi, int txPower, long timestamp) {
        this.uuid = uuid;
        this.address = address;
        this.deviceType = deviceType;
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

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * The manufacturer specific data the reader advertises.
     */
    public byte[] getPayload() {
        // Returns the stored array itself, not a copy.
        return payload;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * When the frame was received, in milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
