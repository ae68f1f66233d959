/*
 * Encodes frames pulled from a SourceConfig into an H.264 ("video/avc") track with MediaCodec and
 * writes it, together with an optional audio track, into an MPEG-4 file through MediaMuxer. Audio
 * is passed through from a single item with MediaExtractor, or produced by AudioGenerator when
 * more than one audio item is given. generate runs prepareMuxer first, which sets up audio, starts
 * the video encoder and primes it until its output format is known, adds both tracks and starts
 * the muxer; the main loop then feeds frames, drains encoded samples and interleaves audio behind
 * them. setDataProvider must come first, and prepareSurface, if used, before generate; the clocks
 * totalDurationUs, videoTimeUs, lastWrittenTimeUs and lastAudioTimeUs are shared fields that
 * several methods read and update.
 */
package com.quaretix.media;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaMuxer.OutputFormat;
import android.view.Surface;

import com.quaretix.media.codec.AudioEncoderConfig;
import com.quaretix.media.codec.AudioSampleInfo;
import com.quaretix.media.codec.ColorFormats;
import com.quaretix.media.codec.FrameConverter;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Keeps all codec, extractor and muxer state in fields, and the private methods pass data through
 * those fields rather than through parameters or return values.
 */
public class MediaGenerator implements MediaDataSource{

	/**
	 * Wait for each dequeue call on the encoder, in microseconds (100 ms).
	 */
	private static int TIMEOUT_US = 100000;
	private String TAG = this.getClass().getSimpleName();
	
	private String sourcePath = null;
	private MediaExtractor audioExtractor = null;
	private MediaFormat audioFormat = null;
	private int audioTrackIndex = -1;
	private ByteBuffer audioBuffer = null;
	private BufferInfo audioBufferInfo = new BufferInfo();
    private long startTimeUs = 0;
	/**
	 * -1 means no stop point; prepareAudioExtractor replaces any value of 0 or less with the audio
	 * track duration.
	 */
	private long stopTimeUs = -1;
	/**
	 * Presentation time of the last audio sample written; generate compares it with
	 * lastWrittenTimeUs to decide when audio must catch up.
	 */
	private long lastAudioTimeUs = 0;
	/**
	 * Muxer track index, -1 until addTrack succeeds; a negative value after prepareMuxer means the
	 * output has no audio.
	 */
	private int muxAudioTrack = -1;
	private boolean audioDone = false;
    private MediaCodec videoEncoder = null;
    private int frameWidth = 640;
    private int frameHeight = 640;
    private int frameRate = 24;
	private int bitRate = 1200000;
	private String mimeType = "video/avc"; //h264
	private MediaFormat outputFormat = null;
	private MediaFormat videoFormat = null;
    /**
     * Frame buffer reused for every frame, allocated lazily in nextFrameBytes and dropped by
     * resetEncoder.
     */
    private byte[] frameBytes = null;
    /**
     * Source clock of the current frame, set by advanceVideoFrame and used as the encoder input
     * timestamp.
     */
    private long videoTimeUs = 0;
	/**
	 * Output timestamp of the last video sample written to the muxer, used for audio interleaving
	 * and progress.
	 */
	private long lastWrittenTimeUs = 0;
	private int frameCount = 0;
	private int muxVideoTrack = -1;
	/**
	 * Format type from ColorFormats, passed to FrameConverter so the bytes match the encoder's
	 * color format.
	 */
	private int colorFormatType = 0;
	private MediaMuxer muxer = null;
    /**
     * A value of 0 or less means the duration is not yet known; readAudioSample and
     * advanceVideoFrame refill it from dataSource on demand.
     */
    private long totalDurationUs = 0;
	private String outputPath = null;
	private SourceConfig dataSource = null;
    private FrameConverter frameConverter = new FrameConverter();
    private Surface inputSurface = null;
    /**
     * Counts written video samples; output timestamps are derived from it instead of from the
     * encoder.
     */
    private int videoFrameIndex = 0;
	private AudioGenerator audioGenerator = null;
	private boolean usingGeneratedAudio = false;
	
	/**
	 * Returns 0 on success and -1 when an encoder already exists or setup throws, in which case
	 * the encoder is released and the surface reference dropped. Uses a one-second key-frame
	 * interval.
	 */
	private int createSurfaceEncoder(String mimeType, int width, int height,int bitRate,int frameRate){
		if(videoEncoder != null){
			log("invalid operation, please release codec first.");
		}else{
			try {
				MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
				format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1/*seconds between I-frames*/);
				log("video encoder in format:" + format);
				videoEncoder = MediaCodec.createEncoderByType(mimeType);
				videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				MediaCodecInfo info = videoEncoder.getCodecInfo();
				log("encoder is " + info.getName());
				videoFormat = format;
				// MediaCodec allows createInputSurface only after configure and before start;
				// start happens later in prepareVideoEncoder.
				inputSurface = videoEncoder.createInputSurface();
				return 0;
			} catch (Exception e) {
				if(videoEncoder != null){
					videoEncoder.release();
					videoEncoder = null;
				}
				outputFormat = null;
				inputSurface = null;
			}
		}
		return -1;
	}
	
	/**
	 * Takes the path and trim window from the item, converting milliseconds to microseconds (a
	 * start of 1500 ms becomes 1,500,000 us), selects the first audio track and seeks to the
	 * start. Returns that track's format, or null when there is no audio track or opening fails.
	 */
	private MediaFormat prepareAudioExtractor(MediaItem item){
		try{
			MediaFormat result = null;
			if(dataSource != null){
				sourcePath = item.getPath();
				startTimeUs = item.getStartMs()*1000;
				stopTimeUs = item.getEndMs()*1000;
			}
			if(sourcePath != null){
				audioExtractor = new MediaExtractor();
				audioExtractor.setDataSource(sourcePath);
				int numTrack = audioExtractor.getTrackCount();
				for(int i = 0;i<numTrack;i++){
					MediaFormat format = audioExtractor.getTrackFormat(i);
					String mime = format.getString(MediaFormat.KEY_MIME);
					// Only the first track whose MIME starts with "audio/" is used; the loop stops
					// there.
					if(mime.startsWith("audio/")){
						audioFormat = format;
						audioExtractor.selectTrack(i);
						audioTrackIndex = i;
						break;
					}
				}
				if(audioFormat != null){
					// An end of 0 or less means no trim end, so audio runs to the track duration.
					if(stopTimeUs <= 0){
						stopTimeUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
					}
					// A sync-sample seek can land before startTimeUs; readAudioSample skips the
					// samples before it.
					audioExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				}else{
					// With no audio track the extractor is released and null is returned, so
					// prepareMuxer adds no audio track.
					releaseAudioSource();
				}
				result = audioFormat;
			}else{ //no audio for merger
				audioDone = true;
			}
			return result;
		}catch(IOException e){
			audioDone = true;
			if(audioExtractor != null){
				audioExtractor.release();
				audioExtractor = null;
			}
			audioBufferInfo = null;
			audioTrackIndex = -1;
			sourcePath = null;
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sets up AudioGenerator to merge several items into one stereo, 48 kHz, 16-bit, 64 kbps AAC
	 * stream and returns the format it reports.
	 */
	private MediaFormat prepareGeneratedAudio(ArrayList<MediaItem> items){
		if(audioGenerator != null){
			return audioFormat;
		}
		usingGeneratedAudio = true;
		audioGenerator = new AudioGenerator();
		audioGenerator.setSources(items);
		AudioEncoderConfig sconfig = new AudioEncoderConfig();
		sconfig.bitsPerSample = 16;
		sconfig.channelCount = 2;
		sconfig.sampleRate = 48000;
		sconfig.bitRate = 64000;
		sconfig.mimeType = "audio/mp4a-latm";
		return audioGenerator.prepare(sconfig);
	}
	
	/**
	 * Releases whichever audio source exists; each field is nulled after release, so a second call
	 * does nothing more.
	 */
	private void releaseAudioSource(){
		if(audioGenerator != null){
			audioGenerator.release();
			audioGenerator = null;
		}
	    if(audioExtractor != null){
	    	audioExtractor.release();
	    	audioExtractor = null;
	    }
	    audioBuffer = null;
	    audioFormat = null;
	}
	
	/**
	 * Fills the shared buffer with the next audio sample and sets audioBufferInfo. A size of 0
	 * means skip this sample but keep going; a size of -1 with a null return ends audio, which
	 * happens when the source runs out, the timestamp reaches totalDurationUs, or the source time
	 * reaches stopTimeUs.
	 */
	private ByteBuffer readAudioSample(){
		// One 256 KB buffer is allocated once and reused, so each returned sample must be written
		// before the next read overwrites it.
		if(audioBuffer == null){
			audioBuffer = ByteBuffer.allocate(1024*256); //256KB
		}
		((Buffer) audioBuffer).clear();
		((Buffer) audioBuffer).position(0);
		int bufferSize = -1;
		long sourceTimeUs = 0;
		if(usingGeneratedAudio){
			AudioSampleInfo sampleInfo = audioGenerator.readSample(audioBuffer, 0);
			audioBufferInfo.offset = sampleInfo.offset;
			bufferSize = sampleInfo.size;
			audioBufferInfo.size = bufferSize;
			audioBufferInfo.presentationTimeUs = sampleInfo.presentationTimeUs;
			audioBufferInfo.flags = sampleInfo.flags;
		}else{
			bufferSize = audioExtractor.readSampleData(audioBuffer, 0);
			// A sample from another track is marked with size 0, so generate skips it and
			// advances.
			if(audioExtractor.getSampleTrackIndex() != audioTrackIndex){
				audioBufferInfo.size = 0;
				audioBufferInfo.offset = 0;
			}else{
				// Passed-through samples keep the source clock; the output starts at the trim start,
				// and a sample before it (a sync seek can land there) is skipped like the size-0 case.
				sourceTimeUs = audioExtractor.getSampleTime();
				audioBufferInfo.offset = 0;
				audioBufferInfo.size = bufferSize;
				audioBufferInfo.presentationTimeUs = sourceTimeUs - startTimeUs;
				audioBufferInfo.flags = audioExtractor.getSampleFlags();
				if(audioBufferInfo.presentationTimeUs < 0){
					audioBufferInfo.size = 0;
				}
			}
		}
		// A negative size from the source ends audio.
		if(bufferSize<0){
			audioBufferInfo.size = -1;
			return null;
		}
		if(totalDurationUs <= 0){
			totalDurationUs = dataSource.getDurationMs()*1000L;
		}
		// With totalDurationUs 10,000,000, a sample stamped 10,000,000 or later ends audio so it
		// never outlasts the video.
		if(audioBufferInfo.presentationTimeUs >= totalDurationUs && totalDurationUs > 0){
			audioBufferInfo.size = -1;
			return null;
		}
		// sourceTimeUs stays 0 on the generated path and for other-track samples, so with a
		// positive stopTimeUs this check can only end passed-through samples.
		if(sourceTimeUs >= stopTimeUs && stopTimeUs > 0){
			audioBufferInfo.size = -1;
			return null;
		}
		return audioBuffer;
	}
	
	private BufferInfo getAudioBufferInfo(){
		return audioBufferInfo;
	}
	
	/**
	 * Moves the active source to its next sample; generate calls it after each read that did not
	 * end audio, including skipped size-0 samples.
	 */
	private void advanceAudio(){
		if(usingGeneratedAudio){
			if(audioGenerator != null){
				audioGenerator.advance();
			}
		}else{
			if(audioExtractor != null){
				audioExtractor.advance();
			}
		}
	}
	
	/**
	 * Creates a byte-buffer encoder unless prepareSurface already made one, starts it, then feeds
	 * frames and drains output until INFO_OUTPUT_FORMAT_CHANGED yields the format the muxer needs
	 * for addTrack. Any encoded buffer drained here is released without being written. Returns
	 * null if encoder creation fails, and outputFormat as it stands when priming ends by
	 * cancellation or end of stream.
	 */
	private MediaFormat prepareVideoEncoder(){
		if(videoEncoder == null){
			if(dataSource != null){
				frameWidth = dataSource.getWidth();
				frameHeight = dataSource.getHeight();
				frameRate = dataSource.getFrameRate();
			}
			// 1/16 bit per pixel per frame: 1280x720 at 30 fps gives 921,600 * 30 / 16 = 1,728,000
			// bps.
			bitRate = frameWidth*frameHeight*frameRate/16;
			if(createBufferEncoder(mimeType, frameWidth, frameHeight, bitRate, frameRate) < 0){
				log("prepareencoder failed");
				return null;
			}
		}
		videoEncoder.start();
		BufferInfo vbufferInfo = new BufferInfo();
		boolean primed = false;
		try{
			while(!primed&&outputFormat==null){
				if(inputSurface == null){
					int inputbufferIndex = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
					// Keeps filling input buffers for as long as the encoder hands one out within
					// the timeout.
					while(!primed&&inputbufferIndex >=0&&!dataSource.isCancelled()){
						advanceVideoFrame();
                        byte[] fb = nextFrameBytes();
						ByteBuffer[] buffers = videoEncoder.getInputBuffers();
						ByteBuffer inputBuffer = buffers[inputbufferIndex];
						// A null frame means the clock has reached totalDurationUs, so end of
						// stream is queued and priming stops.
						if(fb == null){
							log("media generator, prepare for video, no video buffer? something wrong?");
							videoEncoder.queueInputBuffer(inputbufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							primed = true;
							break;
						}else{
							log("media generator, prepare for video: input index:" + inputbufferIndex 
									+ ", buffer limit:" + inputBuffer.capacity() );
							((Buffer) inputBuffer).clear();
							inputBuffer.put(fb, 0, fb.length);
							videoEncoder.queueInputBuffer(inputbufferIndex, 0, fb.length, getVideoTimeUs(), 0);
						}
						inputbufferIndex = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
						if(dataSource.isCancelled()){
							break;
						}
					}
				}else{
					// In surface mode no bytes are copied here; the return value of getFrame is
					// unused and the encoder takes its input from the surface.
					advanceVideoFrame();
					dataSource.getFrame();
					log("media generator, using surface as input");
					if (dataSource.isCancelled()){
						break;
					}
				}
                if(dataSource.isCancelled()){
                    break;
                }
				int outputBufferIndex = videoEncoder.dequeueOutputBuffer(vbufferInfo, TIMEOUT_US);
				// The flags are tested before the index because vbufferInfo is reused across
				// dequeues.
				if((vbufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
					primed = true;
					break;
				}
				if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
					outputFormat = videoEncoder.getOutputFormat();
					log("media generator, prepare for video, video format:" + outputFormat);
					break;
				}else if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
					
				}else if(outputBufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
					if(outputBufferIndex >= 0){
						videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
					}
				}
			}
		} catch (Exception e) {
			// An exception ends priming and reaches the caller with the buffer state.
			String msg = e.getMessage();
			if(vbufferInfo != null){
				msg += "/" + vbufferInfo;
			}
			throw new IllegalStateException(msg, e);
		}
		return outputFormat;
	}

	/**
	 * Advances the data source one frame and updates videoTimeUs, returning true once the clock
	 * has reached totalDurationUs. A frame time of 0 leaves the clock unchanged, and only while it
	 * is still 0 is it derived from frameCount: frame 3 at 24 fps gives 3*1000/24 = 125, then
	 * 125,000 us.
	 */
	private boolean advanceVideoFrame(){
		if(dataSource!=null)
			dataSource.nextFrame(); //fetch new frame
        frameCount++;
		if(dataSource != null && dataSource.getFrameTimeMs() != 0){
			videoTimeUs = dataSource.getFrameTimeMs()*1000L;
		}
        if(totalDurationUs <= 0){
            totalDurationUs = dataSource.getDurationMs()*1000L;
        }
		if(videoTimeUs == 0){
			videoTimeUs = frameCount*1000/frameRate*1000;
		}else if(videoTimeUs >= totalDurationUs){
			videoTimeUs = totalDurationUs;
		}
		if(videoTimeUs >= totalDurationUs){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Releases the encoder and drops the surface, the formats and the frame buffer, so the next
	 * prepare builds a fresh encoder.
	 */
	private void resetEncoder(){
		if(inputSurface != null){
			inputSurface = null;
		}
		if(outputFormat != null){
			outputFormat = null;
		}
		if(videoFormat != null){
			videoFormat = null;
		}
		if(videoEncoder != null){
			videoEncoder.release();
			videoEncoder = null;
		}
        frameBytes = null;
	}

	/**
	 * Picks a color format the encoder supports through ColorFormats and records its type for
	 * FrameConverter; uses a five-second key-frame interval. Returns 0 on success, -1 on failure.
	 */
	private int createBufferEncoder(String mimeType, int width, int height,int bitRate,int frameRate){
		if(videoEncoder != null){
			log("invalid operation, please release codec first.");
		}else{
			 try {
				 int colorFormat = ColorFormats.selectColorFormat(ColorFormats.findEncoder(mimeType));
				 videoFormat = MediaFormat.createVideoFormat(mimeType, width, height);
				 videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
				 videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				 videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5 /*seconds between I-frames*/);
				 videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
				 colorFormatType = ColorFormats.getFormatType(colorFormat);
				 videoEncoder = MediaCodec.createEncoderByType(mimeType);
				 videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                 return 0;
			 } catch (Exception e) {
				videoFormat = null;
				if(videoEncoder != null){
					videoEncoder.release();
					videoEncoder = null;
				}
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Returns null once the clock reaches totalDurationUs; otherwise converts the current frame
	 * into the reused buffer.
	 */
	private byte[] nextFrameBytes(){
		if(videoTimeUs < totalDurationUs){
            if (frameBytes == null)
            frameBytes = new byte[((frameWidth * frameHeight * 3 / 2) + 15 >> 4) << 4];
            if(dataSource != null)
                frameConverter.convert(dataSource.getFrame(), frameBytes, colorFormatType);
            return frameBytes;
        }else{
            return null;
        }
	}
	
	private long getVideoTimeUs(){
		return videoTimeUs;
	}
	
	/**
	 * Checks that there is no muxer yet, a data source and an output path, then adds the audio
	 * track and then the video track before starting the muxer, since MediaMuxer takes no tracks
	 * after start. On any exception it releases everything, deletes the output and rethrows with
	 * the known formats appended.
	 */
	private int prepareMuxer() throws Exception{
		MediaFormat afmt = null;
		MediaFormat vfmt = null;
		String exmsg = null;
		try{
			if(muxer != null){
				throw new IllegalStateException("prepare failed for exist source");
			}
			if(dataSource == null){
				throw new IllegalStateException("prepare failed for no data source");
			}
			if(dataSource.getOutputPath() == null){
				throw new IllegalStateException("prepare failed for no output");
			}
			outputPath = dataSource.getOutputPath();
			// A duration of 12,500 ms becomes 12,500,000 us; a value of 0 or less is left as is so
			// later code re-reads it.
			totalDurationUs = dataSource.getDurationMs();
			if(totalDurationUs > 0){
				totalDurationUs *= 1000;
			}
			muxer = new MediaMuxer(outputPath, OutputFormat.MUXER_OUTPUT_MPEG_4);
			if(dataSource.getAudioItems()!=null&&dataSource.getAudioItems().size()>0){
				// Two or more items are merged by the generator; exactly one is passed through
				// unchanged.
				if(dataSource.getAudioItems().size()>1){ //we do merge
					afmt = prepareGeneratedAudio(dataSource.getAudioItems());
					if(afmt != null){
						muxAudioTrack = muxer.addTrack(afmt);
						log("media generator prepare:  add audio track " 
								+ muxAudioTrack + ", audio format:" + afmt);
					}
				}else{
					afmt = prepareAudioExtractor(dataSource.getAudioItems().get(0));
					if(afmt != null){
						muxAudioTrack = muxer.addTrack(afmt);
						log("media generator prepare:  add audio track " 
								+ muxAudioTrack + ", audio format:" + afmt);
					}
				}
			}
			// Marks audio finished so generate starts with nothing to interleave.
			if(muxAudioTrack < 0){
				audioDone = true; //no audio
				log("media generator prepare: no audio track was added");
			}
			vfmt = prepareVideoEncoder();
			muxVideoTrack = muxer.addTrack(vfmt);
			log("media generator prepare: add video track " + muxVideoTrack
					+ ", video format:" + vfmt);
			muxer.start();
		}catch(Exception e){
			exmsg = e.getMessage();
			release(true);
			if(afmt != null){
				exmsg += " audio:" + afmt;
			}
			if(vfmt != null){
				exmsg += " video:" + vfmt;
			}
			throw new Exception(exmsg);
		}
		return 0;
	}
	
	/**
	 * Releases the encoder, the audio source and the muxer, and deletes the output file when
	 * asked. muxer.stop throws when the muxer never started or got no samples, so each call is
	 * wrapped to let release and deletion still run.
	 */
	private void release(boolean deleteOutput){
		log("media generator: release");
		resetEncoder();
		releaseAudioSource();
		if(muxer != null){
			try{
				muxer.stop();
			}catch(Exception e){
				
			}catch(Throwable e){
			}
			try{
				muxer.release();
			}catch(Exception e){
				
			}catch(Throwable e){
			}
			muxer = null;
		}
        if(deleteOutput && outputPath != null){
            File file = new File(outputPath);
            if(file.exists()){
                file.delete();
            }
        }
	}
	
	/**
	 * Creates a surface-input encoder sized from the data source at a quarter bit per pixel per
	 * frame (640x640 at 24 fps gives 2,457,600 bps) and returns its input surface. Non-positive
	 * dimensions or rate, or a missing data source, return null. Calling it before generate makes
	 * prepareVideoEncoder reuse this encoder in surface mode.
	 */
	@Override
	public Surface prepareSurface(){
		if(dataSource == null){
			log("prepareVideoSurface failed, because of there is no data provider");
		}else{
			frameWidth = dataSource.getWidth();
			frameHeight = dataSource.getHeight();
			frameRate = dataSource.getFrameRate();
			if(frameWidth<=0 || frameHeight<=0 || frameRate<=0){
				log("prepareVideoSurface failed, because of illegal arguments");
			}else{
				bitRate = (int) (frameWidth*frameHeight*frameRate*0.25);
				if(createSurfaceEncoder(mimeType, frameWidth, frameHeight, bitRate, frameRate) >= 0){
					
				}else{
					
				}
				return inputSurface;
			}
		}
		return null;
	}
	
	/**
	 * Must be set before prepareSurface or generate, which read all sizes, frames and paths from
	 * it.
	 */
	@Override
	public void setDataProvider(SourceConfig config){
		dataSource = config;
	}
	
	public void log(String msg){
		Logger.debug(TAG, msg);
	}
	
	/**
	 * Each pass feeds input (all free buffers in byte-buffer mode, one frame in surface mode),
	 * drains at most one encoded buffer, then writes audio until it has caught up. Returns true
	 * when both streams finish and false on cancellation; the finally block releases everything
	 * and deletes the output unless it completed.
	 */
	@Override
	public boolean generate(ProgressListener listener) throws Exception{
		if(prepareMuxer() < 0){
			release(true);
			return false;
		}
		boolean inputDone = false;
		boolean vDone = false;
        boolean aDone = audioDone;
		boolean allDone = false;
		BufferInfo vbufferInfo = new BufferInfo();
		BufferInfo abufferInfo = new BufferInfo();
		try{
			while(!allDone){
				if(dataSource.isCancelled()){
					break;
				}
				if(!inputDone){
					do{
                        if(inputDone || dataSource.isCancelled()){
                            break;
                        }
						if(inputSurface == null){ //byte buffer input
							int inputBufIndex = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
							if(inputBufIndex < 0){
								// With no free input buffer, the loop falls through to drain
								// output so the encoder can free space. The clock moves only once a
								// buffer is held, so no frame is skipped.
								break;
							}
							// Once the clock reaches the end, the held buffer carries end of
							// stream instead of a frame.
							inputDone = advanceVideoFrame();
                            ByteBuffer[] buffers = videoEncoder.getInputBuffers();
                            ByteBuffer inputBuffer = buffers[inputBufIndex];
                            if (inputBuffer == null) {
                                release(false);
                                throw new RuntimeException("video encoder OutputBuffer " + inputBufIndex + " was null");
                            }
                            if(inputDone){
                                videoEncoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                                break;
                            }
                            byte[] fb = nextFrameBytes();
                            log("generate video for encoder: input index:" + inputBufIndex + ", buffer limit:" + inputBuffer.capacity() + ", buffer:" + fb.length );
                            ((Buffer) inputBuffer).clear();
                            inputBuffer.put(fb, 0, fb.length);
                            videoEncoder.queueInputBuffer(inputBufIndex, 0, fb.length, getVideoTimeUs(), 0);
						}else if(inputSurface != null){
							// Surface mode ends input with signalEndOfInputStream rather than an
							// empty flagged buffer.
							inputDone = advanceVideoFrame();
							if(inputDone){
								videoEncoder.signalEndOfInputStream();
								break;
							}
							dataSource.getFrame();
							break;
						}
					}while(!dataSource.isCancelled());
				}
				if(!vDone){
					int outputBufIndex = videoEncoder.dequeueOutputBuffer(vbufferInfo, TIMEOUT_US);
					if(outputBufIndex >= 0){
						// The end-of-stream buffer is not written; it only marks video done.
						if(vbufferInfo.size >= 0 && (vbufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0){
							// Codec-config buffers are logged but not written to the muxer.
							if((vbufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0){
								((Buffer) videoEncoder.getOutputBuffers()[outputBufIndex]).position(vbufferInfo.offset);
								((Buffer) videoEncoder.getOutputBuffers()[outputBufIndex]).limit(vbufferInfo.offset + vbufferInfo.size);
								log("generate video for write video sample: vbufferInfo timestamp:" + vbufferInfo.presentationTimeUs + ", size:" + vbufferInfo.size);
							}else if(vbufferInfo.size > 0){
								((Buffer) videoEncoder.getOutputBuffers()[outputBufIndex]).position(vbufferInfo.offset);
								((Buffer) videoEncoder.getOutputBuffers()[outputBufIndex]).limit(vbufferInfo.offset + vbufferInfo.size);
								// Timestamps are evenly spaced by written-frame count: index 5 at
								// 24 fps gives 5000/24 = 208, then 208,000 us.
								vbufferInfo.presentationTimeUs = videoFrameIndex*1000L/frameRate*1000;
								lastWrittenTimeUs = vbufferInfo.presentationTimeUs;
								log("generate video for write video sample: vbufferInfo timestamp:" + vbufferInfo.presentationTimeUs + ", size:" + vbufferInfo.size + " , offset:" + vbufferInfo.offset);
								//store sample
								muxer.writeSampleData(muxVideoTrack, videoEncoder.getOutputBuffers()[outputBufIndex], vbufferInfo);
								videoFrameIndex++;
							}
						}else{
							vDone = true;
						}
						videoEncoder.releaseOutputBuffer(outputBufIndex, false);
	                    if(dataSource.isCancelled()){
	                        break;
	                    }
					}
				}
				if(!aDone){
					// write audio while video is done or video runs more than 200ms ahead of audio
					while(vDone || (lastWrittenTimeUs > lastAudioTimeUs + 200000 && lastAudioTimeUs <= lastWrittenTimeUs + 200000)){
						ByteBuffer buffer = readAudioSample();
						abufferInfo = getAudioBufferInfo();
						if(abufferInfo.size < 0){
							aDone = true;
							break;
						}
						// Size-0 samples (before the trim start or from another track) are not
						// written but still advanced past.
						if(abufferInfo.size > 0){
							((Buffer) buffer).position(abufferInfo.offset);
							((Buffer) buffer).limit(abufferInfo.offset + abufferInfo.size);
							lastAudioTimeUs = abufferInfo.presentationTimeUs;
							log("generate video for write audio sample: abufferInfo timestamp:" + abufferInfo.presentationTimeUs + ", size:" + abufferInfo.size);
							//store sample
							muxer.writeSampleData(muxAudioTrack, buffer, abufferInfo);
						}
                        if (dataSource.isCancelled()){
                            break;
                        }
						advanceAudio();
					}
				}
				// Bitwise AND on booleans gives the same result as && here.
				allDone = vDone&aDone;
				// Reported in milliseconds: an int of microseconds holds only about 35.8 minutes
				// (2^31 us).
				int totalMs = (int) (totalDurationUs / 1000);
				if (allDone) {
					log("generate video done!");
					listener.onProgress(totalMs, totalMs);
				}else{
					log("generate video for write percent: :" + lastWrittenTimeUs + "/" + totalDurationUs);
					// Capped one millisecond short of the total so completion is reported only
					// when both streams are done: with totalMs 10,000 a value of 10,000 becomes
					// 9,999.
					long cvt = lastWrittenTimeUs / 1000;
					if(cvt >= totalMs){
						cvt = totalMs - 1;
					}
					listener.onProgress((int) cvt, totalMs);
				}
			}
		}catch(Exception e){
			// Appends both buffer infos so a muxer failure shows the last audio and video sample
			// state.
			String msg = "Hardware Muxer" + e.getMessage();
			if(abufferInfo != null){
				msg += "/A?" + abufferInfo.presentationTimeUs + "/" + abufferInfo.offset + "/" +abufferInfo.size + "/" + abufferInfo.flags;
			}
			if(vbufferInfo != null){
				msg += "/V?" + vbufferInfo.presentationTimeUs + "/" + vbufferInfo.offset + "/" + vbufferInfo.size + "/" + vbufferInfo.flags;
			}
			throw new Exception(msg);
		}finally{
			// The output is kept only when both streams finished; a cancelled or failed run
			// deletes it.
			release(!allDone);
		}
		return allDone;
	}

}
