package com.telmerex.mobile.app.eka.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.connection.CardInfo;
import stubs.backend.BackendStandIn;

/** The screen jobs that talk to the backend, run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendScreensTest {

    private static final String PHONE = "+4915112345678";
    private static final String EMAIL = "anna@example.com";

    private BackendStandIn standIn;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        EkaRun.fresh();
        EkaRun.network(true);
        standIn = new BackendStandIn(0);
        EkaRun.backendAt(standIn.getBaseUrl());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static boolean starts(Activity activity, Class<?> screen) {
        android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    private static boolean showing(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && ScreensTest.shown(dialog).startsWith(title + "|");
    }

    /** Confirms the code the stand-in printed for the contact, then returns to the main screen. */
    private void confirm(Activity registration, String contact) throws Exception {
        EkaRun.await("confirmation screen", () -> starts(registration, ConfirmRegistrationCodeActivity.class));
        ConfirmRegistrationCodeActivity screen =
                EkaRun.follow(registration, ConfirmRegistrationCodeActivity.class).get();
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
        assertTrue(starts(screen, MainActivity.class));
        shadowOf(screen).getNextStartedActivity();
        assertTrue(main.settings.getBoolean("Registration Status", false));
        EkaRun.back(mainController);
    }

    /** The first start opens the phone registration; the number is confirmed with the printed code. */
    private void registerPhone() throws Exception {
        mainController = EkaRun.openMain();
        main = mainController.get();
        PhoneRegistrationActivity screen = EkaRun.follow(main, PhoneRegistrationActivity.class).get();
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        EditText number = screen.findViewById(R.id.numberBox);
        number.setText("");
        screen.findViewById(R.id.register_phone_button).performClick();
        assertNull(main.settings.getString("Registration Identifier"));
        number.setText(PHONE);
        screen.findViewById(R.id.register_phone_button).performClick();
        confirm(screen, PHONE);
    }

    private void refresh() throws Exception {
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_refresh_apps);
        EkaRun.await("sync", () -> "Synchronisation completed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The rows of one tab: 0 available, 1 deployed. */
    private ListView tab(int page) {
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
        assertTrue(showing("Already registered"));
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).peekNextStartedActivity());
        EkaRun.drawer(main, R.id.nav_reg_email);
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        EmailRegistrationActivity screen = EkaRun.follow(main, EmailRegistrationActivity.class).get();
        EditText email = screen.findViewById(R.id.emailBox);
        screen.findViewById(R.id.register_email_button).performClick();
        assertEquals(PHONE, main.settings.getString("Registration Identifier"));
        email.setText(EMAIL);
        screen.findViewById(R.id.register_email_button).performClick();
        confirm(screen, EMAIL);
        assertEquals(EMAIL, main.settings.getString("Registration Identifier"));
    }

    @Test
    public void refreshFillsTheTabsAndTheDetailShowsTheFile() throws Exception {
        registerPhone();
        refresh();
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

    @Test
    public void addSwitchAndRemoveAFile() throws Exception {
        registerPhone();
        refresh();
        TelmerexCardDetailActivity detail = openDetail(0, "garage");
        detail.findViewById(R.id.button_card_state_change).performClick();
        EkaRun.await("added", () -> starts(detail, MainActivity.class));
        assertTrue(ShadowToast.showedToast("Adding file: garage"));
        shadowOf(detail).getNextStartedActivity();
        EkaRun.back(mainController);
        EkaRun.await("deployed", () -> names(tab(1)).contains("garage"));

        TelmerexCardDetailActivity deployed = openDetail(1, "garage");
        for (int id : new int[] { R.id.switch_card_activation, R.id.switch_global_default_file,
                R.id.switch_project_default_file }) {
            ((Switch) deployed.findViewById(id)).performClick();
            assertTrue(((Switch) deployed.findViewById(id)).isChecked());
        }
        assertTrue(main.settings.getBoolean("Application_9_102_IsActive", false));
        assertTrue(main.settings.getBoolean("Application_9_102_IsGlobalDefault", false));
        assertTrue(main.settings.getBoolean("Application_9_102_IsProjectDefault", false));
        EkaRun.back(mainController);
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
        screen.submitRegistrationKey(null);
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        EkaRun.back(mainController);
        refresh();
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
        assertFalse(main.settings.getBoolean("Registration Status", true));
        ScreensTest.click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(starts(screen, MainActivity.class));
        shadowOf(screen).getNextStartedActivity();
        EkaRun.back(mainController);
        assertFalse(main.transport.isRegistered());
        assertEquals("Mobile app id", text(main, R.id.title_mobile_app_id));
    }
}
