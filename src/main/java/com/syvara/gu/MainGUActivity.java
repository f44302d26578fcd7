/*
 * Hosts a native OpenGL engine on Android: the static block loads the native libraries, onCreate
 * hands the activity and a GL surface view to native code through startNDK, and lifecycle changes,
 * keyboard height changes, text edits and ad results are sent back to native callbacks. Native
 * code drives the Android UI through public methods that post work to the UI thread with
 * runOnUiThread. Overlay web and text views are kept in the static proxyViews map under integer
 * IDs that are allocated on the calling thread, so each create call returns its ID before the view
 * exists. Later move and delete calls find the view by that ID. The screen is a vertical
 * LinearLayout holding a RelativeLayout with the surface view, plus a banner when ads are on.
 */
package com.syvara.gu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.tjeannin.apprate.AppRate;

import java.util.Map;
import java.util.TreeMap;

public class MainGUActivity extends Activity implements RewardedVideoAdListener
{
    /**
     * Ad unit IDs are static and assigned outside this class; onCreate loads a rewarded video only
     * when REWARDEDVIDEO_AD_UNIT_ID is non-null.
     */
    protected static String REWARDEDVIDEO_AD_UNIT_ID;
    protected static String BANNER_AD_UNIT_ID;
    protected static String INTERSTITIAL_AD_UNIT_ID;
    /**
     * Starts at 1 and is only ever incremented, so IDs from earlier proxy views are not handed out
     * again; being static, it is not reset when the activity is recreated.
     */
    private static int nextProxyViewID = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult matches each one to route the
     * result.
     */
    public static final int SELECT_PICTURE = 94125;
    public static final int TAKE_CAMERA_PICTURE = 94126;
    public static final int SELECT_VIDEO = 94127;

    /**
     * Maps proxy view IDs to the views added to guRelativeLayout; CREATE modes put entries in,
     * DELETE removes them, MOVE only reads them.
     */
    protected static Map<Integer,View> proxyViews;
    protected WrapperSurfaceView guSurfaceView;
    protected RelativeLayout guRelativeLayout;
    protected AdView adView;
    protected LinearLayout mainLayout;
    protected RewardedVideoAd mRewardedVideoAd;
    /**
     * Last visible window frame seen by the global layout listener; a new frame only counts as a
     * keyboard change when its width or height differs from this one.
     */
    protected Rect lastVisibleRect;
    protected InterstitialAd interstitial = null;
    /**
     * Index 0 places the banner above the GL layout in the vertical mainLayout.
     */
    protected int adViewLayoutIndex = 0;
    protected InAppBilling iab;

    /**
     * When this returns false, onCreate skips the AppRate prompt; as written it always returns
     * true.
     */
    public boolean useAppRate(){
        return true;
    }

    /**
     * Shows the banner when adsEnabled is true and removes it when adsEnabled is false. The child
     * count of mainLayout is the only record of the banner's state: one child means only the GL
     * layout, two means the banner is present. Repeated calls with the same value therefore do
     * nothing.
     */
    protected void setad(final boolean adsEnabled) {
        final Context ctx = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mainLayout == null) return;
                if(adsEnabled == true && mainLayout.getChildCount() == 1) {
                    // The orientation is held at portrait while the banner is shown, and setting
                    // it back to SENSOR when the banner is removed lets rotation follow the device
                    // again.
                    MainGUActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    adView = new AdView(ctx);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(BANNER_AD_UNIT_ID);
                    mainLayout.addView(adView, adViewLayoutIndex);
                    AdRequest request = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("A246F8B19C0E5D3F897D9A8EB3B3E59A")
                            .addTestDevice("5A3BACAF58B0C150094B82C2A27D7BF1")
                            .addTestDevice("26F1E2330CC1C2F7AF25EF4FEEE13365")
                            .addTestDevice("4BFB261AD956C4E43C222ECFD048223F")
                            .addTestDevice("22F8C6325DFC438FE4405F64E73063CD")
                            .addTestDevice("16B1F7EFFE38FDDC26F16693CD4A6DBE")
                            .addTestDevice("76A25C6C8013546C136C53F8D48229B3")
                            .addTestDevice("22F8C6325DFC438FE4405F64E73063CD")
                            .addTestDevice("A35A6B0111714689EEB7E2159B15B8E9")
                            .build();
                    adView.loadAd(request);
                    Log.d("glsupport", "startAd");
                    // Continuous rendering makes the GL thread redraw after the layout shrinks to
                    // fit the banner.
                    guSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
                if (adsEnabled == false && mainLayout.getChildCount() == 2){
                    MainGUActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mainLayout.removeViewAt(adViewLayoutIndex);
                }

            }
        });
    }



    static {
        // The shared C++ runtime is loaded first because the wrapper library links against it; if
        // the main wrapper fails to link, the GL2 variant is loaded instead.
        System.loadLibrary("c++_shared");
        try {
            System.loadLibrary("glndkwrapper");
        } catch(UnsatisfiedLinkError e) {
            System.loadLibrary("glndkwrapper-gl2");
        }
    }

    /**
     * Only logs a missing surface view; the GL view and thread are not paused here.
     */
    public void onPause() {
        if(guSurfaceView == null) Log.d("glsupport","surfaceview is null");
        super.onPause();
    }

    public void onStart() {
        Log.d("actv","activity onStart");
        if(guSurfaceView != null)
            if(GUSurfaceView.theThread != null){
            // activityStarted runs on the GL thread, and a render is requested afterwards so the
            // first frame after a restart gets drawn.
            GUSurfaceView.theThread.queueGLEvent(new Runnable() {
                @Override
                public void run() {
                    activityStarted();
                    GUSurfaceView.theThread.setNeedsRender();
                }
            });
        }

        super.onStart();

    }

    public void onStop() {
        Log.d("actv","activity onStop");
        if(guSurfaceView != null)
            if(GUSurfaceView.theThread != null){
            // The stop notice is queued on the GL thread so native code handles it in order with
            // its other GL work.
            GUSurfaceView.theThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    activityStopped();
                }
            });
        }
        super.onStop();

    }


    public void onDestroy() {
        // Native views are told first; the static activity reference is then cleared so Misc and
        // other statics stop using the dying activity.
        GUNativeViews.activityDestroyed();
        AppInfo.mainActivity = null;


        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The first call passes no view and placeholder values, 320 and scale 1, before any layout
        // exists; the second call below passes the real surface view and real metrics.
        startNDK(this, null, 320, 1.0f);
        AppInfo.mainActivity = this;
        super.onCreate(savedInstanceState);
        if(useAppRate()){
            // AppRate prompts only after 5 days and 10 launches, and it still shows the prompt if
            // the app has crashed.
            new AppRate(this)
                    .setMinDaysUntilPrompt(5)
                    .setMinLaunchesUntilPrompt(10)
                    .setShowIfAppHasCrashed(true)
                    .init();
        }

        Pictures.mainActivity = this;

        adView = null; 

        // The listener is this activity, so the rewarded callbacks below forward results to native
        // code.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        if(REWARDEDVIDEO_AD_UNIT_ID != null){
            loadRewardedVideoAd();
        }


        // requestWindowFeature has to run before setContentView, and setContentView is called
        // further down in this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Creating a new map drops any proxy view entries left over from an earlier instance of
        // the activity.
        proxyViews = new TreeMap<Integer,View>();
        guSurfaceView = new WrapperSurfaceView(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics( outMetrics);


        // The shorter screen edge is passed in density-independent units; a 1080x1920 screen at
        // density 3 gives min(1080,1920)/3 = 360, with scale 3.
        startNDK(this, guSurfaceView, Math.min(size.x, size.y) / outMetrics.density, outMetrics.density);

        Log.d("glsupport", "start NDK ran");

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is ES 2.0 and
        // any later version compares as larger.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {
            mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            guRelativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0; params.topMargin=0;
            guRelativeLayout.addView(guSurfaceView, params);
            // A height of 0 with weight 1 makes the GL layout take whatever space is left, so a
            // banner added by setad takes its own height and the GL area shrinks to fit.
            LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            pars.weight=1.0f;
            mainLayout.addView(guRelativeLayout, pars);
            // A root layout left by an earlier activity is emptied before this one replaces it as
            // the shared root.
            if (AppInfo.rootRelativeLayout != null) AppInfo.rootRelativeLayout.removeAllViews();
            AppInfo.rootRelativeLayout = guRelativeLayout;
            setContentView(  mainLayout );
            guSurfaceView.requestFocus();

            //listen for keyboard showing up and down events
            lastVisibleRect = new Rect();
            final View activityRootView = mainLayout;
            // Detects the soft keyboard by watching the window's visible frame, since the activity
            // gets no direct show or hide callback.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    activityRootView.getRootView().getWindowVisibleDisplayFrame(r);
                    boolean changed = false;
                    // lastVisibleRect starts as an empty rect, so the first non-empty frame always
                    // counts as a change and sends an initial value.
                    if(r.height() != lastVisibleRect.height()){
                        changed = true;
                    }
                    if(r.width() != lastVisibleRect.width()){
                        changed = true;
                    }

                    if(changed){
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                        // tallestSeen keeps the largest root height seen, taken to be the height
                        // without a keyboard.
                        if(activityRootView.getHeight() > tallestSeen) tallestSeen = activityRootView.getHeight();

                        // The difference is the height covered, converted from pixels to dp; with
                        // tallestSeen 1920, a visible height of 1100 and density 3 this gives
                        // 820/3 = 273, and 0 once the keyboard is gone.
                        int changeHeight = tallestSeen - (r.bottom - r.top);
                        changeHeight = (int) (changeHeight / outMetrics.density);
                        // Setting charCode and keyCode to -1 marks the event as a keyboard
                        // visibility change rather than a keystroke; it goes on the shared static
                        // keyEvents list.
                        GUSurfaceView.keyEvent ev = guSurfaceView.new keyEvent();
                        ev.charCode = -1;
                        ev.keyCode = -1;
                        ev.keyboardVisibilityChange = changeHeight;
                        GUSurfaceView.keyEvents.add(ev);
                        // Switching to continuous rendering makes the GL thread run and pick up
                        // the queued event.
                        guSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                        lastVisibleRect = r;
                     }
                 }
            });
            GUNativeViews.activityCreated();


        } else {
            // Without ES 2.0 no layout is built and no content is set. Proxy views rely on those
            // fields and are not usable then; setad does nothing.
            Toast.makeText( this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG ).show();
            return;
        }


    }
    /**
     * Largest root view height seen so far; it only grows, and the layout listener measures
     * keyboard height against it.
     */
    private int tallestSeen = 0;

    /**
     * The three requestCode checks are independent statements, so each result reaches at most one
     * branch, and results that are not OK or carry no data are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode==SELECT_PICTURE)
            if (resultCode == RESULT_OK)
                if(data != null)
                try {
                    Uri targetUri = data.getData();
                    // The full bitmap is loaded from the content provider before its orientation
                    // is looked up.
                    Bitmap selectedPic = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), targetUri);
                    if (selectedPic != null) {
                        String filePaths[] = { MediaStore.Images.ImageColumns.ORIENTATION };
                        // The ORIENTATION column gives the rotation in degrees. A non-zero value
                        // means the bitmap is rotated upright before being passed on.
                        // A provider with no such column, or no answer, gives no rotation.
                        Cursor cursor = getContentResolver().query(targetUri, filePaths,null,null,null);
                        int orientation = 0;
                        if(cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePaths[0]) != -1)
                            orientation = cursor.getInt(cursor.getColumnIndex(filePaths[0]));
                        if(cursor != null) cursor.close();
                        if(orientation != 0){
                            Matrix m = new Matrix();
                            m.preRotate(orientation);
                            // A rotated copy replaces the bitmap; for an orientation of 90 a
                            // 4000x3000 image becomes 3000x4000.
                            selectedPic = Bitmap.createBitmap(selectedPic, 0, 0, selectedPic.getWidth(),  selectedPic.getHeight(), m, true);
                        }

                        boolean isCamera = (requestCode == TAKE_CAMERA_PICTURE);
                        Pictures.passBitmap(selectedPic,(isCamera)?1:0,"");
                    }
                } catch (Exception e) {
                    System.out.println("error while handling library open result");
                    if(e.getLocalizedMessage() != null)
                        System.out.println(e.getLocalizedMessage());
                }
            // Video results only hand on the content URI as a string, and a null URI is skipped.
            if(requestCode==SELECT_VIDEO)
                if (resultCode == RESULT_OK)
                    if(data != null)
                        try {
                            Uri targetUri = data.getData();
                            if(targetUri != null){
                                System.out.println("video selected with url:" + targetUri.toString());
                                Videos2.passVideoByURL(targetUri.toString());
                            }
                        } catch(Exception e){
                            System.out.println("error while handling video open result");
                            if(e.getLocalizedMessage() != null)
                                System.out.println(e.getLocalizedMessage());
                        }
            if (requestCode == TAKE_CAMERA_PICTURE){
                if (resultCode == RESULT_OK) {
                    // Camera results go to Pictures with the data intent and this activity; the
                    // data may be null here, since only resultCode is checked.
                    Pictures.onActivityPictureResult(data, this, true);

                }
            }
    }



    //---------------------------------------------------------------------
    // Native webview
    //---------------------------------------------------------------------


    private class ProxyViewManipulator implements Runnable {
        /**
         * Encodes one proxy view operation to run on the UI thread: the mode m chooses the work,
         * vid names the view, and x, y, w and h are pixel bounds used only by MOVE.
         */
        public static final int CREATE_WEB = 1;
        public static final int CREATE_TEXT = 2;
        public static final int CREATE_TEXT_SINGLELINE = 3;
        public static final int MOVE = 4;
        public static final int DELETE = 5;
        public int vid;
        public int m;
        public String url;
        public String initContent;
        public int x,y,w,h;
        /**
         * Passing -1 allocates a new ID on the calling thread, so the caller can return it at once
         * while the view is only created later on the UI thread.
         */
        ProxyViewManipulator(int _vid, int _x, int _y, int _w, int _h, int _m) {
            vid = _vid;
            if (vid == -1) {
                vid = nextProxyViewID;
                ++nextProxyViewID;
            }
            x = _x;
            y = _y;
            w = _w;
            h = _h;
            m = _m;
        }

        /**
         * Exactly one mode branch matches for a given m; an unknown m does nothing.
         */
        public void run() {
            if(m == ProxyViewManipulator.CREATE_WEB){
                WebView wb = new WebView(MainGUActivity.this);
                wb.setWebViewClient(new WebViewClient());
                wb.setWebChromeClient( new WebChromeClient() );
                wb.getSettings().setJavaScriptEnabled(true); //override JS setting but not so good for security
                // A web view starts at the full layout width, 150 px tall, at offset 20,40 until a
                // MOVE sets its real frame.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(guRelativeLayout.getWidth(), 150);
                params.leftMargin = 20; params.topMargin=40;
                guRelativeLayout.addView(wb, params);
                wb.loadUrl(url);
                proxyViews.put(vid, wb);

            };
            if(m == ProxyViewManipulator.CREATE_TEXT || m == ProxyViewManipulator.CREATE_TEXT_SINGLELINE){
                final EditText et = new EditText(MainGUActivity.this);
                et.setText(initContent);
                if(m == ProxyViewManipulator.CREATE_TEXT_SINGLELINE) et.setSingleLine();
                et.setBackgroundColor(0xFF00ff00);

                // Reports the text field's new pixel size to native code on the GL thread;
                // all-zero layouts and widths of 1 px or less are skipped, so the field's initial
                // zero width sends nothing.
                class TextEditLayoutListener implements View.OnLayoutChangeListener {
                    public View editTextView;
                    public int proxyViewID;
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        editTextView = v;
                        if(left == 0 && top == 0 && right == 0 && bottom == 0) return;

                        if(right - left > 1) {

                            Log.d("glsupport", "nativetext javalistener: " + Integer.toString(left) + " " + Integer.toString(top) + " " + Integer.toString(right) + " " + Integer.toString(bottom));
                            if (guSurfaceView != null)
                                if(GUSurfaceView.theThread != null){
                                GUSurfaceView.theThread.queueEvent(new Runnable() {
                                    public void run() {
                                        editTextSizeChanged(proxyViewID, right - left, bottom - top);
                                    }
                                });
                            }
                        }
                    }
                };

                final TextEditLayoutListener listener = new TextEditLayoutListener();
                listener.proxyViewID = vid;
                et.addOnLayoutChangeListener(listener);
                // The text field starts 0 px wide, so it first reports a size once a MOVE gives it
                // a width above 1 px.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 150);
                params.leftMargin = 20; params.topMargin=40;
                guRelativeLayout.addView(et, params);
                proxyViews.put(vid, et);

            }
            if(m == ProxyViewManipulator.MOVE){
                final View v = proxyViews.get(vid);
                if(v != null){ //!! TODO: what happens if edittext and this is called?
                    // A MOVE whose vid has no entry is ignored, for example when its CREATE has
                    // not yet run.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                    params.leftMargin = x; params.topMargin=y;
                    // The right margin is the space left after the view; in a 1080 px wide layout
                    // with x 100 and w 300 it is 680.
                    params.rightMargin = guRelativeLayout.getWidth() - (x + w);
                    guRelativeLayout.updateViewLayout(v,params);
                    Log.d("glsupport", "updatedViewLayout: w:" + Float.toString(params.width) + " h:" + Float.toString(params.height) + " vid:" + Integer.toString(vid));

                }
            }
            // DELETE removes the view from both the layout and the map; an unknown vid does
            // nothing.
            if(m == ProxyViewManipulator.DELETE){
                final View v = proxyViews.get(vid);
                if(v != null){ //!! TODO: what happens if edittext and this is called?
                    guRelativeLayout.removeView(v);
                    proxyViews.remove(vid);
                }
            }
        }
    }





    /**
     * A URL without an http or https scheme is taken as an asset page name, so help becomes
     * help.html in the app's assets folder.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public int newProxyWebView(String _url) {
        String url = _url;
        if(url.startsWith("http://") == false && url.startsWith("https://") == false){
            url = "file:///android_asset/" + _url + ".html";
        }

        ProxyViewManipulator pvm = new ProxyViewManipulator(-1, 0, 0, 0,0, ProxyViewManipulator.CREATE_WEB);
        pvm.url = url;
        int vid = pvm.vid;
        this.runOnUiThread(pvm);
        return vid;
    }

    /**
     * Returns the new ID right away; multiLine picks CREATE_TEXT, otherwise the field is single
     * line.
     */
    public int newProxyTextFieldView(String str, boolean multiLine){
        final ProxyViewManipulator pvm = new ProxyViewManipulator(-1, 0, 0, 0,0, (multiLine)?ProxyViewManipulator.CREATE_TEXT:ProxyViewManipulator.CREATE_TEXT_SINGLELINE );
        pvm.initContent = str;
        final int vid = pvm.vid;
        this.runOnUiThread(pvm);
        Log.d("glsupport", "new textfield :" + Integer.toString(vid) + " ml:" + ((multiLine)?"Y":"N"));
        return vid;
    }

    /**
     * Frame values arrive in dp and are scaled to pixels, then truncated; x = 10 at density 2.625
     * becomes 26.25 and then 26.
     */
    public void setFrameOfProxyView(int vid, float x, float y, float w, float h){
        Log.d("glsupport","setFrameofproxyview: x:" + Float.toString(x) + " y:" + Float.toString(y) + " w:" + Float.toString(w) +" h:" + Float.toString(h) + " vid:" + Integer.toString(vid));
        x = x * getResources().getDisplayMetrics().density;
        y = y * getResources().getDisplayMetrics().density;
        w = w * getResources().getDisplayMetrics().density;
        h = h * getResources().getDisplayMetrics().density;
        ProxyViewManipulator pvm = new ProxyViewManipulator(vid, (int) x, (int) y, (int) w,(int) h, ProxyViewManipulator.MOVE);
        this.runOnUiThread(pvm);
    }
    /**
     * Removal runs later on the UI thread, after any operations already posted there.
     */
    public void removeProxyView(int vid){
        ProxyViewManipulator pvm = new ProxyViewManipulator(vid, 0,0,0,0, ProxyViewManipulator.DELETE);
        this.runOnUiThread(pvm);
    }


    public void openBrowserForURL(String url){
        String dest = url;
        if(!url.startsWith("http://") && !url.startsWith("https://"))  dest = "http://" + url;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(dest));
        startActivity(i);
    }


    /**
     * Hides the keyboard for the surface view's window; the return value is always 0.
     */
    public int hideKeyboard(){
        Log.d("glsupport", "hiding kb");
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(guSurfaceView.getWindowToken(), 0);

        return 0;
    }

    /**
     * Asks for the keyboard on the surface view; the return value is always 0, whether or not it
     * appears.
     */
    public int showKeyboard(){
        Log.d("glsupport", "showing kb");
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(guSurfaceView,0);

        return 0;
    }
    /**
     * Receives the text entered in the prompt from showInputTextDialog.
     */
    public static native void textPromptPassResultToNative(String value);
    /**
     * The dialog is built on the UI thread with a five-line field holding the default value; only
     * Ok sends text to native code, and Cancel just dismisses without a callback.
     */
    public void showInputTextDialog(final String _title, final  String _defaultValue){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainGUActivity.this);
                builder.setTitle(_title);

                final EditText input = new EditText(MainGUActivity.this);
                input.setText(_defaultValue);
                input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setSingleLine(false);
                input.setLines(5);
                input.setMaxLines(5);
                input.setGravity(Gravity.TOP | Gravity.LEFT);
                builder.setView(input);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainGUActivity.textPromptPassResultToNative(input.getText().toString());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

    }


    /**
     * Hands the activity, the surface view, the shorter screen edge in dp and the density to
     * native code; onCreate calls it twice.
     */
    public static native int startNDK(
            Activity activity, View view,
            float max_edge, float scale);



    /**
     * Loading runs on the UI thread so it can be started from any thread.
     */
    private void loadRewardedVideoAd() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRewardedVideoAd.loadAd(REWARDEDVIDEO_AD_UNIT_ID,
                        new AdRequest.Builder().build());
            }
        });

    }



    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Reports 0 when the video closes, then loads the next one so a later show can find it
        // ready.
        rewardedVideoFinished(0);
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Reports 1 to native code when the ad grants its reward.
        rewardedVideoFinished(1);
        // Reward the user.
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }


    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }


    /**
     * With loadOnly false it shows a loaded video, or reports -1 to native code and starts a load
     * when none is ready; with loadOnly true it only loads.
     */
    private class ShowRewardedVideoAdRunnable implements Runnable {
        boolean loadOnly;
        public void run() {
            if(!loadOnly) {
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                    return;
                }
                //same as if interruption
                rewardedVideoFinished(-1);
            }
            loadRewardedVideoAd();
        }
    }

    private class ShowInterstitialAdRunnable implements Runnable {
        boolean loadOnly;
        public void run() {
            if(!loadOnly)
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
            // A new interstitial is created and loaded whether or not one was just shown, so the
            // next show call uses the new one.
            interstitial = new InterstitialAd(AppInfo.mainActivity);
            interstitial.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("A246F8B19C0E5D3F897D9A8EB3B3E59A")
                    .addTestDevice("5A3BACAF58B0C150094B82C2A27D7BF1")
                    .addTestDevice("26F1E2330CC1C2F7AF25EF4FEEE13365")
                    .addTestDevice("4BFB261AD956C4E43C222ECFD048223F")
                    .addTestDevice("22F8C6325DFC438FE4405F64E73063CD")
                    .addTestDevice("16B1F7EFFE38FDDC26F16693CD4A6DBE")
                    .addTestDevice("76A25C6C8013546C136C53F8D48229B3")
                    .build();
            interstitial.loadAd(adRequest);
        }
    }


    /**
     * Result codes sent by this class: -1 when no video was ready, 0 when the video closed, 1 when
     * a reward was granted.
     */
    public static native void rewardedVideoFinished(int resultCode);
    public static native void activityStarted();
    public static native void activityStopped();
    public static native void editTextSizeChanged(int proxyViewID, int newWidth, int newHeight);

    /**
     * The load check and show run on the UI thread, where the ad object is used.
     */
    public void showRewardedVideo(){
        Log.d("glsupport","show rewarded video");
        ShowRewardedVideoAdRunnable ra = new ShowRewardedVideoAdRunnable();
        ra.loadOnly = false;
        this.runOnUiThread(ra);
    }

    /**
     * Shows the current interstitial if it is loaded, then starts loading the next.
     */
    public void showInterstitial(){
        ShowInterstitialAdRunnable ra = new ShowInterstitialAdRunnable();
        ra.loadOnly = false;
        this.runOnUiThread(ra);
    }

    /**
     * Only the first call starts a load; once the field is set, showInterstitial does the
     * reloading.
     */
    public void loadInterstitial(){
        if(interstitial == null) {
            ShowInterstitialAdRunnable ra = new ShowInterstitialAdRunnable();
            ra.loadOnly = true;
            this.runOnUiThread(ra);
        }
    }

    /**
     * Tries the store app through the market scheme and falls back to the store's web page when no
     * activity handles that intent.
     */
    public void gotoPlayStore(String packageName){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Returns "-" when the package info lookup throws.
     */
    public String appVersionStr(){
        String str = "";
        try {
            str = this.getPackageManager().getPackageInfo(MainGUActivity.this.getPackageName(), 0).versionName;
        } catch (Exception e){
            return "-";
        }
        return str;
    }
    /**
     * Returns the device's total memory in bytes as ActivityManager reports it.
     */
    public long deviceRAM(){
        ActivityManager mi = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        mi.getMemoryInfo(info);
        return info.totalMem;
    }
    /**
     * The chosen video comes back to onActivityResult under SELECT_VIDEO.
     */
    public void showVideoPicker(){
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_VIDEO);
    }
}
