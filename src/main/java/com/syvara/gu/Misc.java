/*
 * Builds a one-line device label from build info, the API level and the required GL ES version.
 */
package com.syvara.gu;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

public class Misc {
    public static String deviceModel(){
        // Returns "???" when no activity is available to query.
        if(AppInfo.mainActivity == null) return "???";
        ActivityManager amgr = (ActivityManager) AppInfo.mainActivity.getSystemService(AppInfo.mainActivity.ACTIVITY_SERVICE);
        ConfigurationInfo cfgi = amgr.getDeviceConfigurationInfo();
        String glversion = "-";
        // The version is shown in hex, so 0x30002 appears as 30002, and "-" stands for a zero
        // value.
        if(cfgi.reqGlEsVersion != 0) glversion = Integer.toHexString(cfgi.reqGlEsVersion);
        return Build.DEVICE + " " + Build.MODEL + " (API:" + Integer.toString(Build.VERSION.SDK_INT) + ", GL:" + glversion + ")";
    }
}
