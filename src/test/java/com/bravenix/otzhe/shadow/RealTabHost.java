package com.bravenix.otzhe.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's own TabHost shadow, which never puts the indicators into the TabWidget:
 * with no implementation methods the real TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
