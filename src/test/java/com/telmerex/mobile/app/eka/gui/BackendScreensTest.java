/*
 * Drives the app's screens end to end against a local backend started for each test. The tests
 * cover phone and email registration, syncing files into the available and deployed tabs, adding,
 * switching and removing a file, unregistering, and a reader reading the default file over NFC
 * host card emulation and over a BLE GATT server. Every test begins with registerPhone, which sets
 * main and mainController for the helpers that follow. Screens are started by hand with
 * EkaRun.follow and the main screen is brought back with EkaRun.back, while EkaRun.await idles the
 * main looper until background answers arrive.
 */
package com.telmerex.mobile.app.eka.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Vibrator;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.telmerex.mobile.app.eka.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.connection.CardInfo;
import app.pluginclient.CardEmulationService;
import app.pluginclient.PluginClient;
import stubs.backend.BackendStandIn;

/** The screen jobs that talk to the backend, run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendScreensTest {

    private static final String PHONE = "+4915112345678";
    private static final String EMAIL = "anna@example.com";

    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server on a free port.
     */
    private BackendStandIn standIn;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn = EkaRun.withBackend();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so a later follow or
     * getNextStartedActivity can still take it.
     */
    private static boolean starts(Activity activity, Class<?> screen) {
        android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    private static boolean showing(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Matches the dialog by title, relying on ScreensTest.shown rendering the title first,
        // then "|", then the rest.
        return dialog != null && dialog.isShowing() && ScreensTest.shown(dialog).startsWith(title + "|");
    }

    /** Confirms the code the stand-in printed for the contact, then returns to the main screen. */
    private void confirm(Activity registration, String contact) throws Exception {
        // The registration screen starts the confirmation screen only after the server answers, so
        // this polls until the intent appears.
        EkaRun.await("confirmation screen", () -> starts(registration, ConfirmRegistrationCodeActivity.class));
        ConfirmRegistrationCodeActivity screen =
                EkaRun.follow(registration, ConfirmRegistrationCodeActivity.class).get();
        // The code is read from the server's record for that contact, as the user would receive
        // it.
        String code = standIn.lastCode(contact);
        if (contact.equals(EMAIL)) {
            // a wrong code is refused with the backend's error
            ((EditText) screen.findViewById(R.id.codeBox)).setText(code.equals("000000") ? "111111" : "000000");
            screen.findViewById(R.id.confirm_code_button).performClick();
            EkaRun.await("refusal", () -> showing("Trusted service error code:"));
        }
        ((EditText) screen.findViewById(R.id.codeBox)).setText(code);
        screen.findViewById(R.id.confirm_code_button).performClick();
        EkaRun.await("registration complete", () -> showing("Registration complete"));
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // Closing the dialog starts MainActivity; the intent is checked and then consumed, so that
        // screen's queue is empty again.
        assertTrue(starts(screen, MainActivity.class));
        shadowOf(screen).getNextStartedActivity();
        assertTrue(main.settings.getBoolean("Registration Status", false));
        // Main was covered by the registration screens, so it is cycled back to resumed as when
        // the user returns to it.
        EkaRun.back(mainController);
    }

    /** The first start opens the phone registration; the number is confirmed with the printed code. */
    private void registerPhone() throws Exception {
        mainController = EkaRun.openMain();
        main = mainController.get();
        // On first start MainActivity opens phone registration by itself, and that screen opens
        // with a dialog that is dismissed here.
        PhoneRegistrationActivity screen = EkaRun.follow(main, PhoneRegistrationActivity.class).get();
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        EditText number = screen.findViewById(R.id.numberBox);
        // An empty number is submitted first and must leave no identifier stored.
        number.setText("");
        screen.findViewById(R.id.register_phone_button).performClick();
        assertNull(main.settings.getString("Registration Identifier"));
        number.setText(PHONE);
        screen.findViewById(R.id.register_phone_button).performClick();
        confirm(screen, PHONE);
    }

    private void refresh() throws Exception {
        // Clearing the toasts makes the await see only this sync's toast, not one left from an
        // earlier refresh.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_refresh_apps);
        EkaRun.await("sync", () -> "Synchronisation completed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The rows of one tab: 0 available, 1 deployed. */
    private ListView tab(int page) {
        // Tabs are told apart by the CardAvailability set as their list's tag, not by fragment
        // order; the enum constants allow the identity comparison.
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            ListView list = fragment.getView().findViewById(R.id.listview_telmerex_cardlist);
            if (list.getTag() == (page == 0 ? sdk.model.CardAvailability.AVAILABLE
                    : sdk.model.CardAvailability.DEPLOYED)) {
                return list;
            }
        }
        throw new AssertionError("no tab " + page);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CardInfo) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    private TelmerexCardDetailActivity openDetail(int page, String name) {
        ListView list = tab(page);
        int position = names(list).indexOf(name);
        // The name must be listed in that tab; the click goes through the adapter's own view for
        // that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return EkaRun.follow(main, TelmerexCardDetailActivity.class).get();
    }

    @Test
    public void phoneRegistrationWithThePrintedCode() throws Exception {
        registerPhone();
        assertTrue(main.transport.isRegistered());
        assertEquals(PHONE, main.settings.getString("Registration Identifier"));
        TextView id = main.findViewById(R.id.title_mobile_app_id);
        assertEquals("Mobile app id: 0x00001234", id.getText().toString());
    }

    @Test
    public void emailRegistrationAndTheReRegistrationQuestion() throws Exception {
        registerPhone();
        EkaRun.drawer(main, R.id.nav_reg_email);
        // With a phone already registered, the email item first asks whether to register again,
        // and the negative answer starts no screen.
        assertTrue(showing("Already registered"));
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).peekNextStartedActivity());
        EkaRun.drawer(main, R.id.nav_reg_email);
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        EmailRegistrationActivity screen = EkaRun.follow(main, EmailRegistrationActivity.class).get();
        EditText email = screen.findViewById(R.id.emailBox);
        // Submitting the empty email box keeps the phone number as the stored identifier.
        screen.findViewById(R.id.register_email_button).performClick();
        assertEquals(PHONE, main.settings.getString("Registration Identifier"));
        email.setText(EMAIL);
        screen.findViewById(R.id.register_email_button).performClick();
        confirm(screen, EMAIL);
        // After confirmation the email replaces the phone number as the identifier.
        assertEquals(EMAIL, main.settings.getString("Registration Identifier"));
    }

    @Test
    public void refreshFillsTheTabsAndTheDetailShowsTheFile() throws Exception {
        registerPhone();
        refresh();
        // After the sync the server's three files are available and none is deployed.
        assertEquals("[garage, locker-17, office-door]", names(tab(0)).toString());
        assertEquals("[]", names(tab(1)).toString());
        TelmerexCardDetailActivity detail = openDetail(0, "office-door");
        assertEquals("office-door", detail.getTitle().toString());
        assertTrue(((ImageView) detail.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        assertEquals("****0007", text(detail, R.id.card_detail_project_id_value));
        assertEquals("00000065", text(detail, R.id.card_detail_file_id_value));
        assertEquals("Office main door", text(detail, R.id.value_description));
        assertEquals("building: HQ\nfloor: 3\n", text(detail, R.id.value_custom_values));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Adds the file from its detail screen; once it is deployed, switches on its activation and both defaults. */
    private void addAndSwitchOn(String name) throws Exception {
        TelmerexCardDetailActivity detail = openDetail(0, name);
        // The same button adds an available file, and removes a deployed one as
        // addSwitchAndRemoveAFile shows.
        detail.findViewById(R.id.button_card_state_change).performClick();
        EkaRun.await("added", () -> starts(detail, MainActivity.class));
        assertTrue(ShadowToast.showedToast("Adding file: " + name));
        shadowOf(detail).getNextStartedActivity();
        EkaRun.back(mainController);
        // Deployment finishes in the background, so the deployed tab is polled until the file
        // shows there.
        EkaRun.await("deployed", () -> names(tab(1)).contains(name));

        TelmerexCardDetailActivity deployed = openDetail(1, name);
        for (int id : new int[] { R.id.switch_card_activation, R.id.switch_global_default_file,
                R.id.switch_project_default_file }) {
            ((Switch) deployed.findViewById(id)).performClick();
            // Each switch must read as checked right after its own click.
            assertTrue(((Switch) deployed.findViewById(id)).isChecked());
        }
    }

    @Test
    public void addSwitchAndRemoveAFile() throws Exception {
        registerPhone();
        refresh();
        addAndSwitchOn("garage");
        // The three switches persist as booleans in the shared settings, under keys built for
        // garage.
        assertTrue(main.settings.getBoolean("Application_9_102_IsActive", false));
        assertTrue(main.settings.getBoolean("Application_9_102_IsGlobalDefault", false));
        assertTrue(main.settings.getBoolean("Application_9_102_IsProjectDefault", false));
        EkaRun.back(mainController);
        // A second sync must not reset the switches: the deployed detail reopens with all three
        // still on.
        refresh();
        TelmerexCardDetailActivity again = openDetail(1, "garage");
        for (int id : new int[] { R.id.switch_card_activation, R.id.switch_global_default_file,
                R.id.switch_project_default_file }) {
            assertTrue(((Switch) again.findViewById(id)).isChecked());
        }

        again.findViewById(R.id.button_card_state_change).performClick();
        EkaRun.await("removed", () -> starts(again, MainActivity.class));
        assertTrue(ShadowToast.showedToast("Removing file: garage"));
        shadowOf(again).getNextStartedActivity();
        EkaRun.back(mainController);
        EkaRun.await("available again", () -> names(tab(0)).contains("garage") && !names(tab(1)).contains("garage"));
    }

    @Test
    public void registrationKeyReachesTheBackendOnSync() throws Exception {
        registerPhone();
        EkaRun.drawer(main, R.id.nav_connect_go);
        RegistrationKeyEntryActivity screen = EkaRun.follow(main, RegistrationKeyEntryActivity.class).get();
        ((EditText) screen.findViewById(R.id.txtRegKey0)).setText("ABCD1234EFGH5678");
        // Called directly rather than through a button; the dialog it then shows is confirmed.
        screen.submitRegistrationKey(null);
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        EkaRun.back(mainController);
        refresh();
        // The key is sent on the next sync as the first LC message, whose data field is base64 of
        // a small JSON object with a version and the key.
        Object data = ((java.util.Map<?, ?>) standIn.lcMessages().get(0)).get("data");
        assertEquals("{\"version\":1,\"registrationKey\":\"ABCD1234EFGH5678\"}",
                new String(java.util.Base64.getDecoder().decode((String) data), "UTF-8"));
    }

    @Test
    public void unregister() throws Exception {
        registerPhone();
        EkaRun.drawer(main, R.id.nav_reg_unregister);
        UnregisterActivity screen = EkaRun.follow(main, UnregisterActivity.class).get();
        assertEquals(PHONE, text(screen, R.id.value_last_registration));
        assertEquals("Registered", text(screen, R.id.value_registration_state));
        screen.findViewById(R.id.complete_button).performClick();
        EkaRun.await("unregistered", () -> showing("Unregistration complete"));
        // The stored status is already false while the completion dialog is still showing.
        assertFalse(main.settings.getBoolean("Registration Status", true));
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(starts(screen, MainActivity.class));
        shadowOf(screen).getNextStartedActivity();
        EkaRun.back(mainController);
        assertFalse(main.transport.isRegistered());
        // Without a registration the title shows no id.
        assertEquals("Mobile app id", text(main, R.id.title_mobile_app_id));
    }

    /**
     * Command and status byte strings shared by both reader tests, parsed once with bytes().
     */
    private static final byte[] SELECT_AID = bytes("00A4040007F0454B41000001");
    private static final byte[] READ = bytes("80B00000");
    private static final byte[] OK = bytes("9000");

    /**
     * Parses two hex digits per byte: the length is halved rounding down, so an odd-length string
     * drops its last digit, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** Selects the file that answers for the mobile app id (0x1234) or another id. */
    private static byte[] select(long id) {
        // The id is written as 16 upper-case hex digits, that is eight bytes, after a fixed
        // header: 0x1234 gives "80A4000008" followed by "0000000000001234".
        return bytes(String.format("80A4000008%016X", id));
    }

    /**
     * The phone with NFC HCE and BLE peripheral, vibration on, registered, with garage deployed,
     * active and the default, as the main screen shows it.
     */
    private void garageAsCard() throws Exception {
        // The features, permission and adapters are set before registerPhone, so MainActivity
        // finds them when it first starts.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        // Vibration must be on for garageBlinks to find the vibrator running.
        app.sdk2.SettingsStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("VibrationState", true);
        registerPhone();
        refresh();
        addAndSwitchOn("garage");
        EkaRun.back(mainController);
    }

    private boolean garageBlinks() {
        ListView deployed = tab(1);
        // A reading counts only when both show: an animation on garage's row in the deployed list
        // and a running vibrator.
        return deployed.getChildAt(names(deployed).indexOf("garage")).getAnimation() != null
                && shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
    }

    /** A reader's LC message reaches the backend on the next sync, from HOST as LCPROJ. */
    private void lcMessageReachesTheBackend(String text) throws Exception {
        refresh();
        // Takes the newest message the server has received.
        java.util.Map<?, ?> message = (java.util.Map<?, ?>) standIn.lcMessages().get(standIn.lcMessages().size() - 1);
        assertEquals("HOST", message.get("source"));
        assertEquals("LCPROJ", message.get("type"));
        assertEquals(text, new String(java.util.Base64.getDecoder().decode((String) message.get("data")), "UTF-8"));
    }

    @Test
    public void aReaderReadsTheDefaultFileOverNfc() throws Exception {
        garageAsCard();
        // the tabs' views are made again without their fragments, as when coming back from the back stack
        androidx.fragment.app.FragmentManager fragments = main.getSupportFragmentManager();
        for (androidx.fragment.app.Fragment fragment : fragments.getFragments()) {
            // commitNow runs each step at once, so the views are rebuilt before the reader
            // arrives.
            fragments.beginTransaction().detach(fragment).commitNow();
            fragments.beginTransaction().attach(fragment).commitNow();
        }
        HostApduService hce = Robolectric.buildService(CardEmulationService.class).create().get();
        // The list gets a new adapter object when it refreshes, so an identity comparison is
        // enough to show that a refresh happened.
        Adapter before = tab(1).getAdapter();
        assertArrayEquals(OK, hce.processCommandApdu(SELECT_AID, null));
        EkaRun.await("list refreshed on arrival", () -> tab(1).getAdapter() != before);
        // Selecting an id other than the app's and then reading with nothing selected are both
        // refused, and neither counts as a reading.
        assertArrayEquals(bytes("6A82"), hce.processCommandApdu(select(0x1235), null));
        assertArrayEquals(bytes("6985"), hce.processCommandApdu(READ, null));
        // Runs pending main-thread work so that any blink posted by the refused commands would
        // show before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(garageBlinks());

        assertArrayEquals(OK, hce.processCommandApdu(select(0x1234), null));
        // The read returns the file's content followed by the OK status bytes; ISO-8859-1 maps
        // each byte to one char, so the comparison is exact.
        assertEquals("EKA-GARAGE" + new String(OK, "ISO-8859-1"), new String(hce.processCommandApdu(READ, null), "ISO-8859-1"));
        EkaRun.await("garage blinks", this::garageBlinks);
        // The payload of this command is what lcMessageReachesTheBackend later expects to find as
        // the text "hi".
        assertArrayEquals(OK, hce.processCommandApdu(bytes("80E20000026869"), null));
        Adapter during = tab(1).getAdapter();
        // Link loss ends the session, and the list refreshes again.
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        EkaRun.await("list refreshed on departure", () -> tab(1).getAdapter() != during);
        lcMessageReachesTheBackend("hi");
    }

    @Test
    public void aReaderReadsTheDefaultFileOverBlePeripheral() throws Exception {
        garageAsCard();
        // The GATT server is read by reflection from the object in PluginClient's static "running"
        // field, which garageAsCard must have left set.
        BluetoothGattServer server = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(PluginClient.class, "running"), "gattServer");
        ShadowBluetoothGattServer shadow = shadowOf(server);
        BluetoothGattServerCallback callback = shadow.getGattServerCallback();
        BluetoothGattService service = server.getService(PluginClient.MOBILE_SERVICE);
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0C");
        Adapter before = tab(1).getAdapter();
        // A reader selects by writing to CARD_REQUEST and collects answers by reading CARD_ANSWER,
        // the same order as the NFC test.
        assertTrue(shadow.notifyOnCharacteristicWriteRequest(reader, 1,
                service.getCharacteristic(PluginClient.CARD_REQUEST), false, true, 0, select(0x1234)));
        EkaRun.await("list refreshed on arrival", () -> tab(1).getAdapter() != before);
        shadow.notifyOnCharacteristicWriteRequest(reader, 2, service.getCharacteristic(PluginClient.CARD_REQUEST), false, true, 0, READ);
        // The read request goes to the callback directly, and its response is the last one the
        // shadow recorded.
        callback.onCharacteristicReadRequest(reader, 3, 0, service.getCharacteristic(PluginClient.CARD_ANSWER));
        List<byte[]> responses = shadow.getResponses();
        assertEquals("EKA-GARAGE" + new String(OK, "ISO-8859-1"), new String(responses.get(responses.size() - 1), "ISO-8859-1"));
        EkaRun.await("garage blinks", this::garageBlinks);
        shadow.notifyOnCharacteristicWriteRequest(reader, 4, service.getCharacteristic(PluginClient.CARD_REQUEST), false, true, 0,
                bytes("80E20000026869"));
        Adapter during = tab(1).getAdapter();
        // Disconnection ends the BLE session as link loss does in the NFC test, so the list must
        // refresh again.
        callback.onConnectionStateChange(reader, 0, BluetoothProfile.STATE_DISCONNECTED);
        EkaRun.await("list refreshed on departure", () -> tab(1).getAdapter() != during);
        lcMessageReachesTheBackend("hi");
    }
}
