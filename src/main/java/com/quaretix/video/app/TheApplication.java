package com.quaretix.video.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.c.b_2;

import com.a.a.c.f;
import com.bumptech.glide.Glide;
import com.facebook.a.g;
import com.facebook.m;
import com.quaretix.video.app.config.AppConfig;
import com.quaretix.video.util.Logger;

import d.c.b.i;

import java.util.concurrent.ExecutorService;

/**
 * Keeps the process-wide instance and default preferences that the Companion helpers read.
 */
public final class TheApplication extends b_2 {

    public static final class Companion {

        private final void setInstanceInternal(TheApplication theApplication) {
            TheApplication.setSApplication(theApplication);
        }

        public static final void setInstance(Companion companion, TheApplication theApplication) {
            companion.setInstanceInternal(theApplication);
        }

        private Companion() {
        }

        public Companion(d.c.b.g constructorMarker) {
            this();
        }

        private final TheApplication getApp() {
            return TheApplication.getSApplication();
        }

        /**
         * The preferences are assigned in onCreate. These helpers depend on onCreate having run,
         * because preferences stays null until then.
         */
        public final void putInt2(String key, int value) {

            i.b(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            // apply() writes asynchronously, so a value read back at once in this process comes
            // from memory.
            preferences.edit().putInt(key, value).apply();
        }

        public final void putLong2(String key, long value) {

            i.b(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            preferences.edit().putLong(key, value).apply();
        }

        public final void putString2(String key, String value) {

            i.b(key, "key");
            i.b(value, "value");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            preferences.edit().putString(key, value).apply();
        }

        public final void putBoolean2(String key, boolean value) {

            i.b(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            preferences.edit().putBoolean(key, value).apply();
        }

        public final int getInt(String key, int defValue) {

            i.b(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            return preferences.getInt(key, defValue);
        }

        public final long getLong(String key, long defValue) {

            i.b(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            return preferences.getLong(key, defValue);
        }

        public final String getString(String key, String defValue) {

            i.b(key, "key");
            i.b(defValue, "defValue");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            String string = preferences.getString(key, defValue);
            i.a((Object) string, "sApplication.mSharedPref….getString(key, defValue)");
            return string;
        }

        public final boolean getBoolean(String key, boolean defValue) {

            i.b(key, "key");

            SharedPreferences preferences = TheApplication.getPreferences(getApp());
            if (preferences == null) {
                i.a();
            }
            return preferences.getBoolean(key, defValue);
        }

        public final TheApplication getInstance() {
            return getApp();
        }

        public final ExecutorService getExecutorService() {
            return (ExecutorService) TheApplication.getMemoryCache(getApp());
        }

    }

    private SharedPreferences preferences;

    private final com.bumptech.glide.load.b.c.a_2 memoryCache = new com.bumptech.glide.load.b.c.a_2(1);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so logging from the setup steps that follow uses the configured debug mode.
        Logger.debugMode = AppConfig.instance.isDebugMode();
        // The instance is published before preferences are assigned, so a Companion call in
        // between finds null preferences.
        Companion.setInstance(Companion, this);

        this.preferences = PreferenceManager.getDefaultSharedPreferences((Context) this);

        m.a(getApplicationContext());
        g.a((Application) this);

        b.a.a.a.c_2.a((Context) this, (b.a.a.a.i) new com.a.a.a_2.a_3().a(new f.a_2().a(AppConfig.instance.isDebugMode()).a()).a());
    }

    @Override
    public void onTrimMemory(int i) {
        Glide.get((Context) this).trimMemory(i);
    }

    public static final TheApplication getSApplication() {
        // Returns the stored instance, which is null until onCreate has run.
        TheApplication application = instance;
        if (application == null) {
            i.b("sApplication");
        }
        return application;
    }

    private static TheApplication instance;

    public static final Companion Companion = new Companion(null);

    public static final void setSApplication(TheApplication theApplication) {
        instance = theApplication;
    }

    public static final com.bumptech.glide.load.b.c.a_2 getMemoryCache(TheApplication theApplication) {
        return theApplication.memoryCache;
    }

    public static final SharedPreferences getPreferences(TheApplication theApplication) {
        return theApplication.preferences;
    }
}
