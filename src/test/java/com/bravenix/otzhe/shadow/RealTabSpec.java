package com.bravenix.otzhe.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run, as RealTabHost does for TabHost. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
