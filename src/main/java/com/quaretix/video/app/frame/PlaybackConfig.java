package com.quaretix.video.app.frame;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaretix.media.model.MediaItem;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Playback settings passed between components as a Parcelable. Defaults: volume 5.0, startTime
 * -1.0, repeatMode 1, no item.
 */
public final class PlaybackConfig implements Parcelable {

    private int index;
    private float volume = 5.0F;
    private boolean looping;
    public static final Companion COMPANION = new Companion(null);
    /**
     * Creator used by the platform to rebuild instances from a parcel and to allocate typed
     * arrays.
     */
    public static final Creator<PlaybackConfig> CREATOR = (Creator) (new Creator() {
        public PlaybackConfig readFrom(Parcel input) {
            Intrinsics.checkParameterIsNotNull(input, "in");
            return new PlaybackConfig(input);
        }

        public PlaybackConfig[] arrayOf(int size) {
            return new PlaybackConfig[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.readFrom(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return this.arrayOf(size);
        }
    });
    /**
     * -1.0 is the default before any start time is read from a parcel; no setter changes it.
     */
    private float startTime = -1.0F;
    private int repeatMode = 1;
    private MediaItem item;
    private boolean muted;

    public final int getIndex() {
        return this.index;
    }

    public final void setVolume(float volume) {
        this.volume = volume;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setItem(MediaItem item) {
        this.item = item;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final int getRepeatMode() {
        return this.repeatMode;
    }

    public final void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final float getVolume() {
        return this.volume;
    }

    public final float getStartTime() {
        return this.startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean isMuted() {
        return this.muted;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    /**
     * Same as isMuted; Kotlin callers read it as {@code muted}.
     */
    public final boolean getMuted() {
        return this.muted;
    }

    /**
     * Same as isLooping; Kotlin callers read it as {@code looping}.
     */
    public final boolean getLooping() {
        return this.looping;
    }

    public final MediaItem getItem() {
        return this.item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the constructor that reads the parcel, or values land in the
        // wrong fields.
        Intrinsics.checkParameterIsNotNull(dest, "dest");
        dest.writeInt(this.index);
        dest.writeFloat(this.volume);
        dest.writeFloat(this.startTime);
        dest.writeInt(this.repeatMode);
        // Booleans go out as single bytes, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (this.muted ? 1 : 0));
        dest.writeByte((byte) (this.looping ? 1 : 0));
        // A null item is allowed and comes back as null.
        dest.writeParcelable(this.item, flags);
    }

    public PlaybackConfig(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "in");
        this.index = parcel.readInt();
        this.volume = parcel.readFloat();
        this.startTime = parcel.readFloat();
        this.repeatMode = parcel.readInt();
        this.muted = parcel.readByte() != (byte) 0;
        this.looping = parcel.readByte() != (byte) 0;
        // MediaItem's class loader is passed so the parcelable can be resolved when the item is
        // read back.
        this.item = parcel.readParcelable(MediaItem.class.getClassLoader());
    }

    public PlaybackConfig() {
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
