package com.quaretix.video.release

import com.quaretix.media.model.MediaItem

import java.util.ArrayList

/**
 * Supplies the playlist, the current music item and render parameters to VideoAdjustor.
 */
interface MusicSource {

    val playlist: ArrayList<MediaItem>

    val currentItem: MediaItem?

    val filterId: Int

    val isMirrored: Boolean

    /**
     * Its value is passed through as the render config's level for the given index.
     */
    fun getLevel(i: Int): Float
}
