/*
 * Two empty shadow classes; the nested one covers TabHost.TabSpec.
 */
package com.cyrobex.tdlink.bp.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * HOST FIX, not part of the app: Robolectric's own ShadowTabHost keeps the tabs as a list and adds
 * no tab buttons to the TabWidget. These shadows take its place and that of its TabSpec
 * (robolectric.properties) and shadow nothing, so TabHost runs its real code and shows its tab bar,
 * as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
