package com.quaretix.media.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;

/**
 * Picks the YUV layout a byte-buffer video encoder takes, and tells FrameConverter which layout to
 * write.
 */
public final class ColorFormats {

    /** Y plane, then the whole U plane, then the whole V plane (I420). */
    public static final int FORMAT_PLANAR = 0;
    /** Y plane, then one plane of interleaved U/V pairs (NV12). */
    public static final int FORMAT_SEMI_PLANAR = 1;

    private static final int COLOR_TI_FormatYUV420PackedSemiPlanar = 0x7F000100;

    private ColorFormats() {
    }

    /**
     * The first encoder in the codec list that takes the MIME type, or null if there is none.
     */
    @SuppressWarnings("deprecation")
    public static MediaCodecInfo findEncoder(String mimeType) {
        try {
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return info;
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first colour format of the encoder's own list that FrameConverter can write: planar
     * (19, 20) or semi-planar (21, 39, TI). YUV420SemiPlanar when the encoder is unknown or lists
     * none of them.
     */
    public static int selectColorFormat(MediaCodecInfo info) {
        if (info == null) {
            return CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        try {
            for (String type : info.getSupportedTypes()) {
                if (!type.startsWith("video/")) {
                    continue;
                }
                int[] formats = info.getCapabilitiesForType(type).colorFormats;
                for (int format : formats) {
                    if (isRecognized(format)) {
                        return format;
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * FORMAT_PLANAR for the planar formats, FORMAT_SEMI_PLANAR for every other one.
     */
    public static int getFormatType(int colorFormat) {
        switch (colorFormat) {
            case CodecCapabilities.COLOR_FormatYUV420Planar:
            case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return FORMAT_PLANAR;
            default:
                return FORMAT_SEMI_PLANAR;
        }
    }

    private static boolean isRecognized(int colorFormat) {
        switch (colorFormat) {
            case CodecCapabilities.COLOR_FormatYUV420Planar:
            case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case COLOR_TI_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }
}
