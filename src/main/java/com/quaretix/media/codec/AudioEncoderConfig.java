package com.quaretix.media.codec;

/**
 * Settings of the audio encoder that AudioGenerator builds: PCM sample size, channel count and
 * sample rate of its input, and the bit rate and MIME type of the encoded stream.
 */
public class AudioEncoderConfig {
    public int bitsPerSample = 16;
    public int channelCount = 2;
    public int sampleRate = 48000;
    public int bitRate = 64000;
    public String mimeType = "audio/mp4a-latm";
}
