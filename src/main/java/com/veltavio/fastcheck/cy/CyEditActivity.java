/*
 * Edits one sampling work order: the sample type, sample, specific sample, stall origin, address,
 * time, memo, scanned codes and photos, which are then saved locally through SyncData or uploaded
 * through NetUtil. Values reach the shared WorkOrder `wo` and its CollectionLog `log` from picker
 * screens via onActivityResult, from the scanner via a broadcast, and from text watchers whose
 * server replies fill or clear fields. validation() copies the visible fields into `wo` and `log`
 * before a save or an upload. onCreate must run getIntentParams before fullViews, because
 * fullViews reads `wo`. It also binds a print service, and for a new log it requests one location
 * fix. Printing sends either ESC commands to the bound service or calls BluetoothFactory,
 * depending on the connected device type.
 */
package com.veltavio.fastcheck.cy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.MarkBooth;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.db.CollectionLog;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.db.SampleThree;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.dialog.CommonDialog;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothDeviceListActivity;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.ImageUtil;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;
import com.veltavio.fastcheck.zxing.QRCodeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvono.szzk_printdrive.BluetoothFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;

/**
 * Implements AMapLocationListener so it receives the single location fix requested in
 * initLocation.
 */
public class CyEditActivity extends BaseActivity implements
		AMapLocationListener {
	private EditText cyCodeEt;
	private TextView getCodeTv;
	private TextView cyNameTv;
	private TextView cyNameTvThree;
	private TextView cyOriginTv;
	private TextView cyTypeTv;
	private TextView cyAddressTv;
	private TextView cyTimeTv;
	private TextView memoTv;
	private TextView cyClientTv;

	private LinearLayout imageArea;
	private RelativeLayout addPhoto;
	private Button save;
	private Button upload;
	/**
	 * Work order being edited; getIntentParams may replace it entirely, and pickers, watchers and
	 * the scan receiver then mutate it in place.
	 */
	private WorkOrder wo;
	/**
	 * Collection log taken from wo in fullViews; validation writes operator, date, photos and
	 * codes into it and attaches it back to wo.
	 */
	private CollectionLog log;
	/**
	 * True when the incoming order had a positive id, after a successful local save, or after a
	 * successful upload; fullViews uses it to decide whether to stamp the current time.
	 */
	private boolean isSaved;

	private LinearLayout cy_origin_layout;
	private EditText shCode;
	private EditText cyhCode;
	private TextView getShCode;
	private TextView getCyhCode;

	/**
	 * Coordinates come either from the stored origin in fullViews or from the location fix in
	 * mHandler; they are used to look up origins for that position.
	 */
	private double longitude;
	private double latitude;

	private Handler handler;
	/**
	 * Routes the next scan result: 0 sends it to the merchant code field shCode, 1 to the
	 * instrument code field cyhCode. onClick sets it just before opening the scanner.
	 */
	private int isGetWhichCode = 0;
	/**
	 * Photos shown in imageArea; validation stores this list in the log, and a successful save
	 * replaces it with an empty list.
	 */
	private ArrayList<Photo> files = new ArrayList<Photo>();

	public static final String CONNECT_STATUS = "connect.status";
	/**
	 * Null until onServiceConnected runs and again after a disconnect; daying treats any failure
	 * while it is null as a printer that is offline.
	 */
	private GpService mGpService = null;
	/**
	 * Kept so onDestroy can unbind only if connection() actually ran.
	 */
	private ServiceConnection conn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntentParams();
		initViews();
		fullViews();
		
		// Message 1 makes mStartServerHandler call connection(); the 10 ms delay runs the bind
		// after onCreate has returned.
		mStartServerHandler.sendEmptyMessageDelayed(1, 10);
		
		// Only a log that has never been stored (id 0) gets a location fix; an existing log keeps
		// its stored address.
		if (log.getId() == 0) {
			initLocation();
		}

		// Used by daying and printLabel for every connected device that is not of the GPRINT type.
		btf = BluetoothFactory.getBluetoothFactory(this, null);

		IntentFilter intentFilter = new IntentFilter();
		// The scanner screen reports its result by broadcasting this action; the matching
		// unregister is in onDestroy.
		intentFilter.addAction("com.surridge.fastcheck.qrcode");
		registerReceiver(mReceiver, intentFilter);
	}

	private void initViews() {
		cyCodeEt = (EditText) findViewById(R.id.cyCodeEt);
		cyCodeEt.addTextChangedListener(mCodeWatcher);
		getCodeTv = (TextView) findViewById(R.id.getCodeTv);
		cyNameTv = (TextView) findViewById(R.id.cyNameTv);
		cyNameTvThree = (TextView) findViewById(R.id.cyNameTvThree);
		cyOriginTv = (TextView) findViewById(R.id.cyOriginTv);
		cyTypeTv = (TextView) findViewById(R.id.cyTypeTv);
		cyAddressTv = (TextView) findViewById(R.id.cyAddressTv);
		cyTimeTv = (TextView) findViewById(R.id.cyTimeTv);
		imageArea = (LinearLayout) findViewById(R.id.imageArea);
		addPhoto = (RelativeLayout) findViewById(R.id.addPhoto);
		save = (Button) findViewById(R.id.save);
		upload = (Button) findViewById(R.id.upload);
		memoTv = (TextView) findViewById(R.id.memoTv);
		cy_origin_layout = (LinearLayout) findViewById(R.id.cy_origin_layout);

		shCode = (EditText) findViewById(R.id.shCode);
		shCode.addTextChangedListener(mShCodeWatcher);
		cyhCode = (EditText) findViewById(R.id.cyhCode);
		getShCode = (TextView) findViewById(R.id.getShCode);
		getCyhCode = (TextView) findViewById(R.id.getCyhCode);
		getShCode.setOnClickListener(this);
		getCyhCode.setOnClickListener(this);
		cyClientTv = (TextView) findViewById(R.id.cyClientTv);
		cyClientTv.setOnClickListener(this);
		findViewById(R.id.cyTaskTv).setOnClickListener(this);
		findViewById(R.id.daying).setOnClickListener(this);

	}

	/**
	 * Reads the order from extra "wo". A positive id marks a stored order. Otherwise, when the
	 * local flag "cy_rember" is set, the JSON stored by the upload branch of onClick is restored
	 * as a template, and the last origin is restored too.
	 */
	private void getIntentParams() {
		wo = (WorkOrder) getIntent().getSerializableExtra("wo");
		if (wo.getId() > 0) {// 已经保存过的
			isSaved = true;
		} else {
			if (GotyeService.getLocalBooleanData(this, "cy_rember")) {// 加载记忆数据
				String workorderStr = GotyeService.getLocalStringData(this,
						"cy_workorder");

				if (!TextUtils.isEmpty(workorderStr)) {
					wo = JSONObject.parseObject(workorderStr, WorkOrder.class);

					// Codes, ids and photos are cleared so that only the descriptive fields carry
					// over into the new record, and it does not point at the previous log or its
					// photos.
					wo.setCode(null);
					wo.setId(0);

					wo.setCyhCode(null);
					wo.setShCode(null);
					wo.getCollectionLog().setId(0);
					wo.getCollectionLog().setPhotos(new ArrayList<Photo>());
				}
				String cy_sampleOrgin = GotyeService.getLocalStringData(this,
						"cy_sampleOrgin");
				if (!TextUtils.isEmpty(cy_sampleOrgin)) {
					sampleOrgin = JSONObject.parseObject(cy_sampleOrgin,
							SampleOrigin.class);
				}
			}
		}
	}

	/**
	 * Copies wo and its log into the views, then wires the click listeners. Those listeners are
	 * attached even when wo is null.
	 */
	private void fullViews() {

		// 有wo
		if (wo != null) {
			log = wo.getCollectionLog();
			cyTimeTv.setText(log.getCollectDate());
			cyNameTv.setText(wo.getSampleName());
			cyOriginTv.setText(wo.getSampleOriginName());
			cyAddressTv.setText(wo.getAddressName());
			cyCodeEt.setText(wo.getCode());
			cyTypeTv.setText(wo.getSampleTypeName());
			memoTv.setText(log.getMemo());
			cyNameTvThree.setText(wo.getSampleThree());

			shCode.setText(wo.getShCode());
			cyhCode.setText(wo.getCyhCode());

			files = log.getPhotos();
			// Once the log has a code, the button that requests a server code is hidden, so no
			// second code is requested.
			if (log.getCode() != null) {
				getCodeTv.setVisibility(View.GONE);
			}
			// Looks up the origin again in the local store by code; this replaces any origin
			// restored in getIntentParams.
			sampleOrgin = SyncData.getSampelOrign(wo.getSampleOriginCode());

			// Coordinates are parsed only when the stored latitude is non-empty; longitude is read
			// under the same check. An origin whose latitude is "" leaves both at 0.
			if (sampleOrgin != null && sampleOrgin.getLatitude() != null
					&& !"".equals(sampleOrgin.getLatitude())) {
				latitude = Double.parseDouble(sampleOrgin.getLatitude());
				longitude = Double.parseDouble(sampleOrgin.getLongitude());
			}
			refreshImages();
		} else {
			log = new CollectionLog();
		}

		// A new order always gets the current time. A stored order keeps its date unless that date
		// is empty.
		if (!isSaved || TextUtils.isEmpty(cyTimeTv.getText())) {
			cyTimeTv.setText(Utils.convertDate2String(new Date()));
		}
		cyNameTv.setOnClickListener(this);
		cyNameTvThree.setOnClickListener(this);
		cyOriginTv.setOnClickListener(this);
		cyTypeTv.setOnClickListener(this);
		cyAddressTv.setOnClickListener(this);
		getCodeTv.setOnClickListener(this);
		addPhoto.setOnClickListener(this);
		save.setOnClickListener(this);
		upload.setOnClickListener(this);
		memoTv.setOnClickListener(this);

	}

	/**
	 * Checks run in a fixed order, and the first failure shows a toast and returns false before
	 * anything is written. A sample code of "0" counts as unchosen; onActivityResult sets it when
	 * the type changes. The origin message depends on the login user's QR setting, and a photo is
	 * required only when getTakePhotos() is 1.
	 */
	private boolean validation() {
		if (TextUtils.isEmpty(cyhCode.getText())) {
			AppContext.showToast("请先扫描采样器具编码！");
			return false;
		}
		if (TextUtils.isEmpty(cyTypeTv.getText())
				|| TextUtils.isEmpty(wo.getSampleTypeCode())) {
			AppContext.showToast("请选择样品类型");
			return false;
		}
		if (TextUtils.isEmpty(cyNameTv.getText())
				|| TextUtils.isEmpty(wo.getSampleCode())
				|| "0".equals(wo.getSampleCode())) {
			AppContext.showToast("请选择样品");
			return false;
		}
		if (TextUtils.isEmpty(cyNameTvThree.getText())
				|| TextUtils.isEmpty(wo.getSampleThreeCode())) {
			AppContext.showToast("请选择具体样品");
			return false;
		}
		if (TextUtils.isEmpty(cyOriginTv.getText())
				|| TextUtils.isEmpty(wo.getStallNoId())) {
			if (AppContext.getLoginUser().getQrCode() == 0) {
				AppContext.showToast("请选择摊位号或扫描商户营业执照");
			} else {
				AppContext.showToast("请扫描商户营业执照获取摊位信息");
			}
			return false;
		}
		if (TextUtils.isEmpty(cyAddressTv.getText())) {
			AppContext.showToast("请选择样品地址");
			return false;
		}
		if (files.size() == 0 && 1 == AppContext.getLoginUser().getTakePhotos()) {
			AppContext.showToast("请先拍照！");
			return false;
		}
		// Only after every check passes are view values copied into wo and log, so a failed
		// validation leaves both unchanged.
		wo.setCyhCode(cyhCode.getText().toString());
		wo.setCode(cyCodeEt.getText().toString());
		log.setOperator(AppContext.getLoginUser().getUserName());
		wo.setSampleOriginName(cyOriginTv.getText().toString());
		wo.setAddressName(cyAddressTv.getText().toString());
		wo.setSampleThree("" + cyNameTvThree.getText().toString());
		log.setCollectDate(cyTimeTv.getText().toString());
		log.setPhotos(files);
		log.setCode(wo.getCode());
		log.setCyhCode(wo.getCyhCode());
		wo.setCollectionLog(log);
		// With no origin known, it is looked up by the order's origin code; otherwise the current
		// origin is written to the local store.
		if (sampleOrgin == null) {
			sampleOrgin = SyncData.getSampelOrign(wo.getSampleOriginCode());
		} else {
			SyncData.saveSampleOrigin(sampleOrgin);
		}
		return true;
	}

	/**
	 * Each non-empty change sends a booth lookup, and getMarBoothHandler fills or clears the
	 * origin fields. Clearing the field, as onActivityResult 1002 does, sends no request.
	 */
	private TextWatcher mShCodeWatcher = new SimpleTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s)) {
				NetUtil.getMarBooth(s.toString(), getMarBoothHandler);
			}
		}
	};
	/**
	 * Duplicate check starts at 5 characters: typing "ABCDE" sends one request, and "ABCDEF" sends
	 * another. When isExistHandler clears the field, the empty text triggers no request.
	 */
	private TextWatcher mCodeWatcher = new SimpleTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s) && s.length() >= 5) {
				NetUtil.isExist(s.toString(), isExistHandler);
			}
		}
	};

	/**
	 * Upload reply: code 1 finishes the screen, and code 2 shows the server's message or a generic
	 * one. Any other code, or a body that cannot be parsed, only hides the wait dialog.
	 */
	protected AsyncHttpResponseHandler mSaveHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int paramInt, Header[] paramArrayOfHeader,
				byte[] paramArrayOfByte, Throwable paramThrowable) {
			hideWaitDialog();
			AppContext.showToast("上传采样信息失败，网络异常");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hideWaitDialog();
			String result = new String(responseBody);
			try {
				Result resultBean = JSONObject.parseObject(result, Result.class);
				if (resultBean.getCode() == 1) {
					// Removes any locally saved order with the same instrument code, so that
					// record no longer remains in the local store after the upload.
					SyncData.deleteWorkOrderBuCYH(wo.getCyhCode());
					AppContext.showToast("上传成功");
					// Tells receivers of this action to reload their order lists; the save branch
					// of onClick sends the same broadcast.
					Intent intent = new Intent("com.surridge.fastcheck.freshcy");
					sendBroadcast(intent);

					isSaved = true;
					finish();
				} else if (resultBean.getCode() == 2) {
					if(!TextUtils.isEmpty(resultBean.getResult())){
						AppContext.showToast(resultBean.getResult());
					}else{
						AppContext.showToast("上传失败，请重填数据，确保数据完整性");
					}
				}
			} catch (Exception e) {
			}
		}

	};

	/**
	 * A code of 1 means the server already has this sample code, so the field is cleared.
	 */
	protected BaseAsyncHttpResponseHandler isExistHandler = new BaseAsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			Result resultBean = JSONObject.parseObject(result, Result.class);
			if (resultBean.getCode() == 1) {
				AppContext.showToast("样品编码重复，请重新输入");
				cyCodeEt.setText("");
			}
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.acitivty_cy;
	}

	@Override
	protected int getTitleId() {
		return R.string.tab_cy;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both cleanups are guarded: conn exists only after connection() runs, and locationClient
		// only for a new log.
		if (conn != null) {
			unbindService(conn);
		}
		if (locationClient != null) {
			locationClient.onDestroy();
		}
		handler = null;
		unregisterReceiver(mReceiver);
	}

	/**
	 * Routes scanned text by isGetWhichCode. Only an instrument code scan may carry an image path,
	 * which becomes a photo tagged with the current log id.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
				String text = intent.getStringExtra("text");
				if (isGetWhichCode == 0) {
					shCode.setText(text);
					wo.setShCode(text);
				} else {
					cyhCode.setText(text);
					wo.setCyhCode(text);
					String filePath = intent.getStringExtra("imagePath");
					Log.i(getPackageName(), "------>photoPath:" + filePath);
					if (!TextUtils.isEmpty(filePath)) {
						Photo photo = new Photo();
						photo.setLogId(log.getId());
						photo.setFilePath(filePath);
						files.add(photo);
						refreshImages();
					}
				}

			}

		}
	};
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	/**
	 * A server-issued code fills cyCodeEt, which also runs the duplicate check in mCodeWatcher,
	 * and hides the request button.
	 */
	BaseAsyncHttpResponseHandler getCollectionCodeHandler = new BaseAsyncHttpResponseHandler() {
		public void onSuccess(String result) {
			cyCodeEt.setText(result);
			getCodeTv.setVisibility(View.GONE);
		};

		public void onFailure(int i, org.apache.http.Header[] headers,
				byte[] bytes, java.lang.Throwable throwable) {
			Log.e("result:", "onFailure");
		};

		@Override
		public void onFailure(String result) {
			Log.e("onFailure-result:", result);
		}
	};

	/**
	 * Code 1 sets the origin text to mkname followed by boothName, the stall id to boothnumber,
	 * and the origin code to markid as a string. Code 0 with a message shows it and clears these
	 * fields. An empty reply clears them silently. Any other code leaves them unchanged.
	 */
	BaseAsyncHttpResponseHandler getMarBoothHandler = new BaseAsyncHttpResponseHandler() {
		public void onSuccess(String result) {
			if (result != null && !"".equals(result)) {
				JSONObject object = JSONObject.parseObject(result);
				if (object.getInteger("code") == 1) {
					cyOriginTv.setText(object.getString("mkname")
							+ object.getString("boothName"));
					wo.setStallNoId(object.getString("boothnumber"));
					wo.setSampleOriginCode(object.getIntValue("markid") + "");
					wo.setSampleOriginName(object.getString("mkname")
							+ object.getString("boothName"));
				} else if (object.getInteger("code") == 0
						&& object.getString("result") != null) {
					AppContext.showToastShort(object.getString("result"));
					cyOriginTv.setText("");
					wo.setStallNoId("");
					wo.setSampleOriginCode("");
					wo.setSampleOriginName("");
				}
			} else {
				cyOriginTv.setText("");
				wo.setStallNoId("");
				wo.setSampleOriginCode("");
				wo.setSampleOriginName("");
			}

		};

		public void onFailure(int i, org.apache.http.Header[] headers,
				byte[] bytes, java.lang.Throwable throwable) {
			Log.e("result:", "onFailure");
		};

		@Override
		public void onFailure(String result) {
			AppContext.showToastShort("获取摊位信息失败：" + result);
			Log.e("onFailure-result:", result);
		}
	};

	/**
	 * Requests one high-accuracy fix (setOnceLocation), delivered to onLocationChanged.
	 */
	public void initLocation() {
		// 初始化定位类
		locationClient = new AMapLocationClient(this);
		// 初始化定位功能
		locationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式
		locationOption
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationOption.setOnceLocation(true);
		locationClient.setLocationOption(locationOption);
		locationClient.setLocationListener(this);
		locationClient.startLocation();

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent paramIntent) {

		// Only successful results are handled. The request codes match those passed by onClick,
		// apart from 1004 and 1115, which come from the camera paths.
		if (resultCode == RESULT_OK) {
			switch (reqCode) {
			// A new sample clears the specific sample and the sample code and shows the code
			// button again, because a code is requested for a particular sample code.
			case 1000:// 样本
				Sample sample = (Sample) paramIntent
						.getSerializableExtra("sample");
				wo.setSampleCode(sample.getCode() + "");
				wo.setSampleName(sample.getSampleName());

				cyNameTv.setText(sample.getSampleName());
				cyNameTvThree.setText("");
				cyCodeEt.setText("");
				getCodeTv.setVisibility(View.VISIBLE);
				break;

			// Changing the type sets the sample code to "0", which validation and the sample
			// pickers treat as unchosen.
			case 1001:// 样本类别
				SampleType sampleType = (SampleType) paramIntent
						.getSerializableExtra("sampleType");
				wo.setSampleTypeName(sampleType.getTypeName());
				wo.setSampleTypeCode(sampleType.getCode() + "");

				wo.setSampleCode("0");
				wo.setSampleName("");

				cyTypeTv.setText(sampleType.getTypeName());
				cyNameTv.setText("");
				cyNameTvThree.setText("");
				cyCodeEt.setText("");
				getCodeTv.setVisibility(View.VISIBLE);

				wo.setSampleTypeName(sampleType.getTypeName());
				break;

			case 1002:// 采样来源
				// This local variable shadows the field sampleOrgin, so the stored origin is not
				// replaced here.
				MarkBooth sampleOrgin = (MarkBooth) paramIntent
						.getSerializableExtra("sample");
				cyOriginTv.setText(sampleOrgin.getMkname()
						+ sampleOrgin.getBoothName());
				wo.setStallNoId(sampleOrgin.boothnumber);
				wo.setSampleOriginCode(sampleOrgin.getMarkid() + "");
				wo.setSampleOriginName(sampleOrgin.getMkname()
						+ sampleOrgin.getBoothName());
				// Clearing the scanned merchant code leaves the picked booth as the origin; the
				// watcher ignores empty text.
				shCode.setText("");
				break;

			case 1003:// 采样地址
				String address = paramIntent.getStringExtra("address");
				cyAddressTv.setText(address);
				wo.setAddressName(address);
				break;

			// Photos from this path carry the current log id; photos from the system camera (1115)
			// get no log id.
			case 1004:// 在线照相
				String filePath = paramIntent.getStringExtra("filePath");
				Photo photo = new Photo();
				photo.setLogId(log.getId());
				photo.setFilePath(filePath);
				files.add(photo);
				refreshImages();
				break;

			case UiUtil.REQUEST_EDIT_TEXT:// 备注
				String value = paramIntent.getStringExtra("value");
				log.setMemo(value);
				memoTv.setText(value);
				break;

			case 1011:// 任务来源选择
				Templet templet = (Templet) paramIntent
						.getSerializableExtra("templet");
				wo.setTaskName(templet.getContent());
				((TextView) findViewById(R.id.cyTaskTv)).setText(templet.getContent());
				break;
			case 1014:// 采样三级项目
				SampleThree sampleThree = (SampleThree) paramIntent
						.getSerializableExtra("sampleThree");
				wo.setSampleThree(sampleThree.getSimpleName());
				wo.setSampleThreeCode(sampleThree.getCode() + "");
				Log.e("getId()", sampleThree.getCode() + "");
				cyNameTvThree.setText(sampleThree.getSimpleName());
				break;

			case 1115:// 系统拍照结果

				// ImageUtil resolves the file path of the system camera's result.
				String filePath1 = ImageUtil.onActivityResult(this, reqCode,
						resultCode, paramIntent);
				Photo p1 = new Photo();
				p1.setFilePath(filePath1);
				files.add(p1);
				refreshImages();
				break;

			default:
				break;

			}

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.getCodeTv:// 获取采集编码
			// A sample must be chosen first, because the code request sends wo's sample code.
			if (TextUtils.isEmpty(cyNameTv.getText())) {
				AppContext.showToastShort("请先选择样本");
			} else {
				NetUtil.getCollectionCode(wo.getSampleCode(),
						getCollectionCodeHandler);
			}
			break;
		case R.id.getShCode:// 扫描商户编码
			isGetWhichCode = 0;
			UiUtil.showCapture(this);
			break;
		case R.id.getCyhCode:// 扫描采样器具编码
			isGetWhichCode = 1;
			// The scanner is asked to capture an image only when the user must take photos; the
			// receiver then adds that image as a photo.
			if (1 == AppContext.getLoginUser().getTakePhotos()) {
				UiUtil.showCapture(this, true);
			} else {
				UiUtil.showCapture(this, false);
			}
			break;
		case R.id.cyTypeTv:// 样本类别

			UiUtil.showSimpleBack(this, SimpleBackPage.GET_TYPE, null, 1001);
			break;
		case R.id.cyNameTv:// 样本名称
			Bundle b = new Bundle();
			// The sample picker is filtered by the current type code; a code of "0" blocks it.
			if (!"0".equals(wo.getSampleTypeCode())) {
				SampleType sampleType = new SampleType();
				sampleType.setCode(wo.getSampleTypeCode());
				b.putSerializable("sampleType", sampleType);
				UiUtil.showSimpleBack(this, SimpleBackPage.GET_SAMPLE, b, 1000);
			} else {
				AppContext.showToast("请先选择样品类型");
			}
			break;
		case R.id.cyNameTvThree:// 具体名称

			Bundle b2 = new Bundle();
			if (!"0".equals(wo.getSampleTypeCode())) {
				// Specific samples are listed for the chosen sample code, and only when a sample
				// name is set.
				if (wo.getSampleName() != null) {
					Sample sample = new Sample();
					sample.setId(wo.getSampleCode());
					b2.putSerializable("sample", sample);
					UiUtil.showSimpleBack(this, SimpleBackPage.THREE, b2, 1014);
				} else {
					AppContext.showToast("请先选择样品类型");
				}
			} else {
				AppContext.showToast("请先选择样品类型");
			}
			break;
		case R.id.cyOriginTv:// 样品来源
			// Picking a booth by hand is allowed only when the user's QR setting is 0; otherwise
			// the merchant license must be scanned.
			if(AppContext.getLoginUser().getQrCode()==0){
				startActivityForResult(new Intent().setClass(this,MarkBoothListActivity.class), 1002);				
			}else{
				AppContext.showToastShort(R.string.need_scan_qr);
			}

			break;

		case R.id.cyTaskTv:// 任务来源
			Bundle bundle = new Bundle();
			bundle.putString("title", "任务来源");
			bundle.putInt("type", 1011);
			UiUtil.showSelectTemplet(this, bundle, 1011);
			break;

		case R.id.cyClientTv:// 客户是否送样
			final CommonDialog client = new CommonDialog(this);
			client.setTitle("客户是否送样");
			client.setItems(SysConst.yesOrNo, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					cyClientTv.setText(SysConst.yesOrNo.get(position));
					wo.setClientName(SysConst.yesOrNo.get(position));
					client.dismiss();
				}
			});
			client.show();
			break;

		case R.id.cyAddressTv:// 样品地址
			UiUtil.showMap(this, 1003);
			break;

		case R.id.memoTv:// 备注
			UiUtil.showEditText(
					this,
					"备注",
					TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText()
							.toString());
			break;
		case R.id.addPhoto:// 添加照相
			UiUtil.showCamera(this);
			break;
		case R.id.daying:// 打印
			daying();
			break;
		case R.id.save:// 保存
			if (validation()) {
				showWaitDialog("正在保存数据");
				// Flag 0 marks the order as not uploaded. The refresh broadcast is sent even when
				// the local save fails.
				wo.setFlag(0);// 设置未上传
				Log.i(getPackageName(), "-------->" + JSON.toJSONString(wo));
				boolean saved = SyncData.saveWorkOrder(wo);
				Intent intent = new Intent("com.surridge.fastcheck.freshcy");
				sendBroadcast(intent);
				hideWaitDialog();
				// A failed save leaves the form untouched. A successful one clears the codes, ids
				// and photos but keeps the descriptive fields for the next entry.
				if (!saved) {
					break;
				}
				isSaved = true;
				wo.setCyhCode("");
				wo.setCode(null);
				wo.setId(0);
				log.setId(0);
				files = new ArrayList<Photo>();
				refreshImages();
				cyCodeEt.setText("");
				cyhCode.setText("");
			}
			break;
		case R.id.upload:// 上传

			// The upload runs asynchronously, and mSaveHandler handles the reply. The order and
			// origin are stored right away as the template that getIntentParams restores.
			if (validation()) {
				showWaitDialog("正在上传数据");
				NetUtil.saveWorkOrder(wo, sampleOrgin, mSaveHandler);
				GotyeService.setLocalStringData(this, "cy_workorder",
						JSON.toJSONString(wo));
				GotyeService.setLocalStringData(this, "cy_sampleOrgin",
						JSON.toJSONString(sampleOrgin));
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Needs a sample code. For a GPRINT device, status 3 on printer 0 leads to sendReceipt. Any
	 * other status, or any exception (for instance while mGpService is still null), disconnects
	 * and opens settings. Other device types are checked through btf in the same way, and having
	 * no connected device opens settings.
	 */
	private void daying() {
		if (TextUtils.isEmpty(cyCodeEt.getText())) {
			AppContext.showToastShort("请输入编码");
			return;
		}
		ConnectBTDevice btDevice = BtDeviceManage.getConnectedDevice();
		if (btDevice != null) {
			if (btDevice.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
				try {
					if (mGpService.getPrinterConnectStatus(0) == 3) {
						sendReceipt();
					} else {
						BtDeviceManage.disConectedGprinter();
						toSetting();
					}
				} catch (Exception e) {
					e.printStackTrace();
					BtDeviceManage.disConectedGprinter();
					toSetting();
				}
			} else {
				try {
					if (btf.is_connectbt()) {
						AppContext.showToastShort("打印机连接正常");
						printLabel();
					} else {
						BtDeviceManage.disConectedC70();
						toSetting();
					}
				} catch (Exception e) {
					BtDeviceManage.disConectedC70();
					toSetting();
				}
			}
		} else {
			toSetting();
		}
	}

	/**
	 * Shows an offline toast and opens the Bluetooth device list so a printer can be connected.
	 */
	private void toSetting() {
		AppContext.showToastShort("打印机脱机");
		Intent i = new Intent(this, BluetoothDeviceListActivity.class);
		startActivity(i);
	}

	/**
	 * Runs connection() when the delayed message posted by onCreate arrives.
	 */
	public Handler mStartServerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				connection();
				break;
			default:
				break;
			}
		}
	};

	private SampleOrigin sampleOrgin;

	/**
	 * The fix is passed to mHandler as message 1, so the view update and lookups run on that
	 * handler's thread instead of inside the listener call.
	 */
	@Override
	public void onLocationChanged(AMapLocation loc) {
		if (null != loc) {
			Message msg = mHandler.obtainMessage();
			msg.obj = loc;
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	}

	private void connection() {
		// mGpService stays null until the service actually connects, which happens asynchronously
		// after bindService returns.
		conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mGpService = GpService.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mGpService = null;
			}
		};
		Intent intent = new Intent(this, GpPrintService.class);
		intent.setPackage("com.veltavio.xinwang");
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Message 1 fills the address, stores the coordinates and takes the first local origin
	 * returned for them as the default. Message 0 clears the address.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String addressName = Utils
						.getLocationStr((AMapLocation)msg.obj);
				cyAddressTv.setText(addressName);
				longitude = ((AMapLocation) msg.obj).getLongitude();
				latitude = ((AMapLocation) msg.obj).getLatitude();
				List<SampleOrigin> list = SyncData.getSampleOrigin(longitude,
						latitude);
				if (list != null && list.size() > 0) {
					sampleOrgin = list.get(0);
				}
				break;
			case 0:
				cyAddressTv.setText("");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rebuilds all thumbnails from files. Each tap opens the image, and the clear icon removes
	 * that photo and rebuilds the area.
	 */
	public void refreshImages() {
		// addPhoto is detached here with the rest, so it can be appended again at the end without
		// already having a parent.
		imageArea.removeAllViews();
		for (final Photo photo : files) {
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.view_add_photo, null);
			// A width of 0 with weight 1 splits the row equally among the thumbnails; each is 100
			// dp high.
			LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(0,
					Utils.dp2Px(this, 100), 1f);
			view.setLayoutParams(itemLayParams);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			ImageLoader.getInstance().displayImage(
					"file://" + photo.getFilePath(), imageView);

			ImageView imageClear = (ImageView) view
					.findViewById(R.id.imageClear);
			imageClear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					files.remove(photo);
					refreshImages();
				}
			});

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UiUtil.showImageDetail(CyEditActivity.this, photo);
				}
			});

			imageArea.addView(view);
		}
		imageArea.addView(addPhoto);
	}

	private BluetoothFactory btf;

	/**
	 * Builds an ESC receipt whose QR code (250×250) encodes the instrument code, followed by the
	 * field lines. The command bytes are Base64 encoded and sent to printer 0, and the returned
	 * int is mapped to GpCom.ERROR_CODE by ordinal.
	 */
	void sendReceipt() {
		EscCommand esc = new EscCommand();
		Bitmap bitmap = null;
		bitmap = QRCodeUtil.create2DCoderBitmap(cyhCode.getText().toString(),
				250, 250);

		esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		esc.addRastBitImage(bitmap, bitmap.getWidth(), 0);
		esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.OFF);
		esc.addText("样品编码:" + cyCodeEt.getText() + "\n");
		esc.addText("样品类型:" + cyTypeTv.getText() + "\n");
		esc.addText("样品名称:" + cyNameTv.getText() + "\n");
		esc.addText("具体名称:" + cyNameTvThree.getText() + "\n");
		esc.addText("样品来源:" + cyOriginTv.getText() + "\n");
		esc.addText("采样地址:" + cyAddressTv.getText() + "\n");
		esc.addText("采样时间:" + cyTimeTv.getText() + "\n");
		esc.addText("采样备注:"
				+ (TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText()
						.toString()) + "\n");
		// Before validation has set an operator, the login user's name is printed instead.
		esc.addText("操作员:"
				+ (log.getOperator() == null ? AppContext.getLoginUser()
						.getUserName() : log.getOperator()) + "\n");
		esc.addPrintAndLineFeed();

		esc.addPrintAndFeedLines((byte) 1);
		esc.addText("签字: \n");
		esc.addPrintAndLineFeed();
		esc.addPrintAndFeedLines((byte) 4);
		Vector<Byte> datas = esc.getCommand();
		Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
		byte[] bytes = Utils.toPrimitive(Bytes);
		String str = Base64.encodeToString(bytes, Base64.DEFAULT);
		int rs;
		try {
			rs = mGpService.sendEscCommand(0, str);
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
			if (r != GpCom.ERROR_CODE.SUCCESS) {
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints through btf. Unlike sendReceipt, its QR encodes the sample code and it omits the
	 * specific sample line. Any exception only logs its stack trace.
	 */
	private void printLabel() {

		try {
			btf.printQR(cyCodeEt.getText().toString(), 6, 0, 4);
			btf.printText("样品编码:" + cyCodeEt.getText(), "1", "1", 10);
			btf.printText("样品类型:" + cyTypeTv.getText(), "1", "1", 10);
			btf.printText("样品名称:" + cyNameTv.getText(), "1", "1", 10);
			btf.printText("样品来源:" + cyOriginTv.getText(), "1", "1", 10);
			btf.printText("采样地址:" + cyAddressTv.getText(), "1", "1", 10);
			btf.printText("采样时间:" + cyTimeTv.getText(), "1", "1", 10);
			btf.printText(
					"采样备注:"
							+ (TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv
									.getText().toString()) + "", "1", "1", 10);
			btf.printText("操作员:"
					+ (log.getOperator() == null ? AppContext.getLoginUser()
							.getUserName() : log.getOperator()) + "\n\n", "1",
					"1", 10);
			btf.printText("签字:\n \n \n \n \n", "1", "1", 10);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
