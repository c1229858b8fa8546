/*
 * Places SettingsFragment into its container, and as the fragment's ServerChangeListener logs the
 * server name stored under ServerName, which is empty when unset.
 */
package com.telmerex.mobile.app.eka.gui;

import android.os.Bundle;

import com.telmerex.mobile.app.eka.R;

/**
 * Hosts SettingsFragment.
 */
public class AppSettingsActivity extends BaseTelmerexActivity
        implements SettingsFragment.ServerChangeListener {

    @Override
    protected String getLogTag() {
        return AppSettingsActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_app_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the platform restores the fragment itself; adding it again would replace
        // the restored fragment with a fresh instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onServerChanged() {
        logInfo("Server changed to " + settings.getString("ServerName", ""));
    }
}
