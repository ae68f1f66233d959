/*
 * Adds a checked state to an ImageView. Each change of the flag refreshes the drawable state, and
 * onCreateDrawableState adds state_checked to it while the flag is set.
 */
package com.quaretix.video.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView with a checked state: when checked, state_checked is added to its drawable state, so
 * a state-aware image (such as {@link TintStateDrawable}) shows its checked look.
 */
public class CheckedImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;

    public CheckedImageView(Context context) {
        super(context);
    }

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshes only on a real change, so repeated calls with the same value do no work.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
