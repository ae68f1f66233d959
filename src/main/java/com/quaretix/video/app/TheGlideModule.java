package com.quaretix.video.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.e.a_2;
import com.bumptech.glide.g.b.k;
import com.bumptech.glide.load.b.b.d_2;
import com.quaretix.video.R;

import java.io.File;

public class TheGlideModule implements a_2 {

    @Override
    public void a(Context context, GlideBuilder glideBuilder) {
        // The disk cache sits in the external cache directory with a size argument of 250 * 1024 *
        // 1024 = 262,144,000 bytes.
        glideBuilder.setDiskCache(new d_2(new d_2.a_2() {
            @Override
            public File a() {
                return context.getExternalCacheDir();
            }

        }, 250 * 1024 * 1024));

        k.a(R.id.glide_tag);
    }

    @Override
    public void a(Context context, Glide glide) {

    }

}
