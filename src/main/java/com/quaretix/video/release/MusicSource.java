package com.quaretix.video.release;

import com.quaretix.media.model.MediaItem;

import java.util.ArrayList;

/**
 * Supplies the playlist, the current music item and render parameters to VideoAdjustor.
 */
public interface MusicSource {

    ArrayList<MediaItem> getPlaylist();

    MediaItem getCurrentItem();

    int getMode();

    boolean isActive();

    /**
     * Its value is passed through as the render config's matrix value for the given index.
     */
    float getLevel(int i);
}
