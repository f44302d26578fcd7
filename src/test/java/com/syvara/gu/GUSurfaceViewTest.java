/*
 * Drives the app's GL view under Robolectric with native graphics at xhdpi, where the density
 * scale is 2. Every test starts from Engine.launch, which leaves a render-on-request GL thread on
 * a 480x800 surface. The tests then check what the native shadows record for the surface
 * lifecycle, touches, keys, the soft keyboard and texture uploads. Engine.reset after each test
 * ends the shared thread, so the next launch makes a fresh one.
 */
package com.syvara.gu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import com.syvara.picmix.MainActivity;
import com.syvara.picmix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/** GL surface and render thread, touch input, keys and keyboard, engine resources. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GUSurfaceViewTest {
    /**
     * Kept so the lifecycle test can stop and restart the activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The GL view found under AppInfo.rootRelativeLayout. Touches and surface callbacks go to it
     * directly, while most keys go through the activity.
     */
    WrapperSurfaceView view;

    @Before
    public void setUp() throws InterruptedException {
        controller = Engine.launch();
        activity = controller.get();
        view = (WrapperSurfaceView) Engine.findSurfaceView(AppInfo.rootRelativeLayout);
    }

    @After
    public void tearDown() throws Exception {
        Engine.reset();
    }

    @Test
    public void surfaceLifecycleDrivesTheGLThread() throws InterruptedException {
        // Read once, so later checks can confirm that the same thread survives losing its surface.
        GUSurfaceView.GUGLThread thread = GUSurfaceView.theThread;
        assertNotNull(thread.mEglContext);
        assertNotNull(thread.mEglSurface);
        assertTrue(thread.mGLValid);
        assertSame(thread.mEglContext, GUSurfaceView.primaryGLContext);
        // The 480x800 size from launch and the xhdpi scale of 2.0 reach native setup.
        assertEquals("nGLSetupForSurfaceSize 480 800 2.0", Engine.await("nGLSetupForSurfaceSize"));

        // A size change renders both buffers once each.
        view.stopRendering();
        // Drained so that the renders counter only sees frames caused by the size change below.
        Engine.drainGL();
        Engine.renders.set(0);
        SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        view.surfaceChanged(holder, 1, 600, 900);
        Engine.await("nGLRender 600 900");
        Engine.drainGL();
        // Two frames, though the list kept one line: record drops the repeated "nGLRender 600
        // 900", while renders counts both.
        assertEquals(2, Engine.renders.get());

        // The device takes the window once the callback returns, so a GL thread busy with a frame
        // lets it go first.
        thread.queueEvent(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        });
        // Called on the test thread while the GL thread sleeps. Right after it returns, the window
        // surface is already released and a background surface, mEglBGSurface, has taken its place
        // on the same thread.
        view.surfaceDestroyed(holder);
        assertNull(thread.mEglSurface);
        assertNotNull(thread.mEglBGSurface);
        assertSame(thread, GUSurfaceView.theThread);

        // The stop and start notices reach native code on the GL thread, as the recorded thread
        // name shows.
        controller.stop();
        assertTrue(Engine.await("activityStopped").startsWith("activityStopped GLThread"));
        controller.start();
        assertTrue(Engine.await("activityStarted").startsWith("activityStarted GLThread"));

        // A new surface replaces the pbuffer on the same thread and context.
        Engine.surface(480, 800);
        assertNotNull(thread.mEglSurface);
        assertNull(thread.mEglBGSurface);
    }

    /**
     * A single-pointer event for pointer id 0, with no meta state.
     */
    static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Pointer ids 0 and 1 with their coordinates. The trailing arguments are meta state, button
     * state, x and y precision, device, edge flags, source and flags, all zero except the
     * precisions of 1.
     */
    static MotionEvent twoPointers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties p0 = new MotionEvent.PointerProperties(), p1 = new MotionEvent.PointerProperties();
        p0.id = 0;
        p1.id = 1;
        MotionEvent.PointerCoords c0 = new MotionEvent.PointerCoords(), c1 = new MotionEvent.PointerCoords();
        c0.x = x0; c0.y = y0; c1.x = x1; c1.y = y1;
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2,
                new MotionEvent.PointerProperties[]{p0, p1}, new MotionEvent.PointerCoords[]{c0, c1}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineScaledAndCoalesced() throws InterruptedException {
        // Held lock: the GL thread sees the whole gesture at once, as when it is busy rendering.
        synchronized (GUSurfaceView.theThread) {
            // Positions are divided by the xhdpi scale of 2, so 100,200 reaches native code as
            // 50,100.
            view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
            view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 101, 201));
            view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 120, 220));
            view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 140, 240));
            // The pointer at index 1, id 1, goes down and is passed as 300/2, 400/2 = 150,200.
            view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 240, 300, 400));
            view.onTouchEvent(twoPointers(MotionEvent.ACTION_MOVE, 160, 260, 320, 420));
            view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 260, 340, 440));
            view.onTouchEvent(event(MotionEvent.ACTION_UP, 180, 280));
        }
        // Waiting for the last up proves the GL thread has used up the whole gesture.
        Engine.await("passTouchUp 90 140 0");
        // Moves for a pointer merge into its newest position, and each up comes after a move to
        // where the pointer lifted. Pointer 1's move to 320,420 becomes 340/2, 440/2 = 170,220.
        // Pointer 0's four moves become 180/2, 280/2 = 90,140. A down keeps its own position, so
        // pointer 0 goes down at 50,100.
        assertEquals(Arrays.asList("passTouchDown 50 100 0", "passTouchDown 150 200 1",
                "passTouchMove 170 220 1", "passTouchUp 170 220 1",
                "passTouchMove 90 140 0", "passTouchUp 90 140 0"), Engine.calls("passTouch"));

        // With the thread free, a lone move is passed at once, and cancel passes no position.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        // With the lock free, the move to 40,60 is passed as 20,30 without waiting for an up.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 40, 60));
        Engine.await("passTouchMove 20 30 0");
        view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 40, 60));
        Engine.await("passTouchCancel");
    }

    @Test
    public void keysReachTheEngine() throws InterruptedException {
        // Keys come through the activity's window, as the device routes them.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // 'a' reaches native code as character 97 with key code 29.
        assertEquals("passKeyPress 97 29", Engine.await("passKeyPress"));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        // Delete passes 0 as its character with key code 67. The prefix "passKeyPress 0" skips the
        // earlier entry for 'a'.
        assertEquals("passKeyPress 0 67", Engine.await("passKeyPress 0"));
        // The GL view leaves volume keys unhandled.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Back needs both a down and an up. It reaches native code as androidBackBtnPressed, and
        // the activity does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Engine.await("androidBackBtnPressed");
        assertFalse(activity.isFinishing());
        Engine.drainGL();
        // After draining, there are still only two key presses: the volume key and Back added
        // none.
        assertEquals(2, Engine.calls("passKeyPress").size());
    }

    @Test
    public void softKeyboardIsShownHiddenAndReported() throws InterruptedException {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard();
        // The shadow of the input method manager shows whether the soft keyboard is open.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        activity.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The visible frame shrinks from 940 to 600 px, as under a keyboard: 170 dp covered.
        RuntimeEnvironment.setQualifiers("+h300dp");
        activity.getWindow().getDecorView().requestLayout();
        Engine.await("passKeyboardVisibility 170");
    }

    @Test
    public void rawResourcesAreFoundByName() throws Exception {
        // The raw placeholder resource that the name lookups below must match byte for byte.
        InputStream in = activity.getResources().openRawResource(R.raw.placeholder);
        byte[] raw = GUSurfaceView.getBytesFromInputStream(in);
        assertTrue(raw.length > 0);
        // A capitalized base name, and an extra .json before .png, still find the resource. An
        // upper-case extension or an unknown name gives an empty array, not null.
        assertArrayEquals(raw, GUSurfaceView.dataForResource("Placeholder.png"));
        assertArrayEquals(raw, GUSurfaceView.dataForResource("placeholder.json.png"));
        assertEquals(0, GUSurfaceView.dataForResource("placeholder.PNG").length);
        assertEquals(0, GUSurfaceView.dataForResource("missing").length);
    }

    @Test
    public void texturesAreEvenPaddedWithRedAndBlueSwapped() throws Exception {
        // A successful upload returns a texture id above 0. The placeholder image uploads at
        // 16x16.
        int tex = GUSurfaceView.texForResImage("placeholder.png");
        assertTrue(tex > 0);
        assertEquals("newTexture " + tex + " 16 16", Engine.await("newTexture"));

        // A 5x3 bitmap shows the padding: each side rounds up to even, giving 6x4. texImage[5] is
        // the added column of row 0 and texImage[18] = 3*6 is the start of the added row, and both
        // are 0.
        Bitmap odd = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        // 0xFF112233 comes back as 0xFF332211: the red and blue bytes swap, while alpha and green
        // stay.
        odd.eraseColor(0xFF112233);
        File file = new File(activity.getCacheDir(), "odd.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            odd.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An absolute path is read from the file system.
        tex = GUSurfaceView.texForResImage(file.getAbsolutePath());
        assertEquals("newTexture " + tex + " 6 4", Engine.await("newTexture " + tex));
        assertEquals(6, Engine.texWidth);
        assertEquals(4, Engine.texHeight);
        assertEquals(0xFF332211, Engine.texImage[0]);
        assertEquals(0, Engine.texImage[5]);
        assertEquals(0, Engine.texImage[18]);

        // A missing resource and a missing file both give -1.
        assertEquals(-1, GUSurfaceView.texForResImage("missing"));
        assertEquals(-1, GUSurfaceView.texForResImage("/no/such/file.png"));

        // An emoji at size 63 gives a 64x64 texture.
        tex = GUSurfaceView.texForEmoji(0x1F600, 63);
        assertEquals("newTexture " + tex + " 64 64", Engine.await("newTexture " + tex));

        // Once reset has ended the GL thread, both calls return 0 and no texture is made.
        Engine.reset();
        assertEquals(0, GUSurfaceView.texForResImage("placeholder"));
        assertEquals(0, GUSurfaceView.texForEmoji(65, 32));
    }
}
