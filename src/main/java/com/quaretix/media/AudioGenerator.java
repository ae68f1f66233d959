package com.quaretix.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.quaretix.media.codec.AudioEncoderConfig;
import com.quaretix.media.codec.AudioSampleInfo;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Joins the audio of several items into one encoded stream: each item's audio over its
 * [startTime, endTime] window, in list order. Every item is decoded to 16-bit PCM, mixed to the
 * output channel count, resampled linearly to the output rate and cut or padded with silence to
 * the length of its window, so the audio of item n starts where the video of item n starts. An
 * item without an audio track gives silence of its length.
 * <p>
 * Used like MediaExtractor: readSample returns the current encoded unit until advance moves on.
 * Everything runs synchronously on the caller's thread.
 */
public class AudioGenerator {

    private static final String TAG = "AudioGenerator";
    /** Wait of every dequeue call, in microseconds. */
    private static final long TIMEOUT_US = 10000;
    /** Dequeue rounds without progress after which a codec is taken as stalled (about 3 s). */
    private static final int MAX_IDLE = 300;
    /** Frames of silence handed on per step. */
    private static final int SILENCE_CHUNK = 4096;

    private ArrayList<MediaItem> sources = new ArrayList<>();
    private int sourceIndex = 0;
    private SourceReader reader = null;
    private boolean sourcesDone = false;

    private int sampleRate = 48000;
    private int channelCount = 2;

    /** Interleaved PCM waiting for the encoder, pcmFrames frames from index 0. */
    private short[] pcm = new short[16384];
    private int pcmFrames = 0;

    private MediaCodec encoder = null;
    private ByteBuffer[] encoderInputs = null;
    private ByteBuffer[] encoderOutputs = null;
    private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
    private boolean encoderInputDone = false;
    private boolean encoderOutputDone = false;
    /** PCM frames queued to the encoder; the input timestamps are built from it. */
    private long framesQueued = 0;

    private final ArrayDeque<EncodedUnit> units = new ArrayDeque<>();
    private EncodedUnit current = null;

    public AudioGenerator() {
    }

    public void setSources(ArrayList<MediaItem> items) {
        sources = items != null ? new ArrayList<>(items) : new ArrayList<MediaItem>();
        sourceIndex = 0;
        sourcesDone = false;
    }

    /**
     * Starts the encoder and feeds it until its output format is known. Returns that format (it
     * carries the codec-specific data the muxer needs), or null when the encoder could not be set
     * up; then everything is released.
     */
    public MediaFormat prepare(AudioEncoderConfig config) {
        try {
            sampleRate = config.sampleRate;
            channelCount = config.channelCount;
            MediaFormat format = MediaFormat.createAudioFormat(config.mimeType, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder = MediaCodec.createEncoderByType(config.mimeType);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            encoderInputs = encoder.getInputBuffers();
            encoderOutputs = encoder.getOutputBuffers();
            int idle = 0;
            while (!encoderOutputDone) {
                boolean fed = feedEncoder();
                int index = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = encoder.getOutputFormat();
                    Logger.debug(TAG, "audio encoder format:" + outputFormat);
                    return outputFormat;
                } else if (index >= 0) {
                    collect(index);
                    idle = 0;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputs = encoder.getOutputBuffers();
                } else if (fed) {
                    idle = 0;
                } else if (++idle > MAX_IDLE) {
                    break;
                }
            }
            Logger.debug(TAG, "audio encoder gave no output format");
        } catch (Exception e) {
            e.printStackTrace();
        }
        release();
        return null;
    }

    /**
     * Copies the current encoded unit into dst at offset. Its size is -1 once the stream has
     * ended.
     */
    public AudioSampleInfo readSample(ByteBuffer dst, int offset) {
        AudioSampleInfo info = new AudioSampleInfo();
        if (current == null && encoder != null) {
            current = nextUnit();
        }
        if (current == null) {
            info.size = -1;
            return info;
        }
        ((Buffer) dst).position(offset);
        dst.put(current.data, 0, current.data.length);
        info.offset = offset;
        info.size = current.data.length;
        info.presentationTimeUs = current.presentationTimeUs;
        info.flags = current.flags;
        return info;
    }

    public void advance() {
        current = null;
    }

    public void release() {
        if (reader != null) {
            reader.release();
            reader = null;
        }
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
            }
            try {
                encoder.release();
            } catch (Exception e) {
            }
            encoder = null;
        }
        encoderInputs = null;
        encoderOutputs = null;
        units.clear();
        current = null;
        pcmFrames = 0;
    }

    /**
     * Runs the encoder until it hands out the next unit; null at the end of the stream or when the
     * encoder stalls.
     */
    private EncodedUnit nextUnit() {
        int idle = 0;
        while (units.isEmpty() && !encoderOutputDone) {
            boolean fed = feedEncoder();
            int index = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US);
            if (index >= 0) {
                collect(index);
                idle = 0;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputs = encoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Already handed out by prepare.
            } else if (fed) {
                idle = 0;
            } else if (++idle > MAX_IDLE) {
                Logger.debug(TAG, "audio encoder stalled");
                encoderOutputDone = true;
            }
        }
        return units.poll();
    }

    /**
     * Keeps one encoder output buffer: codec-config buffers are dropped (the output format carries
     * them), any other data is copied out. The buffer goes back to the encoder.
     */
    private void collect(int index) {
        ByteBuffer buffer = encoderOutputs[index];
        int flags = encoderInfo.flags;
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoderInfo.size > 0) {
            byte[] data = new byte[encoderInfo.size];
            ((Buffer) buffer).position(encoderInfo.offset);
            ((Buffer) buffer).limit(encoderInfo.offset + encoderInfo.size);
            buffer.get(data);
            units.add(new EncodedUnit(data, encoderInfo.presentationTimeUs,
                    flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        }
        encoder.releaseOutputBuffer(index, false);
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderOutputDone = true;
        }
    }

    /**
     * Fills one free encoder input buffer with PCM, at most as much as it holds; sends end of
     * stream once every source is used up. Returns whether a buffer was queued.
     */
    private boolean feedEncoder() {
        if (encoderInputDone) {
            return false;
        }
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = encoderInputs[index];
        ((Buffer) buffer).clear();
        int frameBytes = 2 * channelCount;
        int maxFrames = buffer.capacity() / frameBytes;
        fillPcm(maxFrames);
        int frames = Math.min(pcmFrames, maxFrames);
        long presentationTimeUs = framesQueued * 1000000L / sampleRate;
        if (frames == 0) {
            encoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            encoderInputDone = true;
            return true;
        }
        buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, 0, frames * channelCount);
        encoder.queueInputBuffer(index, 0, frames * frameBytes, presentationTimeUs, 0);
        framesQueued += frames;
        int left = (pcmFrames - frames) * channelCount;
        System.arraycopy(pcm, frames * channelCount, pcm, 0, left);
        pcmFrames -= frames;
        return true;
    }

    /**
     * Pulls PCM from the sources until at least the given number of frames wait, or every source
     * is used up.
     */
    private void fillPcm(int frames) {
        while (pcmFrames < frames && !sourcesDone) {
            if (reader == null || reader.finished) {
                if (reader != null) {
                    reader.release();
                    reader = null;
                }
                if (sourceIndex >= sources.size()) {
                    sourcesDone = true;
                    break;
                }
                reader = new SourceReader(sources.get(sourceIndex++));
            }
            reader.step();
        }
    }

    private void writeFrame(int left, int right) {
        if ((pcmFrames + 1) * channelCount > pcm.length) {
            short[] grown = new short[pcm.length * 2];
            System.arraycopy(pcm, 0, grown, 0, pcmFrames * channelCount);
            pcm = grown;
        }
        int at = pcmFrames * channelCount;
        if (channelCount == 1) {
            pcm[at] = (short) ((left + right) / 2);
        } else {
            pcm[at] = (short) left;
            pcm[at + 1] = (short) right;
            for (int c = 2; c < channelCount; c++) {
                pcm[at + c] = 0;
            }
        }
        pcmFrames++;
    }

    private static int clip(int value) {
        return value > Short.MAX_VALUE ? Short.MAX_VALUE : (value < Short.MIN_VALUE ? Short.MIN_VALUE : value);
    }

    private static final class EncodedUnit {
        final byte[] data;
        final long presentationTimeUs;
        final int flags;

        EncodedUnit(byte[] data, long presentationTimeUs, int flags) {
            this.data = data;
            this.presentationTimeUs = presentationTimeUs;
            this.flags = flags;
        }
    }

    /**
     * One item: its decoder while there is audio to decode, then silence until the item's length
     * is reached.
     */
    private final class SourceReader {
        private MediaExtractor extractor = null;
        private MediaCodec decoder = null;
        private ByteBuffer[] decoderInputs = null;
        private ByteBuffer[] decoderOutputs = null;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private boolean inputDone = false;
        private int idle = 0;

        private final long startUs;
        private long endUs;
        /** Output frames this item gives, or -1 when its length is unknown (then until its end). */
        private long targetFrames = -1;
        private long framesOut = 0;
        boolean finished = false;

        private int sourceRate = 44100;
        private int sourceChannels = 2;
        /** Linear resampling: position of the next output frame on the source frame count. */
        private double nextPosition = 0;
        private long sourceFrames = 0;
        private int lastLeft = 0;
        private int lastRight = 0;

        SourceReader(MediaItem item) {
            startUs = Math.max(0, item.getStartMs()) * 1000L;
            endUs = item.getEndMs() > 0 ? item.getEndMs() * 1000L : -1;
            MediaFormat format = null;
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(item.getPath());
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat trackFormat = extractor.getTrackFormat(i);
                    String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        extractor.selectTrack(i);
                        format = trackFormat;
                        break;
                    }
                }
                if (format != null) {
                    if (endUs <= 0 && format.containsKey(MediaFormat.KEY_DURATION)) {
                        endUs = format.getLong(MediaFormat.KEY_DURATION);
                    }
                    readPcmFormat(format);
                    decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                    decoder.configure(format, null, null, 0);
                    decoder.start();
                    decoderInputs = decoder.getInputBuffers();
                    decoderOutputs = decoder.getOutputBuffers();
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "no audio from " + item.getPath() + ": " + e);
                releaseDecoder();
            }
            if (decoder == null) {
                releaseDecoder();
            }
            if (endUs > 0) {
                targetFrames = Math.max(0, (endUs - startUs) * sampleRate / 1000000L);
            } else if (decoder == null) {
                targetFrames = 0;
            }
        }

        private void readPcmFormat(MediaFormat format) {
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                sourceChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
        }

        private boolean isFull() {
            return targetFrames >= 0 && framesOut >= targetFrames;
        }

        /** One round of decoding, or one chunk of silence once decoding is over. */
        void step() {
            if (decoder != null) {
                try {
                    decodeStep();
                } catch (Exception e) {
                    Logger.debug(TAG, "audio decode failed: " + e);
                    releaseDecoder();
                }
                if (decoder != null && isFull()) {
                    releaseDecoder();
                }
                return;
            }
            if (targetFrames < 0 || isFull()) {
                finished = true;
                return;
            }
            long frames = Math.min(SILENCE_CHUNK, targetFrames - framesOut);
            for (long i = 0; i < frames; i++) {
                writeFrame(0, 0);
            }
            framesOut += frames;
        }

        private void decodeStep() {
            boolean progress = false;
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer buffer = decoderInputs[index];
                    ((Buffer) buffer).clear();
                    int size = extractor.readSampleData(buffer, 0);
                    long sampleTimeUs = extractor.getSampleTime();
                    if (size < 0 || (endUs > 0 && sampleTimeUs > endUs)) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, sampleTimeUs, 0);
                        extractor.advance();
                    }
                    progress = true;
                }
            }
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                boolean ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (info.size > 0) {
                    ByteBuffer buffer = decoderOutputs[index];
                    ((Buffer) buffer).position(info.offset);
                    ((Buffer) buffer).limit(info.offset + info.size);
                    takePcm(buffer.slice().order(ByteOrder.nativeOrder()).asShortBuffer(), info.presentationTimeUs);
                }
                decoder.releaseOutputBuffer(index, false);
                progress = true;
                if (ended) {
                    releaseDecoder();
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                readPcmFormat(decoder.getOutputFormat());
                progress = true;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decoderOutputs = decoder.getOutputBuffers();
                progress = true;
            }
            if (progress) {
                idle = 0;
            } else if (++idle > MAX_IDLE) {
                Logger.debug(TAG, "audio decoder stalled");
                releaseDecoder();
            }
        }

        /**
         * Takes one decoded buffer whose first frame plays at presentationTimeUs: frames before
         * the window start are dropped, the rest are mixed and resampled into the PCM queue.
         */
        private void takePcm(ShortBuffer samples, long presentationTimeUs) {
            int channels = Math.max(1, sourceChannels);
            int frames = samples.remaining() / channels;
            int first = 0;
            if (presentationTimeUs < startUs) {
                long skip = ((startUs - presentationTimeUs) * sourceRate + 999999L) / 1000000L;
                first = (int) Math.min(frames, skip);
            }
            double step = (double) sourceRate / sampleRate;
            int base = samples.position();
            for (int f = first; f < frames && !isFull(); f++) {
                int at = base + f * channels;
                int left = samples.get(at);
                int right = channels > 1 ? samples.get(at + 1) : left;
                if (channels > 2) {
                    // The centre channel is spread over both sides (-3 dB).
                    int centre = samples.get(at + 2) * 181 >> 8;
                    left = clip(left + centre);
                    right = clip(right + centre);
                }
                if (sourceFrames == 0) {
                    lastLeft = left;
                    lastRight = right;
                }
                // Every output frame whose position falls between the previous source frame and
                // this one is interpolated from the two.
                while (nextPosition <= sourceFrames && !isFull()) {
                    double fraction = nextPosition - (sourceFrames - 1);
                    writeFrame((int) Math.round(lastLeft + (left - lastLeft) * fraction),
                            (int) Math.round(lastRight + (right - lastRight) * fraction));
                    framesOut++;
                    nextPosition += step;
                }
                lastLeft = left;
                lastRight = right;
                sourceFrames++;
            }
        }

        private void releaseDecoder() {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                }
                try {
                    decoder.release();
                } catch (Exception e) {
                }
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            decoderInputs = null;
            decoderOutputs = null;
        }

        void release() {
            releaseDecoder();
        }
    }
}
