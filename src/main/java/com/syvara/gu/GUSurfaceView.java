/*
 * Hosts native OpenGL ES 2 rendering on a SurfaceView through one shared, long-lived GL thread.
 * Surface callbacks queue runnables onto that thread, which owns the EGL display, context and
 * surfaces and runs a loop that drains queued events, forwards input to native code and calls
 * native render followed by a buffer swap. The thread, the input vectors, the resource class and
 * the published context are static, so every view instance shares them. Surface creation queues
 * startUsingSurfaceView ahead of the size event, and teardown blocks until the GL thread has moved
 * onto an offscreen pbuffer. Bitmaps from files, raw resources or emoji glyphs become GL textures
 * that are registered with native code.
 */
package com.syvara.gu;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GUSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Created once by the first surfaceCreated and reused for every later surface. Its monitor
     * guards the event queues, the render flags and the render mode, and it is the object every
     * waker notifies.
     */
    public static GUGLThread theThread = null;
    /**
     * Set to the GL thread's context each time startUsingSurfaceView runs. The context is kept
     * across surface loss, so this stays valid after surfaceDestroyed.
     */
    public static EGLContext primaryGLContext = null;
    /**
     * Drained front to back on the GL thread by handleInputsEvents. It is replaced by a fresh
     * Vector in the constructor and on each surfaceCreated, which discards any events still
     * pending at that moment.
     */
    public static Vector<touchEvent> touchEvents = null;
    public static Vector<keyEvent> keyEvents = null;
    /**
     * Looked up by reflection: a public static int field named after a resource gives its raw
     * resource ID. While this is null, dataForResource returns an empty array and texForResImage
     * returns -1.
     */
    static public Class resourcesClass = null;

    /**
     * handleInputsEvents sends a keyboard visibility change when keyboardVisibilityChange is
     * anything other than -1, and a key press otherwise.
     */
    public class keyEvent {
        public int charCode;
        public int keyCode;
        public int keyboardVisibilityChange;
    }

    /**
     * type holds MotionEvent action values. x and y are in pixels and are divided by the display
     * density before they reach native code.
     */
    public class touchEvent {
        int type; // down=0, up=1, move=2, cancel=3, hover_enter=7, hover_move=8, hover_exit=9  pointer_down=5, ptr_up=6,  ptr_move=261
        float x;
        float y;
        int pointerID;
    }

    /**
     * Wakes guardedRun out of wait() so it rechecks the queues, the input vectors and
     * nNeedsRender. Nothing happens before the thread exists.
     */
    public static void notifyGLThread() {
        if(theThread != null)
        {
            synchronized (theThread) {
                theThread.notifyAll();
            }
        }
    }

    // surface interface methods
    
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("glsupport", "surfaceCreated");
        // Only the first surface starts the thread. A thread created here runs for the life of the
        // process and serves later surfaces too.
        if(theThread == null)
        {
            theThread = new GUGLThread();
            theThread.start();
        }
        
        touchEvents = new Vector<touchEvent>();
        keyEvents = new Vector<keyEvent>();
        
        // Carries the view into the GL thread so that the EGL window surface is created on the
        // thread that makes it current.
        class StartRunnable implements Runnable
        {
            public GUSurfaceView theSurfaceView;
            public void run()
            {
                theThread.startUsingSurfaceView(theSurfaceView);
            }
            
        };
        
        StartRunnable sr = new StartRunnable();
        sr.theSurfaceView = this;
        
        // Plain events run in FIFO order ahead of GL events and renders, so this start reaches the
        // GL thread before the size event that surfaceChanged queues next.
        theThread.queueEvent(sr);
    }
    
    /**
     * The size is copied into fields of the runnable because the GL thread reads it later. Before
     * the thread exists the change is dropped.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if(theThread != null)
        {
            class ChangedRunnable implements Runnable
            {
                public int w;
                public int h;
                public void run()
                {
                    theThread.surfaceChanged(w, h);
                }
            };

            ChangedRunnable cr = new ChangedRunnable();
            cr.w = w;
            cr.h = h;
            theThread.queueEvent(cr);
        }
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(theThread != null)
        {
            // A one-element array lets the runnable set a flag that this method can read. Both
            // sides touch it only while holding theThread's monitor.
            final boolean[] released = { false };
            theThread.queueEvent(new Runnable() {
                public void run()
                {
                    theThread.surfaceDestroyed();
                    synchronized (theThread) {
                        released[0] = true;
                        theThread.notifyAll();
                    }
                }
            });
            // The window surface is torn down once this returns, so this waits until the GL thread
            // has let it go. A thread that ends wakes its waiters too.
            synchronized (theThread) {
                while (!released[0] && theThread.isAlive()) {
                    try {
                        theThread.wait();
                    } catch (InterruptedException e) {
                        // If this thread is interrupted it stops waiting and returns, even if the
                        // surface has not been released yet.
                        break;
                    }
                }
            }
        }
    }


    // openGL thread creation and management
    
    public GUSurfaceView(Context context) {
        super(context);
        touchEvents = new Vector<touchEvent>();
        keyEvents = new Vector<keyEvent>();

        // The vectors are created here as well, so input can be queued before the first
        // surfaceCreated.
        getHolder().addCallback(this);
    }
    static {
        // Runs when the class loads, before any of the native methods below can be called.
        System.loadLibrary("glndkwrapper");
    }
    
    /**
     * Callers pass pixelWidth as the display density. Touch coordinates are already divided by
     * that density when they reach the pass methods.
     */
    static public native int nGLSetupForSurfaceSize(AssetManager asstmgr, int width, int height, float pixelWidth);
    static public native int nGLRender(int width, int height, float pixelWidth);
    static public native int nNotifyListeners();
    static public native int nNeedsRender();
    static public native int newTexture(int orig, int width, int height);
    static public native int passTouchDown(int x, int y, int pointerID);
    static public native int passTouchUp(int x, int y, int pointerID);
    static public native int passTouchMove(int x, int y, int pointerID);
    static public native int passTouchCancel();
    static public native int passKeyPress(int charCode, int keyCode);
    static public native int passKeyboardVisibility(int visible);
    
    /**
     * Writes the mode under the thread's monitor. Only switching to continuous wakes the thread;
     * any other value takes effect the next time it wakes, after which it renders only on request,
     * when native code asks for a frame, or when the height changes.
     */
    public void setRenderMode(int pMode) {
        if(theThread != null)
        {
            synchronized (theThread) {
                theThread.mRenderMode = pMode;
                if (pMode == GUGLThread.RENDERMODE_CONTINUOUSLY) {
                    theThread.notifyAll();
                }
            }
        }
    }


    // data retrieval methods
    
    public static byte[] getBytesFromInputStream(InputStream is)
    {
       try{
           ByteArrayOutputStream os = new ByteArrayOutputStream();
           
           // Reads in chunks of 65535 bytes until read returns -1. The stream stays open here, and
           // an IOException produces null rather than an empty array.
           byte[] buffer = new byte[0xFFFF];
           
           for (int len; (len = is.read(buffer)) != -1;)
               os.write(buffer, 0, len);
           
           os.flush();
           
           return os.toByteArray();
       }
       catch (IOException e) {
           return null;
       }
    }

    /**
     * Strips one known extension, with each check applied in turn, then lowercases the name:
     * "Font.ttf" becomes "font", and "a.json.png" loses ".png" and then ".json" to become "a". A
     * missing class or field returns an empty array. A read error inside the copy returns null
     * instead.
     */
    static public byte[] dataForResource(String nameOfResource)
    {
        try
        {
            if(resourcesClass == null)
            {
                Log.d("glsupport", "resourcesClass not set up");
                return new byte[0];
            }
            if(nameOfResource.endsWith(".png"))
                nameOfResource = nameOfResource.substring(0,nameOfResource.length()-4);
            if(nameOfResource.endsWith(".jpg"))
                nameOfResource = nameOfResource.substring(0,nameOfResource.length()-4);
            if(nameOfResource.endsWith(".nn"))
                nameOfResource = nameOfResource.substring(0, nameOfResource.length()-3);
            if(nameOfResource.endsWith(".json"))
                nameOfResource = nameOfResource.substring(0, nameOfResource.length()-5);
            if(nameOfResource.endsWith(".ttf"))
                nameOfResource = nameOfResource.substring(0, nameOfResource.length()-4);
            Field field = resourcesClass.getField(nameOfResource.toLowerCase());
            // For a static field Field.getInt ignores its object argument, so passing the field
            // itself still reads the static value.
            int originalID = field.getInt(field);
            try (InputStream raw = AppInfo.mainActivity.getApplicationContext().getResources().openRawResource(originalID))
            {
                return getBytesFromInputStream(raw);
            }
        }
        catch(Exception e)
        {
            Log.d("glsupport", "couldn't open resource " + nameOfResource + " --- " + e.getLocalizedMessage());
        }
        return new byte[0];
    }

    /**
     * A path starting with '/' is decoded from the file system; any other string names a raw
     * resource, with ".png" stripped but, unlike dataForResource, not lowercased. Returns 0 when
     * no GL thread exists, -1 when loading fails, and otherwise a GL texture name. The GLES20
     * calls act on whichever EGL context is current on the calling thread.
     */
    public static int texForResImage(String uraw) {
        Bitmap bmp = null;
        if(theThread == null)
        {
            Log.d("gl", "attempting creating textures when openGL thread not yet set up");
            return 0;
        }
        if(uraw.charAt(0) == '/')
        {
            Log.d("glsupport", "opening file " + uraw);
            try {
                // The copy stays in a folder of the app's own, where no source file lies.
                File copies = new File(AppInfo.mainActivity.getCacheDir(), "copies");
                copies.mkdirs();
                try (InputStream in = new FileInputStream(uraw);
                     OutputStream out = new FileOutputStream(new File(copies, uraw.substring(uraw.length()-10)))) {

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                    }
                }
            }
            catch(Exception e)
            {
                
            }
            // decodeFile gives null for a file it can't read or decode; that case is returned as
            // -1.
            bmp = BitmapFactory.decodeFile(uraw);
            if(bmp == null)
            {
                Log.d("glsupport", "couldn't open file " + uraw);
                return -1;
            }
        }
        else
        {
            try
            {
                if(uraw.endsWith(".png"))
                    uraw = uraw.substring(0,uraw.length()-4);
                if(resourcesClass == null)
                {
                    Log.d("glsupport", "resourcesClass not set up");
                    return -1;
                }
                Field field = resourcesClass.getField(uraw);
                int originalID = field.getInt(field);
                try (InputStream raw = AppInfo.mainActivity.getResources().openRawResource(originalID))
                {
                    bmp = BitmapFactory.decodeStream(raw);
                }
            }
            catch(Exception e)
            {
                Log.d("glsupport", "couldn't open resource " + uraw + " --- " + e.getLocalizedMessage());
                return -1;
            }
        }
        
        // Binding makes the following parameter and upload calls apply to the new texture. LINEAR
        // minification and CLAMP_TO_EDGE wrapping let a texture without mipmaps and with
        // non-power-of-two sizes be complete in OpenGL ES 2.0.
        int textures[] = new int[1];

        
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        int width = bmp.getWidth();
        // Example: a 33×17 bitmap gives a 34×18 buffer. getPixels uses the padded width as its
        // stride, so the extra column and the last row keep the array's initial 0, which is
        // transparent black.
        if(width%2 == 1) // texture dimensions are rounded up to an even size
            width++;
        
        int height = bmp.getHeight();
        if(height%2 == 1)
            height++;
        
        int[] pixels = new int[width * height];
        // copy pixels into the allocated memory
        bmp.getPixels(pixels, 0, width, 0, 0, bmp.getWidth(), bmp.getHeight());

        // swap the red and blue channels
        for(int i = 0; i < pixels.length; i++)
        {
            // Android pixels are ARGB ints. The masks keep alpha and green and exchange red and
            // blue: 0xFF112233 becomes 0xFF332211.
            pixels[i] = (pixels[i] & 0xFF00FF00) |
                    ((pixels[i] & 0x00FF0000)>>16) |
                    ((pixels[i] & 0x000000FF)<<16);
        }
        
        IntBuffer pixelBuf = IntBuffer.wrap(pixels);
        // illustrative view, big-endian: 0xRR / GG / BB / AA
        // illustrative view, little endian: 0xAA / BB / GG / RR
        
        pixelBuf.rewind();
        // The upload uses the padded size, so any padding is part of the texture that native code
        // samples.
        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width,
                    height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuf);

        // Registers the texture name together with its padded size with native code before the
        // name is returned to the caller.
        newTexture(textures[0], width, height);
        
        return textures[0];
    }

    public static int texForEmoji(int emojiChar, int textureSize) {
        Bitmap bmp = null;
        if(theThread == null)
        {
            Log.d("gl", "attempting creating textures when openGL thread not yet set up");
            return 0;
        }

        bmp = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        Canvas canv = new Canvas(bmp);
        StringBuilder emojiString = new StringBuilder();

        if (Character.isBmpCodePoint(emojiChar))
            emojiString.append((char) emojiChar);
        else if (Character.isValidCodePoint(emojiChar)) {
            emojiString.append(Character.highSurrogate(emojiChar));
            emojiString.append(Character.lowSurrogate(emojiChar));
        } else
            emojiString.append('?');

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Integer arithmetic: a textureSize of 64 gives a text size of 54 (384/7) and a baseline
        // at y=51 (256/5), with the glyph starting at x=0.
        paint.setTextSize(textureSize * 6 / 7);

        canv.drawText(emojiString.toString(), 0, textureSize * 4 / 5, paint);
        
        int textures[] = new int[1];
        
        
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        int width = bmp.getWidth();
        // For an even textureSize nothing is padded. An odd size such as 33 gains one transparent
        // column and one transparent row.
        if(width%2 == 1) // texture dimensions are rounded up to an even size
            width++;
        
        int height = bmp.getHeight();
        if(height%2 == 1)
            height++;
        
        int[] pixels = new int[width * height];
        // copy pixels into the allocated memory
        bmp.getPixels(pixels, 0, width, 0, 0, bmp.getWidth(), bmp.getHeight());
        
        // swap the red and blue channels
        for(int i = 0; i < pixels.length; i++)
        {
            pixels[i] = (pixels[i] & 0xFF00FF00) |
                    ((pixels[i] & 0x00FF0000)>>16) |
                    ((pixels[i] & 0x000000FF)<<16);
        }
        
        IntBuffer pixelBuf = IntBuffer.wrap(pixels);
        // illustrative view, big-endian: 0xRR / GG / BB / AA
        // illustrative view, little endian: 0xAA / BB / GG / RR
        
        pixelBuf.rewind();
        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width,
                    height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuf);

        newTexture(textures[0], width, height);
        
        return textures[0];
    }




    /*********************************************************************************/
    /**** the glthread class


        owns the EGL display, context and surfaces, runs queued events
        and drives native rendering



     *********************************************************************************/
    
    static class GUGLThread extends Thread {
        /**
         * The view whose holder supplies the window surface. It is null between surfaceDestroyed
         * and the next startUsingSurfaceView.
         */
        private GUSurfaceView mGUSurfaceView = null;
        
        /**
         * The display, config and context are created once and kept. mEglSurface is the window
         * surface. mEglBGSurface is a 128×128 pbuffer made current while no window exists, so the
         * context stays usable.
         */
        EGLDisplay mEglDisplay = null;
        EGLContext mEglContext = null;
        EGLSurface mEglSurface = null;
        EGLSurface mEglBGSurface = null;
        EGLConfig mEglConfig = null;
        
        /**
         * Result of the last window eglMakeCurrent. GL events only run while this is true;
         * surfaceDestroyed leaves it unchanged.
         */
        boolean mGLValid = false;
        /**
         * Zero until surfaceChanged and reset to zero by surfaceDestroyed. The render step is
         * skipped while either value is zero.
         */
        int mWidth = 0;
        int mHeight = 0;
        /**
         * Display density; a touch at x=301 with a density of 2.0 reaches native code as 150 after
         * truncation.
         */
        float mPixelScale = 0;
        
        // set to request a render; cleared once the render loop
        // has picked it up
        boolean mNeedsRender = false;
        boolean needsDoubleRender = false; // used to update the back buffer after a potential size change
        
        /**
         * Written by setRenderMode and read by guardedRun, both under this thread's monitor.
         */
        public int mRenderMode = RENDERMODE_CONTINUOUSLY;
        /**
         * The only mode constant. Any other value means on-demand rendering.
         */
        private final static int RENDERMODE_CONTINUOUSLY = 1;
        
        /**
         * Both queues are guarded by this thread's monitor. Plain events are taken first; GL
         * events wait until mGLValid is true.
         */
        private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
        private ArrayList<Runnable> mGLEventQueue = new ArrayList<Runnable>();
        
        /**
         * Returns the EGL error code when the swap fails, and EGL_SUCCESS otherwise.
         */
        public int swap() {
            if (!EGL14.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                return EGL14.eglGetError();
            }
            return EGL14.EGL_SUCCESS;
        }
        
        
        /**
         * Runs on the GL thread. On the first call it creates the display, config and context; on
         * every call it creates a new window surface. A RuntimeException thrown here escapes run,
         * which catches only InterruptedException, so the thread ends.
         */
        void startUsingSurfaceView(GUSurfaceView pGUSurfaceView) {
            Log.d("glsupport", "startUsingsurface on thread " + Long.toString(currentThread().getId()));
            if(mGUSurfaceView != null)
            {
                Log.d("glsupport", "mGUSurfaceview non-empty");
                if(mGUSurfaceView != pGUSurfaceView)
                {
                    Log.d("gl", "mGUSurfaceview differs from current");
                }
            }
            mGUSurfaceView = pGUSurfaceView;

            if(mEglDisplay == null)
            {
                mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                if (mEglDisplay == EGL14.EGL_NO_DISPLAY) {
                    throw new RuntimeException("eglGetDisplay failed");
                }
                
                int[] version = new int[2];
                if(!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
                    throw new RuntimeException("eglInitialize failed");
                }
                
                // One config serves both the window surface and the pbuffer, which keeps the
                // single context compatible with each of them.
                mEglConfig = new GUGLHelper.SimpleEGLConfigChooser(true).chooseConfig(mEglDisplay);
            }
            
            
            if(mEglContext == null)
            {
                // The client version of 2 matches the GLES20 calls made on this thread. The
                // context shares objects with no other context.
                mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.EGL_NO_CONTEXT, new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
                    }, 0);
                
                if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
                    mEglContext = null;
                    Log.d("gl", "createContext failed!");
                    throw new RuntimeException("createContext");
                }
            }
            try{
                primaryGLContext = mEglContext;
                
                int []surfaceAttribs = new int[] {
                    EGL14.EGL_NONE
                };
                // An IllegalArgumentException leaves mEglSurface null. surfaceChanged then calls
                // this method again while it remains null.
                mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, mGUSurfaceView.getHolder(), surfaceAttribs, 0);
            }
            catch(IllegalArgumentException e)
            {
                Log.d("gl", "eglSurface is null with error: " + e.getLocalizedMessage());
                if(mGUSurfaceView.getHolder() == null)
                    Log.d("gl", "surfaceholder is null");
                mEglSurface = null;
            }

            if(mEglDisplay == null)
                Log.d("gl", "mEglDisplay == null");
            if(mEglSurface == null)
                Log.d("gl", "mEglSurface == null");
            if(mEglSurface == null)
                Log.d("gl", "mEglSurface == null");
            if(mEglContext == null)
                Log.d("gl", "mEglContext == null");


            // Cleared first so GL events stay queued until the window surface has actually been
            // made current.
            mGLValid = false;
            if(mEglSurface != null)
            {
                // The pbuffer used during surface loss is dropped once a window surface exists to
                // replace it.
                if(mEglBGSurface != null)
                {
                    EGL14.eglDestroySurface(mEglDisplay, mEglBGSurface);
                    mEglBGSurface = null;
                }
                mGLValid = EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
                if(!mGLValid)
                    Log.d("gl", "eglMakeCurrent failed");
            
                // this is just to check that all of it is working
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                swap();
            
                // Forces the loop to render a full frame over the white test frame.
                mNeedsRender = true;
            }
        }
    
        /**
         * Queue an "event" to be run on the GL rendering thread.
         * @param r the runnable to be run on the GL rendering thread.
         */
        public void queueEvent(Runnable r) {
            // notifyAll wakes guardedRun from its wait so the event runs promptly.
            synchronized(this) {
                mEventQueue.add(r);
                notifyAll();
            }
        }

        /**
         * Held back while mGLValid is false, that is, before the first successful eglMakeCurrent
         * or after one that failed.
         */
        public void queueGLEvent(Runnable r) {
            synchronized(this) {
                mGLEventQueue.add(r);
                notifyAll();
            }
        }
    
        /**
         * Runs on the GL thread through a queued event. The view's context must be an Activity,
         * since it is cast to one to read the density. mGUSurfaceView must be set here, which the
         * start event queued earlier by surfaceCreated ensures.
         */
        public void surfaceChanged(int w, int h) {
            Log.d("glsupport", "glthread surfaceChanged " + Integer.toString(w) + " " + Integer.toString(h));
            mWidth = w;
            mHeight = h;
            
            DisplayMetrics dm = new DisplayMetrics();
            Activity mainAct = (Activity)mGUSurfaceView.getContext();
            
            mainAct.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mPixelScale = dm.density;
            
            // Native setup receives the size and density even when the window surface below can't
            // be created.
            nGLSetupForSurfaceSize(mainAct.getResources().getAssets(), w, h, mPixelScale); // sets up in native code whatever it is that it needs to care about the surface size
            if(mEglSurface == null)
                startUsingSurfaceView(mGUSurfaceView);
            
            
            if(mEglSurface == null) {
                return;
            }
            
            mGLValid = EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
            if(!mGLValid)
                Log.d("gl", "eglMakeCurrent failed");
    
            // Makes the next render draw and swap twice, so both front and back buffers hold
            // content at the new size.
            needsDoubleRender = true;
            
            // Here it is called from the GL thread itself, so only the flag matters; the wakeup
            // has no waiter.
            setNeedsRender();
        }
        
        /**
         * Callable from any thread. It sets the flag and wakes the loop under the monitor.
         */
        public void setNeedsRender()
        {
            synchronized(this) {
                mNeedsRender = true;
                notifyAll();
            }
        }
        
        public GUGLThread() {
            super();
        }
        
        /**
         * Each outer pass takes at most one plain or GL event, and may also handle input and
         * render a frame. The choice is made under the monitor and the work is done outside it, so
         * other threads can keep queueing. nNotifyListeners runs on every pass of the inner loop,
         * including after each wakeup.
         */
        private void guardedRun() throws InterruptedException {
            setName("GLThread " + getId());
    
            // Starts at -1 so the first pass with a surface always renders. A later height change,
            // such as rotating from 1920 to 1080, forces another frame.
            int lastRenderedHeight = -1;
            while(true)
            {
                boolean hasInputEvents = false;
                boolean needsGLRender = false;
                Runnable event = null;

                synchronized(this) {
                    while(true) {
                        if(!mEventQueue.isEmpty())
                        {
                            event = mEventQueue.remove(0);
                            break;
                        }
                        if(mGLValid && !mGLEventQueue.isEmpty())
                        {
                            event = mGLEventQueue.remove(0);
                            break;
                        }
                        // Checked before the render decision, so a pass that renders can also
                        // handle input, and input is then handled before the frame is drawn.
                        hasInputEvents = hasInputEventsToHandle();
                        
                        nNotifyListeners(); // notify listeners
    
                        if(mEglSurface != null)
                        {
                            // A frame is rendered when native code asks for one, when a render was
                            // requested, in continuous mode, or when the height differs from the
                            // last rendered height.
                            if (nNeedsRender() == 1 || lastRenderedHeight != mHeight || mNeedsRender || mRenderMode == RENDERMODE_CONTINUOUSLY ) {
                                // we will render the scene so let's
                                // clear the flag that will tell us to
                                // only do this when we're actually
                                // needed
                                needsGLRender = true;
                                mNeedsRender = false;
                                break;
                            }
                            mNeedsRender = false;
                        }
                        
                        // Waits only when there is no input and no render is due. Any notifyAll on
                        // this thread ends the wait.
                        if(!hasInputEvents)
                            wait();
                        else
                            break;
                    }
                }
                // Runs outside the lock, so a slow event never blocks threads that are queueing
                // work.
                if(event != null)
                    event.run();
                if(hasInputEvents)
                {
                    handleInputsEvents();
                }
                if(needsGLRender)
                {
                    // After surfaceDestroyed the size is zero, which keeps rendering off the
                    // pbuffer until surfaceChanged supplies a new size.
                    if(mWidth > 0  && mHeight > 0)
                    {
                        if(mEglSurface == null)
                            startUsingSurfaceView(mGUSurfaceView);
                        Log.d("glsupport", "nativeRender " + Integer.toString(mWidth) + " " + Integer.toString(mHeight) + " " + Integer.toString(mGUSurfaceView.getHeight()));
                        // Called before each native render call.
                        GUNativeViews.updateSurfaces(); // do background stuff here
                        
                        // render a frame
                        GUSurfaceView.nGLRender(mWidth, mHeight, mPixelScale);
                        swap();
                        
                        // render a second frame so both front and back buffers get updated
                        if(needsDoubleRender) {
                            GUNativeViews.updateSurfaces(); // do background stuff here
                            GUSurfaceView.nGLRender(mWidth, mHeight, mPixelScale);
                            swap();
                            needsDoubleRender = false;
                        }
                        
                        // Recording the height stops the height test from forcing another frame
                        // until the height changes again.
                        lastRenderedHeight = mHeight;
                    }
                }
            }
            
        }
        
        /**
         * Each size call on a Vector is synchronized separately. Before the vectors exist this
         * reports no input.
         */
        public boolean hasInputEventsToHandle() {
            if(touchEvents == null || keyEvents == null)
                return false;
            return touchEvents.size() != 0 || keyEvents.size() != 0;
        }
    
        /**
         * Touches are replayed in queue order: downs pass at once, and cancels pass at once. An up
         * first sends a move at the up position if that pointer had pending moves. Moves are
         * coalesced and sent after the whole batch in ascending pointer ID. With density 1,
         * move(10,10), move(20,20), up(25,25) sends move(25,25) and then up(25,25), so (20,20) is
         * never sent.
         */
        public void handleInputsEvents() {
            // handle input events
            if(touchEvents == null || keyEvents == null)
                return;
            if (touchEvents.size() != 0 || keyEvents.size() != 0) {
                Set<Integer> activePointers =  new TreeSet<Integer>();
                Map<Integer, Integer> pointerX =  new TreeMap<Integer, Integer>();
                Map<Integer, Integer> pointerY =  new TreeMap<Integer, Integer>();

                while (touchEvents.size() > 0) {
                    touchEvent te = touchEvents.get(0);
                    touchEvents.remove(0);
                    // Other types are dropped.
                    if (te.type == MotionEvent.ACTION_DOWN || te.type == MotionEvent.ACTION_POINTER_DOWN)
                        passTouchDown((int) (te.x / mPixelScale), (int) (te.y / mPixelScale), te.pointerID);
                    if (te.type == MotionEvent.ACTION_UP || te.type == MotionEvent.ACTION_POINTER_UP) {
                        if(activePointers.contains(te.pointerID))
                        {
                            passTouchMove((int) (te.x / mPixelScale), (int) (te.y / mPixelScale), te.pointerID);
                            activePointers.remove(te.pointerID);
                        }
                        passTouchUp((int) (te.x / mPixelScale), (int) (te.y / mPixelScale), te.pointerID);
                    }
                    if (te.type == MotionEvent.ACTION_CANCEL)
                        passTouchCancel();
                    if (te.type == MotionEvent.ACTION_MOVE) {
                        // moves are coalesced: only the last position per pointer is passed on
                        activePointers.add(te.pointerID);
                        pointerX.put(te.pointerID, (int) (te.x / mPixelScale));
                        pointerY.put(te.pointerID, (int) (te.y / mPixelScale));
                    }
                }
                // Moves for pointers still down are sent after every down and up in the batch, so
                // a move reaches native code after events that came later in the queue.
                for (Integer activePointer : activePointers) {
                    passTouchMove(pointerX.get(activePointer), pointerY.get(activePointer), activePointer);
                }

                // Key events are drained only after all touches, so their order relative to
                // touches is not kept.
                while (keyEvents.size() > 0) {
                    keyEvent ke = keyEvents.get(0);
                    keyEvents.remove(0);
                    if (ke.keyboardVisibilityChange != -1)
                        passKeyboardVisibility(ke.keyboardVisibilityChange);
                    else
                        passKeyPress(ke.charCode, ke.keyCode);
                }
            }
        }
        
        
        /**
         * The context survives this call. A 128×128 pbuffer with the same config becomes current,
         * so GL objects remain valid. The view is cleared and the size is zeroed, which means the
         * next startUsingSurfaceView needs a view again. This runs before the outer runnable sets
         * the released flag.
         */
        public void surfaceDestroyed() {
            // this is a result of the case that the screen has been
            // told to release its graphics resources
            // we will recreate the glsurfaceview when it comes back
            // but for now:
            Log.d("glsupport", "glthread surfaceDestroyed");

            if(mEglSurface != null)
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface); // destroy the surface from the old window
            
            
            // create a fake pbuffer surface using the same
            // configuration so when we switch back to rendering we
            // can use the same app state
            int[] surfaceAttribs =  new int[] {
                EGL14.EGL_WIDTH, 128,
                EGL14.EGL_HEIGHT, 128,
                EGL14.EGL_NONE
            };
            
            
            // The pbuffer is destroyed by the next startUsingSurfaceView that obtains a window
            // surface.
            mEglBGSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig, surfaceAttribs, 0);
            EGL14.eglMakeCurrent(mEglDisplay, mEglBGSurface, mEglBGSurface, mEglContext);
            
            mGUSurfaceView = null;
            mEglSurface = null;
            mWidth = 0;
            mHeight = 0;
            
            // done -- ready to restart
        }
        
        @Override
        public void run() {
            // An InterruptedException from wait() ends the loop and the thread. After that,
            // isAlive turns false and frees a waiting surfaceDestroyed.
            setName("GLThread " + getId());
            try {
                guardedRun();
            } catch (InterruptedException e) {
                // fall thru and exit normally
            }
        }
    };
}
