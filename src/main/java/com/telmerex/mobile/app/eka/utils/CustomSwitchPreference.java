/*
 * Adds no behaviour to SwitchPreference. The three constructors pass their arguments straight to
 * the matching super constructors, so the preference can be created in code or inflated from XML,
 * with or without a default style.
 */
package com.telmerex.mobile.app.eka.utils;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * On/off setting of the settings screen.
 */
public class CustomSwitchPreference extends SwitchPreference
{
    public CustomSwitchPreference(Context context) {
        super(context);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
