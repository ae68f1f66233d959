/*
 * Small replacement for RxPermissions 0.8 (com.tbruyelle.rxpermissions2), which no registry
 * serves: not the original library. getInstance(context).request(permissions...) gives one
 * Boolean, true when every permission is granted; missing ones are asked for when the context
 * is a FragmentActivity.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final Context context;

    RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On subscription, emits true at once when all permissions are granted; otherwise asks for
     * the missing ones and emits whether all were granted. Must be subscribed to on the main
     * thread.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Callable<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> call() {
                final List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (!isGranted(permission)) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    return Observable.just(true);
                }
                if (!(context instanceof FragmentActivity)) {
                    // Without an activity there is no way to ask the user.
                    return Observable.just(false);
                }
                AsyncSubject<Boolean> result = AsyncSubject.create();
                FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                PermissionRequestFragment fragment =
                        PermissionRequestFragment.newInstance(missing.toArray(new String[0]), result);
                fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
                return result;
            }
        });
    }
}
