/*
 * Captures camera preview frames on a handler-driven camera thread, encodes them to H.264 with
 * either a MediaCodec hardware encoder or a TSVideoEncoder software encoder, and hands each
 * encoded frame, prefixed by a 40-byte header, to a TSChannel, an Mp4Recorder, or both. Control
 * arrives as handler messages and local broadcasts: PreviewHandler routes each message code to a
 * camera or encoder step, and public methods called from other threads repost themselves to the
 * handler looper. Frames flow from mPreviewCallback, which copies, converts, rotates and overlays
 * each buffer, into the encoder. The software path queues finished buffers in mEncoded264, while
 * FrameThread drains the hardware path itself through hwcodec. FrameThread owns the write loop and
 * mReadThread being non-null marks it as running; the recorder and its result receiver are guarded
 * by the PreviewThread monitor.
 */
package com.melraro.va.app.camera;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.android.library.YUVTransfer;
import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.log.SL;
import com.melraro.va.Mp4Recorder;
import com.melraro.va.app.MPUSDKManager;
import com.melraro.va.app.MPUSdk;
import com.melraro.va.libs.TSVideoEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import junit.framework.Assert;

@SuppressWarnings("deprecation")
public class PreviewThread extends CameraThread {
	public static final boolean DEBUG = true;
	public static final String MIME_TYPE_VIDEO_AVC = "video/avc";
	private static final String TAG = "CameraP";

	/**
	 * Bit flags ORed into mLoopType: beginFrameLoop(TSChannel) sets WRITE_FRAME_REMOTE_CHANNEL,
	 * and setRecorder sets or clears WRITE_FRAME_LOCAL_PATH.
	 */
	public static final int WRITE_FRAME_REMOTE_CHANNEL = 1;
	public static final int WRITE_FRAME_LOCAL_PATH = 16;
	/**
	 * Result codes sent through mRR or the recording receiver; the two size codes carry the
	 * adjusted width and height under EXTRA_WIDTH and EXTRA_HEIGHT.
	 */
	public static final int RESULT_PREVIEW_SIZE_INVALID = 1;
	public static final int RESULT_TAKE_PICTURE_SIZE_INVALID = 2;
	public static final int RESULT_CONNECT_CAMERA_ERROR = 3;
	public static final int RESULT_RECORD_ERROR = 4;

	public static final String EXTRA_WIDTH = "extra_width";
	public static final String EXTRA_HEIGHT = "extra_height";

	protected static final int MSG_PREVIEW_FRAME_REQUESTED = 1001;
	protected static final int MSG_PREVIEW_FRAME_FETCHED = 1000;

	protected final Context mContext;

	/**
	 * setFrameRate derives this as 1000 / framerate; FrameThread sleeps three quarters of it after
	 * each successful channel write.
	 */
	protected int mTimePerFrame;// ms

	protected short mFrameIdx;
	protected long mLastRequestFrameTime;

	private int mLoopType;
	protected final Camera.CameraInfo mCameraInfo;
	/**
	 * Remote destination, set by beginFrameLoop(TSChannel) and cleared by FrameThread when a write
	 * fails during local recording; FrameThread re-reads it on every pass.
	 */
	private TSChannel mChannel;
	/**
	 * Active recorder or null; every read and write of it and of mRecordResultRR happens while
	 * holding the PreviewThread monitor.
	 */
	private Mp4Recorder mMp4Recoder;
	private boolean mWaitingForNextKeyFrame = false;

	/**
	 * Draws onto each YUV frame after rotation, with the rotated width and height, just before the
	 * frame reaches the encoder.
	 */
	private final AddVideoOverlay mOverlay;
	

	public PreviewThread(Context context) {
		this(context, "PreviewThread", 0);
	}

	public PreviewThread(Context context, String threadName, int backgroundPriority) {
		super(threadName, backgroundPriority);
		// Only the application context is stored; it serves broadcasts, preferences and resources.
		mContext = context.getApplicationContext();
		// CameraInfo needs API 9; when it is null, openCamera and getAdaptedRotateDegree fall back
		// to the screen rotation and the camera id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			mCameraInfo = new Camera.CameraInfo();
		else
			mCameraInfo = null;
		// 50 ms corresponds to 20 fps until setFrameRate changes it.
		mTimePerFrame = 50;
		mOverlay = new AddVideoOverlay(mContext);
	}

	/**
	 * Compresses one NV21 preview frame to a quality-80 JPEG under MPUSDKManager.sPictureRoot,
	 * named by month, day and time to the second, so two shots within one second write the same
	 * path; any exception is logged and swallowed.
	 */
	@TargetApi(8)
	private static void takePicture(byte[] data, Camera camera) {
		Camera.Size sz = camera.getParameters().getPreviewSize();
		try {
			YuvImage image = new YuvImage(data, ImageFormat.NV21, sz.width, sz.height, null);
			if (image != null) {
				File file = new File(MPUSDKManager.sPictureRoot);
				if (!file.exists() && file.mkdirs()) {

				}
				String dateShowFormat =String.format("%s/%s.jpg",MPUSDKManager.sPictureRoot, new SimpleDateFormat("MM-dd HH.mm.ss").format(new Date()));
				String fpath = dateShowFormat;
					FileOutputStream filecon = new FileOutputStream(fpath);
					image.compressToJpeg(new Rect(0, 0, sz.width, sz.height), 80, filecon);
					filecon.flush();
					filecon.close();
			}
		} catch (Exception ex) {
			Log.e("Sys", "Error:" + ex.getMessage());
		}
	}

	/**
	 * True for the CJK ideograph blocks and also for CJK symbols, halfwidth/fullwidth forms and
	 * general punctuation, so some non-Chinese punctuation counts too.
	 */
	private static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
			return true;
		}
		return false;
	}

	/**
	 * Draws in place on data; w and h must be the dimensions after any rotation.
	 */
	private void addOverlay2YUV(byte[] data, int w, int h) {
		mOverlay.onVideo(data, w, h);
	}

	/**
	 * The hardware encoder, held as Object and cast back by getMediaCodec; null means the software
	 * TSVideoEncoder path is active. It is volatile because the camera callback and FrameThread
	 * read it while the handler thread sets and clears it.
	 */
	protected volatile Object mMediaCodec;
	/**
	 * The running frame loop, or null. endFrameLoop nulls it before interrupting, so the finally
	 * block can tell a requested stop from a loop that ended by itself.
	 */
	protected FrameThread mReadThread;
	/**
	 * Preview format chosen in startPreview (NV21 or YV12); it selects the conversion and the
	 * rotation mode in the preview callback.
	 */
	private int mPreviewFormat;
	/**
	 * Color format of the selected hardware codec, set only when that codec is created.
	 */
	protected int mColorFormat;

	final static int PRIVATE_DATA_LENGTH = 12;

	final static int VIDEO_DATA_LENGTH = 16;

	/**
	 * Software-encoded frames waiting for FrameThread; capacity 10, and put blocks the camera
	 * callback when the queue is full.
	 */
	protected ArrayBlockingQueue<ByteBuffer> mEncoded264 = new ArrayBlockingQueue<ByteBuffer>(10);
	/**
	 * Buffers FrameThread has finished writing, reused by the software encoder; offer drops a
	 * buffer when 10 are already cached.
	 */
	private ArrayBlockingQueue<ByteBuffer> mCached264 = new ArrayBlockingQueue<ByteBuffer>(10);

	protected ByteBuffer pollCache() {
		return mCached264.poll();
	}

	protected void offerCache(ByteBuffer x264) {
		mCached264.offer(x264);
	}

	/**
	 * Feeds a software-encoded frame to the recorder, then queues it for FrameThread. A recorder
	 * result of -5 counts as success. Any other non-zero result sends RESULT_RECORD_ERROR once,
	 * drops the receiver and closes the recorder, and the frame is still queued for the channel.
	 */
	protected void offerFrameToBuffer(ByteBuffer x264) throws InterruptedException {
		synchronized (this) {
			if (mMp4Recoder != null) {
				int r = mMp4Recoder.pumpVideoFrame(x264.array(), x264.position(), x264.remaining());
				if (r == -5)
					r = 0;
				if (r != 0) {
					if (mRecordResultRR != null) {
						mRecordResultRR.send(RESULT_RECORD_ERROR, null);
						mRecordResultRR = null;
					}
					if (mMp4Recoder != null) {
						mMp4Recoder.close();
						mMp4Recoder = null;
					}
				}
			}
		}
		// Runs outside the monitor, so a full queue blocks this thread without holding the
		// recorder lock.
		mEncoded264.put(x264);
	}

	/**
	 * Latest codec-config (SPS/PPS) bytes from the hardware encoder; hwcodec copies them in front
	 * of each key frame.
	 */
	private ByteBuffer mSpspps;

	// Writes the 40-byte frame header in front of the encoded data
	private void swcodec(ByteBuffer x264, byte keyFrame, long timeStamp) {
		// Little-endian layout: bytes 0-3 hold seconds, 4-7 the low 32 bits of milliseconds, and
		// byte 8 the key flag; bytes 9-11 are stepped over by the get calls, not written.
		x264.position(0);
		x264.putInt((int) (timeStamp / 1000));
		x264.putInt((int) (timeStamp));
		x264.put(keyFrame);
		x264.get();
		x264.getShort();
		// The encoded dimensions are swapped for 90 or 270 degrees: a 640x480 frame at 90 degrees
		// is written as 480x640.
		int degree = getAdaptedRotateDegree();
		boolean rotate = (degree % 180) != 0;
		short width = (short) (rotate ? mSize[1] : mSize[0]);
		short height = (short) (rotate ? mSize[0] : mSize[1]);
		x264.putShort(width);// width
		x264.putShort(height);// height
		// Fixed fields fill offsets 16-29: short 1, byte 20, byte 0, two zero ints, byte 4, then
		// at 29 a flag that is 1 only for 180 degrees. Offsets 30-39 are not written, and the
		// payload starts at 40.
		x264.putShort((short) 1);
		x264.put((byte) 20);
		x264.put((byte) 0);
		x264.putInt(0);
		x264.putInt(0);
		x264.put((byte) 4);
		x264.put((byte) (degree == 180 ? 1 : 0));
		// The position returns to 0 and the limit stays at 40 plus the encoded length, so readers
		// see header and payload as one span.
		x264.position(0);
	}

	/**
	 * Drains encoded frames, from mEncoded264 or straight from the hardware codec, records
	 * hardware frames, and writes each frame to the channel. It runs until mReadThread is cleared
	 * or neither a channel nor a recorder remains.
	 */
	class FrameThread extends Thread {
		public FrameThread() {
			super("READ_264_LOOPER");
		}

		Object mBufferInfo = null;

		@Override
		@TargetApi(16)
		public void run() {
			// 277 is sent at start only when both a receiver and a channel exist.
			TSChannel chn = mChannel;
			if (null != mRR) {
				if (null != chn) {
					mRR.send(277, null);
				}
			}
			// Buffer info and the reusable output array exist only for the hardware path; the
			// array starts at width*height bytes and hwcodec grows it when needed.
			if (mMediaCodec != null) {
				mBufferInfo = new MediaCodec.BufferInfo();
				mHwBufferReuse = new byte[mSize[0] * mSize[1]];
			}
			try {
				while (mReadThread != null) {
					// Channel, codec and recorder are re-read on each pass because other threads
					// change them between frames.
					chn = mChannel;
					Object codec = mMediaCodec;
					boolean local = false;
					synchronized (PreviewThread.this) {
						local = mMp4Recoder != null;
					}
					
					ByteBuffer x264 = null;
					if(codec == null){
						// Blocks until the camera callback queues a frame; the interrupt from
						// endFrameLoop ends the wait with InterruptedException.
						x264 = mEncoded264.take();
					}else{
						// hwcodec waits up to 30 ms and returns null for timeouts, format or
						// buffer changes and codec-config output; those passes are skipped.
						x264 = hwcodec(getMediaCodec());
						if(x264 == null){
							continue;
						}
						synchronized (PreviewThread.this) {
							if (mMp4Recoder != null) {
								// Same -5-is-success rule as offerFrameToBuffer; for software
								// frames the recording happens there, on the camera thread,
								// instead.
								int r = mMp4Recoder.pumpVideoFrame(x264.array(), x264.position(), x264.remaining());
								if (r == -5)
									r = 0;
								if (r != 0) {
									if (null != mRecordResultRR) {
										mRecordResultRR.send(RESULT_RECORD_ERROR, null);
										mRecordResultRR = null;
									}

									if (null != mMp4Recoder) {
										mMp4Recoder.close();
										mMp4Recoder = null;
									}
								}
							}
						}
					}
					
					// With neither destination left, the loop ends and the finally block stops the
					// video.
					if (chn == null && !local) {
						break;
					}

					if (chn != null) {
						// Retries every 1 ms until the channel accepts the frame.
						while (true) {
							boolean success;
							if (!local) {
								success = MPUSdk.writeVideoFrame(chn, x264);
							} else {
								// During local recording, a channel IOException is absorbed: the
								// channel is dropped, 278 is sent and the frame counts as written,
								// so recording continues. Without recording, the IOException
								// leaves the loop through the outer catch.
								try {
									success = MPUSdk.writeVideoFrame(chn, x264);
								} catch (IOException e) {
									// local recording goes on without the channel
									e.printStackTrace();
									success = true;
									chn = null;
									mChannel = null;
									if (null != mRR) {
										mRR.send(278, null);
									}
								}
							}

							if (!success) {
								Thread.sleep(1);
							}
							if (success) {
								// write ok, sleep a little
								if (mTimePerFrame > 0)
								{
									// Paces output at three quarters of the frame interval: 50 ms
									// gives 37 ms after integer division. A non-positive interval,
									// such as -1000 from a framerate of -1, skips the pause.
									Thread.sleep(mTimePerFrame * 3 / 4);
									SL.i(TAG, String.format("write video sleep:%s ms", mTimePerFrame * 0.75));
								}
								break;
							}
						}
					}
					// Software buffers return to the cache for the encoder to reuse; hardware
					// frames wrap mHwBufferReuse and are not cached.
					if (codec == null) {
						offerCache(x264);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (null != mRR) {
					mRR.send(278, null);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				Log.i(TAG, "im finally");
				// notify is true only when the loop ended by itself; a stop through endFrameLoop
				// has already nulled mReadThread, so no ACTION_VIDEO_STOPED is sent.
				boolean notify = mReadThread != null;
				mReadThread = null;

				if (notify) {
					Intent intent = new Intent("ACTION_VIDEO_STOPED");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
				// Both queues are emptied so a later loop starts without stale frames or buffers.
				mEncoded264.clear();
				mCached264.clear();
				try {
					MPUSdk.stopVideo(chn);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		byte[] mHwBufferReuse;

		@TargetApi(16)
		private ByteBuffer hwcodec(MediaCodec byteBuffer) throws IOException, InterruptedException {
			ByteBuffer x264 = null;
			// The timeout is in microseconds, so 30000 is 30 ms.
			int dequeueOutputBuffer = byteBuffer.dequeueOutputBuffer((MediaCodec.BufferInfo) mBufferInfo, 30000);
			switch (dequeueOutputBuffer) {
				case MediaCodec.INFO_TRY_AGAIN_LATER:

					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					MediaFormat output = byteBuffer.getOutputFormat();
					Log.i(TAG, "OUTPUT FORMAT CHANGED TO : " + output);
					break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					break;
				default:
					if (dequeueOutputBuffer < 0) {
					} else {
						ByteBuffer[] outputBuffers = byteBuffer.getOutputBuffers();
						ByteBuffer dequeueOutputBuffer2 = outputBuffers[dequeueOutputBuffer];
						if ((((MediaCodec.BufferInfo) mBufferInfo).flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							// keep sps pps for the next key frame
							byte[] bytes = new byte[((MediaCodec.BufferInfo) mBufferInfo).size];
							dequeueOutputBuffer2.get(bytes);
							mSpspps = ByteBuffer.wrap(bytes);
							Log.e("CameraThread", "sps pps ! ");
							// The config buffer is released before null is returned so the codec
							// gets it back.
							byteBuffer.releaseOutputBuffer(dequeueOutputBuffer, false);
						} else {

							boolean keyFrame = (((MediaCodec.BufferInfo) mBufferInfo).flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
							int accumCapacity = 0;
							if (keyFrame) {
								Log.e("CameraThread", "key frm !");
								// Only key frames carry the stored config, and nothing is
								// prepended until one has arrived.
								accumCapacity = mSpspps != null ? mSpspps.capacity() : 0;
							}
							final int bufferLen = accumCapacity + 40 + ((MediaCodec.BufferInfo) mBufferInfo).size;
							// The array only grows, so a large key frame keeps its size for later
							// frames.
							if (mHwBufferReuse.length < bufferLen) {
								// create new buffer;
								mHwBufferReuse = new byte[bufferLen];
							}
							final int degree = getAdaptedRotateDegree();
							// wrap with bufferLen sets the limit to the whole frame; little-endian
							// order matches the software header.
							x264 = ByteBuffer.wrap(mHwBufferReuse, 0, bufferLen);
							x264.order(ByteOrder.LITTLE_ENDIAN);
							// Same header as swcodec, except bytes 9-11 are written as zero and
							// the time is taken when the output is dequeued.
							x264.putInt((int) (System.currentTimeMillis() / 1000));
							x264.putInt((int) System.currentTimeMillis());
							x264.put((byte) (keyFrame ? 1 : 0));
							x264.put((byte) 0);
							x264.putShort((short) 0);
							boolean rotate = (degree % 180) != 0;
							short width = (short) (rotate ? mSize[1] : mSize[0]);
							short height = (short) (rotate ? mSize[0] : mSize[1]);
							x264.putShort(width);// width
							x264.putShort(height);// height
							x264.putShort((short) 1);
							x264.put((byte) 20);
							x264.put((byte) 0);
							x264.putInt(0);
							x264.putInt(0);
							x264.put((byte) 4);
							x264.put((byte) (degree == 180 ? 1 : 0));
							if (accumCapacity != 0) {
								// clear rewinds mSpspps so the same bytes can be copied again for
								// every key frame.
								mSpspps.clear();
								mSpspps.get(mHwBufferReuse, 40, accumCapacity);
							}
							dequeueOutputBuffer2.get(mHwBufferReuse, accumCapacity + 40, ((MediaCodec.BufferInfo) mBufferInfo).size);
							dequeueOutputBuffer2.clear();
							byteBuffer.releaseOutputBuffer(dequeueOutputBuffer, false);
							x264.position(0);
						}
					}
					break;
			}
			return x264;
		}


	}

	/**
	 * Null while the software encoder is in use.
	 */
	public MediaCodec getMediaCodec(){
		return (MediaCodec)mMediaCodec;
	}

	private BroadcastReceiver mReceiver;
	@Override
	public void startThread(ResultReceiver rr) {
		super.startThread(rr);
		IntentFilter inf = new IntentFilter("ACTION_REQUEST_KEYFRAME");
		inf.addAction("ACTION_VIDEO_QUALITY_CHANGED");
		inf.addAction("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT");
		inf.addAction("action-F-plugin-insert-state-changed");
		mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("ACTION_REQUEST_KEYFRAME")){
					requestKeyFrame();
				}else if(intent.getAction().equals("ACTION_VIDEO_QUALITY_CHANGED")){
					// Missing extras default to 500000 bps and 10 fps.
					int bitrate = intent.getIntExtra("EXTRA_BITRATE", 500*1000);
					int framerate = intent.getIntExtra("EXTRA_FRAMERATE",10);
					try {
						resetEncoder(bitrate, framerate);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else if(intent.getAction().equals("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT")){
					// A channel logout stops the camera, ends the frame loop (blocking until
					// FrameThread exits) and stops the thread.
					stopCamera();
					endFrameLoop();
					stopThread();
				}else if(intent.getAction().equals("action-F-plugin-insert-state-changed")){
					// Keeps the camera in step with the plugin: an insertion switches away from
					// camera 0, and a removal switches back when another id is active; any other
					// combination does nothing.
					final boolean inserted = intent.getBooleanExtra("extra-F-plugin-inserted", false);
					if((mCameraId == 0) && (inserted)){
						switchCamera();
					}else if((mCameraId != 0) && (!inserted)){
						switchCamera();
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, inf);
	}

	@Override
	public void stopThread() {
		// The receiver is removed first so no broadcast reaches a stopping thread; the null check
		// makes repeated calls harmless.
		if(null != mReceiver){
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.stopThread();
	}

	/**
	 * Off the handler looper, this posts message 16, which PreviewHandler routes back here.
	 */
	public void requestKeyFrame() {
		if (Looper.myLooper() == mHandler.getLooper()) {
			if (mMediaCodec != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Bundle params = new Bundle();
				Log.i(TAG, "key frame will come soon.");
			} else {
				// The preview callback consumes this on the next encoded frame; the software
				// encoder receives it as its key-frame flag.
				mKeyFrmCount = 1;
			}
		} else {
			mHandler.obtainMessage(16).sendToTarget();
		}
	}

	/**
	 * Updates pacing through setFrameRate, then the encoder rate through setBitRate.
	 */
	public void resetEncoder(int bitrate, int framerate) throws IOException {
		setFrameRate(framerate);
		setBitRate(bitrate);
	}

	public boolean isStreaming() {
		return mReadThread != null;
	}

	public boolean takePicture(final String filename, final int flags) {
		return false;
	}

	/**
	 * A non-empty filename opens a new recorder under the monitor, starts the frame loop,
	 * re-queues a camera buffer and requests a key frame. An empty or null name closes any
	 * recorder and ends the loop unless a channel still uses it.
	 */
	public void setRecorder(String filename, ResultReceiver remoteResultReceiver) {
		if (!TextUtils.isEmpty(filename)) {
			synchronized (PreviewThread.this) {
				mMp4Recoder = new Mp4Recorder();
				mMp4Recoder.open(filename);
				mFirstKeyfrmFethced = false;
				mRecordResultRR = remoteResultReceiver;
			}
			// The loop must run for anything to be recorded: the preview callback encodes nothing
			// while isStreaming is false, and hardware frames are recorded only inside
			// FrameThread.
			beginFrameLoop();
			tryFeedCamera();
			requestKeyFrame();
			mLoopType |= WRITE_FRAME_LOCAL_PATH;
		} else {
			synchronized (PreviewThread.this) {
				Log.i("CameraThread", "setRecorder1 " + mMp4Recoder);
				if (mMp4Recoder != null) {
					mMp4Recoder.close();
					mMp4Recoder = null;
				}
				Log.i("CameraThread", "setRecorder2");
				mRecordResultRR = null;
			}
			if (mChannel == null) {
				endFrameLoop();
			}
			mLoopType &= ~WRITE_FRAME_LOCAL_PATH;
		}
	}

	protected void onRead264FromOmx() {

	}

	@Override
	protected void initHandler() {
		mHandler = new PreviewHandler(this);
	}

	/**
	 * Dispatches message codes to PreviewThread methods through mRef and returns early when mRef
	 * yields null. Every code also reaches the base handleMessage, except code 8 when there is no
	 * camera.
	 */
	static class PreviewHandler extends NoLeakHandler {

		public PreviewHandler(CameraThread videoRunnable) {
			super(videoRunnable);
		}

		@Override
		public void handleMessage(Message msg) {
			PreviewThread pt = (PreviewThread) mRef.get();
			if (pt == null) {
				return;
			}
			switch (msg.what) {
				case -1:
					pt.releaseCamera();
					break;
				// arg1 is the camera id, and -1 reuses mCameraId; a VideoParam in obj is applied
				// before the camera opens. An open failure reports 273 with the exception message.
				case 1:
					if (msg.obj != null) {
						pt.setVideoParam((VideoParam) msg.obj);
					}

					int cameraId = msg.arg1;
					try {
						pt.openCamera(cameraId);
					} catch (IOException e) {
						e.printStackTrace();
						Bundle bundle = new Bundle();
						bundle.putString("extra_message_detail", e.getMessage());
						pt.reportError(273, bundle);
					}
					break;
				case 2:
					// Focus runs 1 s after the preview starts; message -2 cancels that pending
					// focus.
					pt.startPreview();
					sendEmptyMessageDelayed(5, 1000);
					break;
				case 5:
					pt.focusCamera(msg.arg1, msg.arg2);
					break;
				case -2:
					removeMessages(5);
					pt.stopPreview();
					break;
				case 4:
					pt.feedCamera();
					break;
					case 6:
						try {
							// A failed encoder setup reports 276 and releases the camera.
							pt.acqureEncoder();
						} catch (IOException e) {
							e.printStackTrace();
							Bundle bundle = new Bundle();
							bundle.putString("extra_message_detail", e.getMessage());
							pt.reportError(276, bundle);
							pt.releaseCamera();
						}
						break;
					case 7:
						pt.releaseEncoder();
						break;
					case 8:
						// Applies the Parameters in obj; with no camera it returns before the base
						// handler runs.
						Camera c = pt.mCamera;
						if (c != null) {
							Camera.Parameters param = (Camera.Parameters) msg.obj;
							c.setParameters(param);
							break;
						}
						return;
					case 12:
						Camera.PictureCallback jpegCB = (Camera.PictureCallback) msg.obj;
						pt.takePicture(jpegCB);
						break;
					case 15:
						pt.beginFrameLoop();

						break;
						case -15:
							pt.endFrameLoop();
							break;
							case 16:
								pt.requestKeyFrame();
								break;
								case 17:
									pt.setRotation(msg.arg1);
									break;
								case 18:
									pt.onRead264FromOmx();
									break;
			}
			super.handleMessage(msg);
		}
	}

	protected void unLockCamera() {
		Camera c = mCamera;
		if (null != c) {
			try {
				c.unlock();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void focusCamera(int x, int y) {
		Camera c = mCamera;
		if (null != c) {
			try {
				c.autoFocus(mAutoFocusCB);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@TargetApi(8)
	protected void feedCamera() {
		Camera c = mCamera;
		byte[] data = mCameraData;
		if (c != null && data != null) {
			c.addCallbackBuffer(data);
		}
	}

	/**
	 * reconnect regains the camera after unLockCamera; failures are only logged.
	 */
	@TargetApi(8)
	protected void lockCamera() {
		Camera c = mCamera;
		if (null != c) {
			try {
				c.reconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs a surface and an open camera and only logs otherwise. It applies the preview size, the
	 * fastest fps range, the picture size and a preview format, then starts the preview and queues
	 * callback buffers. An exception outside the inner picture block releases the camera and sets
	 * mCamera to null.
	 */
	@TargetApi(8)
	protected void startPreview() {
		SurfaceView surfaceView = mSurfaceView;
		Camera c = mCamera;
		if (surfaceView == null || c == null) {
			if (c == null) {
				Log.e("CameraThread", "start preview failed, camera is null");
			} else {
				Log.e("CameraThread", "start preview failed, surface is null");
			}
			return;
		}
		SurfaceHolder holder = surfaceView.getHolder();
		Camera.Parameters param = c.getParameters();
		try {
			// The size is snapped again to a supported one; an adjusted size is reported to mRR.
			boolean changed = determineClosestSupportedResolution(param, mSize);
			if (changed && null != mRR) {
				Bundle b = new Bundle();
				b.putInt(EXTRA_WIDTH, mSize[0]);
				b.putInt(EXTRA_HEIGHT, mSize[1]);
				mRR.send(RESULT_PREVIEW_SIZE_INVALID, b);
			}
			param.setPreviewSize(mSize[0], mSize[1]);
			param.setPictureFormat(ImageFormat.JPEG);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				int[] determineMaximumSupportedFramerate = determineMaximumSupportedFramerate(param);
				param.setPreviewFpsRange(determineMaximumSupportedFramerate[0], determineMaximumSupportedFramerate[1]);
			}
			c.setParameters(param);

			// Picture-size and format failures are caught here, so the preview still starts with
			// the size already applied.
			try {
				changed = determineClosestSupportedPictureResolution(param, mTakePictureSize);
				if (changed && null != mRR) {
					Bundle b = new Bundle();
					b.putInt(EXTRA_WIDTH, mTakePictureSize[0]);
					b.putInt(EXTRA_HEIGHT, mTakePictureSize[1]);
					mRR.send(RESULT_TAKE_PICTURE_SIZE_INVALID, b);
				}
				param.setPictureSize(mTakePictureSize[0], mTakePictureSize[1]);
				// The software encoder always gets YV12, a hardware codec that wants planar 420
				// gets YV12, and any other hardware color format keeps NV21.
				int previewFormat = ImageFormat.NV21;
				if (mMediaCodec != null) {
					if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
						previewFormat = ImageFormat.YV12;
						Log.i(TAG, "camera previewformat use YV12 because colorformat is 420P");
					}
				} else {
					previewFormat = ImageFormat.YV12;
				}
				if (previewFormat == ImageFormat.NV21) {
					Log.i(TAG, " camera previewformat use NV21 as default.");
				}
				param.setPreviewFormat(previewFormat);
				mPreviewFormat = previewFormat;
				param.setJpegQuality(mJpegQuality);
				c.setParameters(param);
			} catch (RuntimeException e1) {
				e1.printStackTrace();
			}
			c.setPreviewDisplay(holder);
			c.setPreviewCallbackWithBuffer(mPreviewCallback);
			c.startPreview();
			Log.i("CameraThread", "size : " + mSize[0] + ", " + mSize[1]);
			// mCameraData must be null on entry, as stopPreview leaves it.
			Assert.assertNull(mCameraData);
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			int format = mCamera.getParameters().getPreviewFormat();
			int bitsperpixel = ImageFormat.getBitsPerPixel(format);
			// Four buffers are queued, each width*height*bits/8 bytes, so 640x480 YV12 at 12 bits
			// gives 460800. mCameraData keeps only the last one, and the callback processes frames
			// only from that buffer.
			for (int i = 0; i < 4; ++i) {
				mCameraData = new byte[(size.width * size.height * bitsperpixel / 8)];
				c.addCallbackBuffer(mCameraData);
			}
		} catch (Exception e) {
			c.release();
			mCamera = null;
			e.printStackTrace();

		}
	}

	protected void stopPreview() {
		Camera c = mCamera;
		if (c != null) {
			try {
				c.stopPreview();
				Log.e("CameraThread", "stopPreview");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("CameraThread", "stopPreview failed:camera is null!");
		}
		// Nulling the buffers makes the callback reject frames still in flight and lets the next
		// startPreview pass its null check.
		mCameraData = null;
		mBufferReuse = null; 
	}

	/**
	 * Disables the orientation listener and clears mCamera before release, so readers see null
	 * rather than a released camera.
	 */
	protected void releaseCamera() {
		if(null != mEventListener){
			mEventListener.disable();
			mEventListener = null;
		}
		Camera c = mCamera;
		if (c != null) {
			mCamera = null;
			c.release();
		}
	}

	/**
	 * Opens the camera (-1 means mCameraId) and sets the display orientation. It snaps mSize to a
	 * supported preview size and assigns mCamera last, after all setup.
	 */
	@TargetApi(9)
	protected void openCamera(int id) throws IOException {
		if (id == -1) {
			id = mCameraId;
		}
		Camera c = openCameraOf(id);
		if (c != null) {
			if (mCameraInfo != null)
				Camera.getCameraInfo(id, mCameraInfo);
			// The orientation is computed only while mDisplayOrientationDegree is 0; a non-zero
			// stored value is reused.
			if (mDisplayOrientationDegree == 0) {
				int degrees = 0;
				int rotation = mScreenRotation;
				switch (rotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
				}

				int result;
				if (mCameraInfo != null) {
					// For the front camera, (sensor + screen) mod 360 is mirrored: sensor 270 at
					// screen 0 gives 270, then 90. For the back camera, sensor minus screen: 90 at
					// screen 90 gives 0. Without CameraInfo, only the screen rotation is inverted.
					if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						result = (mCameraInfo.orientation + degrees) % 360;
						result = (360 - result) % 360; // compensate the mirror
					} else { // back-facing
						result = (mCameraInfo.orientation - degrees + 360) % 360;
					}
				} else {
					result = (360 - degrees) % 360;
				}
				mDisplayOrientationDegree = result;
				if (!"".equals("tsp4430")) {
					c.setDisplayOrientation(result);
				}
			} else {
				if (!"".equals("tsp4430")) {
					c.setDisplayOrientation(mDisplayOrientationDegree);
				}
			}

			Camera.Parameters param = c.getParameters();
			boolean changed = determineClosestSupportedResolution(param, mSize);
			if (changed && null != mRR) {
				Bundle b = new Bundle();
				b.putInt(EXTRA_WIDTH, mSize[0]);
				b.putInt(EXTRA_HEIGHT, mSize[1]);
				mRR.send(RESULT_PREVIEW_SIZE_INVALID, b);
			}

			mEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {

				@Override
				public void onOrientationChanged(int orientation) {
					if (orientation == ORIENTATION_UNKNOWN)
						return;
					// Rounds to the nearest multiple of 90: 100 becomes 90 and 350 becomes 360.
					orientation = (orientation + 45) / 90 * 90;
					int rotation;
					if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						rotation = (mCameraInfo.orientation - orientation + 360) % 360;
					} else { // back-facing camera
						rotation = (mCameraInfo.orientation + orientation) % 360;
					}

				}

			};
			// State is reset and mCamera assigned last, so mCamera never exposes a half-configured
			// camera.
			mCameraId = id;
			mFrameCount = 0;
			mIsWaitingKeyFrm = false;
			mCamera = c;
		}
	}

	private OrientationEventListener mEventListener;
	/**
	 * Off the handler looper, this posts message 17 with the degrees; on the looper, it sets the
	 * rotation parameter of the current camera.
	 */
	private void setRotation(int degrees){
		if(Looper.myLooper() != mHandler.getLooper()){
			mHandler.obtainMessage(17, degrees, 0).sendToTarget();
		} else{
			Camera c = mCamera;
			if(c != null){
				Camera.Parameters param = c.getParameters();
				param.setRotation(degrees);
				c.setParameters(param);
			}
		}
	}
	/**
	 * Ends the frame loop first so FrameThread stops dequeuing before the codec is released. The
	 * codec is released under the monitor, and each call releases only one of the two encoders.
	 */
	@TargetApi(16)
	protected void releaseEncoder() {
		endFrameLoop();
		if (mMediaCodec != null) {
			synchronized (PreviewThread.this) {
				MediaCodec byteBuffer = getMediaCodec();
				byteBuffer.release();
				mMediaCodec = null;
			}
		} else {
			TSVideoEncoder encoder = mEncoder;
			if (null != encoder) {
				encoder.close();
				mEncoder = null;
			}
		}
	}

	private TSVideoEncoder mEncoder;

	/**
	 * The use-hardware preference, which defaults to a resource flag, selects MediaCodec on API
	 * 16+ and the software encoder otherwise; each initializer does nothing if its encoder already
	 * exists.
	 */
	protected void acqureEncoder() throws IOException {
		boolean hwenabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.key_use_hw_encode), mContext.getResources().getBoolean(R.bool.hw_encode_enable));
		if (hwenabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			tryInitHWEncoder();
		} else {
			initSWEncoder();
		}
	}

	/**
	 * Runs only on the handler looper and reposts itself as message 15 otherwise; a loop that is
	 * already running is left alone.
	 */
	protected void beginFrameLoop() {
		if (Looper.myLooper() != mHandler.getLooper()) {
			mHandler.obtainMessage(15).sendToTarget();
			return;
		}
		if (isStreaming()) {
			return;
		}
		mFrameIdx = 0;
		mReadThread = new FrameThread();
		mReadThread.start();

	}

	/**
	 * A null channel throws. If the loop already runs, 277 is sent here, because FrameThread sends
	 * it only when it starts.
	 */
	public void beginFrameLoop(TSChannel channel) {
		if (channel == null)
			throw new NullPointerException("channel is null!");
		mChannel = channel;
		mLoopType |= WRITE_FRAME_REMOTE_CHANNEL;
		if (isStreaming()) {
			if (null != mRR) {
				mRR.send(277, null);
			}
		} else {
			beginFrameLoop();
		}
	}

	/**
	 * Clears mReadThread before the interrupt so the loop condition sees the stop. It then joins,
	 * blocking the caller until the finally block in FrameThread has run.
	 */
	public void endFrameLoop() {
		FrameThread t = mReadThread;
		if (t != null) {
			// clear thread, and tell next start command
			mReadThread = null;
			// interrupt this thread
			t.interrupt();

			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * mFrameRotateDegree wins when it is not -1, and a display orientation of 0 gives 0. Otherwise
	 * a non-back camera gives 270 (a non-zero id when CameraInfo is missing) and the back camera
	 * gives 90.
	 */
	protected int getAdaptedRotateDegree() {
		int degrees = 90;
		if (mFrameRotateDegree != -1) {
			degrees = mFrameRotateDegree;
		} else if (mDisplayOrientationDegree == 0) {

			degrees = 0;
		} else if (mCameraInfo == null) {
			if (mCameraId != 0 /* FACING_BACK */) {
				degrees = 270;
			}
		} else if (mCameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
			degrees = 270;
		}
		return degrees;
	}

	/**
	 * YV12 stores Y, then the whole V plane, then U; NV21 stores Y, then interleaved V,U pairs.
	 * For 4x2, ySize 8 and cSize 2 give 12 bytes with V0,U0,V1,U1 after the luma.
	 */
	private static byte[] yv12ToNv21(byte[] yv12, int w, int h) {
		int ySize = w * h;
		int cSize = ySize / 4;
		byte[] nv21 = new byte[ySize + cSize * 2];
		System.arraycopy(yv12, 0, nv21, 0, ySize);
		for (int i = 0; i < cSize; i++) {
			nv21[ySize + 2 * i] = yv12[ySize + i];
			nv21[ySize + 2 * i + 1] = yv12[ySize + cSize + i];
		}
		return nv21;
	}

	/**
	 * Rotates in place plane by plane. Type 0 rotates the luma and the two quarter-size planes at
	 * w*h and w*h*5/4, which for 640x480 are 307200 and 384000. Type 1 rotates the luma, then the
	 * interleaved chroma at w*h through rotateShortMatrix at half size. Other types are left
	 * untouched.
	 */
	private static void yuvRotate(byte[] data, int type, int w, int h, int degrees) {
		int offset = 0;
		if (type == 0) {
			YUVTransfer.rotateMatrix(data, offset, w, h, degrees);
			offset += w * h;
			YUVTransfer.rotateMatrix(data, offset, w / 2, h / 2, degrees);
			offset += (w * h) / 4;
			YUVTransfer.rotateMatrix(data, offset, w / 2, h / 2, degrees);
		} else if (type == 1) {
			YUVTransfer.rotateMatrix(data, offset, w, h, degrees);
			offset += w * h;
			YUVTransfer.rotateShortMatrix(data, offset, w / 2, h / 2, degrees);
		}
	}

	/**
	 * mCameraData is the buffer frames are checked against, and mBufferReuse is the working copy
	 * that gets converted.
	 */
	byte[] mCameraData = null, mBufferReuse = null;
	/**
	 * Copies each frame out and hands the camera buffer back at once, then serves a pending
	 * snapshot. While the loop runs, it also encodes the copy.
	 */
	protected Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		byte[] buffer;

		@TargetApi(16)
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames in any other buffer are ignored, including those arriving after stopPreview
			// nulled mCameraData.
			if (null == mCameraData || mCameraData != data) {
				return;
			}
			if (null == camera || data == null) {
				return;
			}
			// The data is copied into mBufferReuse before the buffer is handed back to the
			// camera, and only the copy is converted.
			if (mBufferReuse == null) {
				mBufferReuse = new byte[data.length];
			}
			System.arraycopy(data, 0, mBufferReuse, 0, data.length);
			camera.addCallbackBuffer(data);
			data = mBufferReuse;
			// A snapshot request is consumed once; YV12 frames are converted to NV21 first.
			TakeShotCallback cb = mTakeShotCallback;
			if (cb != null) {
				mTakeShotCallback = null;
				byte[] shot = mPreviewFormat == ImageFormat.YV12 ? yv12ToNv21(data, mSize[0], mSize[1]) : data;
				cb.onOneShot(nv21ToBitmap(shot, mSize[0], mSize[1], mJpegQuality));
			}
			if (mBufferReuse == null) {
				mBufferReuse = new byte[data.length];
			}
			// Nothing is encoded without a running frame loop.
			if (!isStreaming()) {
				return;
			}
			long currentTimeMillis = System.currentTimeMillis();
			if (mMediaCodec != null) {
				MediaCodec byteBuffer = getMediaCodec();
				// Synchronized on the codec. The 0 timeout drops the frame when no input buffer is
				// free instead of blocking the camera thread.
				synchronized (byteBuffer) {
					ByteBuffer[] inputBuffers = byteBuffer.getInputBuffers();
					final long ts = System.currentTimeMillis();
					int dequeueInputBuffer = byteBuffer.dequeueInputBuffer(0);
					if (dequeueInputBuffer >= 0) {
						System.arraycopy(data, 0, mBufferReuse, 0, data.length);
						data = mBufferReuse;
						// The conversion follows the codec color format and preview format;
						// startPreview chose YV12 for planar codecs and NV21 otherwise, so each
						// branch normally meets the format it converts.
						if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
							if (mPreviewFormat == ImageFormat.YV12) {
								YUVTransfer.yV12ToYUV420P(data, mSize[0], mSize[1]);
							}
						} else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
							if (mPreviewFormat == ImageFormat.NV21) {
								YUVTransfer.nV21To420SP(data, mSize[0], mSize[1]);
							}
						} else {
							YUVTransfer.nV21To420SP(data, mSize[0], mSize[1]);
						}
						int degrees = getAdaptedRotateDegree();

						int w = mSize[0];
						int h = mSize[1];
						// For 90 or 270 degrees, the frame is copied to a scratch buffer, rotated,
						// and its width and height swapped to match the size the codec was
						// configured with.
						if ((degrees % 180) != 0) {
							if (buffer == null || buffer.length != data.length) {
								buffer = new byte[data.length];
							}
							System.arraycopy(data, 0, buffer, 0, buffer.length);
							data = buffer;
							SL.i(TAG, String.format("yuvRotate:%d,%d,%d,%d", mPreviewFormat == ImageFormat.YV12 ? 0 : 1, mSize[0], mSize[1], degrees));
							yuvRotate(data, mPreviewFormat == ImageFormat.YV12 ? 0 : 1, mSize[0], mSize[1], degrees);
							w = mSize[1];
							h = mSize[0];
						}
						addOverlay2YUV(data, w, h);
						boolean isKeyFrm = false;
						if (mKeyFrmCount > 0) {
							isKeyFrm = true;
							mKeyFrmCount--;
							Log.e("CameraThread", "request key frame!");
						}
						ByteBuffer inputBuffer = inputBuffers[dequeueInputBuffer];
						inputBuffer.clear();
						// At most the input buffer's capacity is copied; the presentation time is
						// nanoTime in microseconds.
						int size = Math.min(inputBuffer.capacity(), data.length);
						inputBuffer.put(data, 0, size);
						byteBuffer.queueInputBuffer(dequeueInputBuffer, 0, size, System.nanoTime() / 1000, 0);

					}
				}
			} else {
				FrameThread frameThread = mReadThread;
				TSVideoEncoder encoder = mEncoder;
				if (encoder != null) {
					// Single-element arrays serve as in/out values for encode: the key flag and
					// the encoded length.
					byte[] isKeyFrm = new byte[1];
					if (mKeyFrmCount > 0) {
						Log.e("CameraThread", "request key frame!");
						mKeyFrmCount--;
						isKeyFrm[0] = 1;
					}
					int[] x264DataLength = new int[] { 0 };
					int[] currSize = new int[] { mSize[0], mSize[1] };
					int degrees = getAdaptedRotateDegree();

					if ((degrees % 180) != 0) {
						if (buffer == null || buffer.length != data.length) {
							buffer = new byte[data.length];
						}
						System.arraycopy(data, 0, buffer, 0, buffer.length);
						data = buffer;

						SL.i(TAG, String.format("yuvRotate:%d,%d,%d,%d", mPreviewFormat == ImageFormat.YV12 ? 0 : 1, mSize[0], mSize[1], degrees));
						yuvRotate(data, mPreviewFormat == ImageFormat.YV12 ? 0 : 1, mSize[0], mSize[1], degrees);
						currSize[0] = mSize[1];
						currSize[1] = mSize[0];
					}
					addOverlay2YUV(data, currSize[0], currSize[1]);
					// Reuses a buffer FrameThread returned, or allocates width*height bytes
					// (307200 at 640x480). x264DataLength is still 0 at the capacity check, so
					// only a buffer under 40 bytes is replaced.
					ByteBuffer x264 = pollCache();
					if (x264 == null) {
						x264 = ByteBuffer.allocate(mSize[0] * mSize[1]);
						x264.order(ByteOrder.LITTLE_ENDIAN);
					} else if (x264.capacity() < (x264DataLength[0] + 40)) {
						x264 = ByteBuffer.allocate(x264.capacity() * 2);
						x264.order(ByteOrder.LITTLE_ENDIAN);
					} else {
						x264.clear();
					}
					final long timeStamp = System.currentTimeMillis();
					// The encoder writes after the 40-byte header space, and a positive result
					// means a frame was produced. The limit is set to header plus length, and
					// swcodec stamps the time taken at the start of the callback.
					if (encoder.encode(data, 0, x264.array(), 40, x264DataLength, isKeyFrm) > 0) {
						x264.position(40);
						x264.limit(40 + x264DataLength[0]);
						swcodec(x264, isKeyFrm[0], currentTimeMillis);
						try {
							offerFrameToBuffer(x264);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	/**
	 * Creates and starts a hardware AVC encoder unless one exists; it throws IOException when none
	 * is found or the chosen one is named AVCEncoder. Dimensions swap for 90/270 degrees. The bit
	 * rate is width*height*20*2*0.07 (860160 for 640x480), at 20 fps with one key frame per
	 * second. mMediaCodec is assigned only after start.
	 */
	@TargetApi(16)
	protected void tryInitHWEncoder() throws IOException {
		if (mMediaCodec == null) {
			CodecInfo sis = null;
			try {
				sis = selectCodec(mContext, MIME_TYPE_VIDEO_AVC);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (sis == null) {
				throw new IOException("初始化编码库失败，未找到编码库...");
			}
			if (sis.mName.equals("AVCEncoder")) {
				throw new IOException("初始化编码库失败...");
			}
			MediaCodec byteBuffer = MediaCodec.createByCodecName(sis.mName);
			int degrees = getAdaptedRotateDegree();
			boolean rotate = (degrees % 180) != 0;
			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE_VIDEO_AVC, rotate ? mSize[1] : mSize[0], rotate ? mSize[0] : mSize[1]);
			int bitRate = (int) (mSize[0] * mSize[1] * 20 * 2 * 0.07);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, sis.mColorFormat);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			Log.e(TAG, "before config codec.format:=" + format.toString());
			byteBuffer.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			byteBuffer.start();
			mMediaCodec = byteBuffer;
			mColorFormat = sis.mColorFormat;

		}
	}

	/**
	 * Picks the range with the highest maximum, with ties going to the higher minimum, so
	 * [30000,30000] beats [15000,30000]. Values are in thousandths of fps, and an empty list
	 * returns {0,0}.
	 */
	@TargetApi(9)
	public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
		int[] maxFps = new int[] { 0, 0 };
		String supportedFpsRangesStr = "Supported frame rates: ";
		List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
		for (Iterator<int[]> it = supportedFpsRanges.iterator(); it.hasNext();) {
			int[] interval = it.next();
			supportedFpsRangesStr += interval[0] / 1000 + "-" + interval[1] / 1000 + "fps" + (it.hasNext() ? ", " : "");
			if (interval[1] > maxFps[1] || (interval[0] > maxFps[0] && interval[1] == maxFps[1])) {
				maxFps = interval;
			}
		}
		Log.v(TAG, supportedFpsRangesStr);
		return maxFps;
	}

	/**
	 * Replaces sz with the supported size whose width is nearest sz[0], keeping the first on ties
	 * and taking that size's height. Asking for 700x500 among 640x480 and 800x600 yields 640x480
	 * and true. An exact match returns false, and an empty list yields 0x0.
	 */
	public static boolean determineClosestSupportedResolution(Camera.Parameters parameters, int[] sz) {
		int minDist = Integer.MAX_VALUE;
		int width = 0;
		int height = 0;

		String supportedSizesStr = "Supported resolutions: ";
		List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
		for (Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext();) {
			Camera.Size sz1 = it.next();
			supportedSizesStr += sz1.width + "x" + sz1.height + (it.hasNext() ? ", " : "");
			int dist = Math.abs(sz[0] - sz1.width);
			if (dist < minDist) {
				minDist = dist;
				width = sz1.width;
				height = sz1.height;
			}
		}
		Log.v(TAG, supportedSizesStr);
		if (sz[0] != width || sz[1] != height) {
			Log.v(TAG, "Resolution modified: " + sz[0] + "x" + sz[1] + "->" + width + "x" + height);
			sz[0] = width;
			sz[1] = height;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same nearest-width rule, applied to the supported picture sizes.
	 */
	public static boolean determineClosestSupportedPictureResolution(Camera.Parameters parameters, int[] sz) {
		int minDist = Integer.MAX_VALUE;
		int width = 0;
		int height = 0;

		String supportedSizesStr = "Supported resolutions: ";
		List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
		for (Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext();) {
			Camera.Size sz1 = it.next();
			supportedSizesStr += sz1.width + "x" + sz1.height + (it.hasNext() ? ", " : "");
			int dist = Math.abs(sz[0] - sz1.width);
			if (dist < minDist) {
				minDist = dist;
				width = sz1.width;
				height = sz1.height;
			}
		}
		Log.v(TAG, supportedSizesStr);
		if (sz[0] != width || sz[1] != height) {
			Log.v(TAG, "Resolution modified: " + sz[0] + "x" + sz[1] + "->" + width + "x" + height);
			sz[0] = width;
			sz[1] = height;
			return true;
		} else {
			return false;
		}
	}

	// For hardware encoder use
	static class CodecInfo {
		String mName;
		int mColorFormat;
		/**
		 * Each listed codec gets weight 1, so sorting by weight keeps the MediaCodecList order.
		 */
		int mWeight = 0;
	}

	private static final String MX2_AVC_ENCODER = "AVCEncoder";

	/**
	 * Returns the encoder named by the key-encoder-name preference, otherwise the first in the
	 * list; throws IOException when the list is empty.
	 */
	public static CodecInfo selectCodec(Context context, String mimeType) throws IOException {
		ArrayList<CodecInfo> listEncoders = listEncoders(mimeType);
		if (listEncoders.isEmpty()) {
			throw new IOException("no encoder!");
		}
		String next = PreferenceManager.getDefaultSharedPreferences(context).getString("key-encoder-name", null);
		if (!TextUtils.isEmpty(next)) {
			Iterator<CodecInfo> it = listEncoders.iterator();
			while (it.hasNext()) {
				CodecInfo si = it.next();
				if (next.equals(si.mName)) {
					return si;
				}
			}
		}
		return listEncoders.get(0);
	}

	/**
	 * Collects encoders for mime that offer one of the accepted color formats and skips those
	 * where getColorFormat returns 0. The sort is stable and all weights are equal, so the order
	 * is unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static ArrayList<CodecInfo> listEncoders(String mime) {
		ArrayList<CodecInfo> list = new ArrayList<CodecInfo>();
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder() && codecMatch(mime, codecInfo)) {
				String name = codecInfo.getName();
				int nCodecFormat = getColorFormat(codecInfo);
				if (nCodecFormat != 0) {
					CodecInfo info = new CodecInfo();
					info.mName = name;
					info.mColorFormat = nCodecFormat;
					info.mWeight = 1;
					list.add(info);
				}
			}
		}
		Collections.sort(list, new Comparator<CodecInfo>() {
			@Override
			public int compare(CodecInfo lhs, CodecInfo rhs) {
				return rhs.mWeight - lhs.mWeight;
			}
		});
		return list;
	}

	/**
	 * Case-insensitive match against any of the codec's supported types.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean codecMatch(String mimeType, MediaCodecInfo codecInfo) {
		String[] supportedTypes = codecInfo.getSupportedTypes();
		for (String type : supportedTypes) {
			if (type.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers semi-planar 420, then planar, packed planar and TI packed semi-planar; 0 means none
	 * is offered. Capabilities are always queried for AVC.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int getColorFormat(MediaCodecInfo codecInfo) {
		int nColorFormat = 0;
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE_VIDEO_AVC);
		int[] mColorFormats = new int[capabilities.colorFormats.length];
		System.arraycopy(capabilities.colorFormats, 0, mColorFormats, 0, mColorFormats.length);

		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < mColorFormats.length; i++) {
			list.add(mColorFormats[i]);
		}
		if (list.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
			nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		} else if (list.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
			nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		} else if (list.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
			nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
		} else if (list.contains(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
			nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
		}
		return nColorFormat;
	}

	/**
	 * On this thread it captures directly; from any other thread it defers to the base class.
	 * After the JPEG callback the preview restarts and a buffer is re-queued, since capture stops
	 * the preview. A RuntimeException is reported to mRR as 274.
	 */
	@Override
	public void takePicture(final Camera.PictureCallback jpegCB) {
		if (Thread.currentThread() == this) {
			final Camera c = mCamera;
			if (c != null) {
				Camera.ShutterCallback shutterCB = new Camera.ShutterCallback() {
					@Override
					public void onShutter() {
						Log.i("CameraThread", "shutter!");
					}
				};
				Camera.PictureCallback notifyCB = new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						jpegCB.onPictureTaken(data, camera);
						c.startPreview();
						tryFeedCamera();
					}
				};
				try {
					c.takePicture(shutterCB, null, null, notifyCB);
				} catch (RuntimeException e) {
					e.printStackTrace();
					if (null != mRR) {
						Bundle b = new Bundle();
						b.putString("extra_message_detail", e.getMessage());
						mRR.send(274, b);
					}
				}
			}
		} else {
			super.takePicture(jpegCB);
		}
	}

	/**
	 * A framerate of 0 maps to 20 fps, giving 50 ms; 15 fps gives 66 ms.
	 */
	@Override
	public void setFrameRate(int framerate) {
		super.setFrameRate(framerate);
		mTimePerFrame = 1000 / (framerate == 0 ? 20 : framerate);

		if (mMediaCodec == null && framerate != -1) {
		}

	}

	/**
	 * The new rate reaches a running hardware codec only when it is positive and the device runs
	 * API 19 or later.
	 */
	@Override
	public void setBitRate(int bitRate) {
		super.setBitRate(bitRate);

		synchronized (this) {
			if (mMediaCodec != null && bitRate > 0) {
				Bundle params = new Bundle();
				params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					((MediaCodec) mMediaCodec).setParameters(params);
				}
				Log.i(TAG, String.format("bitrate changed to :%d", bitRate));
			}
		}
	}

	/**
	 * Creates the software encoder once, at the rotated frame size, with the bit rate in kbps:
	 * 500000 becomes 500.
	 */
	private void initSWEncoder() {
		if (mEncoder == null) {
			mEncoder = new TSVideoEncoder();
			// sw encoder need normal wanted size
			int degrees = getAdaptedRotateDegree();
			int[] currSize = new int[] { mSize[0], mSize[1] };
			if ((degrees % 180) != 0) {
				currSize[0] = mSize[1];
				currSize[1] = mSize[0];
			}
			mEncoder.create(currSize[0], currSize[1], mBitRate / 1000);
		}
	}
}
