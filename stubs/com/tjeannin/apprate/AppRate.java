/*
 * Stand-in for the AppRate library (com.tjeannin.apprate), which no registry serves: a small
 * working replacement with the calls MainGUActivity makes. Launches and the first launch's date
 * are kept in preferences; once both minimums are reached a prompt asks for a rating, and "Rate"
 * opens the app's store page. Crashes are not tracked, so the prompt shows whether or not the app
 * has crashed.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements DialogInterface.OnClickListener {
    private static final String PREFS_NAME = "apprate_prefs";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Activity hostActivity;
    private final SharedPreferences preferences;
    private long minLaunchesUntilPrompt = 0;
    private long minDaysUntilPrompt = 0;
    private boolean showIfHasCrashed = true;

    public AppRate(Activity hostActivity) {
        this.hostActivity = hostActivity;
        preferences = hostActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        this.minDaysUntilPrompt = minDaysUntilPrompt;
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean showIfHasCrashed) {
        this.showIfHasCrashed = showIfHasCrashed;
        return this;
    }

    /**
     * Counts this launch and shows the prompt when both minimums are reached.
     */
    public void init() {
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false)) return;

        long launches = preferences.getLong(LAUNCH_COUNT, 0) + 1;
        long now = System.currentTimeMillis();
        long firstLaunch = preferences.getLong(FIRST_LAUNCH, now);
        preferences.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();

        if (launches >= minLaunchesUntilPrompt && now - firstLaunch >= minDaysUntilPrompt * DAY_MS) {
            CharSequence appName = hostActivity.getApplicationInfo().loadLabel(hostActivity.getPackageManager());
            new AlertDialog.Builder(hostActivity)
                    .setTitle("Rate " + appName)
                    .setMessage("If you enjoy " + appName + ", please take a moment to rate it.")
                    .setPositiveButton("Rate it", this)
                    .setNeutralButton("Remind me later", this)
                    .setNegativeButton("No thanks", this)
                    .show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + hostActivity.getPackageName())));
            editor.putBoolean(DONT_SHOW_AGAIN, true);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Counting starts again from this launch.
            editor.putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis());
        } else {
            editor.putBoolean(DONT_SHOW_AGAIN, true);
        }
        editor.commit();
        dialog.dismiss();
    }
}
