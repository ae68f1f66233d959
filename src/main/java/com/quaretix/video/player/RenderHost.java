/*
 * Declares how a host of a GLRenderer is started, stopped, asked for frames and released.
 */
package com.quaretix.video.player;

/**
 * Hosts a {@link GLRenderer}.
 */
public interface RenderHost {

  public void start();

  public void stop();

  public void requestFrame();

  public void release();

  public GLRenderer getRender();



}
