package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.e_2;
import com.bumptech.glide.g_2;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Loads GIF frames one at a time and hands each to the callback at its target time. d: running; e:
 * a load is in flight; h: cleared, so frames that arrive are dropped.
 */
class f {
    private a_2 g;
    private boolean h;
    private boolean d = false;
    private boolean e = false;
    private final b_2 a;
    private final com.bumptech.glide.b.a_2 b;
    private final Handler c;
    private e_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> f_3;

    public f(Context context, b_2 callback, com.bumptech.glide.b.a_2 gifDecoder, int width, int height) {
        this(callback, gifDecoder, (Handler) null, a(context, gifDecoder, width, height, g_2.a(context).a()));
    }

    f(b_2 callback, com.bumptech.glide.b.a_2 gifDecoder, Handler handler, e_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> requestBuilder) {
        // Without a supplied handler, frames are delivered on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new c_2());
        }

        this.a = callback;
        this.b = gifDecoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    /**
     * Every frame request comes from this one builder; only the signature set in e() differs per
     * frame.
     */
    private static e_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> a(Context context, com.bumptech.glide.b.a_2 gifDecoder, int width, int height, com.bumptech.glide.load.b.a.c_2 bitmapPool) {
        h bitmapPoolAdapter = new h(bitmapPool);
        g decoder = new g();
        com.bumptech.glide.load.b_2 key = com.bumptech.glide.load.resource.a_2.b();
        return g_2.b(context)
                .a(decoder, com.bumptech.glide.b.a_2.class).a(gifDecoder).a(Bitmap.class).b(key).b(bitmapPoolAdapter).b(true).b(com.bumptech.glide.load.b.b_2.NONE).b(width, height);
    }

    private void e() {
        // At most one frame load is in flight, and only while running.
        if (this.d && !this.e) {
            this.e = true;
            this.b.a();
            // Delivery time is uptime plus b(); for example, uptime 1000 and b() 100 give 1100.
            long targetTime = SystemClock.uptimeMillis() + this.b.b();
            a_2 target = new a_2(this.c, this.b.d(), targetTime);
            // A new random key per request means no two frame requests compare equal.
            this.f_3.b(new d_2()).a(target);
        }
    }

    /**
     * Calling this again while running does nothing. Starting again resets the cleared flag.
     */
    public void a() {
        if (!this.d) {
            this.d = true;
            this.h = false;
            this.e();
        }
    }

    /**
     * Applies only to frames requested after this call.
     */
    public void a(com.bumptech.glide.load.g<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            this.f_3 = this.f_3.b(new com.bumptech.glide.load.g[]{transformation});
        }
    }

    /**
     * Runs on the handler's thread. After c(), an arriving frame is released rather than shown.
     */
    void a(a_2 next) {
        if (this.h) {
            this.c.obtainMessage(2, next).sendToTarget();
        } else {
            a_2 previous = this.g;
            this.g = next;
            // The callback sees the new frame before the previous one is released.
            this.a.b(next.b);
            if (previous != null) {
                this.c.obtainMessage(2, previous).sendToTarget();
            }

            // e() does nothing while e is true, so it must be reset first or the animation stalls.
            this.e = false;
            this.e();
        }
    }

    /**
     * A load already in flight still delivers, but no further load is started.
     */
    public void b() {
        this.d = false;
    }

    public void c() {
        this.b();
        if (this.g != null) {
            g_2.a(this.g);
            this.g = null;
        }

        this.h = true;
    }

    /**
     * Null before the first frame and after c().
     */
    public Bitmap d() {
        return this.g != null ? this.g.a() : null;
    }

    /**
     * Equality and hash depend only on the UUID.
     */
    static class d_2 implements com.bumptech.glide.load.c_2 {
        private final UUID a;

        public d_2() {
            this(UUID.randomUUID());
        }

        d_2(UUID id) {
            this.a = id;
        }

        @Override
        public void a(MessageDigest messageDigest) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof d_2) {
                return ((d_2) o).a.equals(this.a);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }
    }

    static class a_2 extends com.bumptech.glide.g.b.g<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a_2(Handler handler, int index, long targetTime) {
            this.a = handler;
            this.b = index;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        /**
         * Posted at the target uptime so the frame is not shown early; sendMessageAtTime uses the
         * uptime clock.
         */
        @Override
        public void a(Bitmap resource, com.bumptech.glide.g.a.c_2<? super Bitmap> glideAnimation) {
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    private class c_2 implements Handler.Callback {
        private c_2() {
        }

        // what == 1: a frame is ready; what == 2: a finished target is cleared.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                a_2 target = (a_2) msg.obj;
                f.this.a(target);
                return true;
            } else {
                if (msg.what == 2) {
                    g_2.a((a_2) msg.obj);
                }

                // Returning false lets the Handler's own handleMessage also run.
                return false;
            }
        }
    }

    public interface b_2 {
        void b(int frameIndex);
    }
}
