/*
 * Exercises BleScanner and BleAdvertiser on Robolectric's shadow Bluetooth adapter, with the test
 * class itself as their listener. Each callback appends a short string to events, so a test checks
 * both which callbacks fired and their order by comparing that list. Scan results and advertise
 * failures are injected by calling the callback methods directly rather than waiting on the
 * shadows.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.telmerex.mobile.app.eka.gui.ReaderPathTest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import app.pluginclient.PluginClient;

@RunWith(RobolectricTestRunner.class)
public class BleRulesTest implements ScanListener, AdvertiseListener {

    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Override
    public void onScanStateChanged(boolean enabled) {
        events.add("scan " + enabled);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, boolean primary, SparseArray manufacturerData, int rssi, int txPower, long timestamp) {
        events.add((primary ? "primary " : "secondary ") + device.getAddress());
    }

    @Override
    public void onScanStopped(boolean scanning) {
        events.add("stopped");
    }

    @Override
    public void onAdvertisingStateChanged(boolean started) {
        events.add("advertising " + started);
    }

    @Override
    public void onAdvertisingStopped() {
        events.add("advertising stopped");
    }

    @Test
    public void scannerIsRateLimitedAfterFourStartsWithinTwentySeconds() throws Exception {
        BleScanner scanner = new BleScanner();
        scanner.configure(adapter, this, true, PluginClient.PRIMARY_SERVICE, PluginClient.SECONDARY_SERVICE);
        // Three start and stop cycles stay under the limit; the fourth start within the window
        // turns the limit on.
        for (int i = 0; i < 3; i++) {
            scanner.start();
            scanner.stop();
        }
        assertFalse(scanner.isRateLimited());
        scanner.start();
        assertTrue(scanner.isRateLimited());
        // a second start while scanning is no new start
        scanner.start();
        // The shadow holds one active scan and the last listener event is scan true, so the
        // rate-limited start still scanned and the repeated start added nothing.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        assertEquals("scan true", events.get(events.size() - 1));

        // the oldest start ages out after 20 s (the scanner reads the wall clock)
        List<Object> timestamps = ReflectionHelpers.getField(scanner, "timestamps");
        ReflectionHelpers.setField(timestamps.get(0), "timestamp", System.currentTimeMillis() - 20001);
        assertFalse(scanner.isRateLimited());
    }

    @Test
    public void scanResultsAreSortedByServiceUuid() {
        BleScanner scanner = new BleScanner();
        scanner.configure(adapter, this, true, PluginClient.PRIMARY_SERVICE, PluginClient.SECONDARY_SERVICE);
        BluetoothDevice a = adapter.getRemoteDevice("00:11:22:33:44:0A");
        BluetoothDevice b = adapter.getRemoteDevice("00:11:22:33:44:0B");
        // Each advertisement carries the given service UUID. The primary service yields a primary
        // report and the secondary service a secondary report.
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ReaderPathTest.advertisement(a, PluginClient.PRIMARY_SERVICE, "A", -50));
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ReaderPathTest.advertisement(b, PluginClient.SECONDARY_SERVICE, "B", -50));
        // no scan record, and a record without service UUIDs: dropped
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(a, null, -50, 0L));
        // parseFromBytes is hidden API, so it is reached by reflection to build a ScanRecord that
        // carries no service UUIDs.
        ScanRecord flagsOnly = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[] {2, 0x01, 0x06}));
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(b, flagsOnly, -50, 0L));
        // Only the two results with a known service reach onDeviceFound, in the order received.
        // The list also holds no scan events, since start was never called.
        assertEquals(List.of("primary 00:11:22:33:44:0A", "secondary 00:11:22:33:44:0B"), events);
    }

    @Test
    public void advertiserStartsOnceAndReportsItsStates() {
        BleAdvertiser advertiser = new BleAdvertiser();
        // Configured with false here; with true, as for the disabled advertiser below,
        // startAdvertising makes no request.
        advertiser.configure(adapter, this, false, UUID.randomUUID(), 1);
        ShadowBluetoothLeAdvertiser shadow = shadowOf(adapter.getBluetoothLeAdvertiser());

        advertiser.startAdvertising();
        // pending: a second start makes no request, a stop drops it without notice
        advertiser.startAdvertising();
        assertEquals(1, shadow.getAdvertisementRequestCount());
        advertiser.stopAdvertising();
        assertTrue(events.isEmpty());
        assertEquals(0, shadow.getAdvertisementRequestCount());

        advertiser.startAdvertising();
        // Failures are injected through the callback. Too many advertisers reports advertising
        // false, while already started counts as running and reports advertising true.
        advertiser.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        advertiser.startAdvertising();
        advertiser.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED);
        // Stopping a running advertiser, unlike a pending one, reports advertising stopped.
        advertiser.stopAdvertising();
        assertEquals(List.of("advertising false", "advertising true", "advertising stopped"), events);

        BleAdvertiser disabled = new BleAdvertiser();
        disabled.configure(adapter, this, true, UUID.randomUUID(), 1);
        disabled.startAdvertising();
        // The count still reads 0 because both advertisers share the adapter's one shadow
        // advertiser and the disabled one adds no request.
        assertEquals(0, shadow.getAdvertisementRequestCount());
    }
}
