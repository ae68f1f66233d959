package com.quaretix.video.app.config;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaretix.video.app.TheApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * Resource, size and event helpers that work on the application context.
 */
public class DimenUtils {

    /**
     * How long a hint bubble stays on screen.
     */
    private static final long TIP_DURATION_MS = 3000L;

    private static Resources resources() {
        return TheApplication.getInstance().getResources();
    }

    /**
     * @return pixels converted to dp, rounded to the nearest dp
     */
    public static int pxToDp(int px) {
        return Math.round(px / resources().getDisplayMetrics().density);
    }

    /**
     * @return dp converted to pixels, rounded to the nearest pixel
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * resources().getDisplayMetrics().density);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    /**
     * @return a dimension resource in pixels
     */
    public static int getDimension(int resId) {
        return resources().getDimensionPixelSize(resId);
    }

    public static int getDimen(int resId) {
        return getDimension(resId);
    }

    public static int dimen(int resId) {
        return getDimension(resId);
    }

    public static String getString(int resId) {
        return resources().getString(resId);
    }

    public static String string(int resId) {
        return getString(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(TheApplication.getInstance(), resId);
    }

    /**
     * Posts the event on the default EventBus.
     */
    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void postEvent(Object event) {
        post(event);
    }

    /**
     * Shows a hint bubble just below the anchor view for a few seconds. Nothing is shown when the
     * anchor never gets attached to a window.
     */
    public static void showTip(final String msg, final Context ctx, final View anchor) {
        if (ctx == null || anchor == null) {
            return;
        }
        anchor.post(new Runnable() {
            @Override public void run() {
                if (anchor.getWindowToken() == null) {
                    return;
                }
                PopupWindow tip = createTip(ctx, msg);
                tip.showAsDropDown(anchor);
                dismissLater(anchor, tip);
            }
        });
    }

    /**
     * Shows a hint bubble whose top-left corner is at the given point on screen, for a few
     * seconds. The context must belong to an activity, whose window hosts the bubble.
     */
    public static void showTip(final String msg, final Context ctx, final Point pos) {
        final Activity activity = findActivity(ctx);
        if (activity == null || pos == null) {
            return;
        }
        final View root = activity.getWindow().getDecorView();
        root.post(new Runnable() {
            @Override public void run() {
                if (root.getWindowToken() == null || activity.isFinishing()) {
                    return;
                }
                PopupWindow tip = createTip(ctx, msg);
                tip.showAtLocation(root, Gravity.TOP | Gravity.START, pos.x, pos.y);
                dismissLater(root, tip);
            }
        });
    }

    private static PopupWindow createTip(Context ctx, String msg) {
        TextView text = new TextView(ctx);
        int padding = dpToPx(8);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(Color.WHITE);
        text.setText(msg);
        final PopupWindow tip = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tip.setBackgroundDrawable(new ColorDrawable(0xCC000000));
        tip.setOutsideTouchable(true);
        // A tap on the bubble closes it at once.
        text.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tip.dismiss();
            }
        });
        return tip;
    }

    private static void dismissLater(View host, final PopupWindow tip) {
        host.postDelayed(new Runnable() {
            @Override public void run() {
                if (tip.isShowing()) {
                    try {
                        tip.dismiss();
                    } catch (IllegalArgumentException e) {
                        // The window went away before the bubble; nothing is left to close.
                    }
                }
            }
        }, TIP_DURATION_MS);
    }

    private static Activity findActivity(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }
}
