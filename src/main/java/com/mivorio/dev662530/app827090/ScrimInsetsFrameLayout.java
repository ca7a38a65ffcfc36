/*
 * Frame layout that paints an XML-supplied drawable over the system-window inset bands along its
 * edges. The constructors read the drawable and switch drawing off. fitSystemWindows stores the
 * insets, switches drawing back on when a drawable exists and schedules a redraw. draw then paints
 * the bands on top of the children, and the drawable's callback points at this view only while it
 * is attached to a window.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }

    private Drawable scrim;
    private Rect insets;

    private Rect scrimBounds = new Rect();

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if(typedArray == null) {
            return;
        } // end if

        // Null when the attribute is absent, which keeps draw from painting anything.
        scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();

        // Marks the view as having nothing of its own to draw, so the draw override can be skipped
        // until fitSystemWindows turns drawing back on.
        setWillNotDraw(true);
    } // end initAttributes method

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim lands on top of them.
        super.draw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Undoing the scroll offset pins the bands to the view's visible edges instead of
            // letting them scroll with the content.
            canvas.translate(getScrollX(), getScrollY());

            // Top and bottom bands span the full width, and the side bands run only between them,
            // so no corner is painted twice. With w=1080, h=1920, top 63 and bottom 126, the top
            // band is (0,0,1080,63) and the bottom band is (0,1794,1080,1920); a left inset of 0
            // gives an empty left band.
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
        // Keeps its own copy of the insets and returns true, which consumes them so they are not
        // passed on to children.
        insets = new Rect(systemInsets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable ask this view to redraw; the link is cleared on detach so the drawable
        // stops referring to the view.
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

    private OnInsetsCallback insetsCallback;

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
