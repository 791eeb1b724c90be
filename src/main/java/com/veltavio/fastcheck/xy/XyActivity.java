/*
 * Records a video for the work order passed in the launching intent and, once a take is accepted,
 * opens MovieViewActivity with that order and the recorded file's path. One button toggles
 * recording through isStart. The recorder's finish callback and the stop branch both set success
 * and post message 1, and the handler moves on only while success is still true. isFinish is
 * cleared in onSaveInstanceState and set again in onResume, so finishActivity does nothing while
 * the activity is being saved.
 */
package com.veltavio.fastcheck.xy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.ui.MovieRecorderView;

public class XyActivity extends Activity {

	// 控件
	private MovieRecorderView mRecorderView;// 视频录制
	private Button mShootBtn;// 拍摄按钮

	// 判断
	private boolean isFinish = true;
	/**
	 * Guards against a second message 1 for the same take; it is cleared after finishActivity runs
	 * and when a stop is rejected as too short.
	 */
	private boolean success = false;
	private WorkOrder workOrder;
	private boolean isStart = false;
	private TextView recording;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xy);
		workOrder = (WorkOrder) getIntent().getSerializableExtra("workOrder");

		mRecorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
		mShootBtn = (Button) findViewById(R.id.shoot_button);
		recording = (TextView) findViewById(R.id.tv_recording);
		try {
			mRecorderView.initCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mShootBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isStart) {// 开始录制
					recording.setVisibility(View.VISIBLE);
					mShootBtn
							.setBackgroundResource(R.drawable.bg_movie_add_shoot_select);
					mShootBtn.setText("停止\n录制");
					isStart = true;
					mRecorderView
							.record(new MovieRecorderView.OnRecordFinishListener() {
								@Override
								public void onRecordFinish() {
									if (!success) {
										// The callback accepts the take only while the recorder's
										// count is below 2 * 60 (120); at 120 or more nothing is
										// posted.
										if (mRecorderView.getTimeCount() < 2 * 60) {
											success = true;
											handler.sendEmptyMessage(1);
										}
									}
									return;
								}
							});
				} else {
					isStart = false;
					mShootBtn.setText("开始\n录制");
					recording.setVisibility(View.GONE);
					mShootBtn
							.setBackgroundResource(R.drawable.bg_movie_add_shoot);
					// A manual stop is accepted only above a count of 10. Stopping at 8 deletes
					// the file and shows the too-short toast, while stopping at 30 posts message 1
					// unless the callback already did.
					if (mRecorderView.getTimeCount() > 10) {
						if (!success) {
							success = true;
							handler.sendEmptyMessage(1);
						}
					} else {
						success = false;
						if (mRecorderView.getmVecordFile() != null) {
							mRecorderView.getmVecordFile().delete();
							mRecorderView.stop();
							AppContext.showToastShort("视频录制时间太短");
						}
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		isFinish = true;
		isStart = false;
		// Orientation is applied again on every resume from the app-wide AppContext.isLandscape
		// setting.
		if (AppContext.isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		isFinish = false;
		success = false;
		mRecorderView.stop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 跳转活动
	 */
	private void finishActivity() {
		// The file path is read after stop(), so getmVecordFile must still return the recorded
		// file at that point.
		if (isFinish) {
			mRecorderView.stop();
			Intent shoot = new Intent(this, MovieViewActivity.class);
			shoot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("workOrder", workOrder);
			mBundle.putString("text", mRecorderView.getmVecordFile()
					.toString());
			shoot.putExtras(mBundle);
			startActivity(shoot);
			finish();
		}
		success = false;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (success) {
				finishActivity();
			}
		}
	};

	// 拍摄回调
	public interface OnShootCompletionListener {
		public void OnShootSuccess(String path, int second);

		public void OnShootFailure();
	}

}
