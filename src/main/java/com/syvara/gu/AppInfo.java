package com.syvara.gu;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Process-wide state shared by the activity and the static helpers that native code calls.
 */
public class AppInfo {
    /**
     * Set by the app before MainGUActivity.onCreate; names the Pictures folder and reports.
     */
    public static String AppName;
    /**
     * The running activity, or null before onCreate and after onDestroy.
     */
    public static Activity mainActivity;
    /**
     * The layout over the GL surface that proxy and native views are added to.
     */
    public static RelativeLayout rootRelativeLayout;
}
