package com.syvara.picmix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.syvara.gu.AppInfo;
import com.syvara.gu.Engine;
import com.syvara.gu.WrapperSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws InterruptedException {
        Engine.reset();
    }

    @Test
    public void startBuildsTheScreenAndStartsTheEngine() throws InterruptedException {
        MainActivity activity = Engine.launch().get();

        // With no "lc" file the banner sits beside the GL layout.
        LinearLayout main = (LinearLayout) shadowOf(activity).getContentView();
        assertEquals(2, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof AdView || main.getChildAt(1) instanceof AdView);
        RelativeLayout gl = AppInfo.rootRelativeLayout;
        assertSame(main, gl.getParent());
        assertTrue(gl.getChildAt(0) instanceof WrapperSurfaceView);
        assertSame(activity, AppInfo.mainActivity);
        assertEquals("PicMix", AppInfo.AppName);

        assertEquals(2, Engine.calls("startNDK").size());
        assertEquals("startNDK null 320.0 1.0", Engine.calls("startNDK").get(0));
        assertTrue(Engine.calls("startNDK").get(1).startsWith("startNDK WrapperSurfaceView"));
        Engine.await("nGLRender 480 800");

        Intent billing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", billing.getAction());
        assertEquals(1, activity.getSharedPreferences("apprate_prefs", 0).getLong("launch_count", 0));
    }

    @Test
    public void optionsMenuInflates() throws InterruptedException {
        MainActivity activity = Engine.launch().get();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
    }
}
