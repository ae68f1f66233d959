/*
 * Part of the small RxPermissions 0.8 replacement (not the original library): a fragment
 * without a view that asks for the permissions once it is attached and reports the answer.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.reactivex.subjects.Subject;

public class PermissionRequestFragment extends Fragment {

    /**
     * Support fragments may only use the low 8 bits of a permission request code.
     */
    private static final int REQUEST_CODE = 42;

    private String[] permissions;
    private Subject<Boolean> result;
    private boolean requested;

    static PermissionRequestFragment newInstance(String[] permissions, Subject<Boolean> result) {
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.permissions = permissions;
        fragment.result = result;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (permissions == null || result == null) {
            // Recreated by the system after the request's owner has gone: nothing to answer.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        if (!requested) {
            requested = true;
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || result == null) {
            return;
        }
        // An empty answer means the request was interrupted, which counts as refused.
        boolean granted = grantResults.length > 0;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        result.onNext(granted);
        result.onComplete();
        result = null;
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
