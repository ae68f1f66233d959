/*
 * Stand-in for the Facebook SDK: not the real library. It keeps the SDK start-up and hands a
 * shared video to the Facebook app by intent when that app is installed.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareVideoContent;

/**
 * Shares a video by handing it to the Facebook app with a SEND intent. It can show only when
 * that app is installed; the result of the app comes back through the registered callback.
 */
public final class ShareDialog {

    /**
     * Package of the Facebook app.
     */
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private static final int DEFAULT_REQUEST_CODE = 0xface + 1;

    private final Fragment fragment;
    private int requestCode = DEFAULT_REQUEST_CODE;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @return true for video content when the Facebook app is installed
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareVideoContent.class.isAssignableFrom(contentType)
                && isFacebookInstalled(FacebookSdk.getApplicationContext());
    }

    private static boolean isFacebookInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<Sharer.Result> callback, int requestCode) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.requestCode = requestCode;
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            callback.onSuccess(new Sharer.Result());
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    public boolean canShow(ShareContent content) {
        return content != null && canShow(content.getClass());
    }

    /**
     * Starts the Facebook app with the video; errors go to the registered callback.
     */
    public void show(ShareContent content) {
        if (!canShow(content)) {
            reportError(new FacebookException("Unable to show the provided content: the Facebook app is not installed"));
            return;
        }
        ShareVideoContent videoContent = (ShareVideoContent) content;
        Uri video = videoContent.getVideo() != null ? videoContent.getVideo().getLocalUrl() : null;
        if (video == null) {
            reportError(new FacebookException("ShareVideo does not have a LocalUrl specified"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, video);
        if (videoContent.getContentTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, videoContent.getContentTitle());
        }
        if (videoContent.getContentDescription() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, videoContent.getContentDescription());
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            reportError(new FacebookException(e));
        }
    }

    private void reportError(FacebookException error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
