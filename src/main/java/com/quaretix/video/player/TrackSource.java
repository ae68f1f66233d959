/*
 * Gives indexed access to MediaItem tracks by count and ordinal.
 */
package com.quaretix.video.player;

import com.quaretix.media.model.MediaItem;

public interface TrackSource {

  public int getTrackCount();

  public MediaItem getTrack(int ordinal);

}
