/*
 * Makes getCurrentFocus under Robolectric return whatever the activity's window reports as
 * focused, so a screen that moves focus and then reads it back sees its own change.
 */
package com.telmerex.mobile.app.eka;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's activity shadow answers getCurrentFocus from a field that only tests set; this one asks the
 * window, so that screens that move the focus themselves (RegistrationKeyEntryActivity) run their own code
 * (registered in robolectric.properties).
 */
@Implements(Activity.class)
public class RealFocusShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        // The window is asked at every call, so the shadow keeps no focus value of its own.
        return activity.getWindow().getCurrentFocus();
    }
}
