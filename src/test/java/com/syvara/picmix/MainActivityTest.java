/*
 * Robolectric tests of MainActivity, mostly launched through Engine.launch(). They check the
 * screen built at start, the native start-up calls Engine records, the billing bind and the rating
 * counter, the refusal on a device without OpenGL ES 2.0, the options menu, the browser and store
 * intents, and the version, memory and model reports. Engine.reset() runs after every test, so
 * each launch starts from a fresh engine state.
 */
package com.syvara.picmix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.syvara.gu.AppInfo;
import com.syvara.gu.Engine;
import com.syvara.gu.Misc;
import com.syvara.gu.WrapperSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        // Runs after each test so that what Engine keeps from one launch does not reach the next
        // test's assertions.
        Engine.reset();
    }

    @Test
    public void startBuildsTheScreenAndStartsTheEngine() throws InterruptedException {
        MainActivity activity = Engine.launch().get();

        // With no "lc" file the banner sits beside the GL layout.
        LinearLayout main = (LinearLayout) shadowOf(activity).getContentView();
        // The content view holds two children: the ad banner and the GL layout. Either order
        // passes.
        assertEquals(2, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof AdView || main.getChildAt(1) instanceof AdView);
        RelativeLayout gl = AppInfo.rootRelativeLayout;
        assertSame(main, gl.getParent());
        assertTrue(gl.getChildAt(0) instanceof WrapperSurfaceView);
        assertSame(activity, AppInfo.mainActivity);
        assertEquals("PicMix", AppInfo.AppName);

        // Start-up makes two startNDK calls. The first gets a null surface; the second gets the
        // WrapperSurfaceView added to the GL layout.
        assertEquals(2, Engine.calls("startNDK").size());
        assertEquals("startNDK null 320.0 1.0", Engine.calls("startNDK").get(0));
        assertTrue(Engine.calls("startNDK").get(1).startsWith("startNDK WrapperSurfaceView"));
        // Blocks until the render call with these arguments is recorded, so a render off the main
        // thread is awaited rather than raced.
        Engine.await("nGLRender 480 800");

        Intent billing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", billing.getAction());
        // A count of 1 shows that the AppRate init() ran exactly once during this launch and
        // stored its counter in the apprate_prefs preferences.
        assertEquals(1, activity.getSharedPreferences("apprate_prefs", 0).getLong("launch_count", 0));
    }

    @Test
    public void withoutOpenGLES2TheStartEndsWithAToast() {
        ConfigurationInfo config = new ConfigurationInfo();
        // 0x10000 is how reqGlEsVersion encodes OpenGL ES 1.0, below the 2.0 the activity needs.
        config.reqGlEsVersion = 0x10000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(config);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // After the toast the activity stays open rather than finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void optionsMenuInflates() throws InterruptedException {
        MainActivity activity = Engine.launch().get();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
    }

    @Test
    public void browserAndStorePagesOpen() throws InterruptedException {
        MainActivity activity = Engine.launch().get();
        activity.openBrowserForURL("example.com/a");
        assertEquals("http://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.openBrowserForURL("https://example.com/b");
        assertEquals("https://example.com/b", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.gotoPlayStore("com.example.app");
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no store app, only the web page can be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.gotoPlayStore("com.example.app");
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deviceFactsAreReported() throws Exception {
        MainActivity activity = Engine.launch().get();
        assertEquals("1.0", activity.appVersionStr());
        assertTrue(Misc.deviceModel().endsWith("(API:35, GL:20000)"));

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 3000000000L;
        shadowOf(am).setMemoryInfo(info);
        assertEquals(3000000000L, activity.deviceRAM());
        assertEquals(3000000000L, activity.getTotalMemory());

        // A reading the API gives of 64000000 or less falls through to /proc/meminfo.
        info.totalMem = 64000000;
        shadowOf(am).setMemoryInfo(info);
        String[] memTotal;
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            memTotal = r.readLine().split("\\s+");
        }
        // The first /proc/meminfo line reads like "MemTotal: N kB", so field 1 times 1024 gives
        // bytes, with 128000000 as the floor. For example, 100000 kB gives 102400000, which is
        // raised to 128000000.
        assertEquals(Math.max(Long.parseLong(memTotal[1]) * 1024, 128000000L), activity.getTotalMemory());

        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        // With its own package removed, the version lookup fails and appVersionStr returns "-".
        assertEquals("-", activity.appVersionStr());
        activity.finish();
        // A second activity is launched and destroyed so the model check below runs after
        // onDestroy; the first is finished beforehand.
        Engine.launch().get().onDestroy();
        assertEquals("???", Misc.deviceModel());
    }
}
