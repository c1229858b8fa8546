package com.telmerex.mobile.app.eka;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's own TabHost shadow, which keeps tab specs in a list and adds no tab views, so that the
 * screens run the platform's real TabHost code (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** The same for TabHost.TabSpec, whose indicator and content Robolectric's shadow keeps to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
