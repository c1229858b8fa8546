/*
 * Wraps the platform LE advertiser so it can start and stop one connectable advertisement that
 * carries a single service UUID and never times out, and reports the outcome to an
 * AdvertiseListener. configure has to run before anything else, because it supplies the adapter
 * and listener and resets both state flags. startAdvertising sets starting under the lock and
 * hands the request to the platform. The result comes back later through onStartSuccess or
 * onStartFailure, which clear starting and set started. stopAdvertising stops the platform
 * advertisement, clears both flags and tells the listener only when started was set. The lock
 * guards the flags, which callers and platform callbacks both write.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.UUID;

public class BleAdvertiser extends AdvertiseCallback {

    /**
     * Guards starting and started, which are written both by the public calls and by the platform
     * callbacks on another thread.
     */
    private final Object lock = new Object();
    private BluetoothAdapter adapter = null;
    private AdvertiseListener listener = null;
    /**
     * When true, startAdvertising and stopAdvertising return at once without touching the adapter
     * or the listener.
     */
    private boolean disabled = false;
    /**
     * True while a start request is waiting for onStartSuccess or onStartFailure; while it is set,
     * a second start is ignored.
     */
    private boolean starting;
    private boolean started;
    private UUID serviceUuid;
    private int txPowerLevel;

    /**
     * Both flags go back to false here, so calling configure again after a start drops whatever
     * state the platform callbacks had reported.
     */
    public void configure(BluetoothAdapter adapter, AdvertiseListener listener, boolean disabled, UUID serviceUUID, int txPowerLevel) {

        this.adapter = adapter;
        this.listener = listener;
        this.disabled = disabled;
        this.started = false;
        this.starting = false;
        this.serviceUuid = serviceUUID;
        this.txPowerLevel = txPowerLevel;
    }

    /**
     * Needs configure to have run with a non-null adapter, since the adapter is used directly.
     */
    public boolean isSupported() {

        if(adapter.isMultipleAdvertisementSupported()) {
            return true;
        }
        return false;
    }

    public void startAdvertising() {

        if (disabled) {
            return;
        }

        if (adapter == null ) {

            return;
        }

        // This is null when Bluetooth is off or LE advertising is unavailable; in that case
        // nothing is sent and the listener is not called.
        BluetoothLeAdvertiser leAdvertiser = adapter.getBluetoothLeAdvertiser();

        if(leAdvertiser == null) return;

        // Checking and setting the flags under one lock means only the first of two concurrent
        // callers goes on to build and send a request.
        synchronized (lock) {

            if (starting) {

                return;
            }

            if (started) {
                return;
            }

            starting = true;
        }

        AdvertiseData.Builder advertisingData = new AdvertiseData.Builder();
        AdvertiseSettings.Builder advertiseSettings = new AdvertiseSettings.Builder();


        advertiseSettings.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);

        advertiseSettings.setConnectable(true);

        // The value has to be one of the AdvertiseSettings ADVERTISE_TX_POWER constants; the
        // builder rejects other values.
        advertiseSettings.setTxPowerLevel(this.txPowerLevel);

        // A timeout of 0 keeps the advertisement running until stopAdvertising is called.
        advertiseSettings.setTimeout(0);

        advertisingData.addServiceUuid(new ParcelUuid(serviceUuid));

        advertisingData.setIncludeTxPowerLevel(true);

        try {

            // The outcome arrives later through the callbacks below, and starting stays true until
            // one of them runs.
            leAdvertiser.startAdvertising(advertiseSettings.build(), advertisingData.build(), this);

        } catch (Exception e) {

            // If the start throws, a stop is tried with its errors ignored. starting is cleared,
            // so a later call can retry.
            try {

                leAdvertiser.stopAdvertising(this);

            } catch (Exception ignored) {
            }

            synchronized (lock) {

                starting = false;
            }

            return;
        }

    }

    public void stopAdvertising() {

        if (disabled) {
            return;
        }

        if (adapter == null ) {

            return;
        }

        BluetoothLeAdvertiser leAdvertiser = adapter.getBluetoothLeAdvertiser();

        if(leAdvertiser != null) {

            try {

                leAdvertiser.stopAdvertising(this);

            } catch (Exception ignored) {
            }
        }

        boolean wasStarted = false;

        // The flags are read and reset in one block. The listener hears of the stop only if a
        // start had succeeded, so a stop during a pending start produces no callback.
        synchronized (lock) {

            wasStarted = started;

            starting = false;

            started = false;

            if(wasStarted) {

                // The listener runs while the lock is held. It may call back into this object on
                // the same thread because Java monitors are reentrant, but other threads wait
                // until it returns.
                listener.onAdvertisingStopped();
            }
        }

    }

    /**
     * @see AdvertiseCallback#onStartFailure(int)
     */
    @Override
    public void onStartFailure(int errorCode) {

        synchronized (lock) {

            starting = false;

            // ALREADY_STARTED means an advertisement is already running, so it is recorded and
            // reported as started rather than as a failure.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED){

                started = true;

                listener.onAdvertisingStateChanged(true);

            } else {

                started = false;

                listener.onAdvertisingStateChanged(false);
            }
        }
    }

    /**
     * @see AdvertiseCallback#onStartSuccess(AdvertiseSettings)
     */
    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {

        // starting is cleared and started is set together, so stopAdvertising will now report the
        // stop to the listener.
        synchronized (lock) {

            starting = false;

            started = true;

            listener.onAdvertisingStateChanged(true);
        }
    }
}
