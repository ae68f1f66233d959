/*
 * Glide module that puts Glide's disk cache in the app's external cache directory, capped at 250
 * MiB, and sets the view tag id Glide uses.
 */
package com.quaretix.video.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.quaretix.video.R;

import java.io.File;

public class TheGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder glideBuilder) {
        // The cap is 250 * 1024 * 1024 = 262,144,000 bytes.
        glideBuilder.setDiskCache(new DiskLruCacheFactory(new DiskLruCacheFactory.CacheDirectoryGetter() {
            @Override
            public File getCacheDirectory() {
                return context.getExternalCacheDir();
            }

        }, 250 * 1024 * 1024));

        // Glide stores its request on each view under R.id.glide_tag, which leaves the view's
        // plain setTag free for app code.
        ViewTarget.setTagId(R.id.glide_tag);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }

}
