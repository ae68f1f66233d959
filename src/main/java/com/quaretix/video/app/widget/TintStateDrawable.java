package com.quaretix.video.app.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/**
 * An icon that is drawn in the given colour while its view is checked, and as it is otherwise.
 */
public class TintStateDrawable extends StateListDrawable {

    public TintStateDrawable(Context context, @ColorRes int tintColor, @DrawableRes int icon) {
        // The tinted copy is mutated so its colour filter does not reach the plain icon, which
        // shares the same constant state.
        Drawable tinted = ContextCompat.getDrawable(context, icon).mutate();
        tinted.setColorFilter(ContextCompat.getColor(context, tintColor), PorterDuff.Mode.SRC_IN);
        addState(new int[]{android.R.attr.state_checked}, tinted);
        addState(new int[0], ContextCompat.getDrawable(context, icon));
    }
}
