package com.quaretix.video.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * The external texture a decoder renders into: its GL name, the SurfaceTexture bound to it and the
 * Surface handed to the decoder.
 */
class VideoTexture {
  int textureId = -1;
  SurfaceTexture surfaceTexture = null;
  Surface surface = null;
}
