package app.ble;

/**
 * Receives BleAdvertiser events. Every call is made while BleAdvertiser holds its lock.
 */
public interface AdvertiseListener {

    /**
     * Callback when the advertising state changed
     *
     * @param started New advertising state
     */
    void onAdvertisingStateChanged(boolean started);

    /**
     * Callback when advertising has been stopped
     */
    void onAdvertisingStopped();

}
