/*
 * Exercises the overlays the engine can open over its GL view: proxy views (web views and edit
 * texts placed in the root layout from a dp frame), native views that sit in the layout but are
 * drawn into GL textures, and the text prompt dialog. Each test launches the activity with
 * Engine.launch, then checks the shared view registries and the engine callbacks that Engine
 * records. Work queued for the GL thread runs in Engine.drainGL and main-looper work runs in idle.
 * Where a GL event hands work to the main thread, the drain must come before the idle.
 */
package com.syvara.gu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.syvara.picmix.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Proxy views, native views drawn into GL textures, text prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class OverlayViewsTest {
    /**
     * The controller is kept, not only its activity, so a test can recreate the activity and check
     * that native views move into the new one.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws InterruptedException {
        controller = Engine.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The view registries and Engine's call log are static, so they outlast this test
        // instance; resetting them here keeps one test's views and callbacks out of the next.
        Engine.reset();
    }

    static void idle() {
        // Robolectric holds the main looper paused, so tasks posted to it from any thread run only
        // when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void proxyViewsArePlacedMovedAndRemoved() throws InterruptedException {
        // Each newProxy call returns an ID that keys MainGUActivity.proxyViews. A plain address is
        // loaded as given, while the word "help" becomes the help page bundled in the app's
        // assets.
        int web = activity.newProxyWebView("http://example.com/page");
        WebView webView = (WebView) MainGUActivity.proxyViews.get(web);
        assertEquals("http://example.com/page", shadowOf(webView).getLastLoadedUrl());
        WebView help = (WebView) MainGUActivity.proxyViews.get(activity.newProxyWebView("help"));
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        WebView secure = (WebView) MainGUActivity.proxyViews.get(activity.newProxyWebView("https://example.com/page"));
        assertEquals("https://example.com/page", shadowOf(secure).getLastLoadedUrl());

        // The boolean selects a multi-line field: the TYPE_TEXT_FLAG_MULTI_LINE bit is clear for
        // the first field and set for the second.
        int single = activity.newProxyTextFieldView("hello", false);
        int multi = activity.newProxyTextFieldView("lines", true);
        EditText field = (EditText) MainGUActivity.proxyViews.get(single);
        assertEquals("hello", field.getText().toString());
        assertEquals(0, field.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertNotEquals(0, ((EditText) MainGUActivity.proxyViews.get(multi)).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertSame(AppInfo.rootRelativeLayout, field.getParent());

        // Its top lies below its right edge.
        activity.setFrameOfProxyView(single, 10.5f, 200, 100, 50);
        // The xhdpi qualifier gives density 2, so the dp frame (x 10.5, y 200, width 100, height
        // 50) becomes margins 21 and 400 and a size of 200x100.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) field.getLayoutParams();
        assertEquals(21, params.leftMargin);
        assertEquals(400, params.topMargin);
        assertEquals(200, params.width);
        assertEquals(100, params.height);
        // The new size reaches the engine in pixels, keyed by the view's ID, and may arrive later,
        // which is why the test awaits it.
        assertEquals("editTextSizeChanged " + single + " 200 100", Engine.await("editTextSizeChanged " + single));

        // Removal both detaches the view and drops its ID from the map.
        activity.removeProxyView(single);
        assertNull(field.getParent());
        assertFalse(MainGUActivity.proxyViews.containsKey(single));
    }

    @Test
    public void nativeViewsAreBuiltDrawnIntoTexturesAndRemoved() throws Exception {
        // Sizes are in dp. The third argument of createNewTextInput picks the kind: 1 single line,
        // 2 multi-line, 3 password, as the checks below show.
        int webID = GUNativeViews.createNewWebView(100, 50);
        int textID = GUNativeViews.createNewTextInput(100, 30, 1, "abc", "type here");
        int multiID = GUNativeViews.createNewTextInput(100, 90, 2, "", "");
        int passwordID = GUNativeViews.createNewTextInput(100, 30, 3, "", "");
        View webView = GUNativeViews.nativeViewsByID.get(webID);
        EditText text = (EditText) GUNativeViews.nativeViewsByID.get(textID);
        assertSame(AppInfo.rootRelativeLayout, webView.getParent());
        // Text inputs are wrapped in a NativeTrickyLayout that sits in the root layout, while the
        // web view is added to the root directly.
        assertTrue(text.getParent() instanceof NativeTrickyLayout);
        assertSame(AppInfo.rootRelativeLayout, text.getParent().getParent());
        // The 100x30 dp input gets a 200x60 pixel drawing surface at density 2.
        assertEquals(200, ((GUNativeViews.CustomSurfaceView) text).getCustomSurfaceWidth());
        assertEquals(60, ((GUNativeViews.CustomSurfaceView) text).getCustomSurfaceHeight());
        assertEquals(0, text.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertNotEquals(0, ((EditText) GUNativeViews.nativeViewsByID.get(multiID)).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) GUNativeViews.nativeViewsByID.get(passwordID)).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);

        assertEquals("abc", GUNativeViews.getTextInputString(textID));
        // An ID that is not a text input yields an empty string rather than an error.
        assertEquals("", GUNativeViews.getTextInputString(webID));
        GUNativeViews.setTextStr(textID, "xyz");
        assertEquals("xyz", GUNativeViews.getTextInputString(textID));
        // The engine sets the hint from its GL thread.
        GUSurfaceView.theThread.queueEvent(() -> GUNativeViews.setTextHint(textID, "hint"));
        // The GL queue runs setTextHint, and then idling runs any view update that it posted,
        // before the hint is read.
        Engine.drainGL();
        idle();
        assertEquals("hint", text.getHint().toString());

        // The filter drops an insertion holding a surrogate or another symbol, and reports the rest.
        Engine.calls.clear();
        // The call log was cleared just before this, so the empty check below covers only these
        // two appends: a surrogate pair and a symbol outside ASCII.
        text.append("\uD83D\uDE00");
        text.append("\u00A9");
        assertEquals("xyz", text.getText().toString());
        assertTrue(Engine.calls("textInputChangedNativeCallback").isEmpty());
        text.append("!");
        assertEquals("xyz!", text.getText().toString());
        // A kept insertion is reported with only the input's ID.
        assertEquals("textInputChangedNativeCallback " + textID, Engine.await("textInputChangedNativeCallback"));

        // The input takes focus, yet its parent puts nothing of it on screen.
        assertTrue(text.requestFocus());
        // Robolectric's canvas description lists the draw calls made on the canvas, so a
        // description naming only the bitmap means the parent drew nothing of the focused input.
        Canvas screen = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        ((View) text.getParent()).draw(screen);
        assertEquals("Bitmap (400 x 400)", shadowOf(screen).getDescription());

        // Touches arrive in dp and reach the view in pixels.
        List<String> touches = new ArrayList<>();
        // The trailing && false makes the listener return false, so the event is not consumed and
        // still reaches the input's own handling.
        text.setOnTouchListener((v, e) -> touches.add(e.getAction() + " " + e.getX() + " " + e.getY()) && false);
        // The third argument maps to a MotionEvent action (1, 2 and 3 become actions 0, 2 and 1).
        // The dp coordinates are doubled, so (10, 5) arrives as (20.0, 10.0).
        GUNativeViews.touchEventOnNativeView(10, 5, 1, textID);
        GUNativeViews.touchEventOnNativeView(12, 5, 2, textID);
        GUNativeViews.touchEventOnNativeView(12, 6, 3, textID);
        assertEquals("[0 20.0 10.0, 2 24.0 10.0, 1 24.0 12.0]", touches.toString());

        // A render gives each view a texture and surface; the view draws, then the next render latches.
        GUSurfaceView.theThread.setNeedsRender();
        // The first render sets up the texture and surface, the idle lets the view draw on the
        // main thread, and the second render latches that frame.
        Engine.drainGL();
        idle();
        GUSurfaceView.theThread.setNeedsRender();
        Engine.drainGL();
        int tex = GUNativeViews.glTexIdOfView(textID);
        assertTrue(tex > 0);
        assertEquals(-1, GUNativeViews.glTexIdOfView(999));
        // A draw asked for on the GL thread is handed to the main thread.
        GUSurfaceView.theThread.queueEvent(((GUNativeViews.CustomSurfaceView) text)::forceDraw);
        // The forced draw happens only after both steps: the drain runs the queued call, and the
        // idle runs the draw it handed to the main thread.
        Engine.drainGL();
        idle();

        // Only these two views are removed; the multi-line input stays registered for the recreate
        // check below.
        GUNativeViews.removeNativeView(webID);
        GUNativeViews.removeNativeView(textID);
        assertNull(webView.getParent());
        assertNull(text.getParent());
        // Removal also clears the view from both of GUNativeViews' surface registries: the ID map
        // and the list.
        assertFalse(GUNativeViews.customSurfaceViewsByID.containsKey(webID));
        assertFalse(GUNativeViews.customSurfaceViews.contains(text));

        // A new activity gets the text inputs' parent in its root layout, and lays them out.
        View multi = GUNativeViews.nativeViewsByID.get(multiID);
        // Recreating builds a new MainActivity with a new root layout. The multi-line input is
        // still registered, so its wrapper has to be moved into the new layout and laid out again,
        // where 100x90 dp gives 200x180 pixels.
        controller.recreate();
        idle();
        assertNotSame(activity, AppInfo.mainActivity);
        assertSame(AppInfo.rootRelativeLayout, ((View) multi.getParent()).getParent());
        assertEquals(200, multi.getWidth());
        assertEquals(180, multi.getHeight());
    }

    @Test
    public void textPromptPassesOnlyOk() throws InterruptedException {
        activity.showInputTextDialog("Title", "default");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content view is the EditText, prefilled with the default text.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("default", input.getText().toString());
        // Cancelling passes nothing to the engine, not even the default text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Engine.calls("textPromptPassResultToNative").isEmpty());

        activity.showInputTextDialog("Title", "default");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("edited");
        // OK passes the field's current text, not the default it started with.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("textPromptPassResultToNative edited", Engine.await("textPromptPassResultToNative"));
    }
}
