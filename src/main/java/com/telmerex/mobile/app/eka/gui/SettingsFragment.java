/*
 * Preference screen built from an XML resource with three switches: project mode, vibration and
 * operating from the China domain. Each switch reports to onPreferenceChange, which stores the new
 * value in SettingsStore and applies it. Vibration goes to a static flag in AppUtils, and project
 * mode goes to the SDK wrapper when it is started. The domain choice saves a server name,
 * reinitializes the wrapper and notifies the host activity. The host activity has to implement
 * ServerChangeListener.
 */
package com.telmerex.mobile.app.eka.gui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;

import com.telmerex.mobile.app.eka.R;
import com.telmerex.mobile.app.eka.utils.CustomSwitchPreference;

import app.sdk2.SdkLogger;
import app.sdk2.SdkWrapper;
import app.sdk2.SettingsStore;

import util.AppUtils;

public class SettingsFragment extends PreferenceFragment
                              implements OnPreferenceChangeListener
{
    private static SdkLogger logger = SdkLogger.getInstance();
    private static String logTag = SettingsFragment.class.getSimpleName();

    private CustomSwitchPreference projectModePref;
    private CustomSwitchPreference vibrationPref;
    private CustomSwitchPreference chinaPref;
    private SettingsStore prefStore;
    private SdkWrapper transport;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        prefStore = SettingsStore.getInstance(getActivity().getBaseContext());
        transport = SdkWrapper.getInstance();

        // Add project mode switch
        projectModePref = (CustomSwitchPreference) findPreference(
                getString(R.string.preference_project_mode_key));
        projectModePref.setOnPreferenceChangeListener(this);

        // Add vibration state switch
        vibrationPref = (CustomSwitchPreference) findPreference(
                getString(R.string.preference_vibration_key));
        vibrationPref.setOnPreferenceChangeListener(this);

        // Add china domain state switch
        chinaPref = (CustomSwitchPreference) findPreference(
                getString(R.string.preference_operate_from_china_key));
        chinaPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The cast runs on every change, so a host without ServerChangeListener throws
        // ClassCastException even for the vibration switch.
        ServerChangeListener listener = (ServerChangeListener) getActivity();

        if (preference.equals(vibrationPref)) {
            AppUtils.vibrationEnabled = (boolean)value;
            prefStore.putBoolean("VibrationState", (boolean)value);
        }

        if (preference.equals(projectModePref)) {
            boolean projectAddressingState = (Boolean) value;
            // When the wrapper is not started the mode is only stored.
            if (transport.isStarted()) {
                transport.setProjectAddressingMode(projectAddressingState);
            }
            prefStore.putBoolean("ProjectModeState", projectAddressingState);
        }

        if (preference.equals(chinaPref)) {
            boolean operateFromChina = (Boolean) value;
            prefStore.putBoolean("OperateFromChinaDomain", operateFromChina);
            // One of two server names is saved depending on the switch, before initialize runs.
            prefStore.putString("ServerName", (operateFromChina) ? "integration.live.cn" : "integration.live");

            transport.initialize();
            listener.onServerChanged();
        }

        // Returning true lets each switch keep the new value.
        return true;
    }

    public interface ServerChangeListener {
        public void onServerChanged();
    }
}
