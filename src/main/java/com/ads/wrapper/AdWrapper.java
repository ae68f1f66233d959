/*
 * Ad operations shared by the banner and native wrappers, so callers can hold either through one
 * type.
 */
package com.ads.wrapper;

import android.app.Activity;
import android.view.ViewGroup;

public interface AdWrapper {

    void loadAd();
    void showAd(Activity activity, ViewGroup container);
    void resume();
    void pause();
    void destroy();
    void clearContainer();
}
