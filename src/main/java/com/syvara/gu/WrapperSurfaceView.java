/*
 * Turns Android touch and key input into touchEvent and keyEvent records on the queues inherited
 * from GUSurfaceView. Each record is added while holding the monitor of theThread, which is then
 * woken with notifyAll. The back key is not queued; it goes to native androidBackBtnPressed
 * through queueEvent. Any touch switches rendering to continuous, and stopRendering switches it
 * back only once both queues are empty.
 */
package com.syvara.gu;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Map;
import java.util.TreeMap;

public class WrapperSurfaceView extends GUSurfaceView
{
    public WrapperSurfaceView(Context context)
    {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);

    }

    /**
     * Last queued position of each pointer id, cut to an int, used to drop move events that are
     * too small.
     */
    public Map<Integer,Integer> lastXforTouch = new TreeMap<Integer,Integer>();
    public Map<Integer,Integer> lastYforTouch = new TreeMap<Integer,Integer>();

    /**
     * Converts touches into queued touchEvents for the render thread, then switches the render
     * mode to continuous.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        touchEvent tev =  new touchEvent();
        tev.x = event.getX();
        tev.y = event.getY();
        tev.type = event.getAction();

        // These actions come from the first pointer, so getAction carries no pointer index bits
        // and equals the plain code.
        if(tev.type==MotionEvent.ACTION_DOWN || tev.type==MotionEvent.ACTION_UP || tev.type==MotionEvent.ACTION_CANCEL)
        {
            tev.pointerID = event.getPointerId(0);
            lastXforTouch.put(tev.pointerID, (int)tev.x);
            lastYforTouch.put(tev.pointerID, (int)tev.y);

            synchronized (theThread)
            {
                touchEvents.add(tev);
                theThread.notifyAll();
            }
        }

        if(tev.type == MotionEvent.ACTION_MOVE)
        {
            for(int pid=0; pid<event.getPointerCount(); pid++)
            {
                int pointerID = event.getPointerId(pid);
                // A move is queued only when x or y has changed by more than 1 since the last
                // stored value. With a stored x of 100, a new x of 101.5 is queued and 101 is not.
                if(Math.abs(event.getX(pid)-lastXforTouch.get(pointerID))>1 ||
                        Math.abs(event.getY(pid)-lastYforTouch.get(pointerID))>1)
                {
                    tev = new touchEvent();
                    tev.type = MotionEvent.ACTION_MOVE;
                    tev.pointerID = pointerID;
                    tev.x = event.getX(pid);
                    tev.y = event.getY(pid);
                    lastXforTouch.put(tev.pointerID, (int)tev.x);
                    lastYforTouch.put(tev.pointerID, (int)tev.y);
                    synchronized (theThread)
                    {
                        touchEvents.add(tev);
                        theThread.notifyAll();
                    }
                }
            }
        }

        // Down and up events of additional pointers are read at getActionIndex and relabelled as
        // ACTION_DOWN or ACTION_UP, so the queue uses the same types as for the first pointer.
        if((tev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN ||
                ((tev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP))
        {
            tev.pointerID = event.getPointerId(event.getActionIndex());
            tev.x = event.getX(event.getActionIndex());
            tev.y = event.getY(event.getActionIndex());

            lastXforTouch.put(tev.pointerID, (int)tev.x);
            lastYforTouch.put(tev.pointerID, (int)tev.y);

            if((tev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) tev.type = MotionEvent.ACTION_DOWN;
            if((tev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) tev.type = MotionEvent.ACTION_UP;
            synchronized (theThread)
            {
                touchEvents.add(tev);
                theThread.notifyAll();
            }
        }

        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        return true;
    }


    public static native void androidBackBtnPressed();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is always consumed here, even when there is no render thread to pass it to.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(theThread!=null)
            {
                theThread.queueEvent(new Runnable()
                {
                    public void run() { WrapperSurfaceView.androidBackBtnPressed();}
                });
            }
            return true;
        }

        keyEvent ev = new keyEvent();
        ev.charCode = event.getUnicodeChar();
        ev.keyCode = keyCode;
        ev.keyboardVisibilityChange = -1;

        // Returning false hands keys that have no Unicode character, apart from delete, back to
        // the system.
        if(ev.charCode==0 && keyCode != KeyEvent.KEYCODE_DEL) return false;

        synchronized (theThread)
        {
            keyEvents.add(ev);
            theThread.notifyAll();
        }
        return true;
    }

    /**
     * Rendering pauses, in when-dirty mode, only when no key or touch events are still waiting.
     */
    public void stopRendering()
    {
        if(keyEvents.size()==0 && touchEvents.size()==0)
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
