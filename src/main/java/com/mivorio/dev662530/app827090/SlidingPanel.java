/*
 * Linear layout that reads an animation duration from XML and loads a fade animation at
 * construction. It can save its visibility through a parcelable state. It also carries a listener
 * that sets the panel to GONE when an animation it watches ends.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent.
        animationDuration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        typedArray.recycle();

        // The fade animation comes from R.anim.fade and is only loaded here, not started.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

    } // end constructor

    /**
     * Parcelable state that adds one visibility int to the view's base saved state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            // Base state is read before visibility, matching the write order in writeToParcel;
            // changing one order without the other breaks restore.
            super(in);
            // restore state
            this.visibility = in.readInt();
        } // end constructor

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        } // end writeToParcel method

        // required for saving and restoring state
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    } // end inner class SavedState

    /**
     * Hides the panel only when the animation finishes, so it stays visible while the animation
     * plays.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };


}
