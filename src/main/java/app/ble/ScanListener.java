package app.ble;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

/**
 * Receives BleScanner events. onScanStopped, and onScanStateChanged from start, run while
 * BleScanner holds its lock; onScanStateChanged from onScanFailed and onDeviceFound do not.
 */
public interface ScanListener {

    /**
     * Callback when the scanner has been enabled/disabled
     *
     * @param enabled whether scanning is active
     */
    void onScanStateChanged(boolean enabled);

    /**
     * Callback when a device was found
     *
     * @param device Bluetooth LE device
     * @param primary true if the device does not advertise the secondary service UUID
     * @param manufacturerData Manufacturer specific data
     * @param rssi received signal strength
     * @param txPower advertised transmit power level
     * @param timestamp time the result was received, in milliseconds
     */
    void onDeviceFound(BluetoothDevice device, boolean primary, SparseArray manufacturerData, int rssi, int txPower, long timestamp);

    /**
     * Callback when scanning has stopped
     *
     * @param scanning result of stopping the scan
     */
    void onScanStopped(boolean scanning);

}
