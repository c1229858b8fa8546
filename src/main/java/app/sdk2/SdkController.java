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
    private ActivityResultLauncher<String> primaryKey;
    private ActivityResultLauncher<String> secondaryKey;
    private ActivityResultLauncher<String> tertiaryKey;
    private ActivityResultLauncher<String> quaternaryKey;

    /**
     * The activity registers the launchers itself (registerForActivityResult), so only the
     * callback is kept.
     */
    public SdkController(ComponentActivity activity, SdkCallback callback) {
        this.callback = callback;
    }

    public ActivityResultContract<String, Boolean> getPrimaryKeyMode() {
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getPrimaryKeyDefault() {
        return granted -> callback.onLocationPermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setPrimaryKey(ActivityResultLauncher<String> launcher) {
        primaryKey = launcher;
    }

    public ActivityResultContract<String, Boolean> getSecondaryKeyMode() {
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getSecondaryKeyDefault() {
        return granted -> callback.onScanPermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setSecondaryKey(ActivityResultLauncher<String> launcher) {
        secondaryKey = launcher;
    }

    public ActivityResultContract<String, Boolean> getTertiaryKeyMode() {
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getTertiaryKeyDefault() {
        return granted -> callback.onConnectPermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setTertiaryKey(ActivityResultLauncher<String> launcher) {
        tertiaryKey = launcher;
    }

    public ActivityResultContract<String, Boolean> getQuaternaryKeyMode() {
        return new ActivityResultContracts.RequestPermission();
    }

    public ActivityResultCallback<Boolean> getQuaternaryKeyDefault() {
        return granted -> callback.onAdvertisePermissionResult(Boolean.TRUE.equals(granted));
    }

    public void setQuaternaryKey(ActivityResultLauncher<String> launcher) {
        quaternaryKey = launcher;
    }

    public void requestLocationPermissions() {
        primaryKey.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void requestBluetoothScanPermissions() {
        secondaryKey.launch(Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * A reader session needs the Bluetooth connect permission; the grant starts it.
     */
    public void startReaderSession() {
        tertiaryKey.launch(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public void requestBleAdvertisePermissions() {
        quaternaryKey.launch(Manifest.permission.BLUETOOTH_ADVERTISE);
    }
}
