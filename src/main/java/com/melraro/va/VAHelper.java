/*
 * Runs one audio/video session per VABundle. A start method builds the bundle and registers it in
 * a shared list, and the caller then calls nextStep (or nextStepVodFile) again and again. Each
 * call moves mState one step: request a relay address and token, create the DTC channel, wait for
 * it to connect, then read or send frames. doRead takes frames off the channel and passes video
 * and audio through bounded queues to consumer threads, which decode and play them. For talk and
 * call, a producer thread records and encodes microphone audio into mSendQueue, and doWrite sends
 * it. ByteBuffers are recycled through mFrameCache, and stop() interrupts and joins every
 * registered thread before closing the channel and resetting the bundle.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.Log;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;
import com.melraro.va.libs.VideoDecoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Every method is static and acts on a VABundle passed in. Apart from constants, the only static
 * state is sRendingBundles, which lets bundles for the same device and resource share one
 * Mp4Recorder.
 */
public class VAHelper {
	
	/**
	 * resource type, for gps
	 */
	public final static String RES_GPS = "GPS";
	/**
	 * resource type, for input video
	 */
	public final static String RES_IV = "IV";
	/**
	 * resource type, for input audio
	 */
	public final static String RES_IA = "IA";
	/**
	 * resource type, for output audio
	 */
	public final static String RES_OA = "OA";
	
	/**
	 * Key under which doRead puts the parsed MCHelper.GPSDataInfo into the Bundle sent with
	 * ERROR_GPS_GOTTEN.
	 */
	public final static String KEY_GPS_DATA_INFO="key_gps_data_info";
	
	/**
	 * scale mode:fit the view's width
	 */
	static public final byte SCALE_MODE_FIX_WIDTH = 0;
	/**
	 * scale mode:fit the view's height
	 */
	static public final byte SCALE_MODE_FIX_HEIGHT = 1;
	/**
	 * scale mode:fill the view,without any distory, area exceeded may be cropped
	 */
	static public final byte SCALE_MODE_FILL_WINDOW = 2;
	
	/**
	 * stream frame from real time stream
	 */
	static public final byte STREAM_TYPE_REALTIME = 0;
	/**
	 * stream frame from transcode stream
	 */
	static public final byte STREAM_TYPE_TRANSCODE = 1;
	
	/**
	 * next step : no nothing
	 * <br/>
	 * next state : request token
	 */
	static public final int STEP_BEGIN = 0;
	/**
	 * next step : gotten token, create the dtc channel
	 * <br/>
	 * next state : dtc established
	 */
	static public final int STEP_TOKEN_GOTTEN = 1;
	/**
	 * next step : dtc created, wait for established
	 * <br/>
	 * next state : dtc established, wait for gotten the first frame
	 */
	static public final int STEP_DTC_CREATED = 2;
	/**
	 * next step : dtc established, wait for gotten the first key frame, then create the decoder
	 * <br/>
	 * next state : gotten the first key frame, wait for the decoder ready
	 */
	static public final int STEP_DTC_ESTABLISHED = 3;
	/**
	 * next step : the first key frame gotten, wait for the decoder ready , and start rendering
	 * <br/>
	 * no next state
	 */
	static public final int STEP_KEY_FRAME_GOTTEN = 4;
	/**
	 * next step : start rendering
	 * <br/>
	 * reusing the value of KEY_FRAME_GOTTEN
	 */
	static public final int STEP_KEY_REND_BEGIN = 4;
	/**
	 * the remote stream reached the end
	 */
	static public final int STEP_EOS = 4;
	
	/**
	 * <i><code>0</code></i><br/>
	 * GPS gotten
	 * <br/>
	 * the extra field:<br/>
	 * <table border="1">
		<thead><tr><td>TYPE</td><td>FIELD NAME</td><td>DESC</td></tr></thead>
		<tbody>
		<tr><td>GPSDataInfo</td><td>KEY_GPS_DATA_INFO</td><td>the detail info of the locate data</td></tr>
		</tbody>
	   </table>
	 */
	static public final int ERROR_GPS_GOTTEN = 0;
	/**
	 * <i><code>0</code></i>
	 * audio playback or recording started
	 */
	static public final int ERROR_AUDIO_INIT_SUCCESS = 0;
	/**
	 * <i><code>1</code></i>
	 * Failed to start audio recording
	 */
	static public final int ERROR_START_RECORDING = 1;
	/**
	 * <i><code>2</code></i>
	 * Failed to start audio track
	 */
	static public final int ERROR_START_AUDIO_TRACK = 2;
	/**
	 * <i><code>3</code></i>
	 * video size changed
	 */
	static public final int ERROR_VIDEO_SIZE_CHANGED = 3;
	/**
	 * <i><code>4</code></i>
	 * lost audio focus, the audio playback is paused
	 */
	static public final int ERROR_LOST_AUDIO_FOCUS = 4;
	/**
	 * <i><code>5</code></i>
	 * take a picture success.
	 * <br/>
	 * the extra field:<br/>
	 * <table border="1">
		<thead><tr><td>TYPE</td><td>FIELD NAME</td><td>DESC</td></tr></thead>
		<tbody>
		<tr><td>String</td><td>EXTRA_PICTURE_PATH</td><td>where the picture saved</td></tr>
		</tbody>
	   </table>
	 */
	static public final int ERRRO_TAKE_PICTURE_DONE = 5;
	/**
	 * <i><code>6</code></i>
	 * the audio energe of the playback is zero now
	 */
	static public final int ERROR_AUDIO_ENERGY_ZERO = 6;
	/**
	 * <i><code>7</code></i>
	 * audio energe not ZERO any more
	 */
	static public final int ERROR_AUDIO_ENERGY_NOT_ZERO = 7;
	/**
	 * <i><code>8</code></i>
	 * successfully gain audio focus	
	 */
	static public final int ERROR_GAIN_AUDIO_FOCUS = 8;
	/**
	 * <i><code>9</code></i>
	 * the first i-frame had displayed
	 */
	static public final int ERROR_VIDEO_DISPLAYED = 9;
	/**
	 * <i><code>10</code></i>
	 * Media codec play error<br/><br/>
	 * the extra field:<br/>
	 * <table border="1">
		<thead><tr><td>TYPE</td><td>FIELD NAME</td><td>DESC</td></tr></thead>
		<tbody>
		<tr><td>String</td><td>EXTRA_CRASH_MSG_DETAIL</td><td>crash detail info</td></tr>
		</tbody>
	   </table>
	 */
	static public final int ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR = 10;
	/**
	 * <i><code>11</code></i>
	 * play error, unknow the decode fault<br/><br/>
	 * the extra field:<br/>
	 * <table border="1">
		<thead><tr><td>TYPE</td><td>FIELD NAME</td><td>DESC</td></tr></thead>
		<tbody>
		<tr><td>String</td><td>EXTRA_CRASH_MSG_DETAIL</td><td>crash detail info</td></tr>
		</tbody>
	   </table>
	 */
	static public final int ERROR_PLAY_VIDEO_UNKNOWN_ERROR = 11;
	
	/**
	 * <i><code>12</code></i>
	 * the server does not supply any audio decoders, or specify audio way with a decoder we can't support.
	 */
	static public final int ERROR_UNKONW_DECODER = 12;
	
	/**
	 * Integer division gives 33333 microseconds, one frame period at 30 fps. It is the initial and
	 * reset value of VABundle.mLeastFrameIntervalUs.
	 */
	public final static long LEAST_FRAME_INTERVAL = 1000000/30;//microseconds
	
	/**
	 * 100 ms expressed in microseconds. It is the default for "video-delay", the backlog that
	 * fixSleepTime treats as neutral (a multiplier of exactly 1).
	 */
	private final static int DEFAULT_DELAY_VALUE = 100000;//microseconds
	
	private final static int FRAME_STORAGE_HEAD_LENGTH = 12;
	
	/**
	 * Used for the MediaFormat and for createDecoderByType. H.265 streams never reach MediaCodec,
	 * because isMediaCodecAvailable rejects bundles with mIsH265 set.
	 */
	private final static String MIME_TYPE = "video/avc";
	
	/**
	 * Turns the informational log lines throughout the class on or off.
	 */
	private final static boolean VERBOSE = true;
	
	/**
	 * String
	 * the exception info detail
	 */
	public final static String EXTRA_CRASH_MSG_DETAIL = "extra-crash-msg";
	/**
	 * String
	 * the picture path in the storge, for picture taking
	 */
	public final static String EXTRA_PICTURE_PATH = "extra-picture-path";
	/**
	 * boolean , in bundle
	 * 
	 */
	public final static String EXTRA_IS_ASSOCIATED_AUDIO = "extra-is-associated-audio";

	
	private final static String TAG = "VAHelper";

	/**
	 * The thread type values are keys into VABundle.mThreads, and SparseArray.put replaces the
	 * entry, so at most one thread of each type is registered per bundle. The AUDIO_FRAMEALG
	 * values are stored in mAudioEncFlag.
	 */
	private final static int 
	THREAD_TYPE_CONSUMER_VIDEO = 0, 
	THREAD_TYPE_CONSUMER_AUDIO = 1, 
	THREAD_TYPE_PRODUCER_VIDIEO = 2,
	THREAD_TYPE_PRODUCER_AUDIO = 3,
	
	AUDIO_FRAMEALG_ADPCM = 1, 
	AUDIO_FRAMEALG_AMR = 5,
	
	ENC_DATA_LEN = 1024
	;
	
	/**
	 * Playback is on for flag values of 2 and above. Sending captured audio, in the producer and
	 * in doWrite, happens only for 1 or values above 2. So 1 means send only, 2 means play only,
	 * and 3 or more means both.
	 */
	public static boolean isAudioEnabled(VABundle ab) {
		return ab.mAudioEnableFlag >= 2;
	}
	
	/**
	 * Reflects the last focus result, written by enableAudio and by the audio consumer's focus
	 * listener.
	 */
	public static boolean isAudioFocused(VABundle ab){
		return ab.mAudioFocused;
	}
	
	/**
	 * doWrite reads and clears this flag on its next call. It then sends one empty frame and
	 * leaves any queued audio for later calls.
	 */
	public static void postEmptyPackage(VABundle ab) {
		ab.mPostEmptyPackage = true;
	}

	/**
	 * mRR is cleared before sending, so at most one video error reaches the receiver, and every
	 * later notification for this bundle is dropped too. The error code depends on the top stack
	 * frame. An exception thrown directly from a MediaCodec method has "android.media.MediaCodec"
	 * as its class and gives ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR; any other gives
	 * ERROR_PLAY_VIDEO_UNKNOWN_ERROR. A throwable with an empty stack trace sends nothing, but
	 * still clears the receiver.
	 */
	public static void reportVideoError(VABundle bundle, Throwable ex) {
		ResultReceiver rr = bundle.mRR;
		if (null != rr) {
			bundle.mRR = null;
			StackTraceElement[] trace = ex.getStackTrace();
			if (trace != null && trace.length > 0) {
				StackTraceElement top = trace[0];
				StringBuffer sb = new StringBuffer();
				// The same trace text goes into the EXTRA_CRASH_MSG_DETAIL string and, through the
				// next call, to standard error.
				printStackTrace(ex, sb, "");
				ex.printStackTrace();
				Bundle data = new Bundle();
				data.putString(EXTRA_CRASH_MSG_DETAIL, sb.toString());
				// errors raised directly inside MediaCodec get their own code
				if ("android.media.MediaCodec".equals(top.getClassName())) {
					rr.send(ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR, data);
				} else {
					rr.send(ERROR_PLAY_VIDEO_UNKNOWN_ERROR, data);
				}
			}
		}
	}

	/**
	 * Writes the throwable's toString on one line, then one "\tat frame" line per stack element,
	 * each prefixed with indent. An IOException from the Appendable is only printed; a
	 * StringBuffer target does not throw one.
	 */
	private static void printStackTrace(Throwable ex, Appendable err, String indent) {
		try {
			err.append(String.valueOf(ex));
			err.append("\n");
			StackTraceElement[] stack = ex.getStackTrace();
			if (stack != null) {
				int duplicates = 0;
				for (int i = 0; i < stack.length - duplicates; i++) {
					err.append(indent);
					err.append("\tat ");
					err.append(stack[i].toString());
					err.append("\n");
				}
				if (duplicates > 0) {
					err.append(indent);
					err.append("\t... ");
					err.append(Integer.toString(duplicates));
					err.append(" more\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fallback decoder used by the video consumer when MediaCodec cannot be used or fails during
	 * playback. It wraps the inherited decoder_create/decoder_decode/decoder_close calls, and it
	 * keeps one output array and one size array that are reused for every frame.
	 */
	static class VideoDecoderLite extends VideoDecoder {
		
		private Object surface;
		private byte[] mImageBufferReuse;
		private int[] mSize;
		
		/**
		 * A null surface throws before anything is created. The output array holds two bytes per
		 * pixel, the layout hwSnapshot copies into an RGB_565 bitmap; for example 1280x720 gives
		 * 1,843,200 bytes.
		 */
		private void create(int width, int height, Object surface) {
			if (null == surface)
				throw new NullPointerException("surface is null!");
			this.surface = surface;
			decoder_create(width, height, surface);
			mImageBufferReuse = new byte[width * height * 2];
			mSize = new int[2];
		}
		
		private void close(){
			
			decoder_close();
			
		}
		
		/**
		 * Copies the frame slice, output array and codec flag into a reusable parameter block.
		 * Only a non-negative result writes the decoded width and height back into size[0] and
		 * size[1]; on failure size keeps its previous values.
		 */
		protected int decodeFrame(Frame in, byte[] out, int[] size) {
			DecodeParam param = createReusableParam();
			param.buffer = in.data;
			param.offset = in.offset;
			param.length = in.length;
			param.imgRGB = out;
			param.out_offset = 0;
			param.out_length = out.length;
			param.width = in.width;
			param.height = in.height; 
			param.h265 = in.h265;
			
			int nRet = decoder_decode(param);
			
			if (nRet >= 0) { 
				size[0] = param.width;
				size[1] = param.height;
			}

			return nRet;
		}
		
		/**
		 * decode a frame for display on the decoder's surface.
		 */
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		protected void decodeAndSnapAndDisplay(Frame in, VABundle bundle) {
			// The return code and decoded size are not used here. Any exception is logged, along
			// with whether the frame and buffer were null, and then rethrown to the consumer loop.
			try {
				decodeFrame(in, mImageBufferReuse, mSize);
			} catch (Exception e) {
				Log.println(e);
				Log.w(TAG, String.format("frame:%s,nImageBufferReuse:%s",
						String.valueOf(in == null),
						String.valueOf(mImageBufferReuse == null)));
				throw e;
			}
		}

	}

	/**
	 * Holds all state for one session. The caller thread writes it in nextStep, and consumer and
	 * producer threads read and write it concurrently; the fields that cross threads without
	 * locking are volatile.
	 */
	public static class VABundle {
		/**
		 * Cleared by "forbid-hw-on-video". Together with mIsH265 it decides whether MediaCodec is
		 * tried.
		 */
		private boolean mHWDecode = true;
		/**
		 * A TSRenderView, TextureView or SurfaceView, depending on the caller. getSurface casts it
		 * to TSRenderView, and the fallback decoder treats anything that is not a TSTextureView as
		 * a SurfaceView.
		 */
		private Object mVideoRender;
		/**
		 * An AudioTrack. If it is null when the audio consumer starts, the consumer creates one,
		 * and it sets the field back to null when it exits.
		 */
		private Object mAudioRender;
		/**
		 * Non-null means a stored file is being played or downloaded rather than a live resource.
		 * It switches the request type, the pacing and the progress handling.
		 */
		private StoredFileInfo mSfi;
		private String mPuid;
		private int mResIdx;
		private String mResType;
		private Context mContext;
		private DTC mDTC;
		private TSChannel mChannel;
		/**
		 * One of the STEP_ values. nextStep only ever increments it, and stop() resets it to 0.
		 */
		private byte mState;
		private String mIP;
		private int mPort;
		private String mToken;
		/**
		 * Filled by every recvFrame call with type, key flag, size, timestamp and frame number. It
		 * is created only once the channel is established.
		 */
		private DTC.FrameInfo mFrameInfo;
		/**
		 * Pool of at most 20 reusable ByteBuffers. When the pool is full, offer drops the extra
		 * buffer; when it is empty, poll returns null and callers allocate a new one. doReadVod
		 * instead keeps one large buffer at the head and reuses it in place.
		 */
		private ArrayBlockingQueue<ByteBuffer> mFrameCache = new ArrayBlockingQueue<>(20);
				
		/**
		 * Carries frames from doRead to the consumer threads. Once 40 frames are queued, put
		 * blocks the reading thread until a consumer takes one.
		 */
		private ArrayBlockingQueue<Frame> mVideoFrameQueue = new ArrayBlockingQueue<>(40);
		private ArrayBlockingQueue<Frame> mAudioFrameQueue = new ArrayBlockingQueue<>(40);
		
		/**
		 * Encoded microphone frames from the producer waiting for doWrite. When 10 are pending,
		 * offer drops the new frame.
		 */
		private ArrayBlockingQueue<ByteBuffer> mSendQueue = new ArrayBlockingQueue<>(10);
		/**
		 * Filled in nextStep for talk and call. The producer uses only its first entry to choose
		 * the encoder settings.
		 */
		private ArrayList<String> mSupportedAudioDecoders;
		
		/**
		 * Set when the channel reports the end of the stream. The video consumer sees it and
		 * stops.
		 */
		private boolean mEndFlagReceived;
		
		/**
		 * Registry of running threads, keyed by thread type and locked by synchronizing on itself.
		 * A consumer or producer keeps looping only while it is still registered
		 * (shouldConsumerContinue), so removing an entry is how a thread is told to stop.
		 */
		private final SparseArray<Thread> mThreads = new SparseArray<>();
		/**
		 * Path of a pending snapshot. While it is set, postSnap ignores new requests; hwSnapshot
		 * clears it once a picture is saved or a decode error occurs.
		 */
		private String mSnapPath;
		/**
		 * 0 means receive only, 1 means a call (send only, see startCall) and 2 means talk (send,
		 * then receive, see startTalk).
		 */
		private byte mTalk;
		private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
		/**
		 * Timestamp, in microseconds, of the newest video frame received. The consumers subtract
		 * the frame being shown from it to measure the backlog.
		 */
		private volatile long mLastQueuedTimeUs = 0;
		/**
		 * -1 until the first frame arrives. After that it holds the previous frame number so gaps
		 * can be logged.
		 */
		private int mCurrentFrameNO = -1;
		private byte mScaleMode = VAHelper.SCALE_MODE_FIX_HEIGHT;
		private boolean mIgnoreEnergy = true;
		/**
		 * Set by the audio producer from the first supported decoder name.
		 */
		private byte mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
		/**
		 * Read without locking by the consumers, the producer and doWrite, hence volatile. See
		 * isAudioEnabled for the meaning of each value.
		 */
		private volatile int mAudioEnableFlag = 2;
		/**
		 * For live streams only, subtracted from every inter-frame interval in the MediaCodec
		 * pacing.
		 */
		private volatile long mRTFixTimeUs = 0;
		/**
		 * Exists only for talk and call. Its frame type is 2, and doWrite increments its frame
		 * number on every send attempt.
		 */
		private DTC.FrameInfo mSendFrameInfo;
		/**
		 * -1 means doCallback has not yet fixed the progress baseline; afterwards it holds the
		 * last progress value reported.
		 */
		private long mLastProgressChange = -1;
		/**
		 * -1 until doCallback's first call. Until then the consumers do not update mSfi.mProgress.
		 */
		private long mTimeStampOffset = -1;
		private OnProgressChangedListener mProgressChangedListener;
		private int mStreamId = 0;
		private int mFixedPort = 0;
		private byte mStreamType;
		
		private ResultReceiver mRR;
		/**
		 * Target backlog passed to fixSleepTime. stop() sets it to 0, not back to the default.
		 */
		private long mVideoDelayTimeUS = DEFAULT_DELAY_VALUE;
		private boolean mPushBlankBuffersOnStop;
		protected boolean mPaused = false;
		protected float mSpeed = 1.0f;
		private int mVideoWidth;
		private int mVideoHeight;
		private long mLastStatusTimeStampMills;
		/**
		 * Set only while the fallback decoder is running. hwSnapshot uses it to decode a key frame
		 * into a bitmap.
		 */
		private VideoDecoderLite mDecoder;
		/**
		 * May be the same recorder object shared by several bundles with the same puid and
		 * resource index. Only the bundle set as owner closes it.
		 */
		private Mp4Recorder mMp4;
		private boolean mStartStreamPullMode;
		private String mFixedIP, mFixedToken, mCodecName = null, mPrivatePassword;
		/**
		 * When set, decoded playback is fed to analyzeReverseStream and captured audio to
		 * processStream.
		 */
		private QXAPM mAPM;
		public long mDTCConnectTimeOutMills = 10*1000;
		/**
		 * true if the stream is H.265
		 */
		private boolean mIsH265;
		/**
		 * whether the last audio frame had zero energy
		 */
		private boolean mPreviewEnergyZero = false;
		private SurfaceHolder.Callback mSurfaceCallback;
		/**
		 * Created by the audio consumer. enableAudio reuses it to request focus again.
		 */
		private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
		private boolean mAudioFocused = true;
		/**
		 * Non-null while a media scan is connecting or running. saveBitmapInFile starts no new
		 * scan during that time.
		 */
		private MediaScannerConnection mScanner;
		private long mLastCallbackMillis = 0;
		/**
		 * When true, the video consumer releases its MediaCodec on an AsyncTask thread instead of
		 * on its own thread.
		 */
		private boolean asyncReleaseCodec = false ;
		private volatile boolean mPostEmptyPackage;

	}

	/**
	 * Called by doCallback with offset equal to the stored file's begin time plus its offset, or 0
	 * for live streams. Duration is the file's end minus begin, or -1 for live, and finished is
	 * passed as false.
	 */
	public interface OnProgressChangedListener {
		void onProgressChanged(long offset, long progress, long duration, boolean finished);
	}
	
	/**
	 * Combines the channel counters as mTotalMByte*1024 + mTotalKByte; for example 3 and 200 give
	 * 3272. Returns 0 when there is no channel or getChnInfo fails.
	 */
	public static long getReceivedBytes(VABundle bundle){
		DTC dtc = bundle.mDTC;
		if(null!=dtc){
			DTC.ChannelInfo channelInfo = new DTC.ChannelInfo();
			int r = dtc.getChnInfo(channelInfo);
			if(r==0){
				return channelInfo.mTotalMByte*1024l + channelInfo.mTotalKByte;
			}
		}
		return 0;
	}

	/**
	 * Every bundle between its start method and stop(). Access is locked by synchronizing on the
	 * list itself.
	 */
	private static ArrayList<VABundle> sRendingBundles;

	static {
		sRendingBundles = new ArrayList<VABundle>();
	}

	/** apply the stream params to the bundle */
	public static void setBundleParams(VABundle b,StreamParam p){
		// Keys that are absent keep the defaults shown, or the current value for the connect
		// timeout. The string and parcelable keys become null when absent.
		b.mRTFixTimeUs = p.getInteger("video-fixed-time", 0);
		b.mScaleMode = (byte) p.getInteger("scall-mode", SCALE_MODE_FIX_HEIGHT);
		b.mStreamType = (byte) p.getInteger("stream-type", STREAM_TYPE_REALTIME);
		// The value is narrowed to a byte, so a value above 127 wraps; for example 200 becomes
		// -56.
		b.mStreamId = (byte)p.getInteger("stream-id", 0);
		b.mFixedIP = p.getString("fixed-address");
		b.mFixedPort = p.getInteger("fixed-port", 0);
		b.mAudioEnableFlag = p.getInteger("audio-enable", 2);
		b.mVideoDelayTimeUS = p.getInteger("video-delay", DEFAULT_DELAY_VALUE);
		b.mStartStreamPullMode = p.getBoolean("start-stream-pull-mode", false);
		b.mDTCConnectTimeOutMills = p.getLong("dtc-connect-timeout", b.mDTCConnectTimeOutMills);
		b.mPushBlankBuffersOnStop = p.getBoolean("push-blank-buffers-on-stop", false);
		b.mPrivatePassword = p.getString("private-password");
		
		b.mFixedToken = p.getString("fixed-token");
		b.mRR = ((ResultReceiver) p.getParcelable("result-receiver"));
		b.mHWDecode = !p.getBoolean("forbid-hw-on-video", false);
		b.mIgnoreEnergy = p.getBoolean("ignore_energy", true);
		b.mAPM = (QXAPM)p.getParcelable("key-parcel-apm");
		b.asyncReleaseCodec = p.getBoolean("async-release-codec",false);
		b.mCodecName = p.getString("key-codec-name");
		// With a fixed token the bundle skips the token request. nextStep starts at
		// STEP_TOKEN_GOTTEN and creates the channel directly with the fixed address and port.
		if(!TextUtils.isEmpty(b.mFixedToken)){
			b.mIP = b.mFixedIP;
			b.mPort = b.mFixedPort;
			b.mToken = b.mFixedToken;
			b.mState = STEP_TOKEN_GOTTEN;
		}
	}
	
	/**
	 * Returns the recorder's open result. Only on success is the recorder attached to this bundle,
	 * shared with other registered bundles for the same puid and resource index that have none,
	 * and a key frame requested from the device.
	 */
	public static int startRecord(VABundle ab,String path){
		Mp4Recorder rec = new Mp4Recorder();
		int ret = rec.open(path);

		if (0 == ret) {
			ab.mMp4 = rec;
			rec.setOwner(ab);

			// share the recorder with the other bundles playing the same resource
			synchronized (sRendingBundles) {
				for (VABundle bundle : sRendingBundles) {
					if (bundle != ab && null != ab.mPuid && ab.mPuid.equals(bundle.mPuid)
							&& ab.mResIdx == bundle.mResIdx) {
						if (null == bundle.mMp4) {
							bundle.mMp4 = rec;
						}
					}
				}
			}
			TSChannel tsc;
			if (null != (tsc = ab.mChannel) && !TextUtils.isEmpty(ab.mPuid)) {
				requestIFrame(tsc,
					new MCHelper.ResInfo(ab.mPuid, ab.mResType, ab.mResIdx),
					ab.mStreamId);
			}
		}
		return ret;
	}
	
	public static void setOnProgressChangedListener(VABundle ab,OnProgressChangedListener listener){
		ab.mProgressChangedListener = listener;
	}
	
	/**
	 * At level 40 and above the reusable buffer pool is emptied; lower levels are only logged.
	 */
	public static void trimMemery(VABundle ab, int level) {
		if (level >= 60/*empty*/) {
			ab.mFrameCache.clear();	
		} else if(level >= 40/*background*/){ 
			ab.mFrameCache.clear();
		}
		Log.w(TAG, String.format("perform trim memory on level:" + level));
	}
	
	public static void	stopRecord(VABundle ab){
		// Locks on the bundle, as doRead does while writing frames, so the recorder is not closed
		// in the middle of a write. A bundle that does not own the recorder only detaches itself;
		// the owner closes it and detaches it from every registered bundle.
		synchronized (ab) {
			Mp4Recorder rec = ab.mMp4;
			if (null != rec) {
				ab.mMp4 = null;
				if (rec.getOwner() == ab) {
					rec.close();
					rec.setOwner(null);

					synchronized (sRendingBundles) {
						for (VABundle bundle : sRendingBundles) {
							if (bundle.mMp4 == rec) {
								bundle.mMp4 = null;
							}

						}
					}
				}
			}
		}
	}
	
	/**
	 * take a snapshot of the stream. A TextureView is captured at once, otherwise the path is kept and a key frame is requested.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void postSnap(VABundle ab,String path) {
		// Only one snapshot can be pending, and nothing happens without a video render. A
		// TextureView of known size is captured and saved at once. Otherwise, or if that capture
		// throws, the path is stored and a key frame is requested, and doRead calls hwSnapshot
		// when the next key frame arrives.
		if (!TextUtils.isEmpty(ab.mSnapPath)) {
			Log.w(TAG, String.format("old snapshot path is not null:%s", ab.mSnapPath));
		} else {
			if (null != ab.mVideoRender) {
				boolean needReq = true;
				if (ab.mVideoRender instanceof TextureView && ab.mVideoWidth > 0 && ab.mVideoHeight > 0) {
					TextureView tv = (TextureView) ab.mVideoRender;
					try {
						Bitmap bitmap = Bitmap.createBitmap(ab.mVideoWidth, ab.mVideoHeight, Bitmap.Config.ARGB_8888);
						tv.getBitmap(bitmap);
						saveBitmapInFile(ab, path, bitmap);
						bitmap.recycle();
						bitmap = null;
						ResultReceiver rr = ab.mRR;
						if (null != rr) {
							Bundle b = new Bundle();
							b.putString(EXTRA_PICTURE_PATH, path);
							rr.send(ERRRO_TAKE_PICTURE_DONE, b);
						}
						needReq = false;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						if (VERBOSE)
							Log.println(e);
					} catch (IllegalStateException e) {
						e.printStackTrace();
						if (VERBOSE)
							Log.println(e);
					}
				}
				if (needReq) {
					ab.mSnapPath = path;
					TSChannel tsc;
					if (null != (tsc = ab.mChannel)) {

						requestIFrame(tsc, new MCHelper.ResInfo(ab.mPuid, ab.mResType, ab.mResIdx), ab.mStreamId);

					}
				}
			}
		}
	}
	

	/**
	 * The flag is always stored, and the audio consumer reads it for every frame. The AudioTrack
	 * is touched only when one exists. A value of 2 or more resumes playback, re-requesting focus
	 * if a listener exists; a lower value pauses it.
	 */
	public static void enableAudio(VABundle ab,int enableFlag){
		ab.mAudioEnableFlag = enableFlag;
		AudioTrack at = getAudioTrack(ab);
		if (null != at) {
			if (enableFlag >= 2) {
				AudioManager am = (AudioManager) ab.mContext
						.getSystemService(android.content.Context.AUDIO_SERVICE);
				AudioManager.OnAudioFocusChangeListener listener;
				if ((listener = ab.mOnAudioFocusChangeListener) != null) {
					int result = am.requestAudioFocus(listener,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						// Flushing before play discards data written while paused, so stale audio
						// is not played back.
						at.flush();
						at.play();
						ResultReceiver rr;
						if (null != (rr = ab.mRR)) {
							rr.send(ERROR_GAIN_AUDIO_FOCUS, null);
						}
						ab.mAudioFocused = true;
					} else {
						ab.mAudioFocused = false;
					}
				} else {
					if (at.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
						at.flush();
						at.play();
					}
				}
			} else {
				if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					at.pause();
				}
			}

		}

	}
	
	/**
	 * Compares by thread identity under the registry lock. stop(), and the video-size change in
	 * doRead, remove entries, and that ends the loops that call this.
	 */
	private static boolean shouldConsumerContinue(VABundle ab) {
		boolean b = false;
		synchronized (ab.mThreads) {
			b = ab.mThreads.indexOfValue(Thread.currentThread()) != -1;
		}
		return b;
	}
	
	/**
	 * resType RES_IV sets the video render and RES_IA the audio render; any other type keeps
	 * render unused. puid must not be null, because it is compared with equals. If a registered
	 * bundle for the same puid and index is recording, the new bundle writes into the same
	 * recorder.
	 */
	public static VABundle start(Context context,Object render,String puid,String resType,int resIdx,TSChannel mc,StreamParam p){
		
		VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		if (resType.equals(RES_IV)) {
			bundle.mVideoRender = render;
		} else if (resType.equals(RES_IA)) {
			bundle.mAudioRender = render;
		}
		
		bundle.mChannel = mc;
		bundle.mPuid = puid;
		bundle.mResType = resType;
		bundle.mResIdx = resIdx;
		
		if(null!=p){
			setBundleParams(bundle, p);
		}
		
		synchronized (sRendingBundles) {
			for (VABundle bdl : sRendingBundles) {
				if (puid.equals(bdl.mPuid) && resIdx == bdl.mResIdx) {
					if (null != bdl.mMp4) {
						bundle.mMp4 = bdl.mMp4;
					}
				}
			}
			sRendingBundles.add(bundle);
		}
		
		return bundle;
	}

	/**
	 * Must be called from a thread other than this bundle's consumer and producer threads, because
	 * it joins each of them. The registry is copied and cleared under its lock first, so the loops
	 * see they are no longer registered. interrupt() then wakes any that are blocked in take,
	 * sleep or join. join is retried when interrupted, so the channel closes only after every
	 * thread has exited.
	 */
	public static void stop(VABundle ab) throws InterruptedException {

		if (VERBOSE)
			Log.i(TAG, String.format("stop stream : %s", ab.mResType));
		ArrayList<Thread> threads = new ArrayList<Thread>();
		synchronized (ab.mThreads) {
			for (int i = 0; i < ab.mThreads.size(); ++i) {
				threads.add(ab.mThreads.valueAt(i));
			}
			ab.mThreads.clear();
		}

		/**
		 * 给所有线程设置中断标志位
		 */
		for (Thread t : threads) {
			if (null != t) {
				t.interrupt();
			}
		}

		for (Thread t : threads) {
			while (true) {
				try {
					t.join();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		DTC dtc = ab.mDTC;
		if (null != dtc) {
			dtc.close();
			ab.mDTC = null;
		}
		// Resets the session fields so the bundle no longer refers to the context, renders,
		// channel or frames. mRR and mSfi are kept.
		ab.mFrameCache.clear();
		
		ab.mVideoFrameQueue.clear();
		ab.mAudioFrameQueue.clear();
		
		ab.mPuid = null;
		ab.mResType = null;
		ab.mFrameInfo = null;
		
		ab.mContext = null;
		ab.mVideoRender = null;
		ab.mAudioRender = null;
		ab.mState = 0;
		ab.mIP = null;
		ab.mToken = null;
		ab.mCurrentFrameNO = -1;
		ab.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
		ab.mEndFlagReceived = false;
		ab.mTalk = 0;
		ab.mAudioEnableFlag = 2;
		ab.mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
		ab.mVideoWidth = ab.mVideoHeight = 0;
		ab.mDecoder = null;
		ab.mLastQueuedTimeUs = 0;
		ab.mRTFixTimeUs = 0;
		ab.mLastProgressChange = -1;
		ab.mTimeStampOffset = -1;
		ab.mProgressChangedListener = null;
		ab.mVideoDelayTimeUS = 0;
		ab.mLastCallbackMillis = 0;
		synchronized (sRendingBundles) {
			if (!sRendingBundles.remove(ab)) {
				if (VERBOSE) {
					Log.println(String.format("bundle not successfully removed!"));
				}
			}
		}
		
		// Runs after removal from the shared list. If this bundle owned the recorder, it is closed
		// and cleared from every bundle still registered.
		stopRecord(ab);
	}

	/**
	 * Sends a C_IV_StartKeyFrame control for the resource and stream without waiting for a reply.
	 * IO and XML errors are only printed.
	 */
	private static void requestIFrame(TSChannel mc, MCHelper.ResInfo ri,int stream) {
		try {
			Element element = MCHelper.generateCommonCTLRoot(mc, "C_IV_StartKeyFrame", ri,stream);
			MCHelper.requestNoResp(element, (byte) -55,
					ri.getPuid(), mc);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Playback of a stored file. The render is always used as the video render, and a TSRenderView
	 * receives the configured scale mode unless that mode is SCALE_MODE_FIX_WIDTH. Unlike live
	 * start, no recorder is inherited.
	 */
	public static VABundle start(Context context,Object render,StoredFileInfo sfi,TSChannel mc,StreamParam p){
		VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		bundle.mVideoRender = render;
		bundle.mChannel = mc;
		bundle.mSfi = sfi;
		if(null!=p){
			setBundleParams(bundle, p);
		}
		if (bundle.mScaleMode != SCALE_MODE_FIX_WIDTH) {
			if (render instanceof TSRenderView) {
				TSRenderView renderView = (TSRenderView) render;
				renderView.setScaleMode(bundle.mScaleMode);
			}
		}
		synchronized (sRendingBundles) {
			sRendingBundles.add(bundle);
		}
		return bundle;
	}

	/**
	 * mTalk 2 makes nextStep send captured audio and then read incoming frames on each call.
	 */
	public static VABundle startTalk(Context context,String puid,String resType,int resIdx,TSChannel mc,StreamParam p){
		VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		bundle.mChannel = mc;
		bundle.mPuid = puid;
		bundle.mResType = resType;
		bundle.mResIdx = resIdx;
		bundle.mTalk = 2;
		if(null!=p){
			setBundleParams(bundle, p);
		}
		synchronized (sRendingBundles) {
			sRendingBundles.add(bundle);
		}
		return bundle;
	}

	/**
	 * mTalk 1 makes nextStep only send captured audio.
	 */
	public static VABundle startCall(Context context,String puid,String resType,int resIdx,TSChannel mc,StreamParam p){
		VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		bundle.mChannel = mc;
		bundle.mPuid = puid;
		bundle.mResType = resType;
		bundle.mResIdx = resIdx;
		
		bundle.mTalk = 1;
		
		if(null!=p){
			setBundleParams(bundle, p);
		}
		
		synchronized (sRendingBundles) {
			sRendingBundles.add(bundle);
		}
		
		return bundle;
	}

	private static void save2file(short[] data){
	}


	/**
	 * Callers rely on mVideoRender being a TSRenderView or null.
	 */
	private static TSRenderView getSurface(VABundle bundle){
		return (TSRenderView)bundle.mVideoRender;
	}

	/**
	 * Callers rely on mAudioRender being an AudioTrack or null.
	 */
	private static AudioTrack getAudioTrack(VABundle bundle){
		return (AudioTrack)bundle.mAudioRender;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int nextStep(final VABundle bundle) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {


		// Each call performs one step for the current state and returns that step's result; 0
		// means the step succeeded. The caller keeps calling this, and a failed step leaves mState
		// unchanged so the next call retries it.
		int result = 0;
		switch (bundle.mState) {
		case STEP_BEGIN:
			do {
				MCHelper.StreamInfo si = new MCHelper.StreamInfo();
				si.mInPrivatePassword = bundle.mPrivatePassword;
				// 此处，如果请求播放是点播模式，走点播请求。如果请求播放是实时模式，走实时请求

				if (bundle.mSfi != null) {
					// For a cloud file, a token pair is fetched first. Token1 authorizes the file
					// request, and Token2 is kept for the data channel.
					if (bundle.mSfi.mInCloud) {
						bundle.mStartStreamPullMode = false;
						// 先请求一对token，再发start协议
						Bundle b = new Bundle();
						result = MCHelper.requestTokenPair(bundle.mChannel, b);
						if (0 == result) {
							si.mIP = b.getString("IP");
							si.mPort = b.getInt("Port");
							si.mToken = b.getString("Token1");
							result = MCHelper.voidFile(bundle.mChannel,
									bundle.mSfi, si, false);
							if (0 == result) {
								si.mToken = b.getString("Token2");
							}
						}

					} else {
						result = MCHelper.voidFile(bundle.mChannel,
								bundle.mSfi, si, bundle.mStartStreamPullMode);
					}
					if (0 == result) {
						bundle.mSfi.mProgress = 0;
					}
				} else {
					if (bundle.mTalk == 0) {

						int stream = bundle.mStreamId;
						// A transcoded stream is requested only when the stream type is not
						// realtime and the channel is a platform connection; otherwise a realtime
						// stream is requested.
						if(bundle.mStreamType!=STREAM_TYPE_REALTIME&&bundle.mChannel.isPlatform()){//requesting transcoding stream
							
							if(bundle.mStreamType == STREAM_TYPE_TRANSCODE){
								result = MCHelper.startTranscodeStream(bundle.mChannel, new MCHelper.ResInfo(
										bundle.mPuid, bundle.mResType,
										bundle.mResIdx),si,stream);//请求重定向信息（转码流中转地址，中转令牌）
							}else{
								Assert.assertTrue(false);
							}
						}else{
							result = MCHelper.startStream(bundle.mChannel, new MCHelper.ResInfo(
									bundle.mPuid, bundle.mResType,
									bundle.mResIdx),si,bundle.mStartStreamPullMode,stream);//请求重定向信息（实时流中转地址，中转令牌）
						}
					} else if (bundle.mTalk == 1) {
						ArrayList<String> decoders = new ArrayList<>();
						// If the decoder query fails or returns an empty list, ADPCM is assumed,
						// so the producer always gets at least one entry from here.
						if(0 != MCHelper.getAudioDecoders(bundle.mChannel, bundle.mPuid, bundle.mResIdx, decoders)||decoders.isEmpty()){
							decoders.add("ADPCM");
						}
						bundle.mSupportedAudioDecoders = decoders;
						result = MCHelper.startCall(bundle.mChannel,
								new MCHelper.ResInfo(bundle.mPuid, bundle.mResType,
										bundle.mResIdx),si,bundle.mStartStreamPullMode);
					} else {
						ArrayList<String> decoders = new ArrayList<>();
						if(0 != MCHelper.getAudioDecoders(bundle.mChannel, bundle.mPuid, bundle.mResIdx, decoders)||decoders.isEmpty()){
							decoders.add("ADPCM");
						}
						bundle.mSupportedAudioDecoders = decoders;
						result = MCHelper.startTalk(bundle.mChannel,
								new MCHelper.ResInfo(bundle.mPuid, bundle.mResType,
										bundle.mResIdx),si,bundle.mStartStreamPullMode);
					}
				}
				// Fixed address, port and token each override the value returned by the request.
				if (result == 0) {
					bundle.mIP = bundle.mFixedIP==null?si.mIP:bundle.mFixedIP;
					bundle.mPort = bundle.mFixedPort==0?si.mPort:bundle.mFixedPort;
					bundle.mToken = bundle.mFixedToken==null?si.mToken:bundle.mFixedToken;
					// A fixed token must come with a relay address and port in the reply,
					// otherwise this throws.
					if(bundle.mFixedToken!=null&&(si.mIP==null||si.mPort==0)){
						throw new NullPointerException("IP and port should be valid here!");
					}
					bundle.mState++;
					bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					if (VERBOSE)
						Log.i(TAG, "state changed, TOKEN_GOTTEN");
				}
			} while (false);
			break;
		// A new DTC is created on every attempt. On failure the state stays at STEP_TOKEN_GOTTEN,
		// so the next call tries again.
		case STEP_TOKEN_GOTTEN:

			do {
				DTC dtc = new DTC();
				if(VERBOSE) Log.i("VAHelper", "dtc.create " + bundle.mIP + " " + bundle.mPort);
				result = dtc.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "","");
				if (result == 0) {
					bundle.mState++;
					bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					bundle.mDTC = dtc;
					if (VERBOSE)
						Log.i(TAG, "state changed, DTC CREATE");
				}
			} while (false);

			break;
		// Polls the connection. Result 0 means connected and moves to STEP_DTC_ESTABLISHED. Result
		// 4001 leaves the state unchanged and throws once mDTCConnectTimeOutMills has passed since
		// the last state change. Any other result is returned to the caller as is.
		case STEP_DTC_CREATED:

			do {
				DTC dtc = bundle.mDTC;
				result = dtc.getConnectStatus();
				if (result == 0) {
					bundle.mState++;
					bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					if (VERBOSE)
						Log.i(TAG, "state changed, DTC ESTABLISHED");
					bundle.mDTC = dtc;
					bundle.mFrameInfo = new DTC.FrameInfo();
					
					// Sending needs its own frame info, typed 2, which doWrite numbers.
					if (bundle.mTalk!=0) {
						bundle.mSendFrameInfo = new DTC.FrameInfo();
						bundle.mSendFrameInfo.mFrameType = 2;
					}
					
					break;
				} else if(result == 4001){
					long now = SystemClock.elapsedRealtime();
					if(now - bundle.mLastStatusTimeStampMills > bundle.mDTCConnectTimeOutMills){
						throw new TimeoutException("data channel connect timeout!");
					}
				}
			} while (false);

			break;
		// STEP_EOS, STEP_KEY_FRAME_GOTTEN and STEP_KEY_REND_BEGIN all equal 4. So this branch
		// handles state 3 and state 4, and every later call stays here.
		case STEP_DTC_ESTABLISHED:
		case STEP_EOS:
			
			// talk or call: start capturing audio once the channel is up
			if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mTalk != 0) {
				synchronized (bundle.mThreads) {
					Thread t = bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
					if (t == null) {
						createProducer(bundle, THREAD_TYPE_PRODUCER_AUDIO).start();
					}
				}
			}

			// While paused, the channel is only serviced through run(); no frames are read or
			// sent.
			if (bundle.mPaused) {
				DTC dtc = bundle.mDTC;
				result = dtc.run();
			} else {
				if (bundle.mTalk == 0) {
					// receiving frames
					result = doRead(bundle);
				} else if (bundle.mTalk == 1) {
					// sending the captured audio frames
					result = doWrite(bundle);
				} else {
					// sending frame first , then receive frame
					result = doReadWrite(bundle);
				}
			}

			break;

		default:
			break;
		}
		return result;

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int nextStepVodFile(final VABundle bundle) throws InterruptedException,
			ParserConfigurationException, SAXException, IOException, TimeoutException {
		// Same states as nextStep, for stored files only. Without mSfi the first step returns -1
		// and never advances. Once connected, doReadVod records frames and tracks progress but
		// does not decode or play them.
		int result = 0;
		switch (bundle.mState) {
		case STEP_BEGIN:
			do {
				MCHelper.StreamInfo si = new MCHelper.StreamInfo();
				si.mInPrivatePassword = bundle.mPrivatePassword;
				if (bundle.mSfi != null) {
					result = MCHelper.voidFile(bundle.mChannel,bundle.mSfi, si, bundle.mStartStreamPullMode);
					if (0 == result) {
						bundle.mSfi.mProgress = 0;
					}
				} else {
					result = -1;
					break;
				}
				if (result == 0) {
					bundle.mIP = bundle.mFixedIP==null?si.mIP:bundle.mFixedIP;
					bundle.mPort = bundle.mFixedPort==0?si.mPort:bundle.mFixedPort;
					bundle.mToken = bundle.mFixedToken==null?si.mToken:bundle.mFixedToken;
					if(bundle.mFixedToken!=null&&(si.mIP==null||si.mPort==0)){
						throw new NullPointerException("IP and port should be valid here!");
					}
					bundle.mState++;
					bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					if (VERBOSE)
						Log.i(TAG, "state changed, TOKEN_GOTTEN");
				}
			} while (false);
			break;
		case STEP_TOKEN_GOTTEN:

			do {
				DTC dtc = new DTC();
				if(VERBOSE) Log.i("VAHelper", "dtc.create " + bundle.mIP + " " + bundle.mPort);
				result = dtc.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "","");
				if (result == 0) {
					bundle.mState++;
					bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					bundle.mDTC = dtc;
					if (VERBOSE)
						Log.i(TAG, "state changed, DTC CREATE");
				}

			} while (false);
			break;
		case STEP_DTC_CREATED:
			do {
				DTC dtc = bundle.mDTC;
				result = dtc.getConnectStatus();
				if (result == 0) {
					bundle.mState++;
					bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					if (VERBOSE)
						Log.i(TAG, "state changed, DTC ESTABLISHED");
					bundle.mDTC = dtc;
					bundle.mFrameInfo = new DTC.FrameInfo();

					if (bundle.mTalk!=0) {
						bundle.mSendFrameInfo = new DTC.FrameInfo();
						bundle.mSendFrameInfo.mFrameType = 2;
					}

					break;
				} else if(result == 4001){
					long now = SystemClock.elapsedRealtime();
					if(now - bundle.mLastStatusTimeStampMills > bundle.mDTCConnectTimeOutMills){
						throw new TimeoutException("data channel connect timeout!");
					}
				}
			} while (false);
			break;
		case STEP_DTC_ESTABLISHED:
		case STEP_EOS:
			result =  doReadVod(bundle);
			break;
		default:
			break;
		}
		return result;
	}

	public static int playCMD(VABundle bundle,String OptID) throws InterruptedException,
			ParserConfigurationException, SAXException, IOException, TimeoutException {

		// Requires mSfi. The command targets the file's source device under resource type "ST".
		int result = MCHelper.setPlayCMD(bundle.mChannel, bundle.mSfi.mID,OptID,
				new MCHelper.ResInfo(bundle.mSfi.mSrcPuid,"ST",bundle.mSfi.mSrcResIdx));
		return result;
	}

	public static void pause(VABundle ab){
		ab.mPaused = true;
	}

	public static void resume(VABundle ab){
		ab.mPaused  = false;
	}

	public static void setSpeed(VABundle ab,float speed){
		// The video consumers divide sleep times by this value, and the audio consumer decodes
		// only at exactly 1.0.
		ab.mSpeed = speed;
	}

	public static float getSpeed(VABundle ab){
		return ab.mSpeed;
	}

	/**
	 * Reading happens only when the write returned 0 or 4001. Any other write result is returned
	 * without reading.
	 */
	private static int doReadWrite(VABundle bundle) throws InterruptedException, IOException {
		int result;
		result = doWrite(bundle);
		if (result == 0 || result == 4001) {
			result = doRead(bundle);// this will be blocked when the stream ended
		}

		return result;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static int doRead(final VABundle bundle) throws InterruptedException, IOException {
		int result;
		DTC dtc = bundle.mDTC;
		// A pooled buffer is reused when one is available. New buffers are 1024 bytes for live
		// non-video resources and 10000 otherwise, and they grow on demand in the loop below.
		ByteBuffer buffer = bundle.mFrameCache.poll();
		if (null == buffer) {
			try {
				if (null == bundle.mSfi && !RES_IV.equals(bundle.mResType)) {// 实时流
					buffer = ByteBuffer.allocate(1024);
				} else {// 视频
					buffer = ByteBuffer.allocate(10000);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Log.println(e);
				return -5007;
			}
			// Little-endian order matches how the GPS fields are read here and how the producer
			// writes its frame header.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}else{
			buffer.clear();
		}
		
		// Free heap is max minus (total minus free). Below 3,000,000 bytes the pool is dropped and
		// gc is requested; below 1,000,000 the call returns -5007 without reading. For example, a
		// 64,000,000-byte maximum with 62,500,000 used leaves 1,500,000: the pool is dropped, but
		// reading continues.
		Runtime rt = Runtime.getRuntime();
		long maxAvailableSpace = (rt.totalMemory() - rt.freeMemory());
		long heapSize = rt.maxMemory();
		if (heapSize - maxAvailableSpace <= 3000000) {// memory is low! release some buffers
			Log.w(TAG, String.format("memery is low!!! free some"));
			bundle.mFrameCache.clear();
			System.gc();
		}
		if (heapSize - maxAvailableSpace <= 1000000) {// memery is range to fatal
			return -5007;
		}
		while (true) {

			// Checked on every pass so that stop() can end a caller stuck in repeated retries.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			result = dtc.recvFrame(buffer, bundle.mFrameInfo);
			// Result 4002 means the buffer is too small, with the needed size in mFrameLen. A
			// buffer of exactly that size is allocated and the receive is retried. The old buffer
			// is not returned to the pool, and a size that would not grow the buffer or fit the
			// heap returns -5007.
			if (result == 4002) {
				if (VERBOSE)
					Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", buffer.capacity(), bundle.mFrameInfo.mFrameLen));
				if (!isFrameLenAcceptable(rt, buffer, bundle.mFrameInfo.mFrameLen)) {
					Log.w(TAG, String.format("invalid frame length:%d", bundle.mFrameInfo.mFrameLen));
					return -5007;
				}
				try {
					buffer = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen);
					System.gc();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Log.println(e);
					return -5007;
				}
				buffer.order(ByteOrder.LITTLE_ENDIAN);
			} else {
				break;
			}
		}

		try {
			// Result 4003 is treated as end of stream. This call then blocks until the video
			// consumer exits, which it does after seeing mEndFlagReceived.
			if (result == 4003) {
				if(VERBOSE) Log.i(TAG,	"DTC recvd end, block until video thread play done.");
				bundle.mEndFlagReceived = true;
				if (null != bundle.mThreads) {
					Thread video = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
					if (null == video) {
						Log.w(TAG, "the video thread is null !!!");
					} else {
						
						video.join();
					}
				}
			} else if (result != 0) {
				// Other non-zero results, such as 4001 for no data, are returned to the caller;
				// the finally block returns the buffer to the pool.
				if (result != 4001) {
					Log.i(TAG, String.format("DTC recv result : %d", result));
				}
			} else {
				switch (bundle.mFrameInfo.mFrameType) {
				case 1: { // video

					// The size of the first video frame is recorded. A later change of size drops
					// queued frames and unregisters and joins the current video consumer, so
					// needBuildVideoPlayer becomes true and a consumer for the new size is started
					// below.
					if (bundle.mState == STEP_DTC_ESTABLISHED) {
						bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
						bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
					} else if (bundle.mVideoWidth != bundle.mFrameInfo.mVideoWidth || 
							  bundle.mVideoHeight != bundle.mFrameInfo.mVideoHeight) {
						Log.i(TAG, "video size changed!!!");
						bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
						bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;

						bundle.mVideoFrameQueue.clear();
						
						Thread t;
						synchronized (bundle.mThreads) {
							t = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
							bundle.mThreads.remove(THREAD_TYPE_CONSUMER_VIDEO);
						}
						if (null != t) {
							t.interrupt();
							t.join();
						}
					}
					boolean needBuildVideoPlayer = false;

					synchronized (bundle.mThreads) {
						needBuildVideoPlayer = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO) == null;
					}

					// Until the first key frame, video frames are skipped. Breaking out here still
					// runs the finally block, which records the frame and puts the buffer back
					// into the pool.
					if (bundle.mFrameInfo.mKeyFrame != 1 && bundle.mState != STEP_KEY_REND_BEGIN) {
						if (VERBOSE)
							Log.w(TAG, "video key frame has not gotten yet!!");
						break;
					}

					// The first key frame moves the state to STEP_KEY_FRAME_GOTTEN, after which
					// every video frame is queued.
					if (bundle.mState == STEP_DTC_ESTABLISHED) {
						bundle.mState++;
						bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					}
				
					if(needBuildVideoPlayer&&bundle.mSfi!=null){
						bundle.mSfi.mFirstFrameStamp = bundle.mFrameInfo.mTimestampMillis;
					}
					
					final TSRenderView surface = getSurface(bundle);
					// flip turns the bytes recvFrame wrote into the readable range starting at
					// index 0, and remaining() then gives the frame length used below.
					buffer.flip();

					if (needBuildVideoPlayer) {
						// Must be set before the consumer starts, because isMediaCodecAvailable
						// reads it to choose the decoder.
						bundle.mIsH265 = isH265(buffer);
						
						// createConsumer registers the thread before it starts. The thread then
						// blocks on the queue until the finally block below puts this frame in it.
						Thread consumer = createConsumer(bundle,
								THREAD_TYPE_CONSUMER_VIDEO);
						
						if(surface!=null){
							surface.setVideoSize(bundle.mVideoWidth, bundle.mVideoHeight);
							// requestLayout is posted to the main looper because view layout must
							// run on the UI thread.
							new Handler(Looper.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {
									surface.requestLayout();
								}
							});
						}
						// An exception that escapes the consumer is reported once through
						// reportVideoError.
						consumer.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

							@Override
							public void uncaughtException(
									Thread thread, Throwable ex) {
								reportVideoError(bundle, ex);
								Log.println(ex);
							}
						});
						
						consumer.start();
						if (VERBOSE)
							Log.i(TAG, "video consumer started!");
					}
					// Milliseconds are converted to microseconds; for example 12,345 ms becomes
					// 12,345,000 µs. The consumers compare this with the presentation time of the
					// frame they are showing.
					bundle.mLastQueuedTimeUs = bundle.mFrameInfo.mTimestampMillis * 1000;

					break;
				}
				case 2: { // audio

					boolean needBuildAudioTrackUp = false;
					synchronized (bundle.mThreads) {
						needBuildAudioTrackUp = bundle.mThreads
								.get(THREAD_TYPE_CONSUMER_AUDIO) == null;
					}
					// A bundle without a video render moves to state 4 on its first audio frame,
					// since no key frame will ever come.
					if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mVideoRender == null) {
						bundle.mState++;
						bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
					}

					buffer.flip();
					
					// the byte at position 24 is zero when the frame carries no audio energy
					boolean energyZero = buffer.get(24) == 0;
					// The receiver hears only about transitions. mPreviewEnergyZero starts false,
					// so a first non-silent frame sends nothing, and the sequence silent, silent,
					// loud sends ENERGY_ZERO once and then NOT_ZERO once.
					if(bundle.mPreviewEnergyZero!=energyZero){
						ResultReceiver rr;
						if (null != (rr = bundle.mRR)) {
							rr.send(energyZero?ERROR_AUDIO_ENERGY_ZERO:ERROR_AUDIO_ENERGY_NOT_ZERO, null);
						}
						bundle.mPreviewEnergyZero = energyZero;
					}
					// When energy is not ignored, a silent frame returns 4001. The finally block
					// then puts the buffer back into the pool without recording or playing it.
					if(!bundle.mIgnoreEnergy&&energyZero){
						result = 4001;
						break;
					}

					// The audio consumer is started only while playback is enabled. Until one
					// exists, the finally block does not queue audio frames.
					if (needBuildAudioTrackUp&&isAudioEnabled(bundle)) {
						Thread consumer = createConsumer(bundle,
								THREAD_TYPE_CONSUMER_AUDIO);
						consumer.start();
						if (VERBOSE)
							Log.i(TAG, "audio consumer started!");
					}
					
					break;
				}
				case 4: { // gps
					ResultReceiver rr;
					// GPS frames are parsed only when a receiver exists. The fields are read from
					// offset 12 in little-endian order.
					if(null!=(rr = bundle.mRR)){
						buffer.flip();
						MCHelper.GPSDataInfo dataInfo = new MCHelper.GPSDataInfo();
						dataInfo.mPuid = bundle.mPuid;
						buffer.position(12);
						dataInfo.mUTC = buffer.getInt(); // 时间戳(utc)
						dataInfo.mLng = buffer.getInt() / 10000000d; // 经度*10^7
						dataInfo.mLat = buffer.getInt() / 10000000d; // 纬度*10^7
						dataInfo.mBearing = buffer.getShort() / 100f; // 方向：正北为0°，顺时针计算(0~359.99)
						dataInfo.mSpeed = buffer.getShort() / 100f; // 速度(0~255.99)
						dataInfo.mAlt = buffer.getShort(); // 海拔高度(-1~9999)
						dataInfo.mState = buffer.getChar(); // : bit0:1，有效定位；0，无效定位;bit1:0,北纬，1,南纬.bit2:0，东经，1，西经，bit3-15:保留
						buffer.get(); // reserve
						dataInfo.mMaxSpeed = buffer.getShort();
						dataInfo.mMinSpeed = buffer.getShort();
						
						Bundle b = new Bundle();
						b.putParcelable(KEY_GPS_DATA_INFO, dataInfo);
						rr.send(ERROR_GPS_GOTTEN, b);
					}
					break;
				}
				default:
					break;
				}
			} 
		} finally {
			// Only a successfully received frame is numbered, recorded and handed on. A gap such
			// as 17 followed by 19 is logged; a frame number of 0 restarts the sequence without
			// logging.
			if (result == 0) {
				if (bundle.mCurrentFrameNO != -1 && bundle.mFrameInfo.mFrameNO != (bundle.mCurrentFrameNO+1) && bundle.mFrameInfo.mFrameNO != 0) {
					if (VERBOSE) {
						Log.i(TAG,
								String.format(
										"frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
										bundle.mFrameInfo.mFrameType,
										bundle.mCurrentFrameNO,
										bundle.mFrameInfo.mFrameNO,
										bundle.mFrameInfo.mKeyFrame));
					}
				}
				bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
				switch (bundle.mFrameInfo.mFrameType) {
				case 1:
					// Locks on the bundle, as stopRecord does. The whole received frame, header
					// included, is written from offset 0.
					synchronized (bundle) {
						Mp4Recorder mp4 = bundle.mMp4;
						if (null != mp4) {
							mp4.pumpVideoFrame(buffer.array(), 0, bundle.mFrameInfo.mFrameLen);
						}
					}
					if (bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN) {
						if (bundle.mFrameInfo.mKeyFrame == 1 && null != bundle.mSnapPath) {
							hwSnapshot(buffer, bundle);
						}
						// The video payload starts after a 40-byte header; audio, further down,
						// after 12 bytes. The frame wraps the buffer's backing array, and the
						// consumer later wraps that array back into a ByteBuffer for the pool, so
						// the buffer is not offered here.
						Frame f = new Frame((byte) 1, buffer.array(), 40,buffer.remaining() - 40, (byte) bundle.mFrameInfo.mKeyFrame,bundle.mFrameInfo.mTimestampMillis);
						f.width = bundle.mVideoWidth;
						f.height = bundle.mVideoHeight;
						f.h265 = isH265(buffer.array())?1:0;

						// Blocks when 40 frames are already waiting, which slows reading to the
						// consumer's pace.
						bundle.mVideoFrameQueue.put(f);
					} else {
						// A non-key frame before rendering begins is not queued; its buffer goes
						// straight back to the pool.
						bundle.mFrameCache.offer(buffer);
					}

					break;
				case 2:
					synchronized (bundle) {
						Mp4Recorder mp4 = bundle.mMp4;
						if (null != mp4) {
							mp4.pumpAudioFrame(buffer.array(), 0,bundle.mFrameInfo.mFrameLen);
						}
					}
					
					boolean hasAudioConsumer;
					synchronized (bundle.mThreads) {
						hasAudioConsumer = bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO) != null;
					}
					if (hasAudioConsumer) {
						Frame f = new Frame((byte) 2, buffer.array(), 12,
								buffer.remaining() - 12,
								(byte) bundle.mFrameInfo.mKeyFrame,	bundle.mFrameInfo.mTimestampMillis);
						bundle.mAudioFrameQueue.put(f);
					}
					break;
				default:
					break;
				}
			} else {
				// On any non-zero result the buffer goes back to the pool for the next read.
				bundle.mFrameCache.offer(buffer);
			}
		}
		
		return result;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static int doReadVod(final VABundle bundle) throws InterruptedException, IOException{
		Runtime rt = Runtime.getRuntime();
		long maxAvailableSpace = (rt.totalMemory() - rt.freeMemory());
		long heapSize = rt.maxMemory();
		if(heapSize - maxAvailableSpace <= 1000000){//memery is range to fatal
			return -5007;
		}
		DTC dtc = bundle.mDTC;
		int result = 0;

		
		// peek rather than poll keeps this single 1,000,000-byte buffer at the head of the pool,
		// so every call reuses the same buffer.
		ByteBuffer buffer = bundle.mFrameCache.peek();
		if(buffer==null){
			buffer = ByteBuffer.allocate(1000000);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			bundle.mFrameCache.offer(buffer);
		}else{
			buffer.clear();
		}
		while (true) {

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			result = dtc.recvFrame(buffer, bundle.mFrameInfo);
			if (result == 4002) {
				if (VERBOSE)
					Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", buffer.capacity(), bundle.mFrameInfo.mFrameLen));
				if (!isFrameLenAcceptable(rt, buffer, bundle.mFrameInfo.mFrameLen)) {
					Log.w(TAG, String.format("invalid frame length:%d", bundle.mFrameInfo.mFrameLen));
					return -5007;
				}
				try {
					buffer = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen);
					System.gc();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Log.println(e);
					return -5007;
				}
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				// The pool is replaced by the larger buffer, so later calls peek and reuse it.
				bundle.mFrameCache.clear();
				bundle.mFrameCache.offer(buffer);
			} else {
				break;
			}
		}
		
		try {
			if (result == 4003) {
				if (VERBOSE)
					Log.i(TAG, "DTC recvd end, block util video thread play done.");
				bundle.mEndFlagReceived = true;
			} else if (result != 0) {
				if (result != 4001) {
					Log.i(TAG, String.format("DTC recv result : %d", result));
				}
			} else {
				switch (bundle.mFrameInfo.mFrameType) {
				case 1:
					
					if (bundle.mState == STEP_DTC_ESTABLISHED) {
						bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
						bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
					} 
					
					if (bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN) {
					
						if (bundle.mState == STEP_DTC_ESTABLISHED) {
							// mSfi is never null here, because nextStepVodFile advances past
							// STEP_BEGIN only when it is set.
							bundle.mSfi.mFirstFrameStamp = bundle.mFrameInfo.mTimestampMillis;
							bundle.mState++;
							bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
						}
						
						// Progress is whole seconds since the first key frame. For example,
						// timestamps of 65,400 ms and 5,000 ms give 60.
						bundle.mSfi.mProgress = (int)((bundle.mFrameInfo.mTimestampMillis - bundle.mSfi.mFirstFrameStamp)/1000);
						if(VERBOSE) Log.d(TAG,String.format("download sfi.progress:%d, begin:%d, end:%d", bundle.mSfi.mProgress,bundle.mSfi.mBeginUTCSecond+bundle.mSfi.mOffset,bundle.mSfi.mEndUTCSecond));
					} else {
						if (VERBOSE)
							Log.w(TAG, "video key frame has not gotten yet!!");
					}

					break;

				default:
					break;
				}

			}
		} finally {
			if(result == 0){
				if (bundle.mCurrentFrameNO != -1
						&& bundle.mFrameInfo.mFrameNO != (bundle.mCurrentFrameNO + 1)
						&& bundle.mFrameInfo.mFrameNO != 0) {
					if (VERBOSE) {
						Log.i(TAG,String.format("frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
										bundle.mFrameInfo.mFrameType,
										bundle.mCurrentFrameNO,
										bundle.mFrameInfo.mFrameNO,
										bundle.mFrameInfo.mKeyFrame));
					}
				}
				bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
				switch (bundle.mFrameInfo.mFrameType) {
				case 1:
					synchronized (bundle) {
						Mp4Recorder mp4 = bundle.mMp4;
						if (null != mp4) {
							mp4.pumpVideoFrame(buffer.array(), 0,bundle.mFrameInfo.mFrameLen);
						}
					}
				break;
				case 2:
					synchronized (bundle) {
						Mp4Recorder mp4 = bundle.mMp4;
						if (null != mp4) {
							mp4.pumpAudioFrame(buffer.array(), 0, bundle.mFrameInfo.mFrameLen);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static MediaCodec initCodec(final VABundle bundle, final Frame f) throws IOException {
		MediaCodec codec = null;
		try {
			Surface surface = null;
			TSRenderView view = getSurface(bundle);
			if(null!=view){
				surface = view.getSurface();
			}
			int video_width = bundle.mVideoWidth;
			int video_height = bundle.mVideoHeight;
			boolean pushBlankBuffersOnStop = bundle.mPushBlankBuffersOnStop;
			MediaFormat mf = new MediaFormat();
			mf.setInteger("max-input-size", 0);
			mf.setInteger("width", video_width);
			mf.setInteger("height", video_height);
			mf.setInteger("push-blank-buffers-on-shutdown", pushBlankBuffersOnStop ? 1 : 0);

			int result = -1;
			// A parameter set longer than 127 bytes makes getXPS return -3, and that csd entry is
			// then left out.
			byte[] data = new byte[128];
			int[] dataLen = new int[1];
			{
				dataLen[0] = data.length;

				// NAL type 7: SPS
				result = getXPS(f.data, f.offset, f.length,
						data, dataLen, 7);
				if (result == 0) {
					ByteBuffer csd0 = ByteBuffer.allocate(dataLen[0]);
					csd0.put(data, 0, dataLen[0]);
					// clear() rewinds the buffer to index 0 so the codec reads all dataLen bytes;
					// capacity equals dataLen.
					csd0.clear();
					mf.setByteBuffer("csd-0", csd0);
				}
			}

			{
				dataLen[0] = data.length;
				// NAL type 8: PPS
				result = getXPS(f.data, f.offset, f.length,
						data, dataLen, 8);

				if (result == 0) {
					ByteBuffer csd1 = ByteBuffer.allocate(dataLen[0]);
					csd1.put(data, 0, dataLen[0]);
					csd1.clear();
					mf.setByteBuffer("csd-1", csd1);
				}
			}

			mf.setString(MediaFormat.KEY_MIME, MIME_TYPE);
			if(VERBOSE)Log.i(TAG, String.format("config mediacodec:%s",mf.toString()));
			// A codec name given by "key-codec-name" takes precedence over picking a decoder by
			// MIME type.
			if(TextUtils.isEmpty(bundle.mCodecName)){
				codec = MediaCodec.createDecoderByType(MIME_TYPE);
			}else{
				codec = MediaCodec.createByCodecName(bundle.mCodecName);
			}
			codec.configure(mf, surface, null, 0);
			codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			codec.start();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}

		return codec;
	}

	/**
	 * Does one unit of sending work per call: one empty frame if one was requested, otherwise the
	 * head of mSendQueue, otherwise just run() on the channel.
	 */
	private static int doWrite(VABundle bundle) throws InterruptedException {
		int result;
		DTC dtc = bundle.mDTC;

		do {
			// the flag is set by other threads; one empty frame is sent per request
			if (bundle.mPostEmptyPackage) {
				bundle.mPostEmptyPackage = false;
			} else {
				// peek, then poll only after success, keeps a frame that failed to send at the
				// head so the next call retries it. The frame number is incremented on every
				// attempt, so a retry carries a new number.
				ByteBuffer buffer = bundle.mSendQueue.peek();

				if (buffer != null) {
					bundle.mSendFrameInfo.mFrameNO++;
					// Audio is dropped, but reported as sent, when the flag is 0, 2 or negative.
					// It is sent only for 1 or for 3 and above, the same rule the producer uses
					// before queuing.
					if (bundle.mSendFrameInfo.mFrameType == 2
							&& bundle.mAudioEnableFlag != 1
							&& bundle.mAudioEnableFlag <= 2) {
						// sending disabled: drop the frame
						result = 0;
					} else {
						result = dtc.sendFrame(buffer, bundle.mSendFrameInfo);
					}
				} else {
					result = dtc.run();
					break;
				}
				if (result == 0) {
					bundle.mSendQueue.poll();
					// The sent buffer is recycled for later reads and recordings.
					bundle.mFrameCache.offer(buffer);
				}
				break;
			}

			// Result 4001 makes this retry every 10 ms until the empty frame goes through or fails
			// with another result.
			do {
				result = dtc.sendEmptyFrame();
				if (result == 4001) {
					Thread.sleep(10);
				}
			} while (result == 4001);

		} while (false);

		return result;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void hwSnapshot(ByteBuffer frame,VABundle bundle){
		String picPath = bundle.mSnapPath;
		if (null == picPath || bundle.mVideoRender == null) {
			return;
		}
		Bitmap bitmap = null;
		Object rndView = bundle.mVideoRender;
		if (rndView instanceof TSTextureView) {
			final TSTextureView tv = (TSTextureView) rndView;
			try {
				bitmap = Bitmap.createBitmap(bundle.mVideoWidth,
						bundle.mVideoHeight,
						Bitmap.Config.ARGB_8888);
				final Bitmap fbitmap = bitmap;
				// The worker holds the bitmap's lock from before posting until wait() releases it,
				// so the main-thread runnable cannot call notify before the worker is waiting.
				synchronized (fbitmap) {
					(new Handler(Looper.getMainLooper()))
							.post(new Runnable() {
								public void run() {
									try {

										tv.getBitmap(fbitmap);// 如果硬件绘制到纹理失败，这里也将抛异常
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
									synchronized (fbitmap) {
										fbitmap.notify();
									}
								}
							});
					try {
						fbitmap.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt abandons this snapshot and clears the pending path.
						bundle.mSnapPath = null;
						return;
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return;
			}
		}

		if (null == bitmap) {

			// When no fallback decoder is running (the MediaCodec path) and the render is not a
			// TSTextureView, this returns with the path still set, so the next key frame tries
			// again.
			VideoDecoderLite tdec = bundle.mDecoder;
			if (null == tdec) {
				return;
			}
			Frame videoFrame = new Frame((byte) 1, frame.array(), 40, frame.remaining() - 40,
					(byte) bundle.mFrameInfo.mKeyFrame,bundle.mFrameInfo.mTimestampMillis);
			videoFrame.width = bundle.mVideoWidth;
			videoFrame.height = bundle.mVideoHeight;

			try {
				if (VERBOSE)
					Log.i(TAG, String.format("hwSnapshot decode frame start "));
				// Two bytes per pixel, matching the RGB_565 bitmap filled below; only
				// size[0]*size[1]*2 bytes are copied into it.
				byte[] imageBufferReuse = new byte[videoFrame.width * videoFrame.height * 2];
				int[] size = new int[2];
				size[0] = 0;
				size[1] = 0;
				int nRet = tdec.decodeFrame(videoFrame, imageBufferReuse,
						size);

				if (nRet != 0) {
					Log.w(TAG, String.format("decode frame result %d !", nRet));
				} else {

					bitmap = Bitmap.createBitmap(size[0], size[1],
							Bitmap.Config.RGB_565);
					ByteBuffer bfPixels = ByteBuffer.wrap(imageBufferReuse, 0,
							size[0] * size[1] * 2);
					bitmap.copyPixelsFromBuffer(bfPixels);

				}

			} catch (RuntimeException re) {
				re.printStackTrace();
				// A decode exception clears the path, so this snapshot is not retried.
				bundle.mSnapPath = null;
				if (VERBOSE)
					Log.println(re);
				return;
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
			}
		}

		// After the file is saved the receiver gets the path, and the pending path is cleared so
		// postSnap accepts a new request.
		if (null != bitmap) {
			saveBitmapInFile(bundle,picPath, bitmap);
			
			bitmap.recycle();
			bitmap = null;

			ResultReceiver rr = bundle.mRR;
			if (null != rr) {
				Bundle b = new Bundle();
				b.putString(EXTRA_PICTURE_PATH, picPath);
				rr.send(ERRRO_TAKE_PICTURE_DONE, b);
			}
			bundle.mSnapPath = null;
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90, then asks the media scanner to index the file.
	 * Write errors are only printed, and the stream is closed in every case.
	 */
	private static void saveBitmapInFile(final VABundle bundle,final String path,Bitmap bitmap){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			
			// A scanner is connected only if none is active. It scans this path on connect, and it
			// disconnects and clears itself once that path is scanned. A save made while a scan is
			// in progress is therefore not scanned.
			if (null==bundle.mScanner) {
				MediaScannerConnection scanner = new MediaScannerConnection(bundle.mContext,
						new MediaScannerConnection.MediaScannerConnectionClient() {

							@Override
							public void onMediaScannerConnected() {
								bundle.mScanner.scanFile(path, null);
							}

							@Override
							public void onScanCompleted(String scannedPath, Uri uri) {
								if (scannedPath.equals(path)) {
									bundle.mScanner.disconnect();
									bundle.mScanner = null;
								}

							}
						});
				bundle.mScanner = scanner;
				try {
					scanner.connect();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * The mode is always stored. The view is updated, and a layout pass posted to the main thread,
	 * only when a view exists and its mode differs.
	 */
	public static void postNewScallMode(final VABundle bundle,byte mode){
		bundle.mScaleMode = mode;
		final TSRenderView surface = getSurface(bundle);
		if (surface != null&&surface.getScaleMode() != mode) {
			surface.setScaleMode(bundle.mScaleMode);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					TSRenderView surface = getSurface(bundle);
					surface.requestLayout(); 
				}
			});
		}
	}

	public static byte getState(VABundle bundle) {
		return bundle.mState;
	}

	/**
	 * Builds either the video or the audio consumer, named after the calling thread plus "_VC" or
	 * "_AC", and registers it in mThreads before returning. The caller must start it.
	 */
	private static Thread createConsumer(final VABundle bundle,int type){
		Thread consumer;
		if(type==THREAD_TYPE_CONSUMER_VIDEO){
			consumer = new Thread(Thread.currentThread().getName() + "_VC") {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void run() {
					android.os.Process.setThreadPriority(
							android.os.Process.THREAD_PRIORITY_DEFAULT
							);

					MediaCodec codec = null;
					Frame f = null;
					boolean useVideoDecoder = false;
					{
						try {
							// The first queued frame is a key frame, because doRead queues nothing
							// before one. It picks the decoder and supplies the parameter sets.
							f = bundle.mVideoFrameQueue.take();
							if (isMediaCodecAvailable(bundle)) {
								try {
									codec = initCodec(bundle, f);
								} catch (IOException e) {
									// MediaCodec could not be set up, fall back to VideoDecoder
									e.printStackTrace();
									useVideoDecoder = true;
								}

							} else {
								
								useVideoDecoder = true;
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							return;
						}
					}
					if (!useVideoDecoder) {
						MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
						int outputIndex;
						long previewTimeStamp = 0;
						long timeSpend;
						try {
							boolean firstFrame = true;
							while (true) {
								// Stops when the thread has been unregistered or the stream has
								// ended.
								if (!shouldConsumerContinue(bundle)||bundle.mEndFlagReceived) {
									codec.stop();
									break;
								}
								
								// Waits up to 1000 µs for decoded output before feeding more
								// input.
								outputIndex = codec.dequeueOutputBuffer(bi, 1000);
								switch (outputIndex) {
								case MediaCodec.INFO_TRY_AGAIN_LATER:
									break;
								case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
									if (VERBOSE)
										Log.d(TAG,"INFO_OUTPUT_FORMAT_CHANGED");
									break;
								case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
									if (VERBOSE)
										Log.d(TAG,"INFO_OUTPUT_BUFFERS_CHANGED");
									break;
								default:// a valid buffer index

									// The first output only sets the reference time. After that,
									// each output waits for the gap between presentation times,
									// adjusted for backlog and speed, before it is released.
									if (previewTimeStamp == 0) {
										previewTimeStamp = bi.presentationTimeUs;
									} else {
										timeSpend = bi.presentationTimeUs - previewTimeStamp;//interval between frames

										// time span of the frames still queued behind this one
										long timestampDiff = bundle.mLastQueuedTimeUs - bi.presentationTimeUs;
										if (timestampDiff<0) {
											Log.e(TAG, String.format("see timestamp error!!! i'll fix the interval."));
											timestampDiff = 0;
										}
										
										previewTimeStamp = bi.presentationTimeUs;

										long fixSleep = timeSpend;
										// Live streams shorten every gap by mRTFixTimeUs, and a
										// gap that becomes zero or negative means no sleep.
										if (null==bundle.mSfi) {
											fixSleep -= bundle.mRTFixTimeUs;
										}
										if (fixSleep > 0) {
											// Caps a single wait at 500 ms, so a jump in
											// timestamps cannot stall the display for long.
											if (fixSleep > 500 * 1000)
												fixSleep = 500 * 1000;

											long sleepTime;
											if (null != bundle.mSfi) {
												sleepTime = fixSleep;
											}else {
												// Stored files sleep the raw gap. Live streams scale
												// it with fixSleepTime, so a backlog above
												// mVideoDelayTimeUS shortens the wait and a smaller
												// backlog lengthens it.
												sleepTime = fixSleepTime(fixSleep,timestampDiff,bundle.mVideoDelayTimeUS);
											}
											//通过mSpeed这个参数来确定播放速度/value大于1的才会快进,小于1的慢放
											sleepTime = sleepTime / 1000;// milliseconds
											// For example, a 40 ms sleep at speed 2.0 becomes 20
											// ms. A speed of 0 is treated like 1.0.
											if (bundle.mSpeed != 1.0f && bundle.mSpeed != 0) {
												sleepTime = (long) (sleepTime / bundle.mSpeed + 0.5f);
											}
											Thread.sleep(sleepTime);
										}
									}

									OnProgressChangedListener listener = bundle.mProgressChangedListener;
									// Presentation times are milliseconds times 1000, so this
									// gives whole seconds.
									long current = bi.presentationTimeUs / 1000000;
									if (null != listener) {
										doCallback(listener,current,bundle);
									}

									// Updated only after doCallback has fixed its baseline. The
									// first frame's time is converted from milliseconds to
									// seconds.
									if(bundle.mTimeStampOffset!=-1 && null!=bundle.mSfi){
										bundle.mSfi.mProgress = (int)(current - bundle.mSfi.mFirstFrameStamp/1000 );
									}
									// The output buffer is always released, but rendered only when
									// not paused.
									codec.releaseOutputBuffer(outputIndex,!bundle.mPaused);
									if (firstFrame) {
										firstFrame = false;
										ResultReceiver rr;
										if (null != (rr = bundle.mRR)) {
											rr.send(ERROR_VIDEO_DISPLAYED, null);
										}
									}
									break;
								}

								// f is null once the previous frame has been queued. When no input
								// buffer is free, f is kept for the next pass.
								if (null == f) {
									f = bundle.mVideoFrameQueue.take();
								}
								outputIndex = codec.dequeueInputBuffer(0);
								if(outputIndex<0)continue;
								ByteBuffer inputBuffer = codec
										.getInputBuffers()[outputIndex];
								inputBuffer.clear();
								// A frame larger than the input buffer is replaced by an empty
								// input carrying its timestamp, so its data is dropped.
								if (f.length > inputBuffer.remaining()) {
									codec.queueInputBuffer(outputIndex, 0, 0,
											f.timeStamp * 1000, 0);
								} else {
									inputBuffer.put(f.data, f.offset, f.length);

									codec.queueInputBuffer(outputIndex, 0,
											inputBuffer.position(),
											f.timeStamp * 1000, 0);
								}
								// The frame's array returns to the pool as a new little-endian
								// ByteBuffer.
								ByteBuffer buffer = ByteBuffer.wrap(f.data);
								buffer.order(ByteOrder.LITTLE_ENDIAN);
								bundle.mFrameCache.offer(buffer);
								f = null;
							}

						} catch (InterruptedException e1) {
							e1.printStackTrace();
						} catch (Throwable e) {
							// MediaCodec failed while playing, continue with VideoDecoder
							e.printStackTrace();
							useVideoDecoder = true;
						} finally {
							long st = System.currentTimeMillis();

							final MediaCodec fcodec = codec;
							// The codec is always released here, either on an AsyncTask thread so
							// this thread can move on, or inline with the time it took logged.
							if (bundle.asyncReleaseCodec) {
								AsyncTask.execute(new Runnable() {

									@Override
									public void run() {
										fcodec.release();

									}
								});

							} else {
								fcodec.release();
								Log.d(TAG,String.format("codec release spend:%d", (System.currentTimeMillis() - st)));
							}
						}
					}

					if (useVideoDecoder) {
						// The surface comes from a TSTextureView, or else from the render as a
						// SurfaceView's holder.
						VideoDecoderLite tdec = new VideoDecoderLite();
						if (bundle.mVideoRender instanceof TSTextureView) {
							tdec.create(bundle.mVideoWidth,bundle.mVideoHeight,
									((TSTextureView) bundle.mVideoRender).getSurface());
						}else{//assume bundle.mVideoRender is an instance of SurfaceView. 
							tdec.create(bundle.mVideoWidth,bundle.mVideoHeight,
									((SurfaceView) bundle.mVideoRender).getHolder().getSurface());
						}

						// Published so hwSnapshot can decode key frames with it while it runs.
						bundle.mDecoder = tdec;
						boolean firstFrame = true;
						long previewTimeStamp = 0;
						long timeSpend;
						while (shouldConsumerContinue(bundle)&&!bundle.mEndFlagReceived) {
							try {
								if (null == f) {
									f = bundle.mVideoFrameQueue.take();
								}
								long decodeBegin = System.currentTimeMillis();
								tdec.decodeAndSnapAndDisplay(f, bundle);
								long decodedSpend = System.currentTimeMillis()
										- decodeBegin;
								if (firstFrame) {
									firstFrame = false;
									ResultReceiver rr;
									if (null != (rr = bundle.mRR)) {
										rr.send(ERROR_VIDEO_DISPLAYED, null);
									}
								}
								
								// Frame timestamps are milliseconds, so this gives whole seconds.
								long current = f.timeStamp / 1000;
								OnProgressChangedListener listener = bundle.mProgressChangedListener;
								if(null!=listener){
									doCallback(listener, current, bundle);
								}
								
								if(bundle.mTimeStampOffset!=-1&&null!=bundle.mSfi){
									bundle.mSfi.mProgress = (int)(current - bundle.mSfi.mFirstFrameStamp/1000);
								}
								// Sleeps for the gap between frame timestamps minus the decode
								// time, scaled by fixSleepTime. For example, timestamps 1000 and
								// 1040 ms with 10 ms of decoding give 30 ms; with a backlog equal
								// to the delay target the factor is 1, so it sleeps 30 ms.
								if (0 != previewTimeStamp) {
									long _timeSpend = f.timeStamp - previewTimeStamp
											- decodedSpend;
									if (_timeSpend > 0) {
										_timeSpend *= 1000;
										long timestampDiff = bundle.mLastQueuedTimeUs - f.timeStamp*1000;
										if (timestampDiff<0) {
											Log.e(TAG, String.format("see timestamp error!!! i'll fix the interval."));
											timestampDiff = 0;
										}
										timeSpend = fixSleepTime(_timeSpend,timestampDiff,bundle.mVideoDelayTimeUS);
										
										if (timeSpend > 0) {
											
											Thread.sleep(timeSpend / 1000);
										}
									}
								}
								previewTimeStamp = f.timeStamp;
								ByteBuffer buffer = ByteBuffer.wrap(f.data);
								buffer.order(ByteOrder.LITTLE_ENDIAN);
								bundle.mFrameCache.offer(buffer);
								f = null;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// mDecoder is cleared before the decoder is closed, so hwSnapshot stops
						// using it.
						bundle.mDecoder = null;
						tdec.close();
					}
					
					if (bundle.mEndFlagReceived) {
						if (VERBOSE)
							Log.i(TAG,String.format("see end flag, i(%s)'ll quite gently",getName()));
					}
					if (VERBOSE)
						Log.i(TAG, String.format("thread : %s quit.",getName()));
				}
			};
			
		}else{
			consumer = new Thread(Thread.currentThread().getName() + "_AC") {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void run() {
					AudioManager am = (AudioManager) bundle.mContext.getSystemService(Context.AUDIO_SERVICE);
					
					// On gain, the track is set to full volume and resumed if paused, and the
					// receiver is told. On loss, it is paused and the receiver is told. On
					// duckable transient loss, it is set to half volume. Other focus changes are
					// ignored.
					AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
						
						@Override
						public void onAudioFocusChange(int focusChange) {
							try {
								if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
									AudioTrack at = getAudioTrack(bundle);
									if (null != at) {
										at.setStereoVolume(AudioTrack.getMaxVolume(),
												AudioTrack.getMaxVolume());
										if (at.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
											at.flush();
											at.play();
										}
									}
									ResultReceiver rr;
									if (null != (rr = bundle.mRR)) {
										rr.send(ERROR_GAIN_AUDIO_FOCUS, null);
									}
									bundle.mAudioFocused = true;

								} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
									AudioTrack at = getAudioTrack(bundle);
									if (null != at) {
										if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
											at.pause();
										}
									}
									ResultReceiver rr;
									if (null != (rr = bundle.mRR)) {
										rr.send(ERROR_LOST_AUDIO_FOCUS, null);
									}
									bundle.mAudioFocused = false;
								} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
									AudioTrack at = getAudioTrack(bundle);
									if(null!=at){
										at.setStereoVolume(AudioTrack.getMaxVolume()/2,
												AudioTrack.getMaxVolume()/2);
									}
								}

							} catch (Throwable e) {
								e.printStackTrace();
							}

						}
					};
					bundle.mOnAudioFocusChangeListener = listener;
					// Focus is requested only while playback is enabled; otherwise the thread
					// proceeds as if it had been granted.
					int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
					if (isAudioEnabled(bundle)) {
						result = am.requestAudioFocus(
								listener,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN);
					}
					// 480 samples at 8000 Hz is 60 ms, the slice size passed to the echo analysis
					// and the AudioTrack.
					final int sliceLen = 480;
					// samples left over from the previous frame, fed to the echo canceller together with the next frame
					short[] buf = new short[sliceLen];
					// Number of leftover samples at the start of buf, carried over from the
					// previous frame.
					int offset = 0;
					QXAPM apm = null;
					try {
						apm = new QXAPM();
						// 这里写死的值是AEC模块的参数
						// sample_rate, out_format, out_mod, in_format,
						// in_mod, reverse_format,reverse_mod
						int[] param = new int[] { 8000, 0, 100, 0, 1, 0, 1 };
						apm.creat(param);
						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							bundle.mAudioFocused = true;
							AudioTrack at = null;
							TSAudioDecoder audioDecoder = null;
							Object[] aes = new Object[10];
							try {
								AudioTrack audioTrack;
								// When the caller gave no track, an 8 kHz mono 16-bit streaming
								// track is created. It is kept in `at` so only that track is
								// released below.
								if (bundle.mAudioRender == null) {
									int sampleRate = 8000;
									int streamType = AudioManager.STREAM_MUSIC;
									int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
									int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
									int bufSize = AudioTrack.getMinBufferSize(
											sampleRate, channelConfig, audioFormat);
									if (bufSize == AudioTrack.ERROR_BAD_VALUE
											|| bufSize == AudioTrack.ERROR) {
										Log.e(TAG, "bufSize unsuport:" + bufSize);
									}
									audioTrack = new AudioTrack(streamType, sampleRate,
											channelConfig, audioFormat, bufSize,
											AudioTrack.MODE_STREAM);
									bundle.mAudioRender = audioTrack;
									at = audioTrack;
								} else {
									audioTrack = getAudioTrack(bundle);
								}
								
								// Started and then paused at once when disabled, so enableAudio
								// can later resume it with play().
								audioTrack.play();
								if (!isAudioEnabled(bundle)) {
									audioTrack.pause();
								}
								ResultReceiver rr;
								if (null != (rr = bundle.mRR)) {
									// For a video resource the receiver is told that this audio
									// belongs to the video stream.
									if(RES_IV.equals(bundle.mResType)){
										Bundle b = new Bundle();
										b.putBoolean(EXTRA_IS_ASSOCIATED_AUDIO, true);
										rr.send(ERROR_AUDIO_INIT_SUCCESS, b);
									}else{
										rr.send(ERROR_AUDIO_INIT_SUCCESS, null);
									}
								}
								audioDecoder = new TSAudioDecoder();
								audioDecoder.create();
								final int outBufferSize = 4000;
								short[] mBufferReuse = new short[outBufferSize];
								int[] outLen = new int[1];
								outer:
								while (shouldConsumerContinue(bundle)) {
									Frame data = bundle.mAudioFrameQueue.take();
									
									// At any speed other than 1.0, or while disabled, frames are
									// taken and recycled without being decoded.
									if (bundle.mSpeed == 1.0f && bundle.mAudioEnableFlag >= 2) {

										outLen[0] = mBufferReuse.length;
										int nRet = audioDecoder.decode(data.data,
												data.offset, data.length,
												mBufferReuse, 0, outLen);
										if (nRet == 0&& bundle.mAudioEnableFlag >= 2) {
											QXAPM reverseApm = bundle.mAPM;
											if (null != reverseApm) {
												int pos = 0;
												// Leftover samples are completed with the start of
												// the new output into one full slice. For example,
												// offset 200 takes 280 new samples, writes 480, and
												// continues from index 280.
												if (offset > 0) {
													System.arraycopy(mBufferReuse,
															0, buf, offset,
															sliceLen - offset);
													reverseApm.analyzeReverseStream(buf,
															0, sliceLen);
													int writeLen = audioTrack.write(buf,
															0, sliceLen);
													// A write error ends playback for this thread.
													if(writeLen==AudioTrack.ERROR_INVALID_OPERATION||
													   writeLen==AudioTrack.ERROR_BAD_VALUE							
													  )
													{
														break outer;
													}
													pos = sliceLen - offset;
													offset = 0;
												}
												int lmt = outLen[0];
												// 分别10ms处理
												for (; shouldConsumerContinue(bundle) && (lmt - pos) >= sliceLen; pos += sliceLen) {
													reverseApm.analyzeReverseStream(
															mBufferReuse, pos,
															sliceLen);
													int writeLen = audioTrack.write(mBufferReuse, pos,
															sliceLen);
													if(writeLen==AudioTrack.ERROR_INVALID_OPERATION||
													   writeLen==AudioTrack.ERROR_BAD_VALUE							
													  )
													{
														break outer;
													}
												}

												if (pos < lmt) {
													offset = lmt - pos;
													System.arraycopy(
															mBufferReuse,
															pos,
															buf,
															0,
															offset);
													if (VERBOSE)
														Log.i(TAG,
																String.format(
																		"cp from %d, and size:%d",
																		pos,
																		offset));

												}

											} else {
												// Without echo analysis, the whole decoded output is
												// written in one call.
												int writeLen = audioTrack.write(
														mBufferReuse, 0, outLen[0]);
												if(writeLen==AudioTrack.ERROR_INVALID_OPERATION||
														   writeLen==AudioTrack.ERROR_BAD_VALUE							
														  )
														{
															break outer;
														}
											}

										} else {
											Log.e(TAG,
													"decoder decode error! code:"
															+ nRet);
										}
									}
									
									// Every taken frame's array goes back to the pool, whether or
									// not it was played.
									ByteBuffer buffer = ByteBuffer.wrap(data.data);
									buffer.order(ByteOrder.LITTLE_ENDIAN);
									bundle.mFrameCache.offer(buffer);
								}
							} catch (IllegalArgumentException e) {
								ResultReceiver rr;
								if (null != (rr = bundle.mRR)) {
									rr.send(ERROR_START_AUDIO_TRACK, null);
								}
							} finally {
								if (audioDecoder != null) {
									audioDecoder.close();
								}
								for (Object ae : aes) {
									if (ae != null) {
										((AudioEffect) ae).release();
									}
								}
								// Only a track created by this thread is released; a track
								// supplied by the caller is only detached by clearing mAudioRender
								// below.
								if (at != null) {
									at.release();
								}
							}
						} else {
							// Denied focus is reported as ERROR_START_AUDIO_TRACK, and nothing is
							// played.
							ResultReceiver rr;
							if (null != (rr = bundle.mRR)) {
								rr.send(ERROR_START_AUDIO_TRACK, null);
							}
							bundle.mAudioFocused = false;
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Always abandons focus and detaches the audio render, so enableAudio no
						// longer reaches this track.
						am.abandonAudioFocus(listener);
						bundle.mAudioRender = null;
						if (VERBOSE)
							Log.i(TAG, String.format("thread : %s quit.",getName()));
						if(null!=apm){
							apm.close();
						}
					}
				}
			};
			
		} 
		
		synchronized (bundle.mThreads) {
			bundle.mThreads.put(type, consumer);
		}
		return consumer;
	}

	private static void doCallback(OnProgressChangedListener listener,long timeStamp,VABundle bundle) {
		// report at most once every 800ms
		long now = System.currentTimeMillis();
		if(bundle.mLastCallbackMillis!=0 && (now-bundle.mLastCallbackMillis)<800){
			return;
		}
		bundle.mLastCallbackMillis = now;
		long offset = 0;
		long duration = -1;
		StoredFileInfo sfi;
		if(null!=(sfi = bundle.mSfi)){
			offset = sfi.mBeginUTCSecond + sfi.mOffset;
		}
		if(bundle.mLastProgressChange==-1){
			bundle.mTimeStampOffset = timeStamp - offset;
		}
		long progress = timeStamp - bundle.mTimeStampOffset;
		if(bundle.mLastProgressChange==-1){
			bundle.mLastProgressChange = progress;
		}
		if (progress != bundle.mLastProgressChange) {
			bundle.mLastProgressChange = progress;
			if (null != sfi) {
				duration = sfi.mEndUTCSecond - sfi.mBeginUTCSecond;
			}
			listener.onProgressChanged(offset, progress, duration, false);
		}
	}
	
	/**
	 * interval in mircoseconds
	 */
	private static final long fixSleepTime(long interval, long timestampDiff,long delayTime) {
		
		// The interval is multiplied by e raised to ((delay − backlog) / 1e6). With a delay of
		// 100,000 and a backlog of 300,000 the factor is e^−0.2 ≈ 0.8187, so 40,000 µs becomes
		// 32,749. A backlog of 0 gives e^0.1, so 40,000 becomes 44,207.
		double val = (double) (delayTime - timestampDiff) / 1000000;

		val = Math.exp(val);

		return (long) (interval * val + 0.5);
	}

	/**
	 * The audio branch records from the microphone, encodes fixed-size slices and queues them for
	 * doWrite. The thread is registered under the given type before it is returned, and the caller
	 * starts it.
	 */
	private static Thread createProducer(final VABundle ab,int threadType){
		Thread producer;
		if (threadType == THREAD_TYPE_PRODUCER_AUDIO) {
			producer = new Thread("AUDIO_PRODUCER") {

				public void run() {
					AudioRecord ar = null;
					// VOICE_COMMUNICATION is used from API 11 (Honeycomb) on, and the default
					// source before that.
					int source = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
							: MediaRecorder.AudioSource.DEFAULT;
					int sampleRate = 8000;
					int channels = AudioFormat.CHANNEL_IN_MONO;
					int format = AudioFormat.ENCODING_PCM_16BIT;
					int minSize = AudioRecord.getMinBufferSize(sampleRate,
							channels, format);
					ArrayList<String> decoders = ab.mSupportedAudioDecoders;
					// A missing decoder list, or an unknown first name, is reported as
					// ERROR_UNKONW_DECODER and ends the thread. It stays registered, so nextStep
					// does not start another producer.
					if(decoders==null||decoders.isEmpty()){
						ResultReceiver rr;
						if (null != (rr = ab.mRR)) {
							rr.send(ERROR_UNKONW_DECODER, null);
						}
						return;
					}
					int sliceLen;
					// Only the first name counts. Names ending in 10 use 80-sample slices (10 ms
					// at 8 kHz) and the others 480 (60 ms); the G711 variants set the encoding
					// flag to 3 or 4.
					String audioDecoder = decoders.get(0);
					if("ADPCM".equals(audioDecoder)){
						ab.mAudioEncFlag = (byte) AUDIO_FRAMEALG_ADPCM;
						sliceLen = 480;
					}else if("ADPCM10".equals(audioDecoder)){
						ab.mAudioEncFlag = (byte) AUDIO_FRAMEALG_ADPCM;
						sliceLen = 80;
					}else if("G711A".equals(audioDecoder)){
						ab.mAudioEncFlag = 3;
						sliceLen = 480;
					}else if("G711A10".equals(audioDecoder)){
						ab.mAudioEncFlag = 3;
						sliceLen = 80;
					}else if("G711U".equals(audioDecoder)){
						ab.mAudioEncFlag = 4;
						sliceLen = 480;
					}else if("G711U10".equals(audioDecoder)){
						ab.mAudioEncFlag = 4;
						sliceLen = 80;
					}else{
						ResultReceiver rr;
						if (null != (rr = ab.mRR)) {
							rr.send(ERROR_UNKONW_DECODER, null);
						}
						return;
					}
					
					// The recording buffer is twice the minimum size, but at least one slice in
					// bytes. For example, a minimum of 640 gives 1280, which is more than 960.
					int bufferSizeInBytes = 2 * minSize;
					if (bufferSizeInBytes < (sliceLen * 2)) {
						bufferSizeInBytes = sliceLen * 2;
					}
					short[] buf;
					int red = 0;
					int[] i1 = new int[1];
					int[] vadActive = new int[1];
					try {
						try {
							ar = new AudioRecord(source, sampleRate, channels,
									format, bufferSizeInBytes);
							ar.startRecording();
						} catch (Exception e) {
							e.printStackTrace();
							ResultReceiver rr;
							if (null != (rr = ab.mRR)) {
								rr.send(ERROR_START_RECORDING, null);
							}
							return;
						}
						TSAudioEncoder encoder = new TSAudioEncoder();
						encoder.create();
						buf = new short[sliceLen];
						ResultReceiver rr;
						if (null != (rr = ab.mRR)) {
							rr.send(ERROR_AUDIO_INIT_SUCCESS, null);
						}
						outer:
						while (shouldConsumerContinue(ab)) {
							int pos = 0;
							// Keeps reading until exactly one slice is filled. A negative read
							// ends recording.
							while (pos != sliceLen
									&& shouldConsumerContinue(ab)) {
								red = ar.read(buf, pos, sliceLen - pos);
								android.util.Log.i(TAG,"音频采集-------------->"+pos);
								
								if (red < 0) {
									break outer;
								}
								pos += red;

							}
							save2file(buf);
							
							// Encoding and queuing happen only when sending is enabled (flag 1, or
							// above 2). Otherwise captured slices are discarded.
							if(ab.mAudioEnableFlag==1||ab.mAudioEnableFlag>2){
								long timeStamp = SystemClock.elapsedRealtime();
								ByteBuffer dst = ab.mFrameCache.poll();
								if (null == dst) {
									try {
										dst = ByteBuffer.allocate(2048);
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
										Log.println(e);
										break;
									}
									dst.order(ByteOrder.LITTLE_ENDIAN);
								}else{
									dst.clear();
								}
								
								// The first 12 bytes are left for the header, and the space after
								// them is the encoder's output capacity, passed in through i1.
								dst.position(12);
								i1[0] = dst.remaining();
								
								QXAPM ap;
								if (null != (ap =ab.mAPM)) {
									ap.processStream(buf, 0, sliceLen, vadActive);
								}
								
								int dstLen[] = i1;
								int result = encoder.encode(buf,0, sliceLen, dst.array(), 12, dstLen);
								if(result!=0){
									Log.e("VAHelper", "encoder error ,error code = "+result);
									continue;
								}
								// 12-byte frame header
								dst.limit(dst.position()+dstLen[0]);
								dst.position(0);
								dst.putInt((int) (System.currentTimeMillis()/1000));// utc
								dst.putInt((int)timeStamp);
								dst.put((byte) 1);
								dst.put((byte) 0);
								dst.putShort((short) 0);
								dst.position(0);
								// offer drops this frame when 10 are already waiting to be sent.
								if(ab.mAudioEnableFlag==1||ab.mAudioEnableFlag>2)
									ab.mSendQueue.offer(dst);
							}
							
						}
						encoder.close();
					} finally {
						if (ar != null) {
							try {
								ar.stop();
								ar.release();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}

						}
					}

					if (VERBOSE)
						Log.i(TAG, String.format("thread : %s quit.", getName()));
				}

			};
		} else {
			producer = new Thread("VIDEO_PRODUCER");
		}
		synchronized (ab.mThreads) {
			ab.mThreads.put(threadType, producer);
		}
		return producer;

	}

	/**
	 * True only when the MediaCodec class loads, hardware decoding is allowed, and the stream is
	 * not H.265. A failed class lookup is caught and gives false.
	 */
	public static boolean isMediaCodecAvailable(VABundle bundle) {
		boolean available = false;
		try {
			Class.forName("android.media.MediaCodec");
			available = bundle.mHWDecode 
					&& !bundle.mIsH265;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return available;
	}

	/**
	 * copy the NAL unit of the given type (7:SPS, 8:PPS) out of the frame, prefixed with a zero byte
	 */
	/**
	 * a requested frame length must exceed the current buffer and fit in the remaining heap
	 */
	private static boolean isFrameLenAcceptable(Runtime rt, ByteBuffer current, long frameLen) {
		// For example, a 10,000-byte buffer, a 50,000-byte frame and 20,000,000 bytes of free heap
		// give true. A length that does not exceed the current capacity gives false.
		long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		return frameLen > current.capacity() && frameLen <= available;
	}

	/**
	 * Finds the first 00 00 01 start code whose next byte has low four bits equal to type, and
	 * ends the unit at the next 00 00 00. The unit is copied after a leading zero byte, so the
	 * output begins with a four-byte start code. For example, a unit at 40 ending at 60 copies 20
	 * bytes and sets outLen to 21. Returns -1 when no unit is found, -2 when it has no end, and -3
	 * when it would not fit.
	 */
	private static int getXPS(byte[] data, int offset, int length, byte[] dataOut, int[] outLen, int type) {
		int pos0 = -1;
		for (int i = offset; i < length - 4; i++) {
			if (data[i] == 0 && data[i + 1] == 0 && 1 == data[i + 2] && type == (data[i + 3] & 0xf)) {
				pos0 = i;
				break;
			}
		}
		if (-1 == pos0) {
			return -1;
		}
		int pos1 = -1;
		for (int i = pos0 + 4; i < length - 4; i++) {
			if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 0) {
				pos1 = i;
				break;
			}
		}
		if (-1 == pos1) {
			return -2;
		}
		if (pos1 - pos0 + 1 > outLen[0]) {
			return -3;
		}
		dataOut[0] = 0;
		System.arraycopy(data, pos0, dataOut, 1, pos1 - pos0);
		outLen[0] = pos1 - pos0 + 1;
		return 0;
	}

	/** byte 28 of the frame header is 6 for H.265 */
	private static boolean isH265(ByteBuffer frame) {
		// An absolute get, so the buffer's position does not matter; index 28 is inside the
		// 40-byte video header.
		return frame.get(28) == 6;
	}

	/**
	 * Reads the same byte from the backing array, which matches the buffer variant because frame
	 * buffers start at array index 0.
	 */
	private static boolean isH265(byte[] frame) {
		return frame[28] == 6;
	}
}
