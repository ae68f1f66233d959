package com.quaretix.video.player;

/**
 * Notified once the render surface has been created.
 *
 */
public interface SurfaceReadyListener {
  /**
   * Runs on the GL thread after the video surface exists, so getSurface is then non-null.
   */
  public void onReady();
}
