/*
 * Holds the state of one clip or music track and carries it between components as a Parcelable.
 * The constructors fill in the trim window and keep a copy of it in originalStart and originalEnd,
 * so the setters can move start and end while the first values stay readable. The Parcel
 * constructor reads fields in the same order writeToParcel writes them. getTrack looks the item up
 * in the shared MediaQueue, and equals and hashCode use only mediaId and path.
 */
package com.quaretix.media.model;

import android.content.res.AssetFileDescriptor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaretix.video.app.glide.MediaQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One clip or music track: its file, its length and the current trim window [start, end] in ms.
 * An end trim of 0 means the whole clip (end = duration); a negative end (music) stays as it is
 * and means "to the end of the file". Two items are equal when media id and path are equal; the
 * string id is unique per item and survives parcelling.
 */
public class MediaItem implements Parcelable {

    private final String id;
    private final int mediaId;
    private String path;
    private final int duration;
    private int start;
    private int end;
    private final int originalStart;
    private final int originalEnd;
    private int width;
    private int height;
    private String uri = null;
    /**
     * Not written to the Parcel, so a copy made by unparcelling always has null here.
     */
    private AssetFileDescriptor assetFileDescriptor = null;

    public MediaItem(int mediaId, String path, int duration, int startTrim, int endTrim, int width, int height) {
        this.id = UUID.randomUUID().toString();
        this.mediaId = mediaId;
        this.path = path;
        this.duration = duration;
        this.start = startTrim;
        // Example: duration 5000 with endTrim 0 gives end 5000, while endTrim 3000 gives end 3000.
        this.end = endTrim != 0 ? endTrim : duration;
        // The copy is taken after the 0 end has been turned into the duration, so originalEnd
        // holds the normalised value.
        this.originalStart = this.start;
        this.originalEnd = this.end;
        this.width = width;
        this.height = height;
    }

    /**
     * Same as the int form, for trims read back as startTime/endTime.
     */
    public MediaItem(int mediaId, String path, int duration, long startTrim, long endTrim, int width, int height) {
        // The cast keeps only the low 32 bits, so a trim above Integer.MAX_VALUE becomes a wrong,
        // possibly negative, int.
        this(mediaId, path, duration, (int) startTrim, (int) endTrim, width, height);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either method
     * without the other would shift every later value into the wrong field.
     */
    protected MediaItem(Parcel in) {
        this.id = in.readString();
        this.mediaId = in.readInt();
        this.path = in.readString();
        this.duration = in.readInt();
        this.start = in.readInt();
        this.end = in.readInt();
        this.originalStart = in.readInt();
        this.originalEnd = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.uri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(mediaId);
        dest.writeString(path);
        dest.writeInt(duration);
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(originalStart);
        dest.writeInt(originalEnd);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * getPath, getDataSourcePath and getMediaPath all return the same field.
     */
    public String getDataSourcePath() {
        return path;
    }

    public String getMediaPath() {
        return path;
    }

    public String getFileName() {
        return path == null ? null : new File(path).getName();
    }

    public String getName() {
        return getFileName();
    }

    public String getUri() {
        return uri;
    }

    public AssetFileDescriptor getAssetFileDescriptor() {
        return assetFileDescriptor;
    }

    public int getDuration() {
        return duration;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * These long getters and the trim getters below return the current start and end, not the
     * original values.
     */
    public long getStartTime() {
        return start;
    }

    public long getEndTime() {
        return end;
    }

    public long getStartMs() {
        return start;
    }

    public long getEndMs() {
        return end;
    }

    public int getTrimStart() {
        return start;
    }

    public int getTrimEnd() {
        return end;
    }

    public int getOriginalStart() {
        return originalStart;
    }

    public int getOriginalEnd() {
        return originalEnd;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getVideoWidth() {
        return width;
    }

    public void setVideoWidth(int width) {
        this.width = width;
    }

    public int getVideoHeight() {
        return height;
    }

    public void setVideoHeight(int height) {
        this.height = height;
    }

    /**
     * Index of this item in the shared MediaQueue, or -1 when it is not queued.
     */
    public int getTrack() {
        // Works on a snapshot, so later changes to the queue do not affect this lookup.
        ArrayList<MediaItem> queue = MediaQueue.instance.snapshot();
        for (int i = 0; i < queue.size(); ++i) {
            if (queue.get(i) == this) return i;
        }
        // Reached when no entry is this same object. indexOf then uses equals, so another item
        // with the same mediaId and path still gives its index.
        return queue.indexOf(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        MediaItem other = (MediaItem) o;
        // The id and the trim fields take no part in equality, so two items with different trims
        // can still be equal.
        return mediaId == other.mediaId && (path == null ? other.path == null : path.equals(other.path));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. A setPath call changes the hash, so a HashSet or HashMap
        // that already holds the item will no longer find it.
        return 31 * mediaId + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        return "MediaItem{" + mediaId + ", " + path + ", " + start + "-" + end + "/" + duration + "}";
    }
}
