/*
 * Static helpers: a clock-style duration formatter, several names that all return a class's simple
 * name, and a check of a package's enabled setting through PackageManager. The extra names only
 * delegate to these.
 */
package com.quaretix.video.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CommonUtil {

    /**
     * 媒体时长格式化
     */
    public static String formatDuration(long millisecond) {
        // Only whole seconds count, so anything under 1000 ms prints 00:00. Hours appear only when
        // nonzero: 3,725,000 ms gives 01:02:05, and 65,000 ms gives 01:05.
        int second =  (int) (millisecond/1000);
        if (second == 0) {
            return "00:00";
        }
        int hour = second/3600;
        int minute = second%3600/60;
        second = second%60;
        return (hour>0?(hour<10?"0"+hour+":":hour+":"):"")
                + (minute<10?"0"+minute:minute)
                + ":"
                + (second<10?"0"+second:second);

    }

    /**
     * 取类的SimpleName
     */
    public static String simpleNameOf(Class clazz) {
        return clazz.getSimpleName();
    }

    public static String getClassName(Class clazz) {
        return simpleNameOf(clazz);
    }

    public static String getTag(Class clazz) {
        return simpleNameOf(clazz);
    }

    public static String toTag(Class clazz) {
        return simpleNameOf(clazz);
    }

    public static String formatTime(long millisecond) {
        return formatDuration(millisecond);
    }

    public static String format(long millisecond) {
        return formatDuration(millisecond);
    }

    /**
     * A package that is not installed is reported as not enabled, so this is false for it.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        return isAppEnabled(context, packageName);
    }

    public static boolean isAppEnabled(Context context, String packageName) {
        boolean ret = false;
        // Null or empty input returns false without querying PackageManager.
        if (null == context
                || null == packageName || packageName.isEmpty()) {
            return ret;
        }
        PackageManager p = context.getPackageManager();
        try {
            int enabled = p.getApplicationEnabledSetting(packageName);
            // The default and explicitly enabled states count as enabled; every other state, and
            // any exception from the query, yields false.
            if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
}
