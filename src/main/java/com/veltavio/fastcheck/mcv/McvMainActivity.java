/*
 * Logs in to a video platform once a remote request supplies account credentials, then lets the
 * user browse a resource tree, play a live stream on a render view, record or snapshot it, drive
 * PTZ, talk to a unit and read its GPS. Play, talk and GPS each run on their own worker thread
 * that loops on VAHelper.nextStep, and the field holding each thread doubles as its keep-running
 * flag, so stopping means clearing the field, then interrupting and joining. onCreate starts the
 * credential request, its success handler sets USER and PASSWORD and calls onLogin, and most later
 * actions do nothing until the login thread has set mMC. Local broadcasts from the channel layer
 * show or hide the operation panel and forward unit online and offline events. Static mMC and
 * sRoot hold the session and the resource tree for other screens and are cleared in onDestroy.
 */
package com.veltavio.fastcheck.mcv;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.bean.MarkInfo;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.xy.MovieViewActivity;
import com.melraro.channel.MC;
import com.melraro.client.DomainNode;
import com.melraro.client.DomainRoadSets;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;
import com.melraro.common.DisplayFilter;
import com.melraro.log.Log;
import com.melraro.va.StreamParam;
import com.melraro.va.TSRenderView;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.apache.http.Header;
import org.xml.sax.SAXException;

/**
 * Implements the fragment listener so that a selection in ResListFragment arrives at
 * onFragmentInteraction.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class McvMainActivity extends BaseActivity implements
		ResListFragment.OnFragmentInteractionListener {
	/**
	 * Fixed unit and resource index used by onRend, onTurn, onTalk and onGPS; selections from the
	 * resource list pass their own puid and index to startRend instead.
	 */
	private static final String REND_PUID = "201115203658482063";
	private static final int REND_IDX = 0;

	protected static final String TAG = "MC";

	/**
	 * While this is false, startRend passes null for "fixed-address" and the login call receives
	 * false.
	 */
	public static final boolean FIXADDRESS = false;

	public static final String ADDRESS = "203.0.113.10";

	public static final int PORT = 9988;

	/** the platform's address: the setting "mcv.address" (ADDRESS when unset) */
	static String platformAddress() {
		// Read on every call, so a changed setting applies to the next login; an empty value
		// counts as unset.
		String a = AppContext.getInstance().getProperty("mcv.address");
		return a == null || a.length() == 0 ? ADDRESS : a;
	}

	/** the platform's port: the setting "mcv.port" (PORT when unset) */
	static int platformPort() {
		String p = AppContext.getInstance().getProperty("mcv.port");
		// A non-numeric "mcv.port" makes Integer.parseInt throw NumberFormatException, which
		// nothing here catches.
		return p == null || p.length() == 0 ? PORT : Integer.parseInt(p);
	}

	/**
	 * USER and PASSWORD are non-final because getMarkInfoHandle overwrites both before it calls
	 * onLogin.
	 */
	public static String USER = "demo_user";
	
	public static String PASSWORD = "YOUR_PASSWORD";

	public static final String EPID = "YOUR_EPID";

	/**
	 * Set only by the login thread when MCHelper.login returns 0; a non-null value gates
	 * rendering, talk, GPS, PTZ and the other screens, and onDestroy logs out and clears it.
	 */
	public static MC mMC;

	/**
	 * Resource tree shared with the list fragment; platform logins build it once and reuse it,
	 * while single-unit logins rebuild it on each initResList.
	 */
	public static TSNode sRoot;

	private ProgressDialog mProgressDlg;

	/**
	 * Holds whichever worker is current, the login thread or the render thread; the render loop
	 * treats a non-null value as its signal to keep going.
	 */
	private Thread mThread;

	private AsyncTask<Integer, Integer, Integer> mTask;

	private BroadcastReceiver mReceiver;

	private TSRenderView mSurfaceView;

	private Button recordBtn;

	/**
	 * Chosen in onStorage to make the next list selection open StorageActivity instead of playing;
	 * both flags are cleared when the list fragment leaves the back stack.
	 */
	private boolean queryStorageCell;

	private boolean queryStorager;

	/**
	 * Current playback session, written by the render thread and read by onRecord and onSnapshot;
	 * null whenever no playback is running.
	 */
	private VAHelper.VABundle mBundle;

	/**
	 * Read by the push-to-talk button, which does nothing while this is null.
	 */
	private VAHelper.VABundle mTalkBundle;

	private Thread mTalkThread;

	private VAHelper.VABundle mGPSBundle;

	private Thread mGPSThread;

	/**
	 * Only ever set to true, since stopping a recording finishes the activity.
	 */
	private boolean mRecording;

	private String filePath;
	
	private WorkOrder workOrder;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mcv_main);
		
		// Carried unchanged to MovieViewActivity once a recording stops.
		workOrder = (WorkOrder) getIntent().getSerializableExtra("workOrder");
 
		recordBtn=(Button) findViewById(R.id.btn_record);
		Log.DEBUG = true;
		setTitle("2.0.17.0515");

		// Started before any login so that MCHelper calls made later find it initialised.
		MCHelper.startUp();

		// Both error tables go to DisplayFilter; an IOException on the first resource skips
		// loading the second.
		try {
			InputStream is = getResources()
					.openRawResource(R.raw.error_explain);
			DisplayFilter.init(this, is, "未知错误");
			is.close();

			is = getResources().openRawResource(R.raw.error_explain_ex);
			DisplayFilter.init(this, is, "未知错误");
			is.close();
		} catch (IOException e) {

			e.printStackTrace();
		}

		mSurfaceView = (TSRenderView) findViewById(R.id.render);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broken channel hides the operation panel, so controls stay hidden until the
				// next successful create event or resource list.
				if ("action_channel_broken".equals(intent.getAction())) {
					Toast.makeText(McvMainActivity.this, "通道异常断开",
							Toast.LENGTH_SHORT).show();
					findViewById(R.id.operation_container).setVisibility(
							View.GONE);
				} else if ("action_receive_event".equals(intent
						.getAction())) {
					android.util.Log.i("MC", intent
							.getStringExtra("extra_event_body"));

					final String msgBody = intent
							.getStringExtra("extra_event_body");
					final TSEvent event = TSEvent.from(msgBody);

					// Only unit online and offline events are forwarded, as a local broadcast
					// whose action is the event ID with the parsed event under "extra_event", so
					// listeners can register for just one of them.
					if (event.mID.equals("E_PU_Online")
							|| event.mID.equals("E_PU_Offline")) {

						android.util.Log.i("MC", String
								.format("%s receive, puid=%s.", event.mID,
										event.mSrc.mSrcID));
						Intent itt = new Intent(event.mID);
						itt.putExtra("extra_event", event);
						LocalBroadcastManager.getInstance(McvMainActivity.this)
								.sendBroadcast(itt);
					}
				} else if (intent.getAction().equals("action_mc_created")) {
					// A create result of 0 shows the operation panel; a missing extra also reads
					// as 0.
					int result = intent.getIntExtra(
							"extra_create_result", 0);
					if (result == 0) {
						findViewById(R.id.operation_container).setVisibility(
								View.VISIBLE);
					}
				}
			}
		};

		IntentFilter inf = new IntentFilter(
				"action_channel_broken");
		inf.addAction("action_receive_event");
		inf.addAction("action_mc_created");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				inf);
		// Whichever view type the layout provides, losing its surface calls stopRend, so no worker
		// keeps rendering into a destroyed surface.
		if (mSurfaceView instanceof SurfaceView) {
			SurfaceView surfaceView = (SurfaceView) mSurfaceView;
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {

				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {

				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					stopRend();
				}
			});
		} else if (mSurfaceView instanceof TextureView) {
			TSTextureView tv = (TSTextureView) mSurfaceView;
			TSTextureView.SurfaceTextureListenerAdapter mTSTextureListenerAdapter = new TSTextureView.SurfaceTextureListenerAdapter() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface,
						int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					stopRend();
					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}
			};
			tv.registerSurfaceTextureListener(mTSTextureListenerAdapter);
			tv.setOpaque(false);
		}

		findViewById(R.id.press_talk).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press enables talk audio with mode 1 and release or cancel with mode 2, swapping
				// the label; events are acted on only while a talk session exists.
				boolean done = false;
				boolean pressed = false;
				final VAHelper.VABundle talk = mTalkBundle;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressed = true;
				}

				if (talk != null && (pressed || event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)) {
					VAHelper.enableAudio(talk, pressed ? 1 : 2);
					TextView btn = (TextView) v;
					btn.setText(pressed ? "松开听话" : "按住说话");

					done = true;
				}

				// Returns false for an event it handled so the view's own touch handling still
				// runs, and true otherwise.
				return !done;
			}
		});

		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment fragment = getFragmentManager().findFragmentByTag("ResListFragment");
				// The tag looked up here is the one initResList gives the fragment; once it is
				// gone the next selection plays video again.
				if (fragment == null) { // 资源列表对话框消失
					queryStorageCell = queryStorager = false;
				}
			}
		});
		
		// Starts the credential request whose handler, getMarkInfoHandle, drives the login.
		NetUtil.getMarkInfo(getMarkInfoHandle);
	}

	public void onLogin(View view) {
		// The dialog is replaced before the guard, so a call that returns early still swaps
		// mProgressDlg for a new, unshown one.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage("请稍等...");
		if (mThread != null || mMC != null) {
			return;
		}

		mProgressDlg.show();
		mThread = new Thread("LOGIN") {
			@Override
			public void run() {
				int result;
				// One-element array used as an out parameter for the session created by login.
				final MC[] mc = new MC[1];

				try {
					result = MCHelper.login(McvMainActivity.this, platformAddress(), platformPort(),
							USER, PASSWORD, EPID, FIXADDRESS, mc);
					if (result == 0) {
						mMC = mc[0];
					}
					mProgressDlg.dismiss();
					final int fResult=result;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(McvMainActivity.this,
									fResult==0?"登录成功":"登录未成功："+fResult, Toast.LENGTH_LONG)
									.show();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Runs even after an interrupt, so a finished login never leaves mThread set.
					mThread = null;
				}
			}
		};
		mThread.start();
	}

	private void initResList() {
		mTask = new AsyncTask<Integer, Integer, Integer>() {
			private int queryPuidRes(DomainNode group, MC mc)
					throws InterruptedException,
					ParserConfigurationException, SAXException, IOException {
				int result;
				// Pages through unit resources 400 at a time, advancing offset by the count
				// actually returned; a short page ends the loop. With 950 entries the calls are at
				// offsets 0, 400 and 800, the last returning 150.
				final int MAX_PUID_COUNT = 400;
				int offset = 0;
				int[] count = new int[] { MAX_PUID_COUNT };
				do {
					count[0] = MAX_PUID_COUNT;
					result = group.queryPUIDRes(mc, offset, count);
					if (result != 0) {
						break;
					} else {
						offset += count[0];
					}
				} while (count[0] == MAX_PUID_COUNT);

				return result;
			}

			@Override
			protected Integer doInBackground(Integer... params) {
				int result = 0;
				try {
					// If mMC is null this throws NullPointerException, caught below, so the task
					// returns -1 and no list appears.
					if (mMC.isPlatform()) {
						if (sRoot == null) {
							// Progress is only published while building a new tree; a cached sRoot
							// returns 0 at once and the list reopens from it.
							publishProgress(0);
							DomainNode root = new DomainNode();
							DomainRoadSets drs = new DomainRoadSets();
							result = MCHelper.getDomainRoad(mMC, drs);
							if (result == 0) {
								drs.format(root);
								// At most 1000 units are asked for; count is passed in and read
								// back by the query.
								PeerUnit[] puouts = new PeerUnit[1000];
								int[] count = new int[] { 1000 };
								result = root.queryPUIDSets(mMC, 0, count,
										puouts);
								if (result == 0) {
									result = queryPuidRes(root, mMC);
								}
							}
							// sRoot is assigned only when every step above succeeded, so a failed
							// attempt is retried on the next call.
							if (result == 0) {
								sRoot = root;
							}

							publishProgress(1);
						}
					} else {
						// Without a platform, the logged-in unit itself becomes the root, and
						// resource setup is skipped if the task was cancelled.
						PeerUnit pu = new PeerUnit();
						result = MCHelper.initPUID(pu, mMC);
						if (result == 0 && !isCancelled()) {
							result = MCHelper.initPURes(pu, mMC);
						}

						if (result == 0) {
							sRoot = pu;
						}
					}
				} catch (Exception e) {
					// Any exception maps to -1, which keeps the list closed.
					result = -1;
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Needs mProgressDlg to exist already, which onLogin creates.
				mProgressDlg.setMessage("正在获取资源列表，请稍候...");
				mProgressDlg.show();
			}

			@Override
			protected void onPostExecute(Integer integer) {
				super.onPostExecute(integer);

				mProgressDlg.dismiss();
				// Clearing mTask here marks that no list query is running.
				mTask = null;

				// 0 --> 资源列表获取到了
				if (integer == 0) {
					findViewById(R.id.operation_container).setVisibility(
							View.VISIBLE);
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					// The tag "ResListFragment" is what the back stack listener in onCreate looks
					// up, and the back stack entry lets Back or popBackStackImmediate remove it.
					ft.add(android.R.id.content,
							Fragment.instantiate(McvMainActivity.this,
									ResListFragment.class.getName()),
							"ResListFragment").addToBackStack(null);
					ft.commit();
				}
			}
		};

		mTask.execute();
	}

	public void onShowResList(View view) {
		initResList();
	}

	public void onRend(View view) {
		// A non-null mThread counts as playback running, so the button toggles between stop and
		// start.
		if (mThread != null) {
			stopRend();
		} else if (mMC != null) {
			mProgressDlg.setMessage("正在准备播放，请稍候...");
			mProgressDlg.show();
			mThread = startRend(REND_PUID, REND_IDX);
		}

	}

	public void onTurn(View view) {

		if (mMC != null) {
			// Pan codes are up -1, down 1, left -2 and right 2; zoom in is -1 and out is 1. An
			// unknown view id leaves dir at 0 and sends nothing.
			int dir = 0;
			boolean turn = true;
			switch (view.getId()) {
			case R.id.up:
				dir = -1;
				break;
			case R.id.down:
				dir = 1;
				break;
			case R.id.left:
				dir = -2;
				break;
			case R.id.right:
				dir = 2;
				break;
			case R.id.in:
				dir = -1;
				turn = false;
				break;
			case R.id.out:
				dir = 1;
				turn = false;
				break;
			}

			if (dir != 0) {
				if (turn) {
					MCHelper.turnPTZ(mMC, REND_PUID, REND_IDX, dir);
				} else {
					MCHelper.zoomPTZ(mMC, REND_PUID, REND_IDX, dir);
				}

				final boolean isTurn = turn;
				// One second later a command with direction 0 stops the motion, so each press
				// moves the camera for about a second; the runnable reads mMC when it runs.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isTurn) {
							MCHelper.turnPTZ(mMC, REND_PUID, REND_IDX, 0);
						} else {
							MCHelper.zoomPTZ(mMC, REND_PUID, REND_IDX, 0);
						}
					}
				}, 1000);
			}
		}
	}

	private void stopRend() {
		// For each worker the field is cleared before interrupt and join: the loops check the
		// field to exit, and their finally blocks show an error toast only while it is still set,
		// so a deliberate stop stays silent. join blocks the caller until the worker ends.
		Thread t = mThread;
		if (t != null) {
			mThread = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		t = mTalkThread;
		if (t != null) {
			mTalkThread = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		t = mGPSThread;
		if (t != null) {
			mGPSThread = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Thread startRend(final String puid, final int resIdx) {

		Thread t = new Thread("REND") {
			@Override
			public void run() {

				StreamParam sp = new StreamParam();
				sp.setInteger("stream-id", 1);
				sp.setBoolean("push-blank-buffers-on-stop", true);
				sp.setInteger("video-delay", 10000);
				sp.setString("fixed-address", FIXADDRESS ? ADDRESS : null);
				sp.setInteger("fixed-port", 0);
				// The session starts before the loop, so mBundle becomes non-null soon after the
				// thread starts.
				mBundle = VAHelper.start(McvMainActivity.this, mSurfaceView,
						puid, "IV", resIdx, mMC, sp);
				int result = 0;
				try {
					do {
						try {
							// Runs until mThread is cleared or nextStep returns non-zero; 4001 is
							// not treated as an error, the thread sleeps 3 ms and goes on.
							while (mThread != null) {
								result = VAHelper.nextStep(mBundle);
								if (result == 4001) {
									Thread.sleep(3);
									result = 0;
								}

								if (result != 0) {
									android.util.Log.w("MC",
											"nextStep return : " + result);
									break;
								} else {
									int state = VAHelper.getState(mBundle);

									// The wait dialog is dismissed once getState reports 4.
									if (state == 4) {
										mProgressDlg.dismiss();
									}
								}

							}
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (TimeoutException e) {
							e.printStackTrace();
						}

						// After an error result or a caught exception, the session is stopped and
						// started again and the thread waits a second, so playback reconnects
						// while mThread is set; only an interrupt or a cleared field ends the
						// thread.
						VAHelper.stop(mBundle);
						mBundle = VAHelper.start(McvMainActivity.this, mSurfaceView,
								puid, "IV", resIdx, mMC, sp);
						Thread.sleep(1000);
					} while (mThread != null);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					try {
						VAHelper.stop(mBundle);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mProgressDlg.dismiss();
					// Still set means the thread ended without stopRend; the UI thread then clears
					// mThread and shows the last result.
					if (mThread != null) {
						final int fResult = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mThread = null;
								Toast.makeText(McvMainActivity.this,
										"播放异常：" + fResult, Toast.LENGTH_LONG)
										.show();
							}
						});
					}

					mBundle = null;
				}
			}

		};

		t.start();

		return t;
	}

	@Override
	protected void onDestroy() {

		// Unregisters first so no broadcast reaches the activity during teardown, then stops the
		// workers before logging out of the session they use.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mReceiver);
			mReceiver = null;
		}

		stopRend();

		if (mMC != null) {
			MCHelper.logout(mMC);
			mMC = null;
		}

		// Clearing the cached tree makes the next instance query the resources again.
		sRoot = null;

		super.onDestroy();
	}

	@Override
	public void onFragmentInteraction(TSNode node) {
		if (node != null) {
			// Every selection must be an InputVideo, since its puid and index are read below.
			Assert.assertTrue(node instanceof InputVideo);
			// The first item in onStorage sets queryStorager and sends extra-type 0, the second
			// sets queryStorageCell and sends 1; otherwise any running playback is stopped and the
			// chosen resource is rendered.
			if (queryStorager) {
				Intent intent = new Intent(this, StorageActivity.class);
				intent.putExtra("extra-type", 0);
				intent.putExtra("target-puid", ((InputVideo) node).getPuid());
				intent.putExtra("target-idx", ((InputVideo) node).getResIdx());
				startActivity(intent);
			} else if (queryStorageCell) {
				Intent intent = new Intent(this, StorageActivity.class);
				intent.putExtra("extra-type", 1);
				intent.putExtra("target-puid", ((InputVideo) node).getPuid());
				intent.putExtra("target-idx", ((InputVideo) node).getResIdx());
				startActivity(intent);
			} else {
				stopRend();
				mThread = startRend(((InputVideo) node).getPuid(),
						((InputVideo) node).getResIdx());

				mProgressDlg.setMessage("正在准备播放，请稍候...");
				mProgressDlg.show();
			}

			// Popping the list fragment also fires the back stack listener, which clears both
			// storage flags.
			getFragmentManager().popBackStackImmediate();
		}
	}
	
	public void onRecord(View view){//点击录像按钮
		VAHelper.VABundle bundle = mBundle;
		if(bundle!=null){
			if(!mRecording){//开启录像
				// Recordings go under ysb/video on external storage with a name Video<n>.mp4 where
				// n is in 0..9999; recording counts as started only when startRecord returns 0.
				File file=new File(Environment.getExternalStorageDirectory()+File.separator+"ysb/video/");
				if(!file.exists())file.mkdirs();
				Random rand=new Random();
				int index=rand.nextInt(10000);
				String fileName="Video"+index+".mp4";
				filePath=file.getAbsolutePath()+"/"+fileName;
				int result=VAHelper.startRecord(bundle, filePath);
				if (result == 0) {
					mRecording=true;
					AppContext.showToast("开始录像");
					recordBtn.setText("停止录像");
				} 
			}else{//停止录像
				VAHelper.stopRecord(bundle);
				AppContext.showToast("停止录像");
				// Stopping hands the file path (key "text") and work order to MovieViewActivity
				// and finishes this activity, which calls onDestroy and logs out.
				Intent intent = new Intent(this,MovieViewActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("workOrder",workOrder);
				b.putString("text", filePath);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			}
		}
	}
	
	public void onSnapshot(View view){
		VAHelper.VABundle bundle = mBundle;
		if(bundle!=null){
			// Every snapshot is written to the same file at the external storage root.
			VAHelper.postSnap(bundle, Environment.getExternalStorageDirectory().getPath()+"/111.jpg");
		}
		
	}

	public void onTalk(View view) {
		// Same stop order as stopRend: clear the field, interrupt, join.
		if (mTalkThread != null) {
			Thread t = mTalkThread;
			mTalkThread = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			final MC mc = mMC;
			if (mc != null) {
				mTalkThread = new Thread("Talk") {
					@Override
					public void run() {
						StreamParam sp = new StreamParam();
						// Unlike playback, the talk loop does not restart: any non-zero result
						// other than 4001 ends it, with a 10 ms sleep on 4001.
						sp.setInteger("audio-enable", 2);

						mTalkBundle = VAHelper.startTalk(McvMainActivity.this,
								REND_PUID, "OA", 0, mc, sp);
						int result = 0;
						try {
							do {
								if (mTalkThread == null) {
									return;
								}

								result = VAHelper.nextStep(mTalkBundle);
								if (result == 4001) {
									Thread.sleep(10);
									result = 0;
								}
							} while (result == 0);
							android.util.Log.w("MC", "nextStep return : "
									+ result);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (TimeoutException e) {
							e.printStackTrace();
						} finally {
							try {
								VAHelper.stop(mTalkBundle);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// A still-set field means the session ended by itself, so the UI
							// thread clears it and reports the result.
							if (mTalkThread != null) {
								final int fResult = result;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mTalkThread = null;
										Toast.makeText(McvMainActivity.this,
												"对讲未成功：" + fResult,
												Toast.LENGTH_LONG).show();
									}
								});
							}

							mTalkBundle = null;
						}
					}
				};

				mTalkThread.start();
			}
		}
	}

	/**
	 * GPS模块测试
	 */
	public void onGPS(View view) {
		if (mGPSThread != null) {
			Thread t = mGPSThread;
			mGPSThread = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			final MC mc = mMC;
			if (mc != null) {
				// The Handler is created on the UI thread, so results arrive there; a GPS result
				// carries GPSDataInfo under "key_gps_data_info" and is logged to four decimals.
				final ResultReceiver rr = new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						super.onReceiveResult(resultCode, resultData);
						if (resultCode == VAHelper.ERROR_GPS_GOTTEN) {
							MCHelper.GPSDataInfo gps = (MCHelper.GPSDataInfo) resultData
									.getParcelable("key_gps_data_info");
							android.util.Log
									.i("MC",
											String.format(
													"GPS数据获取到了：\n经度：%.04f\t纬度：%.04f",
													gps.mLng, gps.mLat));
						}
					}
				};

				mGPSThread = new Thread("GPS") {
					@Override
					public void run() {
						StreamParam sp = new StreamParam();
						sp.setParcelable("result-receiver", rr);

						// No render surface is given, since this session only delivers data
						// through the result receiver.
						mGPSBundle = VAHelper.start(McvMainActivity.this, null,
								REND_PUID, "GPS", 0, mc, sp);

						int result = 0;

						try {
							do {
								if (mGPSThread == null) {
									return;
								}

								result = VAHelper.nextStep(mGPSBundle);
								if (result == 4001) {
									// Polls at 100 ms on 4001 and ends on any other non-zero
									// result, with the same finally handling as the talk thread.
									Thread.sleep(100);
									result = 0;
								}
							} while (result == 0);

							android.util.Log.w("MC", "nextStep return : "
									+ result);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (TimeoutException e) {
							e.printStackTrace();
						} finally {
							try {
								VAHelper.stop(mGPSBundle);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (mGPSThread != null) {
								final int fResult = result;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mGPSThread = null;
										Toast.makeText(McvMainActivity.this,
												"获取GPS未成功：" + fResult,
												Toast.LENGTH_LONG).show();
									}
								});
							}

							mGPSBundle = null;
						}
					}
				};

				mGPSThread.start();
			}
		}
	}

	public void onSPData(View view) {
		// These screens open only after login, because they use the shared session.
		if (mMC != null) {
			startActivity(new Intent(this, SPActivity.class));
		}
	}

	public void onGroupStatistics(View view) {
		if (mMC != null) {
			startActivity(new Intent(this, StatisticsActivity.class));
		}
	}

	public void onShowGroupList(View view) {
		if (mMC != null) {
			startActivity(new Intent(this, GroupListActivity.class));
		}
	}

	/**
	 * Opens without checking mMC, unlike the screens above.
	 */
	public void onMultiPlay(View view) {
		startActivity(new Intent(this, MultiPlay.class));
	}

	public void onMultiFragmentPlay(View view) {
		startActivity(new Intent(this, MultiFragmentPlay.class));
	}
	public void onStorage(View view) {
		new AlertDialog.Builder(this)
				.setTitle("选择查询文件的位置")
				.setItems(new String[] { "前端存储", "平台存储" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Sets exactly one storage flag before loading the list, so the
								// next selection opens StorageActivity.
								queryStorageCell = (which == 1);
								queryStorager = (which == 0);
								initResList();
							}
						}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Assigned when the activity is constructed, so it already exists when onCreate passes it to
	 * NetUtil.getMarkInfo.
	 */
	protected AsyncHttpResponseHandler getMarkInfoHandle = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

			hideWaitDialog();

			// Decoded with the platform's default charset before JSON parsing into MarkInfo.
			String str = new String(responseBytes);
			try {
				MarkInfo markInfo = JSONObject.parseObject(str, MarkInfo.class);
				// A missing or empty account or password finishes the activity; otherwise both
				// replace USER and PASSWORD and login starts at once.
				if(markInfo.getIctAccount()==null || "".equals(markInfo.getIctAccount()) || markInfo.getIctPassword()==null || "".equals(markInfo.getIctPassword())){
					AppContext.showToast("没有配置千里眼账号密码，请联系管理员");
					finish();
				}else{
					USER = markInfo.getIctAccount();
					PASSWORD = markInfo.getIctPassword();
					onLogin(findViewById(R.id.login));
				}
			} catch (Exception e) {
				AppContext.showToast("没有配置千里眼账号密码，请联系管理员");
				finish();
				hideWaitDialog();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBytes,
                              Throwable throwable) {

				// A network failure only shows a message; the activity stays open without logging
				// in.
				AppContext.showToast("登录千里眼失败，网络异常");

			hideWaitDialog();
		}
	};
}
