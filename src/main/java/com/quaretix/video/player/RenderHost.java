package com.quaretix.video.player;

/**
 * Hosts a {@link VideoRenderer}.
 */
public interface RenderHost {

  /**
   * Starts playback and rendering for the hosted renderer.
   */
  public void start();

  public void stop();

  public void pause();

  public void resume();

  public VideoRenderer getRender();



}
