/*
 * Decides whether a back press should exit. A press within the interval after the previous one
 * returns true; otherwise a toast with the message is shown and false is returned.
 */
package com.quaretix.video.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 连续按2次退出活动
 *
 */
public class DoubleBackExit {

    public static String exitHintChinese = "再按一次退出程序";
    public static String exitHint = "Press again to exit the program";

    private long lastBackTime;

    private Context context;

    private int intervalMillis;

    private String message;

    public DoubleBackExit(Context ctx, String msg) {
        this(ctx, msg, 2000);
    }

    public DoubleBackExit(Context ctx, String msg, int intervalMills) {
        context = ctx;
        message = msg;
        intervalMillis = intervalMills;
    }

    /**
     *
     * @return true 应该结束该活动， false 则不退出
     */
    public boolean handleBack() {
        long backTime = System.currentTimeMillis();

        // lastBackTime starts at 0, so the first press falls outside the interval, and every press
        // resets the reference time.
        boolean should = backTime - lastBackTime < intervalMillis;

        lastBackTime = backTime;

        if (!should) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        return should;
    }

}
