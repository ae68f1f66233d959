package com.quaretix.video.app.ui.save;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.quaretix.video.app.TheApplication;

import java.io.File;

/**
 * Serves saved videos to the apps they are shared with, as content uris. The receiving app may
 * read a uri only when the intent carrying it grants read permission.
 */
public class ShareProvider extends FileProvider {

    /**
     * Authority of this provider, as declared in the manifest.
     */
    public static final String AUTHORITY = "com.quaretix.video.fileprovider";

    /**
     * @return the content uri under which this provider serves the file
     */
    public static Uri getShareUri(File file) {
        return getUriForFile(TheApplication.getInstance(), AUTHORITY, file);
    }
}
