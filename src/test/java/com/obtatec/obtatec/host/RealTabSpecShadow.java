package com.obtatec.obtatec.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host setup: lets the real TabHost.TabSpec run, so tab contents are real activities.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
