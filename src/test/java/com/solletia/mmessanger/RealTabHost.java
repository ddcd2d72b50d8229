package com.solletia.mmessanger;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run under the host, in place of Robolectric's ShadowTabHost (which
 * neither selects the first tab added nor tells the listener, nor finds a tab's content inside a
 * fragment's view).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Android's own TabSpec, in place of Robolectric's, which keeps the content away from TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
