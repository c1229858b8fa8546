/*
 * Shows whether each of three radio interfaces (BLE peripheral, BLE central and NFC HCE) is
 * enabled, supported and active, as reported by transport. onCreate looks up the nine text views,
 * subscribes to SDK events and does a first refresh, and each onActivationChanged refreshes again.
 * refreshRfStatus computes the texts into fields and writes them to the views on the UI thread.
 */
package com.telmerex.mobile.app.eka.gui;

import android.os.Bundle;
import android.widget.TextView;

import com.telmerex.mobile.app.eka.R;

import sdk.model.ActivationState;
import sdk.model.InterfaceType;

public class RFInterfaceActivity extends BaseTelmerexActivity {
    private TextView blePeripheralEnabledView;
    private TextView bleCentralEnabledView;
    private TextView nfcEnabledView;

    private TextView blePeripheralSupportedView;
    private TextView bleCentralSupportedView;
    private TextView nfcSupportedView;

    private TextView blePeripheralActiveView;
    private TextView bleCentralActiveView;
    private TextView nfcActiveView;

    /**
     * These text fields persist between refreshes, so a text that one refresh does not recompute
     * is written again unchanged.
     */
    private String blePeripheralEnabledText;
    private String bleCentralEnabledText;
    private String nfcEnabledText;

    private String blePeripheralSupportedText;
    private String bleCentralSupportedText;
    private String nfcSupportedText;

    private String blePeripheralActiveText;
    private String bleCentralActiveText;
    private String nfcActiveText;


    @Override
    protected String getLogTag() {
        return RFInterfaceActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_rf_interfaces;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rf_interfaces);

        blePeripheralEnabledView = findViewById(R.id.rf_interface_ble_peripheral_enabled);
        bleCentralEnabledView = findViewById(R.id.rf_interface_ble_central_enabled);
        nfcEnabledView = findViewById(R.id.rf_interface_nfc_enabled);

        blePeripheralSupportedView = findViewById(R.id.rf_interface_ble_peripheral_supported);
        bleCentralSupportedView = findViewById(R.id.rf_interface_ble_central_supported);
        nfcSupportedView = findViewById(R.id.rf_interface_nfc_supported);

        blePeripheralActiveView = findViewById(R.id.rf_interface_ble_peripheral_active);
        bleCentralActiveView = findViewById(R.id.rf_interface_ble_central_active);
        nfcActiveView = findViewById(R.id.rf_interface_nfc_active);

        // Subscribing lets onActivationChanged reach this screen; the views are looked up first
        // because every refresh writes to them.
        transport.subscribeSdkEvents(this);

        refreshRfStatus();
    }

    @Override
    public void onActivationChanged(InterfaceType interfaceType, ActivationState newState) {
        // The base handler runs first, then the whole table is rebuilt from the current transport
        // state rather than from newState alone.
        super.onActivationChanged(interfaceType,newState);
        refreshRfStatus();
    }

    private void refreshRfStatus() {
        // The Thread serves only as a Runnable whose run() executes on the UI thread, so a refresh
        // can be requested from any thread while the TextViews are touched only there.
        this.runOnUiThread(new Thread(new Runnable() {
            public void run() {



        // Per-interface details are read only while transport is both started and registered;
        // otherwise each enabled view shows the register-first message.
        if (transport.isStarted() && transport.isRegistered()) {
            blePeripheralEnabledText = transport.isRfInterfaceEnabled(InterfaceType.BLE_PERIPHERAL) ? getString(R.string.true_label) : getString(R.string.false_label);
            bleCentralEnabledText = transport.isRfInterfaceEnabled(InterfaceType.BLE_CENTRAL) ? getString(R.string.true_label) : getString(R.string.false_label);
            nfcEnabledText = transport.isRfInterfaceEnabled(InterfaceType.NFC_HCE) ? getString(R.string.true_label) : getString(R.string.false_label);

            // Supported and active both depend on enabled first: a disabled interface shows
            // hw_not_enabled_label whatever its support or activation. For example, NFC that is
            // enabled, supported and not activated gives true_label, true_label and false_label
            // for its three views.
            blePeripheralSupportedText = transport.isRfInterfaceEnabled(InterfaceType.BLE_PERIPHERAL) ? transport.isRfInterfaceSupported(InterfaceType.BLE_PERIPHERAL) ? getString(R.string.true_label) : getString(R.string.false_label) : getString(R.string.hw_not_enabled_label);
            bleCentralSupportedText = transport.isRfInterfaceEnabled(InterfaceType.BLE_CENTRAL) ? transport.isRfInterfaceSupported(InterfaceType.BLE_CENTRAL) ? getString(R.string.true_label) : getString(R.string.false_label) : getString(R.string.hw_not_enabled_label);
            nfcSupportedText = transport.isRfInterfaceEnabled(InterfaceType.NFC_HCE) ? transport.isRfInterfaceSupported(InterfaceType.NFC_HCE) ? getString(R.string.true_label) : getString(R.string.false_label) : getString(R.string.hw_not_enabled_label);

            blePeripheralActiveText = transport.isRfInterfaceEnabled(InterfaceType.BLE_PERIPHERAL) ? transport.isRfInterfaceActivated(InterfaceType.BLE_PERIPHERAL) ? getString(R.string.true_label) : getString(R.string.false_label) : getString(R.string.hw_not_enabled_label);
            bleCentralActiveText = transport.isRfInterfaceEnabled(InterfaceType.BLE_CENTRAL) ? transport.isRfInterfaceActivated(InterfaceType.BLE_CENTRAL) ? getString(R.string.true_label) : getString(R.string.false_label) : getString(R.string.hw_not_enabled_label);
            nfcActiveText = transport.isRfInterfaceEnabled(InterfaceType.NFC_HCE) ? transport.isRfInterfaceActivated(InterfaceType.NFC_HCE) ? getString(R.string.true_label) : getString(R.string.false_label) : getString(R.string.hw_not_enabled_label);

        } else {
            // Only the enabled texts are replaced here. The supported and active texts keep their
            // last values, which stay null until a refresh has run in the started and registered
            // state, and a null text shows as empty.
            bleCentralEnabledText = getString(R.string.register_first_message);
            blePeripheralEnabledText = getString(R.string.register_first_message);
            nfcEnabledText = getString(R.string.register_first_message);
        }

        // All nine views are written on every refresh, from whatever texts the branch above left.
        blePeripheralEnabledView.setText(blePeripheralEnabledText);
        bleCentralEnabledView.setText(bleCentralEnabledText);
        nfcEnabledView.setText(nfcEnabledText);

        blePeripheralSupportedView.setText(blePeripheralSupportedText);
        bleCentralSupportedView.setText(bleCentralSupportedText);
        nfcSupportedView.setText(nfcSupportedText);

        blePeripheralActiveView.setText(blePeripheralActiveText);
        bleCentralActiveView.setText(bleCentralActiveText);
        nfcActiveView.setText(nfcActiveText);

    }
}));
    }
}
