/*
 * Drives the app's radio paths on Robolectric's Bluetooth and NFC shadows. setUp clears the app's
 * static singletons and turns on the adapters, features and permissions. start() launches
 * MainActivity, and register() writes a registration and resumes it. Readers are played by feeding
 * hand-built advertisements to the scan callback the app registered, and by answering GATT
 * connections to B with readerService(). connectReaderB chains these steps into a connected
 * reader, which later tests send frames to through readerSends. The app's replies are checked as
 * the latest bytes it wrote on that GATT connection.
 */
package com.telmerex.mobile.app.eka.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telmerex.mobile.app.eka.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import app.pluginclient.PluginClient;
import app.sdk2.SdkWrapper;
import app.sdk2.SettingsStore;

import sdk.errors.SdkException;
import sdk.facade.SecureSdkFacade;
import sdk.model.CardState;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;
import sdk.model.ReaderFrame;

/**
 * The RF jobs as a user runs them: the app starts, screens are opened and the readers are played
 * through Robolectric's Bluetooth shadows (scan results, GATT callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPathTest {

    /**
     * getRemoteDevice returns one shadowed device per address, so scan results and GATT
     * connections are tracked separately for A and B.
     */
    private static final String ADDRESS_A = "00:11:22:33:44:0A";
    private static final String ADDRESS_B = "00:11:22:33:44:0B";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Null until start(). It is kept so tests can pause and resume the main screen and reach its
     * fragment manager.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Each pair names a class and one of its static fields to set to null. This way each test
        // gets new SDK, settings and event objects instead of ones left behind by an earlier test.
        for (String[] f : new String[][] {{"sdk.facade.SecureSdkFacade", "instance"}, {"sdk.facade.SecureSdkFacade", "appContext"},
                {"app.sdk2.SdkWrapper", "instance"}, {"app.sdk2.CardManager", "instance"}, {"app.sdk2.SettingsStore", "instance"},
                {"app.sdk2.EventBus", "instance"}}) {
            // The classes are loaded by name through this test's class loader, which is the one
            // Robolectric instruments, so the fields cleared are the ones the app code reads.
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), f[0]), f[1], null);
        }
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The enabled adapter, advertising support, both NFC features and the three Bluetooth
        // permissions make every interface available at launch. Tests switch single parts off
        // later.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    private SdkWrapper transport() {
        return SdkWrapper.getInstance();
    }

    /** Starts the app; the connect permission is granted, so the SDK is initialized. */
    private void start() {
        // setup() runs create, start and resume before the started check.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(transport().isStarted());
    }

    /** Stores a registration through the engine's own storage calls, then resumes the main screen. */
    private void register() throws Exception {
        // The facade's private engine field is read reflectively so the registration can be
        // written through the engine's own storage calls.
        app.sdk.SdkController engine = ReflectionHelpers.getField(SecureSdkFacade.getInstance(app), "engine");
        engine.storeDeviceId("AQID");
        // The interfaces the engine reports are stored back unchanged, so the stored list and the
        // reported list agree.
        engine.storeSupportedInterfaces(engine.readSupportedInterfaces());
        engine.storeRegistered(true);
        SettingsStore.getInstance(app).putBoolean("Registration Status", true);
        // Pausing and resuming makes the main screen act on the new registration, and idle(0) runs
        // the work that resume posted.
        main.pause().resume();
        idle(0);
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs
     * only what is already due. Pruning, connection timeouts and dialog timeouts in these tests
     * all advance through this method.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when the
     * id is missing.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rfInterfacesScreenShowsRegisterFirstThenTheInterfaceStates() throws Exception {
        start();
        // Built before register(), so each enabled field shows the register-first message.
        RFInterfaceActivity before = Robolectric.buildActivity(RFInterfaceActivity.class).setup().get();
        idle(0);
        String registerFirst = app.getString(R.string.register_first_message);
        assertEquals(registerFirst, text(before, R.id.rf_interface_ble_central_enabled));
        assertEquals(registerFirst, text(before, R.id.rf_interface_ble_peripheral_enabled));
        assertEquals(registerFirst, text(before, R.id.rf_interface_nfc_enabled));

        register();
        // A new screen is built rather than resuming the first one, so it reads the registered
        // state when it is created.
        RFInterfaceActivity after = Robolectric.buildActivity(RFInterfaceActivity.class).setup().get();
        idle(0);
        String yes = app.getString(R.string.true_label);
        String no = app.getString(R.string.false_label);
        int[] ids = {R.id.rf_interface_ble_central_enabled, R.id.rf_interface_ble_peripheral_enabled, R.id.rf_interface_nfc_enabled,
                R.id.rf_interface_ble_central_supported, R.id.rf_interface_ble_peripheral_supported, R.id.rf_interface_nfc_supported,
                R.id.rf_interface_ble_peripheral_active, R.id.rf_interface_nfc_active};
        // Eight fields read true after registration: enabled and supported for all three
        // interfaces, plus active for the peripheral and NFC.
        for (int id : ids) {
            assertEquals(yes, text(after, id));
        }
        // central scans only while a reader screen asks for it
        assertEquals(no, text(after, R.id.rf_interface_ble_central_active));

        // Turning the shadow adapter off sends no broadcast of its own, so ACTION_STATE_CHANGED is
        // sent by hand. Only the Bluetooth fields change; NFC active stays true.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
        assertEquals(no, text(after, R.id.rf_interface_ble_central_enabled));
        assertEquals(app.getString(R.string.hw_not_enabled_label), text(after, R.id.rf_interface_ble_peripheral_active));
        assertEquals(yes, text(after, R.id.rf_interface_nfc_active));
    }

    @Test
    public void interfacesActivateAfterThePermissionGrantAndNotAfterARefusal() throws Exception {
        start();
        register();
        // advertise permission granted on resume: the stack confirms the advertising request
        ShadowBluetoothLeAdvertiser shadowAdvertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        assertEquals(1, shadowAdvertiser.getAdvertisementRequestCount());
        assertTrue(shadowAdvertiser.getLastAdvertisingData().getServiceUuids().contains(new ParcelUuid(PluginClient.MOBILE_SERVICE)));
        assertTrue(transport().isRfInterfaceActivated(InterfaceType.BLE_PERIPHERAL));
        assertTrue(transport().isRfInterfaceActivated(InterfaceType.NFC_HCE));

        // scan permission refused: the reader screen opens but nothing scans
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The screen requests the permission itself. Its onRequestPermissionsResult is then called
        // with that request's code and a DENIED result, because the shadow does not answer the
        // request.
        ActivityController<ReaderSelectionActivity> refused = Robolectric.buildActivity(ReaderSelectionActivity.class).setup();
        int requestCode = shadowOf(refused.get()).getLastRequestedPermission().requestCode;
        refused.get().onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.BLUETOOTH_SCAN},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(transport().isRfInterfaceActivated(InterfaceType.BLE_CENTRAL));
        idle(200);
        // The refused screen is destroyed but its controller is kept, so its label can still be
        // read after Bluetooth goes off.
        refused.pause().stop().destroy();

        // granted: scanning for both reader services
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ReaderSelectionActivity granted = Robolectric.buildActivity(ReaderSelectionActivity.class).setup().get();
        assertTrue(transport().isRfInterfaceActivated(InterfaceType.BLE_CENTRAL));
        ShadowBluetoothLeScanner shadowScanner = shadowOf(adapter.getBluetoothLeScanner());
        // There is one active scan. Its filters hold the primary service at index 0 and the
        // secondary at index 1, and the assertions depend on that order.
        assertEquals(1, shadowScanner.getActiveScans().size());
        assertEquals(new ParcelUuid(PluginClient.PRIMARY_SERVICE), shadowScanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        assertEquals(new ParcelUuid(PluginClient.SECONDARY_SERVICE), shadowScanner.getActiveScans().get(0).scanFilters().get(1).getServiceUuid());

        // Bluetooth goes off: the open screen says so, the one left before polls no more
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The destroyed screen's label keeps the GONE it had, while the open screen shows its
        // not-enabled label within these 200 ms.
        idle(200);
        assertEquals(View.VISIBLE, granted.findViewById(R.id.lbl_bluetooth_not_enabled).getVisibility());
        assertEquals(View.GONE, refused.get().findViewById(R.id.lbl_bluetooth_not_enabled).getVisibility());
    }

    //// readers

    /** An advertisement as a reader sends it: its service UUID and manufacturer data naming it. */
    public static ScanResult advertisement(BluetoothDevice device, UUID service, String name, int rssi) {
        // getBytes uses the platform default charset; the names passed here are plain ASCII.
        byte[] data = name.getBytes();
        // The buffer holds 3 bytes for the first structure, 18 for length, type and the 16-byte
        // UUID, and 4 for length, the 0xFF type and the two-byte short, then the name. For "Door
        // A" that is 3+18+4+6 = 31 bytes.
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        // Writing the low bits first in little-endian order gives the reversed byte order that
        // 128-bit UUIDs take in advertising data, so parsing yields service unchanged.
        b.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // The length byte counts every byte after it: the type, the short and the name. For "Gate
        // B" that is 3 + 6 = 9.
        b.put((byte) (3 + data.length)).put((byte) 0xFF).putShort((short) 0x0A11).put(data);
        // parseFromBytes is hidden from apps, so it is called reflectively. The result is a record
        // whose service UUIDs and manufacturer data the app can read.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, b.array()));
        return new ScanResult(device, record, rssi, 0L);
    }

    /** The GATT service a reader offers once connected. */
    static BluetoothGattService readerService() {
        // READER_OUT notifies and carries the standard client configuration descriptor, which the
        // app writes to turn notifications on; READER_IN is the characteristic the app writes
        // frames to.
        BluetoothGattService service = new BluetoothGattService(PluginClient.EXCHANGE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(PluginClient.READER_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(out);
        service.addCharacteristic(new BluetoothGattCharacteristic(PluginClient.READER_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private ScanCallback scanner() {
        // Takes the first registered scan callback, which assumes the reader screen registered
        // one. With none registered, it throws NoSuchElementException.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /**
     * Two readers are found, A goes stale (if prune), B is tapped and accepts the connection. Returns B's
     * GATT connection. With offAndOn, Bluetooth is switched off and on again and main resumed first.
     */
    private BluetoothGatt connectReaderB(boolean prune, boolean offAndOn) throws Exception {
        start();
        register();
        // Building the reader screen starts the scan whose callback scanner() returns later.
        ActivityController<ReaderSelectionActivity> controller = Robolectric.buildActivity(ReaderSelectionActivity.class).setup();
        // With offAndOn the body runs twice: i = 0 switches off and expects the request count to
        // fall to 0, and i = 1 switches on and expects it back at 1. Without offAndOn the body
        // never runs.
        for (int i = 0; offAndOn && i < 2; i++) {
            shadowOf(adapter).setEnabled(i == 1);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            main.pause().resume();
            idle(0);
            // advertising stops with Bluetooth and is requested again once it is back on
            assertEquals(i, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        }
        ReaderSelectionActivity screen = controller.get();
        BluetoothDevice a = adapter.getRemoteDevice(ADDRESS_A);
        BluetoothDevice b = adapter.getRemoteDevice(ADDRESS_B);
        // Only B gets an interceptor, so every GATT opened to B discovers readerService(), while A
        // offers nothing.
        shadowOf(b).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(readerService()));
        scanner().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(a, PluginClient.PRIMARY_SERVICE, "Door A", -60));
        scanner().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(b, PluginClient.SECONDARY_SERVICE, "Gate B", -70));
        // 200 ms lets the list refresh that the two results posted run.
        idle(200);

        ListView list = screen.findViewById(R.id.list_view_readers);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is expected to hold B, the second result with the weaker signal. SECONDARY comes
        // from its SECONDARY_SERVICE UUID, and "0 s ago" comes from its fresh sighting.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Gate B", text(row, R.id.reader_designator_value));
        assertEquals("-70", text(row, R.id.reader_rssi_value));
        assertEquals("SECONDARY", text(row, R.id.reader_operation_mode_value));
        assertEquals("0 s ago", text(row, R.id.reader_last_seen_value));
        assertEquals(View.GONE, screen.findViewById(R.id.lbl_no_reader_found).getVisibility());

        // only B keeps advertising: A is pruned after 7 s (the screen reads the wall clock)
        for (int i = 0; prune && i < 8; i++) {
            // Each round sleeps 1 s of real time and advances the looper 1 s, then B advertises
            // again at -65. After 8 rounds about 8 s have passed since A's only result, which is
            // past 7 s, while B's last sighting is at most a second old.
            Thread.sleep(1000);
            idle(1000);
            scanner().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(b, PluginClient.SECONDARY_SERVICE, "Gate B", -65));
        }
        idle(200);
        // B is the last row either way: position 0 when A was pruned, position 1 when it was not.
        int position = list.getAdapter().getCount() - 1;
        assertEquals(prune ? 1 : 2, list.getAdapter().getCount());
        assertEquals("Gate B", text(list.getAdapter().getView(position, null, list), R.id.reader_designator_value));

        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Tapping opens a GATT connection to B only; the first one in B's list is the connection
        // returned.
        BluetoothGatt gatt = shadowOf(b).getBluetoothGatts().get(0);
        assertTrue(shadowOf(a).getBluetoothGatts().isEmpty());
        // The successful STATE_CONNECTED report is what makes the reader screen finish.
        shadowOf(b).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(screen.isFinishing());
        return gatt;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void readerSelectionPrunesAStaleReaderAndConnectsToTheOther() throws Exception {
        BluetoothGatt gatt = connectReaderB(true, false);
        // The latest write on B's connection is the notification-enable value, so the app
        // subscribed to READER_OUT once connected.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        Readers readers = new Readers();
        // Subscribed only after the connection, so Readers sees the later disconnect and timeout
        // but not the first connect.
        transport().subscribeReaderEvents(readers);
        // the connection timeout no longer applies; the reader then disconnects
        idle(10000);
        BluetoothDevice b = adapter.getRemoteDevice(ADDRESS_B);
        shadowOf(b).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The reader's disconnect makes the app close its GATT connection.
        assertTrue(shadowOf(gatt).isClosed());

        // a reader that does not answer a connection in time
        scanner().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(b, PluginClient.SECONDARY_SERVICE, "Gate B", -65));
        // readers.frame holds the frame last passed to onReaderFrame. Connecting to it with a 1000
        // ms limit opens a second GATT to B, which never reports connected.
        transport().connectReader(readers.frame, 1000);
        // 1000 ms reaches the limit, so connection index 1 is closed and a connect error reaches
        // the listener.
        idle(1000);
        assertTrue(shadowOf(shadowOf(b).getBluetoothGatts().get(1)).isClosed());
        // The events are in order: the earlier disconnect, then the error whose message names the
        // timeout. There is no connected event, since nothing connected after subscribing.
        assertEquals(2, readers.events.size());
        assertEquals("disconnected", readers.events.get(0));
        assertTrue(readers.events.get(1), readers.events.get(1).contains("did not connect in time"));
    }

    @Test
    public void bluetoothOffAndOnAgainRestartsAdvertisingAndScanning() throws Exception {
        // The inner checks cover advertising after the off-and-on cycle. Finding and connecting to
        // B also requires scanning to work again afterwards.
        connectReaderB(false, true);
        assertTrue(transport().isRfInterfaceActivated(InterfaceType.BLE_PERIPHERAL));
    }

    /** Records what reaches the app's reader listeners. */
    private static final class Readers implements sdk.listeners.ConnectListener {
        /**
         * Events arrive as strings in order: "connected", "disconnected", or the error's message.
         * frame keeps the last frame from onReaderFrame so a later connectReader call can reuse
         * it.
         */
        final List<String> events = new ArrayList<>();
        ReaderFrame frame;

        public void onReaderFrame(ReaderFrame frame) {
            this.frame = frame;
        }

        public void onConnected(long time, CardState state, int rssi, UUID uuid, InterfaceType type) {
            events.add("connected");
        }

        public void onDisconnected(UUID uuid, InterfaceType type) {
            events.add("disconnected");
        }

        public void onConnectError(OperationResult result, UUID uuid, InterfaceType type) {
            events.add(result.getErrorMessage());
        }
    }

    /** The reader sends a frame on its notification characteristic. */
    private static void readerSends(BluetoothGatt gatt, int... values) {
        // Each int is cast to a byte, so values above 127 such as 0x88 become negative bytes with
        // the same bit pattern.
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        BluetoothGattCharacteristic out = gatt.getService(PluginClient.EXCHANGE_SERVICE).getCharacteristic(PluginClient.READER_OUT);
        // The frame goes through the app's own GATT callback as a READER_OUT change, and idle(0)
        // runs whatever the app posts to the main thread in response.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, out, frame);
        idle(0);
    }

    private static void assertReply(BluetoothGatt gatt, int reply) {
        // Only the last write is compared: two bytes, the plain-frame marker followed by the reply
        // code.
        assertArrayEquals(new byte[] {PluginClient.FRAME_LC_PLAIN, (byte) reply}, shadowOf(gatt).getLatestWrittenBytes());
    }

    private AlertDialog dialog(String tag) {
        // The dialogs live as DialogFragments on the main activity and are found by tag. A missing
        // one fails with the tag as the message.
        DialogFragment fragment = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void lcMessagesAreShownAndAnswered() throws Exception {
        BluetoothGatt gatt = connectReaderB(false, false);
        byte p = PluginClient.FRAME_LC_PLAIN;

        // The text message "Hi" is answered with 1 right away, before its dialog is closed.
        readerSends(gatt, p, 0x01, 'H', 'i');
        assertReply(gatt, 1);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("LcMessageTxt") != null);
        // The negative button closes the text dialog so later messages show their own.
        dialog("LcMessageTxt").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);

        // two buttons with a 5 s timeout: OK, Cancel, then no answer
        int[] replies = {1, 0, 9};
        // Round i clicks buttons[i] and expects replies[i]. OK gives 1 and Cancel gives 0. For 0
        // nothing is clicked and 5000 ms pass, after which the reply is 9.
        int[] buttons = {R.id.lc_message_ok, R.id.lc_message_cancel, 0};
        for (int i = 0; i < 3; i++) {
            readerSends(gatt, p, 0x05, 0x13, 0x88, 'O', 'p', 'e', 'n', '?');
            // The buttons dialog is read from a static field of MessageButtonsDialogFragment
            // rather than looked up by tag.
            AlertDialog buttonsDialog = ReflectionHelpers.getStaticField(MessageButtonsDialogFragment.class, "dialog");
            assertEquals("Open?", ((TextView) buttonsDialog.findViewById(R.id.lc_message)).getText().toString());
            if (buttons[i] != 0) {
                buttonsDialog.findViewById(buttons[i]).performClick();
            } else {
                idle(5000);
            }
            assertReply(gatt, replies[i]);
        }

        // This frame carries no text; the dialog shows the app's access-denied string, and 1 is
        // sent once it is closed.
        readerSends(gatt, p, 0x06);
        assertEquals(app.getString(R.string.msg_lc_message_access_denied),
                ((TextView) dialog("LcMessageTxt").findViewById(android.R.id.message)).getText().toString());
        dialog("LcMessageTxt").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertReply(gatt, 1);

        // outside the foreground each is answered at once
        main.pause().stop();
        // With main stopped no dialog is shown, and each message gets an immediate reply: 2 for a
        // text message, 2 for a buttons message, 1 for the 0x06 frame.
        readerSends(gatt, p, 0x01, 'H', 'i');
        assertReply(gatt, 2);
        readerSends(gatt, p, 0x05, 0x13, 0x88, 'O', 'k');
        assertReply(gatt, 2);
        readerSends(gatt, p, 0x06);
        assertReply(gatt, 1);
    }

    @Test
    public void passwordRequestOpensThePasswordScreenAndTheTypedPasswordReachesTheReader() throws Exception {
        BluetoothGatt gatt = connectReaderB(false, false);
        readerSends(gatt, PluginClient.FRAME_PASSWORD, 0x01, 'P', 'I', 'N');
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Other intents main started earlier are drained until the password screen's appears. With
        // no such intent, the loop ends in a NullPointerException.
        while (!LcPasswordActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main.get()).getNextStartedActivity();
        }
        // Built from the captured intent, so its prompt is the "PIN" text from the frame.
        LcPasswordActivity screen = Robolectric.buildActivity(LcPasswordActivity.class, intent).setup().get();
        assertEquals("PIN", text(screen, R.id.password_message));
        EditText box = screen.findViewById(R.id.passwordBox);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags such as a
        // password variant do not affect the check.
        assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType() & InputType.TYPE_MASK_CLASS);
        box.setText("4711");
        screen.findViewById(R.id.password_ok_button).performClick();
        // The typed "4711" goes out as the FRAME_PASSWORD marker followed by its four digit bytes,
        // five bytes in all.
        assertArrayEquals(new byte[] {PluginClient.FRAME_PASSWORD, '4', '7', '1', '1'}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(screen.isFinishing());

        // over 200 bytes: refused, nothing reaches the reader
        LcPasswordActivity again = Robolectric.buildActivity(LcPasswordActivity.class, intent).setup().get();
        ((EditText) again.findViewById(R.id.passwordBox)).setText(new String(new char[201]).replace('\0', '7'));
        // 201 sevens exceed 200 bytes. The latest write is still the 5-byte frame from before, so
        // nothing new went out.
        again.findViewById(R.id.password_ok_button).performClick();
        assertEquals(5, shadowOf(gatt).getLatestWrittenBytes().length);
        try {
            // The facade itself refuses 201 bytes with PASSWORD_SEND_FAILED, so the limit also
            // holds below the screen.
            SecureSdkFacade.getInstance(app).sendPassword(new byte[201], InterfaceType.BLE_CENTRAL);
            throw new AssertionError("a password over 200 bytes was accepted");
        } catch (SdkException expected) {
            assertEquals(sdk.model.ResultCode.PASSWORD_SEND_FAILED, expected.getOperationResult().getCode());
        }
    }
}
