/*
 * Tests MainActivity's ads and its rate-the-app prompt under Robolectric. Each test starts through
 * Engine.launch, which builds the activity, gives it a GL surface and leaves its GL thread idle.
 * Engine.reset then stops that thread and clears the recorded native calls. The banner test reads
 * the activity's main layout directly, and the rewarded-video test reads what the native shadows
 * record. The rating test rewrites the launch counters in shared preferences and then relaunches,
 * so each new start reads the values just stored.
 */
package com.syvara.gu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.syvara.picmix.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** Banner, interstitial, rewarded video, rate-the-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Replaced after each relaunch in the rating test, so preference reads and the started intent
     * go through the newest activity.
     */
    MainActivity activity;

    @Before
    public void setUp() throws InterruptedException {
        // launch returns only after the GL thread has handled the 480x800 surface, so a test may
        // read activity and GL state at once.
        activity = Engine.launch().get();
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the static GL thread and the recorded calls would carry into the next
        // test, and an await could match a call made by an earlier test.
        Engine.reset();
    }

    @Test
    public void bannerIsAddedAndRemovedOnce() {
        // Two children: the root layout over the GL surface and the banner, which sits at
        // adViewLayoutIndex.
        assertEquals(2, activity.mainLayout.getChildCount());
        AdView banner = (AdView) activity.mainLayout.getChildAt(activity.adViewLayoutIndex);
        assertSame(activity.adView, banner);
        assertEquals(MainGUActivity.BANNER_AD_UNIT_ID, banner.getAdUnitId());
        assertTrue(banner.getAdUnitId().startsWith("YOUR_BANNER_AD_UNIT_ID_"));
        // The banner has already started loading during launch, before any call to setad.
        assertTrue(banner.isLoading());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Turning ads on while they are already on changes nothing: the count stays two and the
        // same banner stays in place.
        activity.setad(true);
        assertEquals(2, activity.mainLayout.getChildCount());
        assertSame(banner, activity.mainLayout.getChildAt(activity.adViewLayoutIndex));

        // Turning ads off removes only the banner, which leaves the root layout at index 0, and
        // frees the orientation to follow the sensor. A second call removes nothing more.
        activity.setad(false);
        assertEquals(1, activity.mainLayout.getChildCount());
        assertSame(AppInfo.rootRelativeLayout, activity.mainLayout.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        activity.setad(false);
        assertEquals(1, activity.mainLayout.getChildCount());
    }

    @Test
    public void interstitialIsMadeOnceAndRenewedOnShow() {
        // The first call creates the ad and starts loading it. A second call keeps the same
        // object.
        activity.loadInterstitial();
        InterstitialAd first = activity.interstitial;
        assertEquals("YOUR_INTERSTITIAL_AD_UNIT_ID", first.getAdUnitId());
        assertTrue(first.isLoading());
        activity.loadInterstitial();
        assertSame(first, activity.interstitial);

        // Not loaded under the host, so nothing is shown, but the next one is made and loaded.
        activity.showInterstitial();
        assertNotSame(first, activity.interstitial);
        assertEquals("YOUR_INTERSTITIAL_AD_UNIT_ID", activity.interstitial.getAdUnitId());
        assertTrue(activity.interstitial.isLoading());
    }

    @Test
    public void rewardedVideoReportsItsOutcome() throws InterruptedException {
        // The rewarded video ad already exists after launch.
        assertNotNull(activity.mRewardedVideoAd);
        activity.showRewardedVideo();
        // With no ad loaded, showing reports -1 to native code at once.
        assertEquals("rewardedVideoFinished -1", Engine.await("rewardedVideoFinished"));

        // A reward followed by a close reports 1 and then 0. The list keeps record's order, so the
        // earlier -1 stays first.
        activity.onRewarded(new RewardItem() {
            public String getType() { return "coins"; }
            public int getAmount() { return 1; }
        });
        activity.onRewardedVideoAdClosed();
        assertEquals("[rewardedVideoFinished -1, rewardedVideoFinished 1, rewardedVideoFinished 0]",
                Engine.calls("rewardedVideoFinished").toString());
    }

    @Test
    public void ratePromptWaitsForLaunchesAndDays() throws Exception {
        // This run's launch was the first: no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // One day in milliseconds: 24*60*60*1000 = 86,400,000. The long literal makes the whole
        // product long, so adding days to the time never overflows int.
        long day = 24L * 60 * 60 * 1000;
        long now = new Date().getTime();

        // Nine launches in all, though past five days: no prompt yet.
        activity.getSharedPreferences("apprate_prefs", 0).edit()
                .putLong("launch_count", 8).putLong("date_firstlaunch", now - 6 * day).commit();
        // Each reset-and-launch counts as one launch, so the stored 8 becomes the ninth launch
        // here.
        Engine.reset();
        activity = Engine.launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Ten launches, but within five days: no prompt yet.
        activity.getSharedPreferences("apprate_prefs", 0).edit().putLong("date_firstlaunch", now - 4 * day).commit();
        Engine.reset();
        activity = Engine.launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The count now stands at 10 and this start makes it 11, with the first launch six days
        // back. Both the launch and the day thresholds are met, so the dialog appears.
        activity.getSharedPreferences("apprate_prefs", 0).edit().putLong("date_firstlaunch", now - 6 * day).commit();
        Engine.reset();
        activity = Engine.launch().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The positive button opens the store page for the app's package and stores
        // dont_show_again as true.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.syvara.picmix", store.getDataString());
        assertTrue(activity.getSharedPreferences("apprate_prefs", 0).getBoolean("dont_show_again", false));
    }
}
