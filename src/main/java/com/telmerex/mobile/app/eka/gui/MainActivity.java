/*
 * Runs the main screen of an Android app that lists cards in two swipeable tabs and reacts to
 * events from an SDK wrapper held in the inherited transport field. onCreate wires the toolbar,
 * drawer, tabs and the optional log panel, and onResume starts the reader, checks registration and
 * refreshes cards. SDK callbacks such as sync, card, activation, LC and password events can arrive
 * off the main thread, so UI work is posted with runOnUiThread. Incoming LC messages are decoded
 * from a type byte plus payload and shown as dialogs while the activity is in the foreground, or
 * answered at once with a one-byte command otherwise. Dialog button presses send the chosen action
 * byte back over the interface and key mode stored from the last LC message.
 */
package com.telmerex.mobile.app.eka.gui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.telmerex.mobile.app.eka.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.connection.ServerEnvironment;
import app.sdk2.CardManager;
import app.sdk2.EventBus;
import app.sdk2.SdkWrapper;
import app.ui.CardListFragment;
import app.ui.CardPagerAdapter;

import lc.LcMessageType;
import lc.PasswordType;

import util.AppUtils;

import sdk.model.ActivationState;
import sdk.model.CardAvailability;
import sdk.model.CardState;
import sdk.model.FileKeyMode;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;

/**
 * Is a drawer navigation listener, a listener for the two LC dialog fragments and an EventBus
 * observer. It also overrides SDK callbacks declared by the base activity.
 */
public class MainActivity extends BaseTelmerexActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        MessageButtonsDialogFragment.MessageButtonsListener, MessageDialogFragment.MessageDialogListener,
        EventBus.EventObserver {

    /**
     * Static, so every instance shares it; onCreate reassigns it, and setupTabs, showLcMessage and
     * refreshFragments read it, so it must be set before any of them runs.
     */
    private static FragmentManager fragmentManager;
    private CardPagerAdapter tabAdapter;
    private RelativeLayout infoViewPanel;
    private TextView infoView;
    private TextView mobileAppIdView;
    private TabHost tabHost;
    private ViewPager viewPager;
    private int index = 0;
    /**
     * Order matters: index 0 is the first tab and index 1 the second, matching firstTab and
     * secondTab and the tab1/tab2 content ids used in setupTabs.
     */
    private CharSequence tabTitles[] = { "Available files", "Deployed files" };
    private int tabCount = 2;
    private int firstTab = 0;
    private int secondTab = 1;
    /**
     * Static flag that is true between onStart/onResume and onPause/onStop. LC and password
     * handlers check it to choose between showing a dialog and answering straight away.
     */
    private static boolean foreground = false;
    private ProgressBar progressBar;
    /**
     * Static and loaded from the "ShowInfoView" setting in loadSettings. The drawer item toggles
     * it and writes it back.
     */
    private static boolean showInfoView;
    private boolean projectMode;
    /**
     * Stops checkRegistration from opening the phone registration screen more than once for one
     * activity instance; onCreate resets it to false.
     */
    private boolean registrationStarted;
    /**
     * Defaults that are used until the first LC message arrives. onLcMessageReceived overwrites
     * both, and every later sendLcCommand reply goes out with the stored pair.
     */
    private FileKeyMode fileKeyMode = FileKeyMode.ENCRYPTED_MACED_FILE_KEYS;
    private InterfaceType wirelessInterface = InterfaceType.BLE_PERIPHERAL;
    private EventBus sdkEventManager = EventBus.getInstance();

    /**
     * Sets the connect drawer item's title from a fixed string resource. If the navigation view,
     * its menu or the item cannot be found, it returns without doing anything.
     */
    private void updateConnectMenuTitle(int cardCount) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView == null) {
            return;
        }
        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }
        MenuItem itemConnectGo = menu.findItem(R.id.nav_connect_go);
        if (itemConnectGo != null) {
            itemConnectGo.setTitle(getText(R.string.main_request_file));
        }
    }

    private void updateAboutMenuTitle() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView == null) {
            return;
        }
        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }
        MenuItem itemAbout = menu.findItem(R.id.nav_about);
        if (itemAbout != null) {
            itemAbout.setTitle(getText(R.string.main_about));
        }
    }

    /**
     * Resets the label to its title, then appends the client id only when the transport exists and
     * reports itself registered. The id is parsed as a decimal long and printed as upper-case hex
     * padded to at least eight digits, so a client id of "255" gives ": 0x000000FF". A non-numeric
     * client id would make parseLong throw.
     */
    private void updateMobileAppId() {
        mobileAppIdView.setText(R.string.title_mobile_app_id);
        // look up the server environment
        final ServerEnvironment serverEnvironment =
                ServerEnvironment.fromName(settings.getString("ServerName", ""));
        if (transport != null && transport.isRegistered()) {
            long mobileAppId = Long.parseLong(serverEnvironment.getClientId());
            mobileAppIdView.append(": 0x" + String.format("%08X", mobileAppId));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected String getLogTag() {
        return MainActivity.class.getSimpleName();
    }

    private void showNoInternetDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.msg_title_no_internet_connection).
                setMessage(R.string.msg_internet_connection_required).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Does nothing in the background. Otherwise it posts the dialog creation to the UI thread. The
     * Thread object is only used as the Runnable for runOnUiThread and is never started, so run()
     * executes on the main thread.
     */
    private void showLcMessage(LcMessageType type, String msg, int timeout) {
        if (foreground) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    DialogFragment newFragment;
                    String tag;
                    // Both two-button types produce the same two-button fragment under tag
                    // "LcMessage2Btn", and timeoutWithOneButton produces the one-button variant. A
                    // null text is replaced with the confirm prompt. Every other type falls
                    // through to a plain MessageDialogFragment.
                    switch (type) {
                        case messageWithTwoButtons: {
                            String text = msg;
                            if (text == null) {
                                text = getString(R.string.msg_lc_message_confirm);
                            }
                            newFragment = MessageButtonsDialogFragment.newInstance(text, timeout, true, true);
                            tag = "LcMessage2Btn";
                            break;
                        }
                        case timeoutWithOneButton: {
                            String text = msg;
                            if (text == null) {
                                text = getString(R.string.msg_lc_message_confirm);
                            }
                            newFragment = MessageButtonsDialogFragment.newInstance(text, timeout, true, false);
                            tag = "LcMessage1Btn";
                            break;
                        }
                        case timeoutWithTwoButtons: {
                            String text = msg;
                            if (text == null) {
                                text = getString(R.string.msg_lc_message_confirm);
                            }
                            newFragment = MessageButtonsDialogFragment.newInstance(text, timeout, true, true);
                            tag = "LcMessage2Btn";
                            break;
                        }
                        default: {
                            newFragment = MessageDialogFragment.newInstance(msg, timeout);
                            tag = "LcMessageTxt";
                            break;
                        }
                    }
                    // The dialog is added as a tagged fragment with no container view. The
                    // listener callbacks onButtonPressed and onCancel later report the user's
                    // choice.
                    fragmentTransaction.add(newFragment, tag);
                    fragmentTransaction.commit();
                }
            });
            runOnUiThread(thread);
        }
    }

    /**
     * Drops the leading type byte and returns the payload. Callers pass only non-empty arrays, so
     * a 3-byte input {t, a, b} gives {a, b} and a 1-byte input gives an empty array.
     */
    private byte[] stripFirstByte(byte[] data) {
        byte[] ret = new byte[data.length - 1];
        if(data.length > 0) {
            ret = Arrays.copyOfRange(data, 1, data.length);
        }
        return ret;
    }

    /**
     * The first byte selects the keyboard type, and the rest is the text shown on the password
     * screen. The method runs on the UI thread because onPasswordMessage posts it there.
     */
    private void handlePasswordMessage(byte[] data, InterfaceType interfaceType) {
        if ((data != null) && (data.length > 0)) {
            logInfo("LC Service password message data: " + AppUtils.toHexString(data));
            byte[] passwordServiceData = stripFirstByte(data);
            PasswordType passwordType;
            try {
                // Any failure to map the type byte falls back to a text keyboard, so an unknown
                // type still opens the password screen.
                passwordType = PasswordType.fromByte(data[0]);
            } catch (Exception e) {
                passwordType = PasswordType.textPassword;
            }
            if (foreground) { // if TRUE --> start LcPasswordActivity with a plain text message
                // With no payload the message stays a single space, which has length 1, so the
                // password screen still opens, with a blank prompt.
                String msg = " ";
                if (passwordServiceData.length > 0) {
                    msg = AppUtils.toPrintableString(
                            Arrays.copyOf(passwordServiceData, passwordServiceData.length));
                }
                boolean isOutput = true;
                // If the payload turns into an empty printable string, nothing is launched and
                // only a verbose log line is written.
                if (msg.length() == 0) {
                    isOutput = false;
                    msg = getString(R.string.msg_lc_message_not_printable);
                    logVerbose(msg);
                }
                if (isOutput) {
                    Intent intent = new Intent(this, LcPasswordActivity.class);
                    intent.putExtra("KeyboardType", passwordType.toString());
                    intent.putExtra("PasswordServiceMessage", msg);
                    intent.putExtra("WirelessInterfaceType", interfaceType.getName());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Runs only when the inherited nfc field is set. It rebinds the card lists, updates the
     * connect menu title and hides the progress bar that a refresh or sync request made visible,
     * all on the UI thread.
     */
    private void refreshCardList() {
        if (nfc != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshFragments();
                    updateConnectMenuTitle(nfc.countCardsByState(CardAvailability.AVAILABLE));
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            runOnUiThread(thread);
        }
    }

    /**
     * If the stored "Registration Status" flag is true, the user must confirm with OK before the
     * registration screen opens, and Cancel just closes the dialog. If the flag is false, the
     * screen opens immediately.
     */
    private void startWithReregistrationCheck(final Intent intent) {
        if (settings.getBoolean("Registration Status", false)) {
            // the phone is already registered --> ask the user if a re-registration is wanted
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.msg_reregister_title);
            dialog.setMessage(R.string.msg_reregister_text);
            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        } else {
            startActivity(intent);
        }
    }

    /**
     * Acts only while the transport is started but not registered. In that case it first clears
     * the stored "Registration Status", so onResume, which reads that flag next, treats the phone
     * as unregistered.
     */
    private void checkRegistration() {
        if (transport.isStarted() && !transport.isRegistered()) {
            settings.putBoolean("Registration Status", false);
            String registrationId = settings.getString("Registration Identifier");
            // A missing "Registration Identifier" means no registration has ever been done. With
            // internet, the registration screen opens once per activity instance. Without it, the
            // no-internet dialog appears on every call, which is every onResume.
            if (registrationId == null) { // phone hasn't been registered yet
                if (AppUtils.isInternetAvailable(getApplicationContext())) { // Internet is reachable
                    if (!registrationStarted) {
                        startActivity(new Intent(this, PhoneRegistrationActivity.class));
                        registrationStarted = true;
                    }
                } else {
                    showNoInternetDialog();
                }
            }
        }
    }

    /**
     * Called when an interface becomes activated. NFC_HCE needs the two NFC permissions and
     * BLE_PERIPHERAL the two Bluetooth permissions, while any other interface type needs none, so
     * nothing is requested.
     */
    private void requestInterfacePermissions(InterfaceType interfaceType) {
        final List<String> manifestPermissions = new ArrayList<>();
        // the relevant manifest permissions for different wireless interfaces
        switch (interfaceType) {
            case NFC_HCE: {
                manifestPermissions.add(Manifest.permission.NFC);
                manifestPermissions.add(Manifest.permission.BIND_NFC_SERVICE);
                break;
            }
            case BLE_PERIPHERAL: {
                manifestPermissions.add(Manifest.permission.BLUETOOTH);
                manifestPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                break;
            }
            default: {
                break;
            }
        }
        // collect permissions which are needed but have not yet been granted
        final List<String> permissions = new ArrayList<>();
        boolean permissionsGranted = true;
        // Only permissions not yet granted are requested, in a single call with request code 0.
        // For example, BLE_PERIPHERAL with BLUETOOTH granted and BLUETOOTH_ADMIN denied requests
        // just BLUETOOTH_ADMIN, and if both are granted no request is made.
        for (String permission : manifestPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // check whether a rationale should be shown
                ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                // register the permission for the next request
                permissions.add(permission);
                permissionsGranted = false;
            }
        }
        // request all relevant permissions due
        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[0]),
                    0);
        }
    }

    /**
     * Must run before updateInfoView, because that method reads showInfoView. It also sets
     * projectMode, which onResume later passes to the transport.
     */
    private void loadSettings() {
        // retrieve data
        final boolean vibrationState = settings.getBoolean("VibrationState", false);
        final boolean autoConfirmMessageState = settings.getBoolean("MessageAutoConfirmState", false);
        final boolean operateFromChina = settings.getBoolean("OperateFromChinaDomain", false);
        projectMode = settings.getBoolean("ProjectModeState", false);
        showInfoView = settings.getBoolean("ShowInfoView", false);
        // initialise
        AppUtils.vibrationEnabled = vibrationState;
        // avoid an empty server name by setting a default
        final String serverName = settings.getString("ServerName", "");
        // urlName is used only to test for emptiness. When OperateFromChinaDomain is true it is
        // never empty, so the default server name is not written even if "ServerName" is blank.
        // For example, a blank name with the flag false stores the default, and with the flag true
        // it stays blank.
        final String urlName = (operateFromChina)
                ? "integration.live.cn" : serverName;
        if (urlName.isEmpty()) {
            settings.putString("ServerName", "integration.live");
        }
    }

    /**
     * Writes into settings the app version and the value the transport returns from
     * getCurrentProject, stored under "SDK Version". onResume calls it once the transport is
     * started.
     */
    private void saveVersionInfo() {
        settings.putString("App Version", AppUtils.getAppVersion(this));
        settings.putString("SDK Version", transport.getCurrentProject());
    }

    /**
     * Keeps a TabHost and a ViewPager in step in both directions: a tab change moves the pager,
     * and a page swipe selects the tab. Requires fragmentManager and nfc to be set, so onCreate
     * calls it after both.
     */
    private void setupTabs() {
        tabHost = findViewById(R.id.tabHost);
        viewPager = findViewById(R.id.viewPager);

        tabHost.setup();
        tabAdapter = new CardPagerAdapter(fragmentManager, tabTitles, tabCount);
        viewPager.setAdapter(tabAdapter);

        // Each tab uses its adapter page title as both tag and label. getChildAt relies on the
        // tabs being added in firstTab, secondTab order. setAllCaps(false) keeps the titles in
        // their written case.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabAdapter.getPageTitle(firstTab).toString());
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(tabAdapter.getPageTitle(firstTab).toString());
        tabHost.addTab(tabSpec);
        TextView tabTitle = tabHost.getTabWidget().getChildAt(firstTab).findViewById(android.R.id.title);
        tabTitle.setAllCaps(false);

        tabSpec = tabHost.newTabSpec(tabAdapter.getPageTitle(secondTab).toString());
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(tabAdapter.getPageTitle(secondTab).toString());
        tabHost.addTab(tabSpec);
        tabTitle = tabHost.getTabWidget().getChildAt(secondTab).findViewById(android.R.id.title);
        tabTitle.setAllCaps(false);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                viewPager.setCurrentItem(tabHost.getCurrentTab());
            }
        });

        // Runs after the tab-change listener is attached, so selecting the second tab also moves
        // the pager to the second page at start-up.
        tabHost.setCurrentTab(secondTab);

        viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageSelected(int position) {
                tabHost.setCurrentTab(position);
            }
        } );
        // make first attempt to refresh card list
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nfc.refreshCards();
            }
        });
        runOnUiThread(thread);
    }

    /**
     * Treats each fragment that currently has a view as a CardListFragment and rebinds its list to
     * that view. Fragments without a view, and null entries, are skipped.
     */
    private void refreshFragments() {
        // refresh fragments
        final List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if ((fragment != null) && (fragment.getView() != null))  {
                    ((CardListFragment)fragment).bindList(fragment.getView());
                }
            }
        }
    }

    /**
     * The first byte is the LC message type and the remainder is the payload. In the foreground
     * most types show a dialog and leave the reply to the dialog callbacks. In the background most
     * types reply at once with a fixed command byte.
     */
    private void handleLcMessage(byte[] data) {
        if ((data != null) && (data.length > 0)) {
            logInfo("LC Message data: " + AppUtils.toHexString(data));
            byte[] lcData = stripFirstByte(data);
            LcMessageType messageType;
            boolean isOutput = true;
            try {
                messageType = LcMessageType.fromByte(data[0]);
            } catch (Exception e) {
                // An unparsable type byte becomes timeoutUnknown. That type has no case of its
                // own, so it reaches the default branch and sends command 10.
                messageType = LcMessageType.timeoutUnknown;
            }
            String msg = " ";
            // Default timeout used when a timed message carries fewer than two payload bytes.
            int timeoutInSec = 8191;
            switch (messageType) {
                case plainMessage: {
                    if (foreground) { // if TRUE --> start MessageDialogFragment with a plain text message
                        // Starts empty here, unlike the other cases, so an empty payload is
                        // treated as not printable. The dialog is then skipped and no
                        // acknowledgement is sent.
                        msg = "";
                        if (lcData.length > 0) {
                            msg = AppUtils.toPrintableString(Arrays.copyOf(lcData, lcData.length));
                        }
                        isOutput = true;
                        if (msg.length() == 0) {
                            isOutput = false;
                            msg = getString(R.string.msg_lc_message_not_printable);
                            logVerbose(msg);
                        }
                        if (isOutput) {
                            // A plain message is acknowledged with byte 1 as soon as it is shown,
                            // instead of waiting for the dialog. In the background, byte 2 is
                            // sent.
                            showLcMessage(LcMessageType.plainMessage, msg, 0);
                            // acknowledge the received message
                            sendLcCommand((byte) 1, fileKeyMode, wirelessInterface);
                        }
                    } else {
                        sendLcCommand((byte) 2, fileKeyMode, wirelessInterface);
                    }
                    break;
                }
                case authenticationMessage: {
                    if (foreground) {
                        msg = " ";
                        if (lcData.length > 0) {
                            msg = AppUtils.toPrintableString(Arrays.copyOf(lcData, lcData.length));
                        }
                        isOutput = true;
                        if (msg.length() == 0) {
                            isOutput = false;
                            msg = getString(R.string.msg_lc_message_not_printable);
                            logVerbose(msg);
                        }
                        if (isOutput) {
                            // Any printable payload is replaced with a fixed notice shown for
                            // 10000. No command is sent from this branch.
                            msg = "Authentication not implemented!";
                            showLcMessage(LcMessageType.authenticationMessage, msg, 10000);
                        }
                    } else {
                        sendLcCommand((byte) 2, fileKeyMode, wirelessInterface);
                    }
                    break;
                }
                case timeoutWithOneButton: {
                    if (foreground) { // if TRUE --> start MessageButtonsDialogFragment with a plain text message
                        msg = " ";
                        // Payload layout: the first two bytes go through AppUtils.bytesToInt to
                        // give the timeout, and the bytes from index 2 on are the text. A 2-byte
                        // payload sets the timeout but leaves the text as a single space. A 1-byte
                        // payload keeps both the 8191 default and the space.
                        if (lcData.length > 1) {
                            timeoutInSec = AppUtils.bytesToInt(Arrays.copyOf(lcData, 2));
                        }
                        if (lcData.length > 2) {
                            msg = AppUtils.toPrintableString(Arrays.copyOfRange(lcData, 2, lcData.length));
                        }
                        isOutput = true;
                        if (msg.length() == 0) {
                            isOutput = false;
                            msg = getString(R.string.msg_lc_message_not_printable);
                            logVerbose(msg);
                        }
                        if (isOutput) {
                            showLcMessage(LcMessageType.timeoutWithOneButton, msg, timeoutInSec);
                        }
                    } else {
                        sendLcCommand((byte) 2, fileKeyMode, wirelessInterface);
                    }
                    break;
                }
                // Both two-button types are shown as timeoutWithTwoButtons, which showLcMessage
                // renders as the same two-button dialog.
                case messageWithTwoButtons:
                case timeoutWithTwoButtons: {
                    if (foreground) { // if TRUE --> start MessageButtonsDialogFragment with a plain text message
                        msg = " ";
                        if (lcData.length > 1) {
                            timeoutInSec = AppUtils.bytesToInt(Arrays.copyOf(lcData, 2));
                        }
                        if (lcData.length > 2) {
                            msg = AppUtils.toPrintableString(Arrays.copyOfRange(lcData, 2, lcData.length));
                        }
                        isOutput = true;
                        if (msg.length() == 0) {
                            isOutput = false;
                            msg = getString(R.string.msg_lc_message_not_printable);
                            logVerbose(msg);
                        }
                        if (isOutput) {
                            showLcMessage(LcMessageType.timeoutWithTwoButtons, msg, timeoutInSec);
                        }
                    } else {
                        sendLcCommand((byte) 2, fileKeyMode, wirelessInterface);
                    }
                    break;
                }
                // In the foreground, a fixed access-denied text is shown for 10000 without a
                // reply. In the background, byte 1 is sent.
                case accessDenied:{
                    if (foreground) {
                        msg = getString(R.string.msg_lc_message_access_denied);
                        showLcMessage(LcMessageType.accessDenied, msg, 10000);
                    } else { // send confirmed
                        sendLcCommand((byte) 1, fileKeyMode, wirelessInterface);
                    }
                    break;
                }
                case noPermission: {
                    if (foreground) {
                        msg = getString(R.string.msg_lc_message_no_permission);
                        showLcMessage(LcMessageType.noPermission, msg, 10000);
                    } else { // send confirmed
                        sendLcCommand((byte) 1, fileKeyMode, wirelessInterface);
                    }
                    break;
                }
                // Only clears the cached LC state, with no reply and no dialog, in both foreground
                // and background.
                case unLocked: {
                    AppUtils.clearPendingLcState();
                    break;
                }
                // Every type without its own case sends byte 10, whether or not the activity is in
                // the foreground.
                default: {
                    sendLcCommand((byte) 10, fileKeyMode, wirelessInterface);
                    break;
                }
            }
        }
    }

    /**
     * Wraps one command byte in a one-byte payload. The pending LC state is cleared only when a
     * transport exists, so with a null transport nothing is sent and nothing is cleared.
     */
    private void sendLcCommand(byte command, FileKeyMode fileKeyMode, InterfaceType interfaceType) {
        final byte[] data = new byte[1];
        data[0] = command;
        if (transport != null) {
            transport.sendLcMessage(data, fileKeyMode, interfaceType);
            // clear cached LC state
            AppUtils.clearPendingLcState();
        }
    }

    private void onStatusChanged() {
        // no status handling yet
    }

    /**
     * Rebuilds the log panel from showInfoView. When shown, the panel is 420 pixels high and the
     * text view 300, and the logger writes into the text view. When hidden, both heights are set
     * to 0 and the panel is made invisible. The drawer titles are refreshed afterwards so they
     * match the new state.
     */
    private void updateInfoView() {
        final ViewGroup.LayoutParams infoViewPanelLayoutParams = infoViewPanel.getLayoutParams();
        if (showInfoView) {
            infoViewPanel.setVisibility(View.VISIBLE);
            infoViewPanelLayoutParams.height = 420;
            infoViewPanel.setLayoutParams(infoViewPanelLayoutParams);
            infoViewPanel.invalidate();
            logger.setOutputView(infoView);
            infoView.setHeight(300);
            infoView.invalidate();
            // button "Clear"
            final Button clearButton = findViewById(R.id.info_view_button_clear);
            // The click listeners are set again on each call, and each new one replaces the
            // previous one. Clear empties both the view and the logger's buffer, so old lines do
            // not come back.
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    infoView.setText("");
                    logger.clear();
                }
            } );
            // button "Copy"
            final Button copyButton = findViewById(R.id.info_view_button_copy);
            copyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final CharSequence copyText = infoView.getText();
                    final ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the visible log text to the clipboard as plain text labelled "EKA".
                    final ClipData clip = ClipData.newPlainText("EKA", copyText);
                    clipboard.setPrimaryClip(clip);
                    logInfo("Log copied to clipboard");
                }
            } );
            // Removes the button's text transformation so the label shows as written and not
            // forced to capitals.
            clearButton.setTransformationMethod(null);
        } else { // hide information view
            infoView.setHeight(0);
            infoView.invalidate();
            infoViewPanelLayoutParams.height = 0;
            infoViewPanel.setLayoutParams(infoViewPanelLayoutParams);
            infoViewPanel.invalidate();
            infoViewPanel.setVisibility(View.INVISIBLE);
        }
        viewPager.invalidate();
        // update informationView menu
        updateInfoViewMenuTitle();
        // update about menu
        updateAboutMenuTitle();
    }

    private void updateInfoViewMenuTitle() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView == null) {
            return;
        }
        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }
        MenuItem itemInfoView = menu.findItem(R.id.nav_prop_info_view);
        if (itemInfoView != null) {
            // The item title flips between the hide and show strings, so it always names the
            // action the next tap will take.
            itemInfoView.setTitle(getText((showInfoView) ? R.string.main_prop_info_view_hide :
                    R.string.main_prop_info_view));
        }
    }

    /**
     * Order is significant. fragmentManager is needed by setupTabs, the transport must exist
     * before nfc.setSdk, nfc must be set before setupTabs posts refreshCards, and loadSettings
     * plus the info-view lookups must come before updateInfoView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        // Subscribes to card-update events; onDestroy unsubscribes the same instance.
        sdkEventManager.subscribe(EventBus.EventType.SDK_CARDS_UPDATED, this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // progress bar
        progressBar = toolbar.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        // mobile app id view
        mobileAppIdView = findViewById(R.id.title_mobile_app_id);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The transport is created only if the inherited field is still null, so an existing
        // wrapper is reused.
        if (transport == null) {
            transport = new SdkWrapper(getApplicationContext(), this);
        }

        nfc.setSdk(transport);

        updateConnectMenuTitle(nfc.countCardsByState(CardAvailability.AVAILABLE));

        setupTabs();

        loadSettings();

        infoViewPanel = findViewById(R.id.info_view_panel);
        infoView = findViewById(R.id.info_view);
        infoView.setMovementMethod(new ScrollingMovementMethod());

        updateInfoView();

        registrationStarted = false;
    }

    /**
     * Closes an open drawer first, and only a second back press reaches the default handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        // Refresh starts a sync only when the transport is started and registered. Otherwise the
        // tap is consumed silently. The progress bar shown here is hidden in onSyncFinished.
        if (id == R.id.action_refresh_apps) {
            if (transport.isStarted() && transport.isRegistered()) {
                if (AppUtils.isInternetAvailable(getApplicationContext())) {
                    progressBar.setVisibility(View.VISIBLE);
                    transport.start();
                } else {
                    showNoInternetDialog();
                }
            }
        } else {
            ret =  super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Every branch closes the drawer and the method always returns true, including for unknown
     * items. Registration and unregister entries require internet; the other entries open their
     * screens directly.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId();
        if (id == R.id.nav_reg_phone) {
            if (!AppUtils.isInternetAvailable(getApplicationContext())) {
                showNoInternetDialog();
            } else {
                intent = new Intent(this, PhoneRegistrationActivity.class);
                startWithReregistrationCheck(intent);
            }
        } else if (id == R.id.nav_reg_email) {
            if (!AppUtils.isInternetAvailable(getApplicationContext())) {
                showNoInternetDialog();
            } else {
                intent = new Intent(this, EmailRegistrationActivity.class);
                startWithReregistrationCheck(intent);
            }
        } else if (id == R.id.nav_prop_settings) {
            intent = new Intent(this, AppSettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_prop_info_view) { // hide/show information view
            // The toggled value is applied to the layout first, then persisted so loadSettings
            // restores it next time.
            showInfoView = !showInfoView;
            updateInfoView();
            settings.putBoolean("ShowInfoView", showInfoView);
        } else if (id == R.id.nav_connect_go) {
            intent = new Intent(this, RegistrationKeyEntryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_ble_wake_up) {
            intent = new Intent(this, ReaderSelectionActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_reg_unregister) {
            if (!AppUtils.isInternetAvailable(getApplicationContext())) {
                showNoInternetDialog();
            } else {
                intent = new Intent(this, UnregisterActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_prop_interfaces) {
            intent = new Intent(this, RFInterfaceActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        foreground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        foreground = false;
    }

    /**
     * The transport is checked twice because startReader may have started it in between. Only if
     * it is running are versions saved, registration checked and cards refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!transport.isStarted()) {
            startReader();
        }
        if (transport.isStarted()) {
            // save version information
            saveVersionInfo();
            // check registration status
            checkRegistration();
            foreground = true;
            // Reads the flag that checkRegistration may just have cleared. An unregistered phone
            // only gets a fresh connect title. A registered one gets the consent dialog, Bluetooth
            // enabling, the project addressing mode and a card refresh.
            if (!settings.getBoolean("Registration Status", false)) {
                updateConnectMenuTitle(0);
            } else {
                showGdprConsentDialog(this);
                // enable Bluetooth if possible
                enableBluetooth();
                transport.setProjectAddressingMode(projectMode);
                // refresh card list
                if (nfc != null) {
                    nfc.refreshCards();
                }
                onStatusChanged();
            }
            // Runs whether or not the phone is registered; the hex id is appended only when the
            // transport reports registration.
            updateMobileAppId();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        foreground = false;
    }

    @Override
    public void onDestroy() {
        sdkEventManager.unsubscribe(this);
        super.onDestroy();
    }

    /**
     * Public with a View parameter, the shape Android uses for an onClick handler. It starts a
     * sync when internet is reachable and otherwise shows the no-internet dialog.
     */
    public void synchronise(View view) {
        if (AppUtils.isInternetAvailable(getApplicationContext())) {
            // send sync command
            transport.start();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Posted to the UI thread because the view, Toast and logging work must run there while the
     * callback may arrive on another thread.
     */
    @Override
    public void onSyncStarted() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                Toast.makeText(
                        MainActivity.this,
                        R.string.msg_synchronisation_started,
                        Toast.LENGTH_SHORT).show();
                logInfo(getString(R.string.msg_synchronisation_started));
            }
        });
        runOnUiThread(thread);
    }

    @Override
    public void onSyncProgress(OperationResult result) {
    }

    @Override
    public void onSyncPaused(OperationResult result) {
    }

    @Override
    public void onSyncFinished(final OperationResult result) {
        // On success the cards are reloaded from the SDK, and on failure the lists are only
        // rebound and the error result is logged. In both cases the progress bar is hidden.
        if (result.isOk()) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // refresh card list
                    if (nfc != null) {
                        nfc.refreshCards();
                    }
                    Toast.makeText(
                            MainActivity.this,
                            R.string.msg_synchronisation_completed,
                            Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    logInfo(getString(R.string.msg_synchronisation_completed));
                }
            });
            runOnUiThread(thread);
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    refreshFragments();
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(
                            MainActivity.this,
                            R.string.msg_synchronisation_failed,
                            Toast.LENGTH_SHORT).show();
                    logInfo(getString(R.string.msg_synchronisation_failed));
                    logOperationError(result);
                }
            });
            runOnUiThread(thread);
        }
    }

    @Override
    public void onSyncAborted(OperationResult result) {
    }

    @Override
    public void onReaderStateChanged(int state, InterfaceType interfaceType) {
    }

    @Override
    public void onKeyModeChanged(FileKeyMode fileKeyMode, InterfaceType interfaceType) {
    }

    /**
     * Card arrival and removal both trigger the same list refresh.
     */
    @Override
    public void onCardFound(long cardId, CardState cardState, InterfaceType interfaceType) {
        refreshCardList();
        onStatusChanged();
    }

    @Override
    public void onCardRemoved(long cardId, CardState cardState, InterfaceType interfaceType) {
        refreshCardList();
        onStatusChanged();
    }

    /**
     * Runtime permissions for an interface are requested only when it reports ACTIVATED.
     */
    @Override
    public void onActivationChanged(InterfaceType interfaceType, ActivationState activationState) {
        if (activationState == ActivationState.ACTIVATED) { // check user permissions now!
            requestInterfacePermissions(interfaceType);
        }
        onStatusChanged();
    }

    // handles incoming LC messages
    @Override
    public void onLcMessageReceived(final byte[] data, FileKeyMode fileKeyMode, InterfaceType interfaceType) {
        logInfo("LC Message event received on interface " + interfaceType + " mode = " + fileKeyMode);
        // Stores the mode and interface before handling, so any reply sent from the handler or
        // later from a dialog button goes back over the same interface with the same key mode.
        this.fileKeyMode = fileKeyMode;
        this.wirelessInterface = interfaceType;
        handleLcMessage(data);
    }

    @Override
    public void onPasswordMessage(final byte[] data, final InterfaceType interfaceType) {
        // Records the interface for later replies, then posts the handling to the UI thread, where
        // it may start the password activity.
        wirelessInterface = interfaceType;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handlePasswordMessage(data, interfaceType);
            }
        });
        runOnUiThread(thread);
    }

    /**
     * Both dialog outcomes forward the action byte chosen by the dialog as a one-byte LC command.
     */
    @Override
    public void onButtonPressed(byte action) {
        sendLcCommand(action, fileKeyMode, wirelessInterface);
    }

    @Override
    public void onCancel(byte action) {
        sendLcCommand(action, fileKeyMode, wirelessInterface);
    }

    /**
     * Only SDK_CARDS_UPDATED is handled, which matches the single subscription made in onCreate.
     */
    @Override
    public void onEvent(EventBus.Event event) {
        switch (event.getType()) {
            case SDK_CARDS_UPDATED: {
                refreshCardList();
                break;
            }
            default: {
                break;
            }
        }
    }
}
