/*
 * Renders Android web and text-input views off screen into GL external textures so a GL renderer
 * can draw them, and routes touches, text and hints between native code and those views by integer
 * ID. createNewWebView and createNewTextInput return an ID at once and build the view later on the
 * UI thread, registering it in customSurfaceViews and the two ID maps. updateSurfaces issues GL
 * calls, so it needs a current GL context; it gives each new view a SurfaceTexture bound to a
 * fresh texture, and on later calls it latches that view's newest frame. Each view paints itself
 * into its Surface through forceDraw. customSurfaceViews also serves as the lock between the UI
 * thread and the updateSurfaces caller.
 */
package com.syvara.gu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GUNativeViews
{
    /**
     * Its monitor guards this set and customSurfaceViewsByID. All three collections start null and
     * are created by the first factory call, so before then updateSurfaces does nothing and
     * glTexIdOfView cannot be used.
     */
    public static Set<CustomSurfaceView> customSurfaceViews = null;
    public static Map<Integer, CustomSurfaceView> customSurfaceViewsByID = null;
    /**
     * Holds the same IDs as customSurfaceViewsByID but is written and read outside the lock;
     * setters, text reads and touch dispatch look views up here.
     */
    public static Map<Integer, View> nativeViewsByID = null;
    /**
     * Created by the first text input and shared by all later ones; activityDestroyed and
     * activityCreated detach and reattach it.
     */
    private static NativeTrickyLayout nativeViewsParentLayout = null;

    /**
     * A view that paints into a Surface supplied by updateSurfaces; getGLTexID exposes the backing
     * texture, and forceDraw repaints the Surface from the view's current state.
     */
    interface CustomSurfaceView
    {
        void forceDraw();
        void androidInvalidate();
        void setSurface(Surface s, SurfaceTexture st, int texID);
        Surface getSurface();
        SurfaceTexture getSurfaceTexture();
        int getGLTexID();
        int getCustomSurfaceWidth();
        int getCustomSurfaceHeight();
        void setHasUpdatedTexture();
    }

    public static void updateSurfaces()
    {
        if (customSurfaceViews == null)
            return;

        // The lock is held for the whole pass, so the UI thread cannot add or remove views
        // mid-iteration.
        synchronized(customSurfaceViews)
        {
            for (CustomSurfaceView v : customSurfaceViews)
            {
                Surface vSurface = v.getSurface();
                // A view without a Surface gets one here, on this thread, because creating the
                // texture needs the GL context.
                if (vSurface == null)
                {
                    int[] texid = new int[1];
                    GLES20.glGenTextures(1, texid, 0);

                    // If no texture name came back, the Surface stays null and the next call tries
                    // again.
                    if (texid[0] > 0)
                    {
                        // GPU has allocated an ID for this texture
                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid[0]);
                        GLES20.glTexImage2D(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GLES20.GL_RGB, v.getCustomSurfaceWidth(), v.getCustomSurfaceHeight(), 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
                        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

                        SurfaceTexture surface = new SurfaceTexture(texid[0]);
                        // Buffers are sized in pixels, matching the density-scaled size each view
                        // computed in its constructor.
                        surface.setDefaultBufferSize(v.getCustomSurfaceWidth(), v.getCustomSurfaceHeight());
                        Surface oSurface = new Surface(surface);
                        v.setSurface(oSurface, surface, texid[0]);

                        class RunDraw implements Runnable
                        {
                            public CustomSurfaceView v;
                            public void run()
                            {
                                v.forceDraw();
                            }
                        }

                        RunDraw r = new RunDraw();
                        r.v = v;
                        // The first paint is posted to the UI thread, where view drawing belongs;
                        // until a paint reaches the Surface, getGLTexID reports -1.
                        AppInfo.mainActivity.runOnUiThread(r);

                    }
                }
                else
                {
                    // Latches the newest frame posted by forceDraw into the texture;
                    // updateTexImage must run on the GL context's thread, which is why it happens
                    // here and not in forceDraw.
                    v.getSurfaceTexture().updateTexImage();
                    v.setHasUpdatedTexture();
                }
            }
        }
    }

    /**
     * Both factories share this counter, so IDs rise across web views and text inputs alike; for
     * example, a first web view gets 1 and a following text input gets 2.
     */
    public static int nextUnusedID = 1;
    /**
     * Returns the reserved ID before the view exists, so lookups by that ID find nothing until the
     * posted runnable has run.
     */
    static int createNewWebView(int width, int height)
    {
        if (customSurfaceViews == null)
            customSurfaceViews = new HashSet<CustomSurfaceView>();
        if (customSurfaceViewsByID == null)
            customSurfaceViewsByID = new HashMap<Integer, CustomSurfaceView>();
        if (nativeViewsByID == null)
            nativeViewsByID = new HashMap<Integer,View>();

        class CWV implements Runnable
        {
            public int libendID = 0;
            public int width = 0;
            public int height = 0;
            public void run()
            {

                CustomWebView webView = new CustomWebView(AppInfo.mainActivity, width, height);

                synchronized(customSurfaceViews)
                {
                    customSurfaceViews.add(webView);
                    customSurfaceViewsByID.put(libendID, webView);
                }

                nativeViewsByID.put(libendID, webView);

                webView.loadUrl("http://reddit.com");
                // The view is disabled, unclickable and fully transparent, so it does not show on
                // screen; touches are forwarded to it through touchEventOnNativeView.
                webView.setEnabled(false);
                webView.setClickable(false);

                webView.setAlpha(0);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webView.getCustomSurfaceWidth(), webView.getCustomSurfaceHeight());
                // Margins here are pixels; a 3000-pixel left margin puts the view far to the right
                // while it stays in the layout, so it still measures and draws.
                params.leftMargin = 3000;
                params.topMargin = 300;
                AppInfo.rootRelativeLayout.addView(webView, params);
            }
        }

        CWV cwv = new CWV();
        cwv.libendID = nextUnusedID;
        cwv.width = width;
        cwv.height = height;
        AppInfo.mainActivity.runOnUiThread(cwv);
        nextUnusedID++;
        return nextUnusedID - 1;
    }

    /**
     * Reserves an ID the same way createNewWebView does; inputSingleFloatingMulti selects line and
     * password mode in the CustomEditText constructor.
     */
    static int createNewTextInput(int width, int height, int inputSingleFloatingMulti, String defaultStr, String hintStr)
    {
        if (customSurfaceViews == null)
            customSurfaceViews = new HashSet<CustomSurfaceView>();
        if (customSurfaceViewsByID == null)
            customSurfaceViewsByID = new HashMap<Integer, CustomSurfaceView>();
        if (nativeViewsByID == null)
            nativeViewsByID = new HashMap<Integer,View>();

        class CTI implements Runnable
        {
            public int libendID = 0;
            public int width = 0;
            public int height = 0;
            public int inputType = 0;
            public String defaultStr = "";
            public String hintStr = "";
            public void run()
            {
                final CustomEditText t = new CustomEditText(AppInfo.mainActivity, width, height, inputType);

                // The default text is set before the filter is installed, so it skips the
                // character check and raises no change callback.
                t.setText(defaultStr);
                t.setHint(hintStr);

                // Rejects the whole incoming chunk by returning an empty replacement if any char
                // is a surrogate or an OTHER_SYMBOL. Example: pasting text that contains any
                // surrogate-pair character inserts nothing at all. Otherwise it reports the change
                // to native code and returns null, which keeps the edit as typed. The callback
                // fires while the edit is still pending, and also for deletions, where the loop
                // has nothing to scan.
                InputFilter noEmoji = new InputFilter()
                {
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend)
                    {
                        for (int i = start; i < end; ++i) {
                            if (Character.getType((source.charAt(i))) == Character.SURROGATE)
                                return "";
                            else if (Character.getType((source.charAt(i))) == Character.OTHER_SYMBOL)
                                return "";
                        }
                        textInputChangedNativeCallback(libendID);
                        return null;
                    }
                };

                t.setFilters(new InputFilter[]{noEmoji});

                // Returning true for Enter, on both its down and up events, hides the soft
                // keyboard and keeps the key from the view's own handling.
                t.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter hides the soft keyboard
                        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm = (InputMethodManager) AppInfo.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.hideSoftInputFromWindow(AppInfo.rootRelativeLayout.getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });

                final View focusMeTextView = t;
                // Gaining or losing focus changes how the field draws, so a Surface repaint is
                // posted.
                t.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        class Refresher implements Runnable
                        {
                            @Override
                            public void run()
                            {
                                // Finds this field in the registered set and repaints it; a field
                                // already removed gets no paint.
                                for (CustomSurfaceView sv: customSurfaceViews)
                                {
                                    View v = (View) sv;
                                    if (v == focusMeTextView)
                                    {
                                        sv.forceDraw();
                                    }
                                }
                            }
                        }

                        Refresher r = new Refresher();
                        AppInfo.mainActivity.runOnUiThread(r);
                    }
                });

                // The shared parent fills the root layout, and follows its later size changes.
                if (nativeViewsParentLayout == null)
                {
                    nativeViewsParentLayout = new NativeTrickyLayout(AppInfo.mainActivity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.leftMargin = 0;
                    params.topMargin = 0;
                    AppInfo.rootRelativeLayout.addView(nativeViewsParentLayout, params);
                }

                // Pixel-sized from the constructor's density-scaled values, replacing the dp-based
                // params the constructor set.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(t.getCustomSurfaceWidth(), t.getCustomSurfaceHeight());

                nativeViewsParentLayout.addView(t, params);

                // Registered under the lock because updateSurfaces iterates the set on another
                // thread.
                synchronized (customSurfaceViews)
                {
                    customSurfaceViews.add(t);
                    customSurfaceViewsByID.put(libendID, t);
                }

                nativeViewsByID.put(libendID, t);
            }
        }

        CTI cti = new CTI();
        cti.libendID = nextUnusedID;
        cti.width = width;
        cti.height = height;
        cti.inputType = inputSingleFloatingMulti;
        cti.defaultStr = defaultStr;
        cti.hintStr = hintStr;
        AppInfo.mainActivity.runOnUiThread(cti);
        nextUnusedID++;
        return nextUnusedID - 1;
    }

    public native static void textInputChangedNativeCallback(int vid);

    /**
     * Returns -1 for an unknown ID, including one whose creation runnable has not run yet, and for
     * a view that has not been both painted and latched.
     */
    static int glTexIdOfView(int vid)
    {
        // The UI thread adds and removes views under this lock.
        synchronized (customSurfaceViews)
        {
            if (customSurfaceViewsByID.containsKey(vid))
                return customSurfaceViewsByID.get(vid).getGLTexID();
        }
        return -1;
    }

    private static Map<Integer, MotionEvent> motionEvents = null;

    static void touchEventOnNativeView(int lX, int lY, int motionEventType, int vid) {
        if (motionEvents == null)
            motionEvents = new TreeMap<Integer, MotionEvent>();

        // motionEventType 3 maps to ACTION_UP, 2 to ACTION_MOVE, and any other value to
        // ACTION_DOWN.
        int androidMotionEventType = MotionEvent.ACTION_DOWN;
        if (motionEventType == 3)
            androidMotionEventType = MotionEvent.ACTION_UP;
        else if (motionEventType == 2)
            androidMotionEventType = MotionEvent.ACTION_MOVE;

        // lX and lY are dp values scaled by density to pixels; for example, (10, 20) at density
        // 2.0 becomes (20, 40). The event's downTime is now and its eventTime 100 ms later. It is
        // handed to the UI thread, which recycles it on both paths.
        MotionEvent event = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100,
                androidMotionEventType,
                lX * AppInfo.mainActivity.getResources().getDisplayMetrics().density,
                lY * AppInfo.mainActivity.getResources().getDisplayMetrics().density,
                0
        );

        class MotionRunnable implements Runnable
        {
            public MotionEvent me = null;
            int vid = 0;
            public void run()
            {
                // The ID may not exist yet or may already be gone, since creation and removal are
                // also posted.
                View t = nativeViewsByID.get(vid);
                if (t == null)
                {
                    Log.d("glsupport", "can't find View object");
                    me.recycle();
                    return;
                }

                me.setLocation(me.getX(), me.getY());
                t.dispatchTouchEvent(me);
                // Recycled right after dispatch because MotionEvent.obtain takes events from a
                // shared pool.
                me.recycle();

                // Repaints the Surface so the touch's effect reaches the texture; this relies on
                // the ID also being in customSurfaceViewsByID, which both factories ensure.
                customSurfaceViewsByID.get(vid).forceDraw();
                t.invalidate();
            }
        }
        MotionRunnable r = new MotionRunnable();
        r.vid = vid;
        r.me = event;
        AppInfo.mainActivity.runOnUiThread(r);
    }

    /**
     * Removal is posted to the UI thread like creation, so lookups on other threads can still find
     * the view until the runnable runs.
     */
    static void removeNativeView(int vid)
    {
        class Remover implements Runnable
        {
            public void run()
            {
                View v = nativeViewsByID.get(vid);
                // Web views sit in the root layout, text inputs in their shared parent.
                (v instanceof CustomWebView ? AppInfo.rootRelativeLayout : nativeViewsParentLayout).removeView(v);
                nativeViewsByID.remove(vid);
                // The ID map and the set are cleared under the lock, so an updateSurfaces pass in
                // progress finishes with the view before it disappears.
                synchronized (customSurfaceViews) {
                    customSurfaceViewsByID.remove(vid);
                    customSurfaceViews.remove(v);
                }
                // Out of the set, no render latches it any more, so its surface can go.
                if (v instanceof CustomSurfaceView && ((CustomSurfaceView) v).getSurface() != null)
                {
                    ((CustomSurfaceView) v).getSurface().release();
                    ((CustomSurfaceView) v).getSurfaceTexture().release();
                }
            }
        }
        Remover r = new Remover();
        AppInfo.mainActivity.runOnUiThread(r);
    }

    /**
     * Reads on the calling thread; returns an empty string for an unknown ID, for a view not built
     * yet, and for a web view.
     */
    static String getTextInputString(int vid)
    {
        View v = nativeViewsByID.get(vid);
        if (v != null)
        {
            if (v instanceof CustomEditText) {
                return ((CustomEditText) v).getText().toString();
            }
        }
        return "";
    }

    /**
     * Like setTextStr, this runs on the UI thread.
     */
    static void setTextHint(final int vid, final String hintText)
    {
        class SetTextHint implements Runnable
        {
            @Override
            public void run()
            {
                EditText t = (EditText)(nativeViewsByID.get(vid));
                if (t != null) {
                    t.setHint(hintText);
                }
                else
                    Log.d("glsupport", "edittext not found " + Integer.toString(vid));
            }
        }

        AppInfo.mainActivity.runOnUiThread(new SetTextHint());
    }

    /**
     * setText runs the text through the character filter: text containing a rejected character is
     * replaced by an empty string, and any other text triggers textInputChangedNativeCallback.
     * Unknown IDs are ignored without a log line.
     */
    static void setTextStr(final int vid, final String textStr)
    {
        class SetTextStr implements Runnable
        {
            @Override
            public void run()
            {
                EditText t = (EditText)(nativeViewsByID.get(vid));

                if (t != null) {
                    t.setText(textStr);
                }
            }
        }

        SetTextStr r = new SetTextStr();
        AppInfo.mainActivity.runOnUiThread(r);
    }


    /**
     * Detaches the shared text-input parent, with its children, from the outgoing root layout; the
     * static field keeps it for activityCreated.
     */
    static void activityDestroyed()
    {
        if (nativeViewsParentLayout != null)
        {
            if (nativeViewsParentLayout.getParent() == AppInfo.rootRelativeLayout)
            {
                AppInfo.rootRelativeLayout.removeView(nativeViewsParentLayout);
            }
        }
    }

    /**
     * Adds the kept parent to whatever AppInfo.rootRelativeLayout holds now; a view that still has
     * a parent cannot be added again, so this must follow activityDestroyed.
     */
    static void activityCreated()
    {
        if (nativeViewsParentLayout != null)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            AppInfo.rootRelativeLayout.addView(nativeViewsParentLayout, params);
        }
    }

    /**
     * Web page view whose invalidations are turned into Surface repaints plus a render request to
     * the GL thread.
     */
    static class CustomWebView extends WebView implements CustomSurfaceView {
        private Surface s = null;
        private SurfaceTexture st = null;
        private int surfaceGLTexID = -1;
        private int surfaceWidth, surfaceHeight;
        /**
         * Blocks re-entry into invalidate while forceDraw is painting.
         */
        private boolean drawingOnGLSurface = false;
        private boolean hasRendered = false;
        private boolean hasUpdatedTexture = false;

        public CustomWebView(Context context, int widthDp, int heightDp)
        {
            super(context);
            this.setWebChromeClient(new WebChromeClient());
            this.setWebViewClient(new WebViewClient());

            float scale = AppInfo.mainActivity.getResources().getDisplayMetrics().density;
            // Surface size in pixels; for example, 320 by 200 dp at density 2.0 gives 640 by 400.
            // The layout params below carry the raw dp numbers until createNewWebView adds the
            // view with pixel-sized params.
            surfaceWidth = (int)(widthDp * scale);
            surfaceHeight = (int)(heightDp * scale);

            this.setLayoutParams(new ViewGroup.LayoutParams(widthDp, heightDp));
        }

        public void setHasUpdatedTexture()
        {
            // Unlike the text field, this flag is set unconditionally, but getGLTexID also waits
            // for hasRendered.
            hasUpdatedTexture = true;
        }

        public void setSurface(Surface s, SurfaceTexture st, int texID)
        {
            this.s = s;
            this.st = st;
            this.surfaceGLTexID = texID;
        }

        public Surface getSurface()
        {
            return s;
        }

        public SurfaceTexture getSurfaceTexture()
        {
            return st;
        }

        public int getGLTexID()
        {
            // Both a painted frame and a latched texture are required; before then the texture
            // holds no view content, so -1 is returned.
            if (hasRendered && hasUpdatedTexture)
                return surfaceGLTexID;
            return -1;
        }

        public int getCustomSurfaceWidth()
        {
            return surfaceWidth;
        }

        public int getCustomSurfaceHeight()
        {
            return surfaceHeight;
        }

        public void androidInvalidate()
        {
            // Calls the parent's invalidate for a fixed 1000 by 1000 region, so it skips this
            // class's override and its Surface repaint.
            super.invalidate(0, 0, 1000, 1000);
        }

        public void invalidate(int l, int t, int r, int b)
        {
            // A nested invalidate raised while forceDraw paints returns here at once, so the
            // repaint cannot recurse.
            if (drawingOnGLSurface)
                return;

            drawingOnGLSurface = true;
            forceDraw();
            GUSurfaceView.theThread.setNeedsRender();
            super.invalidate();
            drawingOnGLSurface = false;
        }

        /**
         * Shifts the canvas by the negative scroll so the region scrolled to lands at the Surface
         * origin. hasRendered is set before the frame is posted, and any exception is printed and
         * swallowed.
         */
        public void forceDraw() {
            if (s != null)
            {
                try {
                    Canvas c  = s.lockCanvas(null);
                    if (c == null)
                        Log.d("glsupport", "CANVAS IS NULL");
                    c.translate(-getScrollX(), -getScrollY());
                    super.draw(c);
                    hasRendered = true;
                    s.unlockCanvasAndPost(c);
                    GUSurfaceView.theThread.setNeedsRender();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Text field that repaints its Surface on every invalidate.
     */
    static class CustomEditText extends EditText implements CustomSurfaceView {
        private Surface s = null;
        private SurfaceTexture st = null;
        private Canvas c = null;
        private int surfaceWidth;
        private int surfaceHeight;
        private int surfaceGLTexID = -1;
        private boolean hasRendered = false;
        private boolean hasUpdatedTexture = false;

        public void setHasUpdatedTexture()
        {
            // Latches only count after a first paint, so a frame latched earlier does not satisfy
            // getGLTexID.
            if (hasRendered)
                hasUpdatedTexture = true;
        }

        public void androidInvalidate()
        {
            super.invalidate(0, 0, 1000, 1000);
        }

        public void invalidate(int l, int t, int r, int b)
        {
            // Both invalidate overloads repaint the Surface and request a GL render before the
            // normal Android invalidate, so edits and cursor changes that invalidate the view
            // reach the texture.
            forceDraw();
            GUSurfaceView.theThread.setNeedsRender();
            super.invalidate();
        }

        public void invalidate()
        {
            forceDraw();
            GUSurfaceView.theThread.setNeedsRender();
            super.invalidate();
        }

        public void setSurface(Surface s, SurfaceTexture st, int texID)
        {
            this.s = s;
            this.st = st;
            this.surfaceGLTexID = texID;
        }

        public Surface getSurface()
        {
            return s;
        }

        public SurfaceTexture getSurfaceTexture()
        {
            return st;
        }

        public int getGLTexID()
        {
            if (hasRendered && hasUpdatedTexture)
                return surfaceGLTexID;
            return -1;
        }

        public int getCustomSurfaceWidth()
        {
            return surfaceWidth;
        }

        public int getCustomSurfaceHeight()
        {
            return surfaceHeight;
        }

        public void forceDraw() {

            // Drawing must happen on the main thread. Other threads post an invalidate to it, which
            // draws there.
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                postInvalidate();
                return;
            }

            scrollTo(getScrollX(), getScrollY());
            if (s != null)
            {
                try {
                    c  = s.lockCanvas(null);

                    // The field's background is transparent, so the canvas is first filled white
                    // to cover whatever the buffer held.
                    c.drawColor(Color.WHITE);

                    if (c == null)
                        Log.d("glsupport", "CANVAS IS NULL");
                    c.translate(-getScrollX(), -getScrollY());
                    super.draw(c);
                    s.unlockCanvasAndPost(c);
                    // Set only after the post succeeds; a failure above it is printed and leaves
                    // hasRendered unchanged.
                    hasRendered = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A canvas is only valid between lock and post, so the field is cleared here.
                c = null;
            }
        }

        public CustomEditText(Context context, int widthDp, int heightDp, final int inputSingleFloatingMulti) {
            super(context);

            float scale = AppInfo.mainActivity.getResources().getDisplayMetrics().density;

            // Surface size in pixels; for example, 200 dp at density 3.0 gives 600. The height
            // starts as WRAP_CONTENT here, but createNewTextInput adds the field with the pixel
            // height.
            surfaceWidth = (int)(widthDp * scale);
            surfaceHeight = (int)(heightDp * scale);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthDp, ViewGroup.LayoutParams.WRAP_CONTENT);

            this.setLayoutParams(params);
            this.setTextIsSelectable(false);
            this.setBackgroundColor(0x00000000);

            // Mode 2 is the only multi-line mode, and mode 3 also masks the text as a password;
            // other values keep the default input type.
            this.setSingleLine(inputSingleFloatingMulti != 2);

            if (inputSingleFloatingMulti == 3)
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // Keeps the soft keyboard's Enter key from being turned into an editor action.
            this.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

            this.setMaxLines(10);

            this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public View editTextView;
                public int proxyViewID;

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                }
            });
        }
    }
}
