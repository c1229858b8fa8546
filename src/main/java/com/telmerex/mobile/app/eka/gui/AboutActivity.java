/*
 * Builds one text block from the app name and two values read from the settings store. A key that
 * was never stored shows as empty text after its label, so the screen still opens on a fresh
 * install.
 */
package com.telmerex.mobile.app.eka.gui;

import android.os.Bundle;
import android.widget.TextView;

import com.telmerex.mobile.app.eka.R;

/**
 * Shows the app and SDK versions that MainActivity stored.
 */
public class AboutActivity extends BaseTelmerexActivity {

    @Override
    protected String getLogTag() {
        return AboutActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = findViewById(R.id.about_text);
        about.setText(getString(R.string.app_name)
                + "\nApp version: " + settings.getString("App Version", "")
                + "\nSDK version: " + settings.getString("SDK Version", ""));
    }
}
