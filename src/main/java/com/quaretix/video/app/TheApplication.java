/*
 * Application class that, when the process starts, stores itself as the process-wide instance,
 * caches the default SharedPreferences, starts the Facebook SDK and its app event logging, and
 * sets up crash reporting that is switched off in debug mode. The nested Companion, and the static
 * wrappers that forward to it, give typed get and put access to the cached preferences and hand
 * out a shared executor. All of them reach that state through getSApplication, so they only work
 * after onCreate has run. setStorage and getSavedValue take a Context instead and read the default
 * preferences directly.
 */
package com.quaretix.video.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.quaretix.video.app.config.AdConfig;
import com.quaretix.video.app.config.AppConfig;
import com.quaretix.video.util.Logger;

import io.fabric.sdk.android.Fabric;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

public final class TheApplication extends MultiDexApplication {

    /**
     * Holds the static-style helpers; one instance lives in the Companion field below, and the
     * preference and executor helpers look up the application through getSApplication on every
     * call instead of keeping a reference.
     */
    public static final class Companion {

        private final void setInstanceInternal(TheApplication theApplication) {
            TheApplication.setSApplication(theApplication);
        }

        public static final void setInstance(Companion companion, TheApplication theApplication) {
            companion.setInstanceInternal(theApplication);
        }

        private Companion() {
        }

        /**
         * The marker argument is ignored; this public constructor only delegates to the private
         * one so the outer class can create its single Companion.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private final TheApplication getApp() {
            return TheApplication.getSApplication();
        }

        /**
         * Each setter throws when key is null, and throws a NullPointerException when onCreate has
         * not yet cached the preferences. It writes with apply(), which updates the in-memory
         * values at once and saves to disk in the background.
         */
        public final void putInt(String key, int value) {

            Intrinsics.checkParameterIsNotNull(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            preferences.edit().putInt(key, value).apply();
        }

        public final void putLong(String key, long value) {

            Intrinsics.checkParameterIsNotNull(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            preferences.edit().putLong(key, value).apply();
        }

        public final void putString(String key, String value) {

            Intrinsics.checkParameterIsNotNull(key, "key");
            Intrinsics.checkParameterIsNotNull(value, "value");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            preferences.edit().putString(key, value).apply();
        }

        public final void putBoolean(String key, boolean value) {

            Intrinsics.checkParameterIsNotNull(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            preferences.edit().putBoolean(key, value).apply();
        }

        /**
         * Getters make the same checks and return defValue when key has nothing stored; a value
         * stored under key with another type makes SharedPreferences throw a ClassCastException.
         */
        public final int getInt(String key, int defValue) {

            Intrinsics.checkParameterIsNotNull(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            return preferences.getInt(key, defValue);
        }

        public final long getLong(String key, long defValue) {

            Intrinsics.checkParameterIsNotNull(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            return preferences.getLong(key, defValue);
        }

        /**
         * Both key and defValue must be non-null, and the string read back is checked for null
         * before it is returned, throwing if the check fails.
         */
        public final String getString(String key, String defValue) {

            Intrinsics.checkParameterIsNotNull(key, "key");
            Intrinsics.checkParameterIsNotNull(defValue, "defValue");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            String string = preferences.getString(key, defValue);
            Intrinsics.checkExpressionValueIsNotNull(string, "sApplication.mSharedPref….getString(key, defValue)");
            return string;
        }

        public final boolean getBoolean(String key, boolean defValue) {

            Intrinsics.checkParameterIsNotNull(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                Intrinsics.throwNpe();
            }
            return preferences.getBoolean(key, defValue);
        }

        public final TheApplication getInstance() {
            return getApp();
        }

        public final TheApplication get() {
            return getApp();
        }

        /**
         * Returns the application's single executor, which is built with a pool size of 1.
         */
        public final ExecutorService getExecutorService() {
            return TheApplication.getExecutor(getApp());
        }

    }

    /**
     * Assigned in onCreate and null until then; the Companion accessors turn that null into a
     * NullPointerException.
     */
    private SharedPreferences preferences;

    private final FifoPriorityThreadPoolExecutor executor = new FifoPriorityThreadPoolExecutor(1);

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debugMode = AppConfig.INSTANCE.isDebugMode();
        // The instance is published before the preferences are cached on the next line, so a
        // Companion get or put made in between finds null preferences and throws.
        Companion.setInstance(Companion, this);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The crash-reporting core is built as disabled when AppConfig reports debug mode, so
        // reports are only sent from non-debug runs.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(AppConfig.INSTANCE.isDebugMode()).build()).build());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the memory-pressure level on to Glide so it can shrink its memory caches to
        // match.
        Glide.get(this).trimMemory(level);
    }

    public static final TheApplication getSApplication() {
        TheApplication application = instance;
        // Reading the instance before onCreate has set it throws an
        // UninitializedPropertyAccessException rather than returning null.
        if (application == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sApplication");
        }
        return application;
    }

    public static TheApplication instance;

    public static final Companion Companion = new Companion(null);

    public static final void setSApplication(TheApplication theApplication) {
        instance = theApplication;
    }

    public static final FifoPriorityThreadPoolExecutor getExecutor(TheApplication theApplication) {
        return theApplication.executor;
    }

    public static final SharedPreferences getPreferences(TheApplication theApplication) {
        return theApplication.preferences;
    }

    /**
     * These static methods only forward to Companion, so they too require that onCreate has
     * already run.
     */
    public static TheApplication get() {
        return Companion.getInstance();
    }

    public static TheApplication getInstance() {
        return Companion.getInstance();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return Companion.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        Companion.putBoolean(key, value);
    }

    public static int getInt(String key, int defValue) {
        return Companion.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        Companion.putInt(key, value);
    }

    public static long getLong(String key, long defValue) {
        return Companion.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        Companion.putLong(key, value);
    }

    /**
     * Keeps the folder saved videos go to, under AdConfig's storage key.
     */
    public static void setStorage(Context context, String path) {
        // Writes to the same default preferences file that the Companion uses, so the path can be
        // read back with Companion.getString under AdConfig.storagePathKey. Because it looks the
        // file up through the given Context, it also works before onCreate.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AdConfig.storagePathKey, path).apply();
    }

    /**
     * @return the string saved under key, or null when none was saved
     */
    public static String getSavedValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
