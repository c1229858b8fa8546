/*
 * Runs the drawer screens that need no backend. setUp resets app state through EkaRun.fresh and
 * reports the network as up. Each test opens MainActivity through EkaRun and follows the
 * activities it starts with EkaRun.follow. shown() reduces a dialog to "title|message" so tests
 * can match its prefix. click() presses a button and drains the main looper, so the button's
 * effects have run before the next assertion.
 */
package com.telmerex.mobile.app.eka.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.telmerex.mobile.app.eka.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import util.AppUtils;

/** The screen jobs that need no backend, run from MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        EkaRun.fresh();
        EkaRun.network(true);
    }

    /**
     * A missing title or message becomes an empty part, so a dialog with only a message reads
     * "|message"; the separator is always there.
     */
    static String shown(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }

    /**
     * Casts to the appcompat AlertDialog, so any other dialog type throws ClassCastException.
     */
    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutNetworkTheRegistrationItemsShowTheNoInternetDialog() {
        EkaRun.network(false);
        MainActivity main = EkaRun.openMain().get();
        // the first start wants a registration and finds no network
        assertTrue(shown(ShadowDialog.getLatestDialog()).startsWith("No internet connection|"));
        ShadowDialog.getLatestDialog().dismiss();
        // The dialog cache is cleared before each item, so the dialog checked is the one this tap
        // raised, and no activity may start.
        for (int item : new int[] { R.id.nav_reg_phone, R.id.nav_reg_email, R.id.nav_reg_unregister }) {
            ShadowDialog.reset();
            EkaRun.drawer(main, item);
            assertTrue(shown(ShadowDialog.getLatestDialog()).startsWith("No internet connection|"));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void gdprDialogButtons() {
        MainActivity main = EkaRun.openMain().get();
        // not registered: the first start opens the phone registration, which asks for consent
        ActivityController<PhoneRegistrationActivity> phone = EkaRun.follow(main, PhoneRegistrationActivity.class);
        Dialog gdpr = ShadowDialog.getLatestDialog();
        assertTrue(shown(gdpr).startsWith("Data protection|"));
        // Negative opens the terms page. The screen is then paused and resumed so the consent
        // dialog shows again for the next button.
        click(gdpr, Dialog.BUTTON_NEGATIVE);
        assertEquals("https://example.com/terms", shadowOf(phone.get()).getNextStartedActivity().getDataString());
        phone.pause().resume();
        gdpr = ShadowDialog.getLatestDialog();
        click(gdpr, Dialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, shadowOf(phone.get()).peekNextStartedActivity().getAction());
        assertEquals("https://example.com/privacy", shadowOf(phone.get()).getNextStartedActivity().getDataString());
        phone.pause().resume();
        gdpr = ShadowDialog.getLatestDialog();
        assertTrue(gdpr.isShowing());
        // Positive stores 1 under GDPRConsent. After that, a resume with a cleared cache raises no
        // new dialog.
        click(gdpr, Dialog.BUTTON_POSITIVE);
        assertEquals(1, main.settings.getInt("GDPRConsent"));
        ShadowDialog.reset();
        phone.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsSwitches() {
        MainActivity main = EkaRun.openMain().get();
        // Consumes the registration screen the first start queued, so the activity followed next
        // is the one the drawer item opens.
        shadowOf(main).getNextStartedActivity();
        EkaRun.drawer(main, R.id.nav_prop_settings);
        AppSettingsActivity screen = EkaRun.follow(main, AppSettingsActivity.class).get();
        ListView list = screen.getFragmentManager().findFragmentById(R.id.settings_container).getView()
                .findViewById(android.R.id.list);
        // project mode, vibration, China domain
        for (int position = 0; position < 3; position++) {
            // Positions 0 to 2 are clicked once each, turning all three settings on.
            list.performItemClick(null, position, position);
        }
        assertTrue(main.settings.getBoolean("ProjectModeState", false));
        assertTrue(main.settings.getBoolean("VibrationState", false));
        assertTrue(main.settings.getBoolean("OperateFromChinaDomain", false));
        // The China domain switches ServerName to the .cn environment, and the transport is
        // running again afterwards.
        assertEquals("integration.live.cn", main.settings.getString("ServerName"));
        assertTrue(main.transport.isStarted());
        // Called directly; with the vibration setting on, the shadow vibrator reports vibrating.
        AppUtils.vibrate();
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // and off again: back to the other environment
        list.performItemClick(null, 2, 2);
        // Clicking 2 and then 1 turns the domain and vibration off again, while project mode stays
        // on.
        list.performItemClick(null, 1, 1);
        assertEquals("integration.live", main.settings.getString("ServerName"));
        assertFalse(AppUtils.vibrationEnabled);
        assertTrue(main.transport.isStarted());
    }

    @Test
    public void aboutShowsTheStoredVersions() {
        MainActivity main = EkaRun.openMain().get();
        shadowOf(main).getNextStartedActivity();
        EkaRun.drawer(main, R.id.nav_about);
        AboutActivity about = EkaRun.follow(main, AboutActivity.class).get();
        String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
        // The text doubles as the assertion message, so a failure shows what the screen said.
        assertTrue(text, text.contains("App version: 1.0"));
        assertTrue(text, text.contains("SDK version: " + main.transport.getCurrentProject()));
    }

    @Test
    public void infoViewShowCopyClearHide() {
        MainActivity main = EkaRun.openMain().get();
        EkaRun.drawer(main, R.id.nav_prop_info_view);
        View panel = main.findViewById(R.id.info_view_panel);
        TextView info = main.findViewById(R.id.info_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(main.settings.getBoolean("ShowInfoView", false));
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Hide info view", nav.getMenu().findItem(R.id.nav_prop_info_view).getTitle().toString());
        // logInfo appends to the info view, and the copy button puts the whole text on the
        // clipboard.
        main.logInfo("hello info view");
        assertTrue(info.getText().toString().contains("hello info view"));
        main.findViewById(R.id.info_view_button_copy).performClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("hello info view"));
        main.findViewById(R.id.info_view_button_clear).performClick();
        assertEquals("", info.getText().toString());
        EkaRun.drawer(main, R.id.nav_prop_info_view);
        // Hiding sets the panel's height to 0 instead of changing its visibility.
        assertEquals(0, panel.getLayoutParams().height);
        assertFalse(main.settings.getBoolean("ShowInfoView", true));
    }

    @Test
    public void registrationKeyEntry() throws Exception {
        MainActivity main = EkaRun.openMain().get();
        shadowOf(main).getNextStartedActivity();
        EkaRun.drawer(main, R.id.nav_connect_go);
        RegistrationKeyEntryActivity screen = EkaRun.follow(main, RegistrationKeyEntryActivity.class).get();
        EditText[] fields = { screen.findViewById(R.id.txtRegKey0), screen.findViewById(R.id.txtRegKey1),
                screen.findViewById(R.id.txtRegKey2), screen.findViewById(R.id.txtRegKey3) };
        TextView error = screen.findViewById(R.id.lblError);
        // typing into the first field: upper case, no separators, the next field takes over after four
        for (char c : "ab-1c9".toCharArray()) {
            ((EditText) screen.getCurrentFocus()).append(String.valueOf(c));
        }
        // "ab-1c9" is typed one character at a time into the focused field. Letters are
        // upper-cased, the dash is dropped, and after four characters focus moves on, giving AB1C
        // and 9.
        assertEquals("AB1C", fields[0].getText().toString());
        assertEquals("9", fields[1].getText().toString());
        assertEquals(View.INVISIBLE, error.getVisibility());
        // an invalid character is dropped with a message
        ((EditText) screen.getCurrentFocus()).append("#");
        // The "#" went into the focused second field and was dropped, which shows the error label.
        assertEquals("9", fields[1].getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Only letters and digits are allowed.", error.getText().toString());
        // a paste of 18 characters fills the four fields, the rest is dropped
        fields[0].setText("abcd1234efgh5678xy");
        // Eighteen characters set into the first field are split into four groups of four, and the
        // last two, xy, are dropped.
        assertEquals("ABCD|1234|EFGH|5678", fields[0].getText() + "|" + fields[1].getText() + "|"
                + fields[2].getText() + "|" + fields[3].getText());
        // a fifth character in the last field is dropped, its four stay
        fields[3].requestFocus();
        fields[3].append("z");
        assertEquals("5678", fields[3].getText().toString());
        // the hint text is refused and clears the fields
        for (EditText field : fields) {
            field.setText("");
        }
        // XXXX is the hint text, so submitting it brings the error and empties the fields.
        fields[0].setText("XXXX");
        screen.submitRegistrationKey(null);
        assertEquals("Please enter a valid registration key.", error.getText().toString());
        assertEquals("", fields[0].getText().toString());
        // not registered: the key cannot be sent and the screen says so
        ShadowDialog.reset();
        // A valid 16-character key while unregistered puts the error on the label and raises no
        // dialog.
        fields[0].setText("abcd1234efgh5678");
        screen.submitRegistrationKey(null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("The registration key could not be sent.", error.getText().toString());
        // registered: the key is sent and confirmed
        app.sdk.SdkController engine = ReflectionHelpers.getField(sdk.facade.SecureSdkFacade.getInstance(screen), "engine");
        // With the engine marked registered, the same key is sent; the confirmation dialog's
        // positive button finishes the screen.
        engine.storeRegistered(true);
        screen.submitRegistrationKey(null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(shown(done).startsWith("Registration key sent|"));
        click(done, Dialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }
}
