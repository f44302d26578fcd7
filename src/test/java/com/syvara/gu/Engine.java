/*
 * Replaces the app's native methods with Robolectric shadows that add one line of text per call to
 * a shared list. Tests then wait for these lines and compare them. launch reproduces a device
 * start: it reports an OpenGL ES 2.0 device, builds MainActivity, fires the surface callbacks by
 * hand, switches the GL thread to render on request and waits for it to drain. await polls the
 * list while running the main looper. reset ends the static GL thread and clears the native-view
 * maps, the calls and the shadow answers, so one test's state cannot reach the next.
 */
package com.syvara.gu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.syvara.picmix.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test side of the engine's stand-in: shadows that record what reaches the native methods, and
 * the host's part of a start (an OpenGL ES 2.0 device, surface callbacks as the device fires them).
 */
public class Engine {
    /**
     * Each entry is a call name followed by its arguments, separated by spaces, such as
     * "passTouchDown 50 100 0". The list is locked on itself because the main, GL and background
     * threads all record into it.
     */
    public static final List<String> calls = new ArrayList<>();
    /** What canPassBitmap and renderFrame answer. */
    public static int canPassBitmap = 0;
    /**
     * Returned by the renderFrame shadow, so a test picks the result of each frame render.
     */
    public static int renderFrame = 0;
    /**
     * Counts every nGLRender call, including the repeats that record leaves out of the list.
     */
    public static final AtomicInteger renders = new AtomicInteger();

    /**
     * Joins the name and arguments with single spaces: record("passTouchUp", 90, 140, 0) stores
     * "passTouchUp 90 140 0". A null argument appears as "null". notifyAll wakes any await that is
     * blocked in calls.wait, so it checks again at once.
     */
    static void record(String call, Object... args) {
        StringBuilder sb = new StringBuilder(call);
        for (Object a : args) sb.append(' ').append(a);
        synchronized (calls) {
            // A rendering GL thread repeats its last call; only a change is kept.
            if (call.equals("nGLRender") && calls.contains(sb.toString())) return;
            calls.add(sb.toString());
            calls.notifyAll();
        }
    }

    /**
     * Copies the matches while holding the lock, so the caller can iterate while other threads
     * keep recording. Matching is by plain prefix, so "passKeyPress 0" finds "passKeyPress 0 67"
     * but not "passKeyPress 97 29".
     */
    public static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String c : calls) if (c.startsWith(prefix)) found.add(c);
        }
        return found;
    }

    /** Waits up to 8 s for a call starting with prefix, running the main looper meanwhile. */
    public static String await(String prefix) throws InterruptedException {
        // Returns the oldest match, not the newest. To wait for a later call, give a longer prefix
        // that only that call has, such as "passTouchUp 90 140 0".
        return await(prefix, 1).get(0);
    }

    /** Waits for n calls starting with prefix. */
    public static List<String> await(String prefix, int n) throws InterruptedException {
        // Counted, not timed: the clock of an instrumented class stands still.
        for (int i = 0; i < 400; i++) {
            // At most 400 rounds of at most 20 ms each, about 8 s in all. The list is read before
            // each wait, so a call that has already been recorded returns without waiting.
            List<String> found = calls(prefix);
            if (found.size() >= n) return found;
            // Runs work posted to the main looper, which nothing else would run while the test
            // thread sits here.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                // Ends early when record notifies, so a call from another thread cuts the 20 ms
                // wait short.
                calls.wait(20);
            }
        }
        // The message lists every recorded call, to show what did arrive instead.
        throw new AssertionError("no call " + prefix + " in " + calls);
    }

    /** Starts MainActivity as the device does and gives it a 480x800 surface. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0. It is
        // set before the activity is built, so it is already in place during onCreate.
        ConfigurationInfo config = new ConfigurationInfo();
        config.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(config);
        // setup takes the activity through create, start, resume and becoming visible, so the
        // layout, including the GL view, exists afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The fake holder only stores its callbacks, so the surface is created and sized here by
        // hand.
        surface(480, 800);
        // Render on request only, as the engine asks once it is idle.
        ((WrapperSurfaceView) findSurfaceView(AppInfo.rootRelativeLayout)).stopRendering();
        // Waits until the GL thread has run everything queued up to now, including the effect of
        // stopRendering.
        drainGL();
        return controller;
    }

    /** Fires surfaceCreated and surfaceChanged on the activity's GL view, then waits for the GL thread. */
    public static void surface(int w, int h) throws InterruptedException {
        // Needs an activity that has already been built, because the GL view is looked up under
        // AppInfo.rootRelativeLayout.
        GUSurfaceView view = findSurfaceView(AppInfo.rootRelativeLayout);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated before surfaceChanged, in the order the
        // device calls them, with the given width and height.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 1, w, h);
        }
        // The callbacks hand their work to the GL thread. Draining means the EGL surface and
        // native size setup are done when this returns.
        drainGL();
    }

    /**
     * Searches only the direct children and returns the first GUSurfaceView, which includes a
     * WrapperSurfaceView, or null when there is none.
     */
    static GUSurfaceView findSurfaceView(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof GUSurfaceView) return (GUSurfaceView) group.getChildAt(i);
        return null;
    }

    /** Returns once the GL thread has run everything queued before this call. */
    public static void drainGL() throws InterruptedException {
        // The countdown runs on the GL thread after every event queued ahead of it, so reaching it
        // proves those events have finished. Five seconds without it fails the test, for example
        // when the thread is stuck or has ended.
        CountDownLatch latch = new CountDownLatch(1);
        GUSurfaceView.theThread.queueEvent(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /** Ends the shared GL thread so the next test starts from a fresh process state. */
    public static void reset() throws Exception {
        // Null when no launch has happened since the last reset.
        if (GUSurfaceView.theThread != null) {
            // A rendering thread only sees the interrupt once it waits.
            GUSurfaceView.theThread.mRenderMode = 0;
            // join waits at most 5 s. The field is cleared either way, so the next launch starts a
            // new thread.
            GUSurfaceView.theThread.interrupt();
            GUSurfaceView.theThread.join(5000);
            GUSurfaceView.theThread = null;
        }
        // Cleared only when they exist. They are static and outlive the activity that filled them.
        if (GUNativeViews.customSurfaceViews != null) {
            GUNativeViews.customSurfaceViews.clear();
            GUNativeViews.customSurfaceViewsByID.clear();
            GUNativeViews.nativeViewsByID.clear();
        }
        // The field is private, so it is cleared through reflection. It holds a layout from the
        // old activity's view tree.
        Field parent = GUNativeViews.class.getDeclaredField("nativeViewsParentLayout");
        parent.setAccessible(true);
        parent.set(null, null);
        synchronized (calls) {
            calls.clear();
        }
        renders.set(0);
        // The answers return to 0, so a value one test sets cannot change another test's native
        // results.
        canPassBitmap = 0;
        renderFrame = 0;
    }

    /** The last texture image given to GL: its size and pixels. */
    public static int[] texImage;
    /**
     * Set by the GLES20 shadow on each glTexImage2D call. Tests read them right after awaiting the
     * matching newTexture.
     */
    public static int texWidth, texHeight;

    @Implements(GLES20.class)
    public static class ShadowRecordingGLES20 extends ShadowGLES20 {
        /**
         * Records the upload instead of drawing. The clone keeps the pixels after the caller's
         * buffer changes. The cast and array() expect an IntBuffer backed by an array.
         */
        @Implementation
        protected static void glTexImage2D(int target, int level, int internal, int w, int h, int border, int format, int type, Buffer pixels) {
            texWidth = w;
            texHeight = h;
            texImage = pixels == null ? null : ((IntBuffer) pixels).array().clone();
        }
    }

    @Implements(MainGUActivity.class)
    public static class ShadowMainGUActivity extends ShadowActivity {
        @Implementation
        protected static int startNDK(Activity activity, View view, float maxEdge, float scale) {
            // Records the view's class name instead of the view, and writes null as text, so the
            // entry compares as a plain string.
            record("startNDK", view == null ? "null" : view.getClass().getSimpleName(), maxEdge, scale);
            return 0;
        }
        /**
         * These also record the calling thread's name, so a test can check that lifecycle calls
         * reach native code on the GL thread.
         */
        @Implementation protected static void activityStarted() { record("activityStarted", Thread.currentThread().getName()); }
        @Implementation protected static void activityStopped() { record("activityStopped", Thread.currentThread().getName()); }
        @Implementation protected static void rewardedVideoFinished(int code) { record("rewardedVideoFinished", code); }
        @Implementation protected static void editTextSizeChanged(int id, int w, int h) { record("editTextSizeChanged", id, w, h); }
        @Implementation protected static void textPromptPassResultToNative(String value) { record("textPromptPassResultToNative", value); }
    }

    @Implements(MainActivity.class)
    public static class ShadowMainActivity extends ShadowMainGUActivity {
        /**
         * MainActivity's own native method. Because this shadow extends the MainGUActivity one,
         * the inherited native methods are replaced for the app's activity class too.
         */
        @Implementation protected int passReferrer(String referrer) { record("passReferrer", referrer); return 0; }
    }

    @Implements(GUSurfaceView.class)
    public static class ShadowGUSurfaceView extends ShadowSurfaceView {
        /**
         * Records the scale as well. Under the xhdpi qualifier it is 2.0, as GUSurfaceViewTest
         * expects.
         */
        @Implementation protected static int nGLSetupForSurfaceSize(AssetManager a, int w, int h, float scale) { record("nGLSetupForSurfaceSize", w, h, scale); return 0; }
        /**
         * The counter is bumped before record drops repeated sizes. So renders counts frames,
         * while the list shows each size once.
         */
        @Implementation protected static int nGLRender(int w, int h, float scale) { renders.incrementAndGet(); record("nGLRender", w, h); return 0; }
        @Implementation protected static int newTexture(int tex, int w, int h) { record("newTexture", tex, w, h); return 0; }
        @Implementation protected static int passTouchDown(int x, int y, int id) { record("passTouchDown", x, y, id); return 0; }
        @Implementation protected static int passTouchUp(int x, int y, int id) { record("passTouchUp", x, y, id); return 0; }
        @Implementation protected static int passTouchMove(int x, int y, int id) { record("passTouchMove", x, y, id); return 0; }
        @Implementation protected static int passTouchCancel() { record("passTouchCancel"); return 0; }
        @Implementation protected static int passKeyPress(int charCode, int keyCode) { record("passKeyPress", charCode, keyCode); return 0; }
        @Implementation protected static int passKeyboardVisibility(int v) { record("passKeyboardVisibility", v); return 0; }
    }

    @Implements(WrapperSurfaceView.class)
    public static class ShadowWrapperSurfaceView extends ShadowGUSurfaceView {
        @Implementation protected static void androidBackBtnPressed() { record("androidBackBtnPressed"); }
    }

    @Implements(GUNativeViews.class)
    public static class ShadowGUNativeViews {
        @Implementation protected static void textInputChangedNativeCallback(int vid) { record("textInputChangedNativeCallback", vid); }
    }

    @Implements(Pictures.class)
    public static class ShadowPictures {
        /**
         * Returns the value the test set, without recording anything, so a test chooses this
         * answer.
         */
        @Implementation protected static int canPassBitmap(int type) { return canPassBitmap; }
        @Implementation protected static int passBitmap(Bitmap bm, int type, String packList) {
            // Records the size as WxH plus the calling thread's name, so a test can check which
            // thread passed the bitmap. bm must not be null here.
            record("passBitmap", bm.getWidth() + "x" + bm.getHeight(), type, packList, Thread.currentThread().getName());
            return 0;
        }
    }

    @Implements(Videos2.class)
    public static class ShadowVideos2 {
        @Implementation protected static int passVideoByURL(String url) { record("passVideoByURL", url); return 0; }
        @Implementation protected static int passFrame(long req, int asset, long ts, int tex) { record("passFrame", req, asset, ts, tex); return 0; }
        /**
         * Records the frame number and returns the test-set renderFrame value.
         */
        @Implementation protected static int renderFrame(int job, int frame, android.opengl.EGLDisplay d, android.opengl.EGLSurface s, android.opengl.EGLContext c) {
            record("renderFrame", frame);
            return renderFrame;
        }
        @Implementation protected static int renderGetAudioSamples(int job, ByteBuffer buf, long first, long len) { record("renderGetAudioSamples", first, len); return 0; }
        @Implementation protected static int renderProgressReport(int job, float progress, int success, int canceled) { record("renderProgressReport", progress, success, canceled); return 0; }
    }

    @Implements(Network.class)
    public static class ShadowNetwork {
        @Implementation protected static void passDownloadedResult(byte[] result, int id, int status) {
            // Decodes the body with the platform default charset. An empty body gives empty text,
            // so a failure reads "passDownloadedResult 7 399 " with a trailing space.
            record("passDownloadedResult", id, status, new String(result));
        }
    }

    @Implements(InAppBilling.class)
    public static class ShadowInAppBilling {
        @Implementation protected static int receivedIAPData(String product, String price) { record("receivedIAPData", product, price); return 0; }
        @Implementation protected static void piap(String pd, String sig) { record("piap", pd, sig); }
    }
}
