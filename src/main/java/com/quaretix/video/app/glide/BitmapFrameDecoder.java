/*
 * A Glide decoder whose input is already a Bitmap. decode wraps that bitmap in a BitmapResource
 * tied to Glide's shared bitmap pool and ignores the requested width and height.
 */
package com.quaretix.video.app.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapFrameDecoder implements ResourceDecoder<Bitmap, Bitmap> {

    private final BitmapPool mBitmapPool;

    public BitmapFrameDecoder(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The pool is taken from the Glide singleton once, in the constructor, so Glide must be
        // available for this context by then.
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        Intrinsics.checkExpressionValueIsNotNull(bitmapPool, "Glide.get(context).bitmapPool");
        this.mBitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> decode(Bitmap bitmap, int width, int height) {
        Intrinsics.checkParameterIsNotNull(bitmap, "frame");
        // When Glide releases this resource, the bitmap goes back into the pool for reuse.
        Resource<Bitmap> resource = BitmapResource.obtain(bitmap, this.mBitmapPool);
        Intrinsics.checkExpressionValueIsNotNull(resource, "BitmapResource.obtain(frame, mBitmapPool)");
        return resource;
    }

    @Override
    public String getId() {
        // Returns a fixed id that Glide mixes into cache keys, so changing it changes which cached
        // entries match.
        return "VFRD.com.prome.video";
    }
}
