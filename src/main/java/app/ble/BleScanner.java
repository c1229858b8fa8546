/*
 * Runs a platform LE scan filtered on two service UUIDs and passes each result that lists services
 * to a ScanListener, marking it as primary or secondary. It also keeps recent scan start times so
 * callers can detect restarts that come too often. configure has to run first. start and stop hold
 * the lock, flip the scanning flag, call the private startScanning or stopScanning and report the
 * result to the listener. onScanFailed clears the flag when the platform gives up. startScanning
 * appends to the timestamps list and stopScanning trims it, and isRateLimited compares the oldest
 * entry with the current time.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner extends ScanCallback {

    /**
     * Wall-clock time in milliseconds at which one scan start was attempted.
     */
    static class ScanTimestamp {

        long timestamp;

        public ScanTimestamp(long timestamp) {

            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private final Object lock = new Object();
    private BluetoothAdapter adapter = null;
    private ScanListener listener = null;
    /**
     * When false, startScanning and stopScanning report success without touching the adapter, so
     * start still tells the listener that scanning is on.
     */
    private boolean enabled = false;
    private boolean scanning = false;
    /**
     * Start times in the order they were added, with the oldest at index 0; only stopScanning
     * removes entries.
     */
    private final List<ScanTimestamp> timestamps = new ArrayList<>(5);
    private UUID primaryUuid;
    private UUID secondaryUuid;
    private ParcelUuid secondaryParcelUuid;

    /**
     * Returns true when a scan was requested or scanning is disabled. Returns false when the
     * adapter or scanner is missing or startScan throws. start calls it while already holding the
     * lock, which is reentrant.
     */
    private boolean startScanning() {

        synchronized (lock) {

            if (!enabled)

                return true;

            if (adapter == null ) {

                return false;
            }

            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {

                return false;
            }

            // A report delay of 0 delivers each match through onScanResult one at a time instead
            // of through onBatchScanResults.
            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
            // The platform reports a device that matches any filter in the list, so advertising
            // either UUID is enough to be found.
            final List<ScanFilter> filters = new ArrayList(2);

            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(primaryUuid)).build();
            ScanFilter secondaryFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(secondaryUuid)).build();
            filters.add(filter);
            filters.add(secondaryFilter);

            // The time is recorded before startScan, so an attempt that throws still counts toward
            // the rate limit.
            final ScanTimestamp timestamp = new ScanTimestamp(System.currentTimeMillis());

            timestamps.add(timestamp);

            try {

                scanner.startScan(filters, settings, this);

            } catch (Exception e) {

                return false;
            }

            return true;
        }
    }

    private boolean stopScanning() {

        synchronized (lock) {

            if (!enabled)

                return true;

            if (adapter == null ) {

                return false;
            }

            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {

                try {

                    scanner.stopScan(this);

                } catch (Exception ignored) {
                }

                // Removes one oldest entry per stop once there are more than four. For example,
                // five starts followed by one stop leaves four entries, and the oldest is then the
                // second start.
                if (timestamps.size() > 4) {

                    timestamps.remove(0);
                }
            }
        }

        return true;
    }

    public void configure(BluetoothAdapter adapter, ScanListener listener, boolean enabled, UUID primaryUuid, UUID secondaryUuid) {

        this.adapter = adapter;
        this.listener = listener;
        this.enabled = enabled;
        this.scanning = false;
        this.primaryUuid = primaryUuid;
        this.secondaryUuid = secondaryUuid;
        this.secondaryParcelUuid = new ParcelUuid(this.secondaryUuid);
    }

    /**
     * True only when at least four starts are recorded and the oldest is under 20000 ms old. For
     * example, four entries with the oldest 15000 ms ago gives true, 25000 ms ago gives false, and
     * three entries gives false. The list is read without the lock.
     */
    public boolean isRateLimited() {

        boolean result = false;

        final int size = timestamps.size();
        if (size < 4) {

            return false;
        }

        long timestamp =  System.currentTimeMillis();
        long oldestStart = timestamps.get(0).getTimestamp();

        if ((timestamp - oldestStart) < (20000)) // less than 20 seconds

            result = true;

        return result;
    }

    public boolean isSupported() {

        return true;
    }

    /**
     * start
     */
    public void start() {

        // Returns early while a scan is running. Otherwise the result of startScanning becomes the
        // new flag and is reported, so a failed start reaches the listener as false.
        synchronized (lock) {

            if (scanning) {

                return;
            }

            scanning = startScanning();

            listener.onScanStateChanged(scanning);
        }
    }

    /**
     * stop
     */
    public void stop() {

        synchronized (lock) {

            // Does nothing unless scanning. The listener gets the result of stopScanning, and the
            // flag is cleared afterwards whatever that result was.
            if (scanning) {

                boolean result = stopScanning();

                listener.onScanStopped(result);

                scanning = false;
            }
        }
    }

    /**
     * @see ScanCallback#onBatchScanResults(List)
     */
    @Override
    public void onBatchScanResults(final List results) {
    }

    /**
     * @see ScanCallback#onScanFailed(int)
     */
    @Override
    public void onScanFailed(int errorCode) {

        // The listener hears of a failure only if it had been told scanning was on. The flag is
        // cleared in every case, so the next start tries again.
        synchronized (lock) {

            if (scanning) {

                listener.onScanStateChanged(false);
            }

            scanning = false;
        }
    }

    /**
     * @see ScanCallback#onScanResult(int, ScanResult)
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        // A result with no scan record or no service UUID list is dropped without a callback.
        if(result.getScanRecord() == null) return;

        final SparseArray manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
        final int txPowerLevel = result.getScanRecord().getTxPowerLevel();
        final List<ParcelUuid> services = result.getScanRecord().getServiceUuids();
        if (services == null) {
            return;
        }
        // A device counts as primary unless its advertised list includes the secondary UUID, so a
        // device that advertises both UUIDs is reported as secondary.
        boolean isPrimary = !services.contains(secondaryParcelUuid);
        // The time is taken on this device when the callback runs, not from the scan result
        // itself.
        long timestamp = System.currentTimeMillis();
        listener.onDeviceFound(result.getDevice(), isPrimary, manufacturerSpecificData, result.getRssi(), txPowerLevel, timestamp);
    }

}
