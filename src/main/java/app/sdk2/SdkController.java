/*
 * Wires four single-permission requests between an activity and an SdkCallback. For each
 * permission the activity calls registerForActivityResult with getXContract and getXCallback
 * during onCreate, hands the returned launcher to setXLauncher, and later calls the matching
 * request method. The system's answer reaches the callback lambda, which forwards it to the
 * SdkCallback. The four flows share only the callback field.
 */
package app.sdk2;

import android.Manifest;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Runtime permission requests of an activity. Each of the four slots holds a launcher that the
 * activity registers from the slot's contract and callback during onCreate; the answer goes to
 * the matching SdkCallback method.
 */
public class SdkController
{
    private final SdkCallback callback;

    // location (below API 31), Bluetooth scan, Bluetooth connect, Bluetooth advertise
    private ActivityResultLauncher<String> locationLauncher;
    /**
     * Every launcher field starts null, so each request method needs its setter called first.
     */
    private ActivityResultLauncher<String> scanLauncher;
    private ActivityResultLauncher<String> connectLauncher;
    private ActivityResultLauncher<String> advertiseLauncher;

    /**
     * The activity registers the launchers itself (registerForActivityResult), so only the
     * callback is kept.
     */
    public SdkController(ComponentActivity activity, SdkCallback callback) {
        // The activity argument is not stored; the callback must be non-null by the time an answer
        // arrives, as each lambda dereferences it.
        this.callback = callback;
    }

    public ActivityResultContract<String, Boolean> getLocationContract() {
        // Each call returns a fresh RequestPermission contract, whose input is one permission name
        // and whose output is whether it was granted.
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getLocationCallback() {
        // Boolean.TRUE.equals maps a null result to false, so the SdkCallback always gets a plain
        // boolean.
        return granted -> callback.onLocationPermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setLocationLauncher(ActivityResultLauncher<String> launcher) {
        locationLauncher = launcher;
    }

    public ActivityResultContract<String, Boolean> getScanContract() {
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getScanCallback() {
        return granted -> callback.onScanPermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setScanLauncher(ActivityResultLauncher<String> launcher) {
        scanLauncher = launcher;
    }

    public ActivityResultContract<String, Boolean> getConnectContract() {
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getConnectCallback() {
        return granted -> callback.onConnectPermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setConnectLauncher(ActivityResultLauncher<String> launcher) {
        connectLauncher = launcher;
    }

    public ActivityResultContract<String, Boolean> getAdvertiseContract() {
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getAdvertiseCallback() {
        return granted -> callback.onAdvertisePermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setAdvertiseLauncher(ActivityResultLauncher<String> launcher) {
        advertiseLauncher = launcher;
    }

    public void requestLocationPermissions() {
        // Launching shows the system prompt for this one permission; the answer comes back
        // asynchronously through getLocationCallback's lambda, not from this call.
        locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void requestBluetoothScanPermissions() {
        // Needs setScanLauncher first; the answer reaches onScanPermissionResult.
        scanLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * A reader session needs the Bluetooth connect permission; the grant starts it.
     */
    public void requestBluetoothConnectPermissions() {
        connectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public void requestBleAdvertisePermissions() {
        advertiseLauncher.launch(Manifest.permission.BLUETOOTH_ADVERTISE);
    }
}
