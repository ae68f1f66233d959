package com.quaretix.video.player;

/**
 * Per-frame render settings, polled by GLRenderer on every draw.
 */
public interface RenderConfig {

  public int getFilterId();

  int getWidth();
  int getHeight();

  public int getVideoRotation();

  public int getFitMode();

  /**
   * Callers pass 1 for the blur level and 2 for the filter strength.
   */
  public float getLevel(int mode);

  public boolean isMirrored();
}
