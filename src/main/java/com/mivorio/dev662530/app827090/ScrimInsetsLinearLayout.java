/*
 * Linear layout that draws a drawable over the system-window inset strips at its edges, on top of
 * its children. It reads the drawable through the ScrimInsetsFrameLayout attribute set and starts
 * with drawing off. fitSystemWindows records the insets, enables drawing only if a drawable was
 * found and posts a redraw for draw to paint the four strips. Attach and detach bind and unbind
 * the drawable's callback to this view.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private OnInsetsCallback insetsCallback;
    private Rect insets;
    private Drawable scrim;

    private Rect scrimBounds = new Rect();

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if(typedArray == null) {
            return;
        } // end if

        scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();

        // With this flag set the framework may bypass the draw override; fitSystemWindows clears
        // it once insets arrive and a scrim exists.
        setWillNotDraw(true);
    } // end initAttributes method

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the children so it covers them.
        super.draw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll position keeps the strips at the visible edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Full-width strips cover top and bottom; the left and right strips fill only the
            // height between them. Example: w=720, h=1280, insets top 50, bottom 96, right 0 give
            // top (0,0,720,50), bottom (0,1184,720,1280) and an empty right strip
            // (720,50,720,1184).
            scrimBounds.set(0, 0, w, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, h - insets.bottom, w, h);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(w - insets.right, insets.top, w, h - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect systemInsets) {
        // A private copy is stored; returning true marks the insets consumed so children do not
        // receive them.
        insets = new Rect(systemInsets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering this view as the drawable's callback lets it trigger redraws;
        // onDetachedFromWindow undoes this.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
