package com.obtatec.obtatec.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setup: lets the real TabHost run (Robolectric's own shadow never starts the tab
 * activities that TabsMainActivity hosts through its LocalActivityManager).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
