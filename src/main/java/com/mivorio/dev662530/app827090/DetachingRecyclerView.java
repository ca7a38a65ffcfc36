/*
 * A RecyclerView that takes the same constructors as the base class and lets go of its adapter
 * each time it is detached from its window.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * swapAdapter(null, true) also removes and recycles the current item views, so an adapter has
     * to be set again if this view is attached anew.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter and recycle its views once this view leaves the window
        swapAdapter(null, true);
    }
}
