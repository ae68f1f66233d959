package com.quaretix.media.codec;

/**
 * Where one encoded audio unit lies in the caller's buffer and when it plays. A size of -1 marks
 * the end of the stream.
 */
public class AudioSampleInfo {
    public int offset = 0;
    public int size = -1;
    public int flags = 0;
    public long presentationTimeUs = 0;
}
