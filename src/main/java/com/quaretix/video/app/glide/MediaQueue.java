/*
 * A process-wide list of MediaItems kept in static fields and reached through instance. getItemAt
 * and removeAt return null for an index out of range. swap and insertAt pass the index straight to
 * the list and throw on a bad one. snapshot returns a copy that stays the same when the queue
 * changes later.
 */
package com.quaretix.video.app.glide;

import com.quaretix.media.model.MediaItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaQueue {

    public static MediaQueue instance = null;
    private static ArrayList<MediaItem> items = null;

    // The constructor publishes the single instance.
    static {
        new MediaQueue();
    }

    private MediaQueue() {
        instance = this;
        items = new ArrayList<MediaItem>();
    }

    public final MediaItem getItemAt(int i) {
        if (i >= 0 && i < items.size()) {
            return items.get(i);
        }
        return null;
    }

    public final void swap(int i, int j) {
        Collections.swap(items, i, j);
    }

    /**
     * i may equal the current size, which appends; any larger or negative index makes
     * ArrayList.add throw.
     */
    public final void insertAt(int i, MediaItem mediaItem) {
        Intrinsics.checkParameterIsNotNull(mediaItem, "element");
        items.add(i, mediaItem);
    }

    /**
     * Clears first, so passing null leaves the queue empty; the elements are copied in, and the
     * given list is not kept.
     */
    public final void replaceAll(List<? extends MediaItem> mediaItems) {
        items.clear();
        if (mediaItems != null) {
            items.addAll(mediaItems);
        }
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Removes the first item that is equal by MediaItem.equals and reports whether one was found.
     */
    public final boolean remove(MediaItem mediaItem) {
        Intrinsics.checkParameterIsNotNull(mediaItem, "element");
        return items.remove(mediaItem);
    }

    public final MediaItem removeAt(int i) {
        if (i >= 0 && i < items.size()) {
            return items.remove(i);
        }
        return null;
    }

    public final ArrayList<MediaItem> snapshot() {
        // Makes a shallow copy: the list is new, but the MediaItem objects are shared with the
        // queue.
        return new ArrayList<MediaItem>(items);
    }

    public final void add(MediaItem mediaItem) {
        Intrinsics.checkParameterIsNotNull(mediaItem, "element");
        items.add(mediaItem);
    }
}
