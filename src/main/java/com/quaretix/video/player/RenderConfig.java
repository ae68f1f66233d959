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
   * Callers pass 1 for the mirror matrix and 2 for the filter config value.
   */
  public float getMatrixValue(int mode);

  public boolean isMirrored();
}
