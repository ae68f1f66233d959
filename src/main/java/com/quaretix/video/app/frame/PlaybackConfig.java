/*
 * Playback options that travel between components as a Parcelable: fit mode, blur level, start
 * time, filter id, mirror and trim flags, and an optional MediaItem. writeToParcel and the Parcel
 * constructor must handle fields in the same order: fitMode, blurLevel, startTime, filterId,
 * mirrored, trimmed, item. If one side is reordered or a field is added only to one side, every
 * later field is read from the wrong bytes.
 */
package com.quaretix.video.app.frame;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaretix.filter.config.IFilterId;
import com.quaretix.media.model.MediaItem;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Playback settings passed between components as a Parcelable. Defaults: blurLevel 5.0, startTime
 * -1.0, filterId 1, no item.
 */
public final class PlaybackConfig implements Parcelable {

    private int fitMode;
    private float blurLevel = 5.0F;
    private boolean trimmed;
    public static final Companion COMPANION = new Companion(null);
    /**
     * Android finds this static field by the name CREATOR when it rebuilds instances;
     * createFromParcel and newArray hand off to the typed readFrom and arrayOf.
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
     * There is no setter for startTime, so an instance built with the no-argument constructor
     * keeps its default unless it is read from a Parcel.
     */
    private float startTime = -1.0F;
    private int filterId = IFilterId.original;
    private MediaItem item;
    private boolean mirrored;

    public final int getFitMode() {
        return this.fitMode;
    }

    public final void setBlurLevel(float blurLevel) {
        this.blurLevel = blurLevel;
    }

    public final void setFitMode(int fitMode) {
        this.fitMode = fitMode;
    }

    public final void setItem(MediaItem item) {
        this.item = item;
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public final int getFilterId() {
        return this.filterId;
    }

    public final void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public final void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public final float getBlurLevel() {
        return this.blurLevel;
    }

    public final float getStartTime() {
        return this.startTime;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean isMirrored() {
        return this.mirrored;
    }

    public final boolean isTrimmed() {
        return this.trimmed;
    }

    /**
     * Same as isMirrored; Kotlin callers read it as {@code mirrored}.
     */
    public final boolean getMirrored() {
        return this.mirrored;
    }

    /**
     * Same as isTrimmed; Kotlin callers read it as {@code trimmed}.
     */
    public final boolean getTrimmed() {
        return this.trimmed;
    }

    public final MediaItem getItem() {
        return this.item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkParameterIsNotNull(dest, "dest");
        dest.writeInt(this.fitMode);
        dest.writeFloat(this.blurLevel);
        dest.writeFloat(this.startTime);
        dest.writeInt(this.filterId);
        // Each boolean is written as a single byte, 1 or 0; reading treats any non-zero byte as
        // true.
        dest.writeByte((byte) (this.mirrored ? 1 : 0));
        dest.writeByte((byte) (this.trimmed ? 1 : 0));
        // writeParcelable also records the item's class name, and a null item is written and read
        // back as null; flags are passed on to the item.
        dest.writeParcelable(this.item, flags);
    }

    public PlaybackConfig(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "in");
        this.fitMode = parcel.readInt();
        this.blurLevel = parcel.readFloat();
        this.startTime = parcel.readFloat();
        this.filterId = parcel.readInt();
        this.mirrored = parcel.readByte() != (byte) 0;
        this.trimmed = parcel.readByte() != (byte) 0;
        // Passing MediaItem's class loader lets the Parcel resolve the item's class while reading.
        this.item = parcel.readParcelable(MediaItem.class.getClassLoader());
    }

    /**
     * Keeps the field defaults for a new configuration.
     */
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
