/*
 * Image view that tints its drawable with a colour state list taken from XML or from setTint. The
 * tint is applied as a colour filter and refreshed whenever the view's drawable state changes.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }

    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        // The colour is chosen for the current drawable state; a list with no match for that state
        // yields 0, which is fully transparent.
        if(tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    } // end applyTint method

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if(context == null) {
            return;
        } // end if

        // If a resource is not found, the catch swallows the error and the view stays untinted.
        try {
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes
                    (context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            // A resource reference is resolved through AppCompatResources; an inline colour value
            // is read straight from the typed array.
            int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tintColor,0);
            if(resourceId != 0) {
                tint = AppCompatResources.getColorStateList(context, resourceId);
            } else {
                tint = typedArray.getColorStateList(R.styleable.TintableImageView_tintColor);
            } // end if/else block

            typedArray.recycle();

            applyTint();

    } catch (Resources.NotFoundException ignored) {
    } // end try/catch block
    } // end initAttributes method

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;
        // A null tint removes any colour filter instead of applying one.
        if(tint != null) {
            int color = this.tint.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    } // end setTint method

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can change colour with state, so other lists are not reapplied.
        if(tint != null && tint.isStateful()) applyTint();
    } // end drawableStateChanged method
} // end TintableImageView class
