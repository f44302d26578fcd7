package com.syvara.gu;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Shared parent of the native text inputs. Its children stay visible, laid out and focusable, so
 * a text input keeps focus and the soft keyboard, but they are never drawn on screen: their pixels
 * reach the screen only through the GL textures that forceDraw fills.
 */
class NativeTrickyLayout extends RelativeLayout
{
    NativeTrickyLayout(Context context)
    {
        super(context);
    }

    /**
     * Draws each child into its own surface instead of onto the screen.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child instanceof GUNativeViews.CustomSurfaceView)
                ((GUNativeViews.CustomSurfaceView) child).forceDraw();
        }
    }
}
