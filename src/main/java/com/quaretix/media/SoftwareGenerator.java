package com.quaretix.media;

import android.view.Surface;

/**
 * MediaGenerator without the encoder's input surface: the frames come from SourceConfig.getFrame
 * as Bitmaps, are turned into YUV by FrameConverter and reach the encoder through its input byte
 * buffers, in the colour format ColorFormats picks. No EGL window surface is needed, which is
 * where the surface path fails on some devices.
 */
public class SoftwareGenerator extends MediaGenerator {

    @Override
    public Surface prepareSurface() {
        return null;
    }
}
