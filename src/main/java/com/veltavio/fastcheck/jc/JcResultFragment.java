/*
 * Shows one work order's sample record and prints it as a QR-coded slip on a Bluetooth printer.
 * The record covers the code, sample details, sampling and receiving notes with photos, test
 * results coloured by outcome, and destruction records. onCreateView reads the order from the
 * arguments, binds the views, fills them, then schedules binding of the Gprinter print service and
 * creates the BluetoothFactory. The print button checks which kind of connected device
 * BtDeviceManage reports. It then routes to sendReceipt, which builds ESC commands and sends them
 * through the bound service, or to printLabel, which prints line by line through the factory. Any
 * connection failure sends the user to the Bluetooth device list.
 */
package com.veltavio.fastcheck.jc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.db.CollectionLog;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothDeviceListActivity;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;
import com.veltavio.fastcheck.xy.MovieViewActivity;
import com.veltavio.fastcheck.zxing.QRCodeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvono.szzk_printdrive.BluetoothFactory;

import java.util.List;
import java.util.Vector;

/**
 * Extends BaseFragment, whose activity and context fields are used throughout and which declares
 * the onClick this class overrides for the print button.
 */
public class JcResultFragment extends BaseFragment {
	private TextView cyCodeEt;
	private TextView cyTypeTv;
	private TextView cyNameTv;
	private TextView cyNameTvThree;
	private TextView cyOriginTv;
	private TextView cyAddressTv;
	private LinearLayout cyAddress,cyTime,syTime;
	private TextView cyTimeTv;
	private TextView syTimeTv;
	private TextView refuseReason;
	private LinearLayout cyImages;
	private LinearLayout syImages;
	private TextView cymemoTv;
	private View cyMemoTvView;
	private TextView symemoTv;
	private View refuseReasonView;
	private View syMemoTvView;
	private View cyImagesView;
	private View syImagesView;

	private LinearLayout testItems;
	/**
	 * Order passed in the arguments under "wo"; when it is null fullViews leaves every view at its
	 * layout default and sendReceipt returns without printing.
	 */
	private WorkOrder workOrder;
	/**
	 * Parts of workOrder cached by fullViews and reused by the image fillers and both print paths;
	 * any of them may be null.
	 */
	private CollectionLog log;
	private ReceiveLog receiveLog;
	private List<TestLog> testLogs;
	private List<DestroyLog> destoryLogs;
	private LinearLayout destoryItems;
	private LinearLayout destoryLayout;
	private LinearLayout noDestoryLayout,destoryTitleLayout;

	/**
	 * mGpService stays null until onServiceConnected runs and returns to null on disconnect; a
	 * print request while it is null throws inside onClick's try and ends in the settings screen.
	 */
	private PrinterServiceConnection conn=null;
	private GpService mGpService=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_jc_view_list, null);
		// initViews must run before fullViews because fullViews writes into the fields it sets,
		// and getParams must also run first so workOrder is present.
		initViews(view);
		getParams();
		fullViews();
		
		// Service binding is deferred by 10 ms through the handler; message 1 is the only one the
		// handler acts on.
		mStartServerHandler.sendEmptyMessageDelayed(1, 10);
		
		// The factory is used only from onClick and printLabel, so creating it after the views are
		// filled is enough.
		btf=BluetoothFactory.getBluetoothFactory(activity,null);
		return view;
	}
	
	private BluetoothFactory btf;

	private void getParams() {
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// A missing key leaves workOrder null, and fullViews then fills nothing.
			workOrder = (WorkOrder) bundle.getSerializable("wo");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initViews(View view) {

		cyCodeEt = (TextView) view.findViewById(R.id.cyCodeEt);
		cyTypeTv = (TextView) view.findViewById(R.id.cyTypeTv);
		cyNameTv = (TextView) view.findViewById(R.id.cyNameTv);
		cyNameTvThree = (TextView) view.findViewById(R.id.cyNameTvThree);
		cyOriginTv = (TextView) view.findViewById(R.id.cyOriginTv);
		cyAddressTv = (TextView) view.findViewById(R.id.cyAddressTv);
		cyTimeTv = (TextView) view.findViewById(R.id.cyTimeTv);
		syTimeTv = (TextView) view.findViewById(R.id.syTimeTv);
		cyImages = (LinearLayout) view.findViewById(R.id.cyImages);
		syImages = (LinearLayout) view.findViewById(R.id.syImages);
		cymemoTv = (TextView) view.findViewById(R.id.cyMemoTv);
		symemoTv = (TextView) view.findViewById(R.id.syMemoTv);
		testItems = (LinearLayout) view.findViewById(R.id.testItems);
		cyAddress=(LinearLayout) view.findViewById(R.id.ll_cy_address);
		cyTime=(LinearLayout) view.findViewById(R.id.ll_cy_time);
		syTime=(LinearLayout) view.findViewById(R.id.ll_sy_time);
		
		refuseReason=(TextView) view.findViewById(R.id.refuseReason);
		
		cyMemoTvView=view.findViewById(R.id.cyMemoTvView);
		syMemoTvView=view.findViewById(R.id.syMemoTvView);
		refuseReasonView=view.findViewById(R.id.refuseReasonView);
		
		cyImagesView=view.findViewById(R.id.cyImagesView);
		syImagesView=view.findViewById(R.id.syImagesView);
		
		noDestoryLayout = (LinearLayout) view.findViewById(R.id.no_destory_layout);
		destoryTitleLayout = (LinearLayout) view.findViewById(R.id.destory_log_title);
		destoryItems=(LinearLayout) view.findViewById(R.id.destoryItems);
		destoryLayout=(LinearLayout) view.findViewById(R.id.destory_layout);
		// Only the print button gets a listener here; photo and destruction rows get their own
		// listeners when they are created.
		view.findViewById(R.id.jcdy).setOnClickListener(this);
	}
	/**
	 * Outcome summary set while listing test logs; only the value 1 shows the destruction section,
	 * 0 and 2 hide it.
	 */
	private int badFlag=0;
	private void fullViews() {
		
		if(workOrder!=null){
			log=workOrder.getCollectionLog();
			receiveLog=workOrder.getReceiveLog();
			testLogs=workOrder.getTestLogs();
			destoryLogs=workOrder.getDestroyLogs();
			// The code is set first and replaced by the cyh code when either the code or the
			// address name is empty. Both print paths read cyCodeEt back, so they print whichever
			// value ends up here.
			cyCodeEt.setText(workOrder.getCode());
			
			if(TextUtils.isEmpty(workOrder.getCode())||TextUtils.isEmpty(workOrder.getAddressName())){
				cyCodeEt.setText(workOrder.getCyhCode());
				// The same empty-code-or-address case also hides the address, sampling-time and
				// receiving-time rows.
				cyAddress.setVisibility(View.GONE);
				cyTime.setVisibility(View.GONE);
				syTime.setVisibility(View.GONE);
			}
			
			cyTypeTv.setText(workOrder.getSampleTypeName());
			cyNameTv.setText(workOrder.getSampleName());
			cyNameTvThree.setText(workOrder.getSampleThree());
			
			cyOriginTv.setText(workOrder.getSampleOriginName());
			cyAddressTv.setText(workOrder.getAddressName());
			refuseReason.setText(workOrder.getRefuseReason());
			// The reason row is hidden for null or empty text; the memo rows below follow the same
			// rule.
			if (workOrder.getRefuseReason()==null||"".equals(workOrder.getRefuseReason())) {				
				refuseReasonView.setVisibility(View.GONE);
			}else {
				refuseReasonView.setVisibility(View.VISIBLE);
			}
			if(log!=null){
				cyTimeTv.setText(log.getCollectDate());//采样时间
				cymemoTv.setText(log.getMemo());//采样备注
				if (log.getMemo()==null||"".equals(log.getMemo())) {				
					cyMemoTvView.setVisibility(View.GONE);
				}else {
					cyMemoTvView.setVisibility(View.VISIBLE);
				}
				
				// Photos are filled only when the log exists, since fullCyImages reads log without
				// a null check.
				fullCyImages();//图片					
			}
			
			if(receiveLog!=null){
				symemoTv.setText(receiveLog.getMemo());//收样备注
				syTimeTv.setText(receiveLog.getCreatedate());//收样时间
				if (receiveLog.getMemo()==null||"".equals(receiveLog.getMemo())) {
					syMemoTvView.setVisibility(View.GONE);
				}else {
					syMemoTvView.setVisibility(View.VISIBLE);
				}
				fullSyImages();//图片	
			}
			
			// Each test log gets its own inflated row, appended to testItems in list order without
			// clearing the container first.
			if(testLogs!=null){//检测项目
				for (int i = 0; i < testLogs.size(); i++) {
					View itemView = LayoutInflater.from(context).inflate(R.layout.list_cell_test_log, null);
					TextView itemName = (TextView) itemView.findViewById(R.id.itemName);
					TextView itemResult = (TextView) itemView.findViewById(R.id.itemResult);
					TextView itemIcon = (TextView) itemView.findViewById(R.id.itemIcon);
					TextView date = (TextView) itemView.findViewById(R.id.date);
					TextView operator = (TextView) itemView.findViewById(R.id.operator);
					TestLog testLog=testLogs.get(i);
					itemName.setText(testLog.getTestItemName());
					// Date and operator are hidden when empty but still set afterwards, so a
					// hidden view just holds the empty text.
					if (testLog.getCreateDate()==null||"".equals(testLog.getCreateDate())) {
						date.setVisibility(View.GONE);
					}
					if (testLog.getOperator()==null||"".equals(testLog.getOperator())){
						operator.setVisibility(View.GONE);
					}
					date.setText(testLog.getCreateDate());
					operator.setText(testLog.getOperator());
					// A row counts as tested when either the result or the result value is
					// non-empty. The shown text is result, a space, then the value, with a null
					// value shown as nothing. Rows with neither go to the else branch and leave
					// badFlag untouched.
					if ((testLog.getTestResult()!=null	&&!"".equals(testLog.getTestResult()))|| (testLog.getTestResultValue()!=null&&!"".equals(testLog.getTestResultValue()))) {
						itemResult.setText(testLog.getTestResult()+" "+(testLog.getTestResultValue()==null? "":testLog.getTestResultValue()));
						// Positive results are red. For logs [A positive], i=0 gives badFlag 1.
						// For [A negative, A positive], the second row follows a negative of the
						// same item, so badFlag becomes 2.
						if("阳性".equals(testLog.getTestResult())){
							itemIcon.setTextColor(context.getResources().getColor(R.color.red));
							itemResult.setTextColor(context.getResources().getColor(R.color.red));
							itemName.setTextColor(context.getResources().getColor(R.color.red));
							
							if(i==0||!testLog.getTestItemName().equals(workOrder.getTestLogs().get(i-1).getTestItemName())){
								badFlag=1;
							}else if("阴性".equals(workOrder.getTestLogs().get(i-1).getTestResult())
									&&testLog.getTestItemName().equals(workOrder.getTestLogs().get(i-1).getTestItemName())){
								badFlag=2;
							}
							
						}else if("阴性".equals(workOrder.getTestLogs().get(i).getTestResult())){
							// Negative results are green and set badFlag to 2 unless an earlier
							// positive already set 1. For example, [A positive, B negative] stays
							// at 1 and still shows destruction records.
							itemIcon.setTextColor(context.getResources().getColor(R.color.main_green));
							itemResult.setTextColor(context.getResources().getColor(R.color.main_green));
							itemName.setTextColor(context.getResources().getColor(R.color.main_green));
							
							if(i==0||badFlag!=1){
								badFlag=2;
							}
							
						}else {
							// Any other non-empty result uses the neutral colour and does not
							// change badFlag.
							itemIcon.setTextColor(context.getResources().getColor(R.color.possible_result_points));
							itemResult.setTextColor(context.getResources().getColor(R.color.possible_result_points));
							itemName.setTextColor(context.getResources().getColor(R.color.possible_result_points));
						}
					} else {
						// Untested rows also hide the operator, and only the icon is greyed.
						itemResult.setText("未检测");
						operator.setVisibility(View.GONE);
						itemIcon.setTextColor(context.getResources().getColor(R.color.main_gray));
					}
					testItems.addView(itemView);
				}
			}
			
			// Destruction records appear only for badFlag 1; when there are no logs, the
			// empty-state layout shows and the list title hides.
			if(badFlag==1){
				destoryLayout.setVisibility(View.VISIBLE);
				if(destoryLogs!=null&&destoryLogs.size()>0){
					noDestoryLayout.setVisibility(View.GONE);
					for (int i = 0; i < workOrder.getDestroyLogs().size(); i++) {
						View itemView = LayoutInflater.from(context).inflate(R.layout.list_cell_del_log, null);
						TextView itemIcon = (TextView) itemView.findViewById(R.id.itemIcon);
						TextView itemTime = (TextView) itemView.findViewById(R.id.itemTime);
						TextView itemLocal = (TextView) itemView.findViewById(R.id.itemLocal);
						itemLocal.setVisibility(View.GONE);
						TextView itemName = (TextView) itemView.findViewById(R.id.itemUser);
						final DestroyLog destroyLog=workOrder.getDestroyLogs().get(i);
						itemTime.setText(destroyLog.getCreateDate());
						// A haveUpload of 1 shows the item location view; any other value keeps it
						// hidden.
						if (destroyLog.getHaveUpload()==1) {
							itemLocal.setVisibility(View.VISIBLE);
						}else {
							itemLocal.setVisibility(View.GONE);
						}
						itemName.setText("销毁员："+destroyLog.getOperator());
						// Tapping a record opens MovieViewActivity with the whole order and that
						// record; destroyLog is final so each listener captures the record of its
						// own row.
						itemView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(activity, MovieViewActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("workOrder", workOrder);
								bundle.putSerializable("destroyLog", destroyLog);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
						destoryItems.addView(itemView);
					}	
				}else {
					noDestoryLayout.setVisibility(View.VISIBLE);
					destoryTitleLayout.setVisibility(View.GONE);
				}
			}else {
				destoryLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * 完成视图
	 */
	public void fullSyImages() {
		// Requires receiveLog to be non-null, which fullViews checks before calling. Clearing
		// first keeps repeated calls from stacking thumbnails.
		syImages.removeAllViews();
		for (int i = 0; i < receiveLog.getPhotos().size(); i++) {
			final Photo photo = receiveLog.getPhotos().get(i);
			RelativeLayout view = (RelativeLayout) LayoutInflater
					.from(getActivity()).inflate(R.layout.view_add_photo, null);
			// Width 0 with weight 1 makes all thumbnails share the row width equally at a fixed 80
			// dp height; with four photos each takes a quarter.
			LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(
					0, Utils.dp2Px(context, 80), 1);
			view.setLayoutParams(itemLayParams);
			view.setPadding(0, Utils.dp2Px(context, 5), 0, Utils.dp2Px(context, 5));
			// The remove button of the shared photo layout is hidden because these photos are only
			// viewed here.
			view.findViewById(R.id.imageClear).setVisibility(View.GONE);
			final ImageView imageView = (ImageView) view.findViewById(R.id.image);
			ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView,
					SysConst.options);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UiUtil.showImageDetail(activity, photo);

				}
			});
			syImages.addView(view);
		}
		// An empty photo list hides the whole receiving photo section.
		if (receiveLog.getPhotos().size()==0) {
			syImagesView.setVisibility(View.GONE);
		}else {
			syImagesView.setVisibility(View.VISIBLE);
		}
	}
	
	public void fullCyImages() {
		// Same layout rules as fullSyImages, applied to the sampling log's photos; requires log to
		// be non-null.
		cyImages.removeAllViews();
		for (int i = 0; i < log.getPhotos().size(); i++) {
			final Photo photo = log.getPhotos().get(i);
			RelativeLayout view = (RelativeLayout) LayoutInflater
					.from(getActivity()).inflate(R.layout.view_add_photo, null);
			LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(
					0, Utils.dp2Px(context, 80), 1);
			view.setLayoutParams(itemLayParams);
			view.setPadding(0, Utils.dp2Px(context, 5), 0, Utils.dp2Px(context, 5));
			view.findViewById(R.id.imageClear).setVisibility(View.GONE);
			final ImageView imageView = (ImageView) view.findViewById(R.id.image);
			ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView,
					SysConst.options);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtil.showImageDetail(activity, photo);

				}
			});
			cyImages.addView(view);
		}
		if (log.getPhotos().size()==0) {
			cyImagesView.setVisibility(View.GONE);
		}else {
			cyImagesView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.jcdy){
			// With no connected device recorded, the code goes straight to the settings screen.
			ConnectBTDevice connectBTDevice = BtDeviceManage.getConnectedDevice();
			if(connectBTDevice != null){
				// type 2: Gprinter service, otherwise the C70 printer driver
				if(connectBTDevice.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT){
					// Printer index 0 is queried here and sendReceipt sends to the same index. A
					// status other than 3, or any exception, clears the stored connection and
					// opens settings. That includes the exception raised while the service is not
					// yet bound.
					try {
						// 3: printer connected
						if(mGpService.getPrinterConnectStatus(0) == 3){
							sendReceipt();
						}else {
							BtDeviceManage.disConectedGprinter();
							toSetting();
						}
					} catch (Exception e) {
						e.printStackTrace();
						BtDeviceManage.disConectedGprinter();
						toSetting();
					}
				}else{
					try{
						// For the other device type the factory's own check decides: success shows
						// a toast and prints through printLabel, while failure or an exception
						// clears the stored connection and opens settings.
						if(btf.is_connectbt()){
							String msg = "打印机连接正常";
							AppContext.showToastShort(msg);
							printLabel();
						}else{
							BtDeviceManage.disConectedC70();
							toSetting();
						}
					}catch(Exception e){
						BtDeviceManage.disConectedC70();
						toSetting();
					}
					
					}
				
				
			}else{
				
				toSetting();
			}
		}
	}
	
	/**
	 * Shows the offline toast and opens the Bluetooth device list so the user can reconnect; no
	 * result is awaited.
	 */
	private void toSetting(){
		String msg = "打印机脱机";
		AppContext.showToastShort(msg);
		Intent i = new Intent(activity,BluetoothDeviceListActivity.class);
		startActivity(i); 
	}
	/**
	 * Keeps mGpService in step with the binding; onServiceConnected turns the binder into the AIDL
	 * proxy used by onClick and sendReceipt.
	 */
	class PrinterServiceConnection implements ServiceConnection { 
		@Override
		public void onServiceDisconnected(ComponentName name) { 
			mGpService = null;
		} 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mGpService = GpService.Stub.asInterface(service);
		}
	}

	
	/**
	 * BIND_AUTO_CREATE starts the service if needed; mGpService is set later in the connection
	 * callback, not by this call.
	 */
	private void connection() {

		conn = new PrinterServiceConnection();
		Intent intent = new Intent(activity,GpPrintService.class);
		intent.setPackage("com.veltavio.xinwang");
		activity.bindService(intent, conn, Context.BIND_AUTO_CREATE); // bindService

	}
	
	/**
	 * The handler uses the looper of the thread that constructs the fragment, and runs
	 * connection() when the delayed message posted from onCreateView arrives.
	 */
	public Handler mStartServerHandler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				connection();
				break;
			}
		}
	};
	
	/**
	 * Builds the whole slip as one ESC command buffer and sends it once: a centred QR image, then
	 * left-aligned text in font A with every emphasis option off.
	 */
	void sendReceipt() {
		if (null == workOrder) {
			return;
		}
		EscCommand esc = new EscCommand();
		
		
		esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		// The QR content is the displayed code at 250 by 250, so it matches the printed code line.
		Bitmap localBitmap=QRCodeUtil.create2DCoderBitmap(cyCodeEt.getText().toString(),250,250);
		esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		esc.addRastBitImage(localBitmap, localBitmap.getWidth(), 0);

		esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 设置打印左对齐

		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.OFF);
		// This line prints the code as shown, so it matches the QR code, including a cyh code.
		esc.addText("样品编码:"+cyCodeEt.getText().toString()+"\n"); // 打印文字
		esc.addText("样品类型:"+workOrder.getSampleTypeName()+"\n"); // 打印文字
		esc.addText("样品名称:"+workOrder.getSampleName()+"\n"); // 打印文字
		esc.addText("具体名称:"+workOrder.getSampleThree()+"\n"); // 打印文字
		esc.addText("样品来源:"+workOrder.getSampleOriginName()+"\n"); // 打印文字
		esc.addText("- - - - - - - - - - - - - - - -\n");
		esc.addText("采样地址:"+workOrder.getAddressName()+"\n");
		if (log!=null) {
			// Empty sampling and receiving memos are left out here, unlike printLabel, and each
			// block is skipped entirely when its log is null.
			if (log.getMemo()!=null&&!"".equals(log.getMemo())) {				
				esc.addText("采样备注:"+log.getMemo()+"\n");
			}
			esc.addText("采样时间:"+log.getCollectDate()+"\n");
		}
		esc.addText("- - - - - - - - - - - - - - - -\n");
		if (receiveLog!=null) {
			if (receiveLog.getMemo()!=null&&!"".equals(receiveLog.getMemo())) {				
				esc.addText("收样备注:"+receiveLog.getMemo()+"\n");
			}
			esc.addText("收样时间:"+receiveLog.getCreatedate()+"\n");
		}
		esc.addText("- - - - - - - - - - - - - - - -\n");

		if(testLogs!=null){//检测项目
			esc.addText("检测项目:"+ "\n"); // 打印文字
			for (int i = 0; i < testLogs.size(); i++) {
				TestLog testLog=testLogs.get(i);			
				// Each test line is number, item name, optional date and operator, then either the
				// not-tested text with a line break, or the result and memo ending the line. The
				// second log, for example, prints as 2、 name, date, operator, result, memo.
				esc.addText((i+1)+"、"+testLog.getTestItemName()+"  "); // 打印文字	
				if (testLog.getCreateDate()!=null&&!"".equals(testLog.getCreateDate())) {
					esc.addText(testLog.getCreateDate()+"  "); // 打印文字	
				}
				if (testLog.getOperator()!=null&&!"".equals(testLog.getOperator())) {
					esc.addText(testLog.getOperator()+"  "); // 打印文字	
				}
				if (testLog.getTestResult()==null||"".equals(testLog.getTestResult())) {
					esc.addText("未检测 "+ "\n"); // 打印文字		
				}else {
					esc.addText(testLog.getTestResult()+"  "); // 打印文字	
					esc.addText((testLog.getMemo()==null?"":testLog.getMemo())+"\n"); // 打印文字	
}

				
			}
		}

		// The trailing feeds leave blank paper below the signature label.
		esc.addPrintAndFeedLines((byte) 1);
		esc.addText("签字"+ ": \n"); // 打印文字
		esc.addPrintAndLineFeed();
		esc.addPrintAndFeedLines((byte) (2));

		// The Vector<Byte> is unboxed to a byte array and Base64-encoded, because sendEscCommand
		// takes the commands as a string.
		Vector<Byte> datas = esc.getCommand();
		Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
		String sss = Base64.encodeToString(Utils.toPrimitive(Bytes),
				Base64.DEFAULT);
		int rel;
		try {
			// The returned number indexes GpCom.ERROR_CODE; a RemoteException from the service is
			// only logged, so the user sees no message.
			rel = mGpService.sendEscCommand(0, sss);

			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	private void printLabel() {
		// Prints one factory call per line and reads text from the views rather than the order, so
		// it prints what fullViews displayed. Any exception stops the remaining lines and is only
		// logged.
		try {
			btf.printQR(cyCodeEt.getText().toString(), 6, 0, 4);
			
			btf.printText("样品编码:" + cyCodeEt.getText(), "1", "1", 10);
			btf.printText("样品类型:" + cyTypeTv.getText(), "1", "1", 10);
			btf.printText("样品名称:" + cyNameTv.getText(), "1", "1", 10);
			btf.printText("具体名称:" + cyNameTvThree.getText(), "1", "1", 10);
			btf.printText("样品来源:" + cyOriginTv.getText(), "1", "1", 10);
			btf.printText("- - - - - - - - - - - - - - - - - - - - - -",
					"1", "1", 10);
			btf.printText("采样地址:" + cyAddressTv.getText(), "1", "1", 10);
			// Sampling memo and time lines are always printed here, even when empty or when the
			// sampling log is null.
			btf.printText("采样备注:" + cymemoTv.getText(), "1", "1", 10);
			btf.printText("采样时间:" + cyTimeTv.getText(), "1", "1", 10);
			btf.printText("- - - - - - - - - - - - - - - - - - - - - -",
					"1", "1", 10);
			// The receiving block and its separator are printed only when receiveLog exists.
			if (receiveLog != null) {
				btf.printText("收样备注:" + symemoTv.getText(), "1", "1", 10);
				btf.printText("收样时间:" + syTimeTv.getText(), "1", "1", 10);
				btf.printText("- - - - - - - - - - - - - - - - - - - - - -",
						"1", "1", 10);
			}
			if (testLogs != null) {// 检测项目
				btf.printText("检测项目:", "1", "1", 10);
				for (int i = 0; i < testLogs.size(); i++) {

					TestLog testLog = testLogs.get(i);
					// Each item is built in one buffer so it prints as a single text call; the
					// memo is appended even for untested items, unlike in sendReceipt.
					StringBuffer textItem = new StringBuffer();
					textItem.append((i + 1) + "、" + testLog.getTestItemName()
							+ " ");
					if (testLog.getCreateDate() != null
							&& !"".equals(testLog.getCreateDate())) {
						textItem.append(testLog.getCreateDate() + " ");
					}
					if (testLog.getOperator() != null
							&& !"".equals(testLog.getOperator())) {
						textItem.append(testLog.getOperator() + " ");
					}
					if (testLog.getTestResult() == null
							|| "".equals(testLog.getTestResult())) {
						textItem.append("未检测 ");
					} else {
						textItem.append(testLog.getTestResult() + " ");
					}
					textItem.append((testLog.getMemo() == null ? "" : testLog
							.getMemo()));
					btf.printText("" + textItem.toString(), "1", "1", 10);
					if (i > 0 && i % 3 == 0) {
					}
				}
			}
			// The line breaks embedded after the signature label feed blank lines below it.
			btf.printText("\n签字:\n \n \n \n", "1", "1", 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
