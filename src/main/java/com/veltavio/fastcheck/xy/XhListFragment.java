/*
 * Lists work orders that carry destruction records, drawn from the server for the chosen date
 * range and from destroy logs stored on the device. The user's handdestroyed value picks both the
 * request (work orders or destroy logs) and the parser (analyData or analyExtData); both rebuild
 * the shared list and set the count label on the first page. The spinner position in status
 * filters by upload state and by whether each record's video exists under ysb/video/ on external
 * storage. Broadcasts trigger a refresh or a QR-code lookup that leads to the destruction screen
 * when a test result is positive, and the handlers open a test detail or a destruction video.
 */
package com.veltavio.fastcheck.xy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.cy.WorkOrderAdapter;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.service.XyUploadService;
import com.veltavio.fastcheck.ui.PopupDialog;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class XhListFragment extends BaseRecycleViewFragment {

	/**
	 * Rebuilt on every parse and returned as the page's items, so each result replaces the
	 * previous contents.
	 */
	private List<WorkOrder> list = new ArrayList<WorkOrder>();
	
    /**
     * Spinner position: 0 all, 1 not uploaded, 2 uploaded, 3 local video present, 4 local video
     * absent.
     */
    private int status;

	private PopupDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.surridge.fastcheck.freshxy");
		filter.addAction("com.surridge.fastcheck.qrcode");
		activity.registerReceiver(mReceiver, filter);

		closeSearch(false);
        closeDateChange(false);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA);
		// The formatted text is split at the space to keep only the date, giving today from
		// 00:00:00 to 23:59:59 as the initial range.
		String startDate = df.format(new Date()).split(" ")[0]+" 00:00:00";
		String endDate = df.format(new Date()).split(" ")[0]+" 23:59:59";
		getDate(startDate,endDate);

		closeNum(false);

    }

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEditText.setVisibility(View.GONE);
	}

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The adapter puts the row position in what and the test-log index within that row in
			// arg1.
			int pos = msg.what;
			final int itemPos = msg.arg1;
			Bundle bd = new Bundle();
			
			WorkOrder wo = (WorkOrder)mAdapter.getItem(pos);
			// A null or empty test result means the item has not been tested, so only a toast is
			// shown.
			if(wo.getTestLogs().get(itemPos).getTestResult()==null||"".equals(wo.getTestLogs().get(itemPos).getTestResult()))
			{
				AppContext.showToast("该检测项目尚未检测");
			}
			else
			{
				bd.putString("code", wo.getCode());
				bd.putInt("testLogId", wo.getTestLogs().get(itemPos).getId());
				UiUtil.showSimpleBack(activity, SimpleBackPage.TEST_SAMPLE, bd, 0);
			}
		}
	};
	
	@Override
	protected void sendRequestData() {
		// Handdestroyed 0 fetches work orders with their destroy logs; other values fetch destroy
		// logs filtered by the spinner status.
		if(AppContext.getLoginUser().getHanddestroyed() == 0){
        	NetUtil.getWorkOrdersWithDestroy(AppContext.getLoginUser().getUserName(), "",mCurrentPage,0,6, startDate, endDate, getResponseHandler());	
			}else{
				NetUtil.getDestroyLogExtByOperator(AppContext.getLoginUser().getUserName(), "", status,mCurrentPage, startDate, endDate, getResponseHandler());
			}
	}

	@Override
	protected RecycleBaseAdapter getListAdapter() {
		WorkOrderAdapter adapter = new WorkOrderAdapter(context, mHandler, dHandler);
		adapter.setTestNull(true);
		return adapter;
	}

	@Override
	protected List<?> analyticalResult(String result) {
		list.clear();
		// Handdestroyed 0 replies with work orders, any other value with destroy logs.
		if(AppContext.getLoginUser().getHanddestroyed() == 0){
			analyData(result);
		}else{
			analyExtData(result);
		}
		return list;
	}

	/**
	 * Parses the same reply twice to get two independent copies. Entries at the same index pair
	 * up: one copy supplies the work order, and the other supplies a log whose own work order is
	 * cleared, so each order holds exactly one log without pointing back to itself.
	 */
	private void analyExtData(String result) {
		List<DestroyLog> destroyLog = new ArrayList<DestroyLog>();
		List<DestroyLog> destroyLogChange = new ArrayList<DestroyLog>();
		List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		List<WorkOrder> newWorkOrders = null;

		if (!TextUtils.isEmpty(result)) {
			destroyLog = JSONArray.parseArray(result, DestroyLog.class);
			destroyLogChange = JSONArray.parseArray(result, DestroyLog.class);
		}

		if(destroyLog!=null){
			// Both copies pass through the same filter, so they keep the same entries in the same
			// order and index i still pairs them below.
			if(status==3){
				destroyLog = changeIterator(destroyLog);
				destroyLogChange = changeIterator(destroyLogChange);
			}else if(status==4){
				destroyLog = getIterator(destroyLog);
				destroyLogChange = getIterator(destroyLogChange);
			}

			//一个样品的销毁记录是可以有多个的
			for (int i = 0; i < destroyLog.size(); i++) {
				WorkOrder workOrder = destroyLog.get(i).getWorkOrder();
				List<DestroyLog> log = new ArrayList<DestroyLog>();
				//workOrder包含destroyLog,destroyLog又包含workOrder，套娃么
				destroyLogChange.get(i).setWorkOrder(null);
				log.add(destroyLogChange.get(i));
				workOrder.setDestroyLogs(log);
				workOrders.add(workOrder);
			}
			// Orders repeated by code collapse into one here, and that order keeps the log it was
			// built with.
			List<WorkOrder> orders = removeDuplicateUser(workOrders);
			newWorkOrders=orders;
		}

		List<WorkOrder> orders = new ArrayList<WorkOrder>();
		// Destroy logs kept on the device are added for all, not uploaded and local-video-present
		// (statuses 0, 1 and 3).
		if(status!=2&&status!=4){
			orders = getWorkOrderFromDestroyLogs();
			list.addAll(orders);
		}
		// Server entries are added for every status except not uploaded.
		if(status!=1){
			list.addAll(newWorkOrders);
		}
		// The count is written only for the first page, as local orders plus server orders, where
		// server orders count as zero when status is 1.
		if(mCurrentPage==0){
			if(list.size()>0){
				numTv.setText(String.valueOf((status!=1?newWorkOrders.size():0)+orders.size()));
			}else{
				numTv.setText("");
			}
		}
	}

	/**
	 * TreeSet with a code comparator keeps the first order for each code and drops later ones, so
	 * the result comes back sorted by code rather than in reply order.
	 */
	private static ArrayList<WorkOrder> removeDuplicateUser(List<WorkOrder> users) {
		Set<WorkOrder> set = new TreeSet<WorkOrder>(new Comparator<WorkOrder>() {
			@Override
			public int compare(WorkOrder o1, WorkOrder o2) {
				String code1 = o1.getCode();
				String code2 = o2.getCode();
				return code1.compareTo(code2);
			}
		});
		set.addAll(users);
		return new ArrayList<WorkOrder>(set);
	}

	/**
	 * Parses the reply three times so each filter can edit its copy's destroy logs independently.
	 * workOrders stays unfiltered, orderList1 keeps only logs whose video is found locally, and
	 * orderList2 keeps only logs whose video is not.
	 */
	private void analyData(String result) {
		List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		List<WorkOrder> orderList1 = new ArrayList<WorkOrder>();
		List<WorkOrder> orderList2 = new ArrayList<WorkOrder>();

        if (!TextUtils.isEmpty(result)) {
            workOrders = JSONArray.parseArray(result, WorkOrder.class);
            orderList1 = JSONArray.parseArray(result, WorkOrder.class);
            orderList2 = JSONArray.parseArray(result, WorkOrder.class);

        }

        // 本地有销毁视频的
        List<WorkOrder> listUsed = new ArrayList<WorkOrder>();
        for (WorkOrder workOrder : orderList1) {
		    List<DestroyLog> destroyLogUsed = changeIterator(workOrder.getDestroyLogs());
			if(destroyLogUsed.size()>0){
				workOrder.setDestroyLogs(destroyLogUsed);
				listUsed.add(workOrder);
			}
        }
        // 本地无销毁视频的
		List<WorkOrder> listNull = new ArrayList<WorkOrder>();
        for (WorkOrder workOrder : orderList2) {
        	List<DestroyLog> destroyLogNull = getIterator(workOrder.getDestroyLogs());
			if(destroyLogNull.size()>0){
				workOrder.setDestroyLogs(destroyLogNull);
				listNull.add(workOrder);
			}
        }

		List<WorkOrder> orders = new ArrayList<WorkOrder>();
		if(status!=2&&status!=4){
			orders = getWorkOrderFromDestroyLogs();
			list.addAll(orders);
		}
		int num = 0;
        // For all and uploaded, the count comes from the total reported on the first order. For
        // statuses 3 and 4 it is the number of orders left after filtering, and for status 1 no
        // server orders are added and num stays 0.
        if (workOrders != null && workOrders.size() != 0) {
            if (status==0) {// 全部
                list.addAll(workOrders);
                num = workOrders.get(0).getTotal();
            } else if (status==2) {// 已上传
                list.addAll(workOrders);
                num = workOrders.get(0).getTotal();
            } else if (status == 3) {// 本地有销毁视频
                list.addAll(listUsed);
                // The local orders added above are counted separately below.
                num = listUsed.size();
            } else if (status == 4) {// 本地无销毁视频
                list.addAll(listNull);
				if(listNull.size()>0){
					num = listNull.size();
				}
            }
        }

		if(mCurrentPage==0){
			if(list.size()>0){
				numTv.setText(String.valueOf(orders.size()+num));
			}else{
				numTv.setText("");
			}
		}
	}
	
	@Override
	protected List<String> getSpinnerList() {
		// Label order must match the status values that sendRequestData and both parsers test.
		List<String> spinnerlist = new ArrayList<String>();

		spinnerlist.add("全部");
		spinnerlist.add("未上传");
		spinnerlist.add("已上传");
		spinnerlist.add("本地有销毁视频");
		spinnerlist.add("本地无销毁视频");

		return spinnerlist;
	}

	@Override
	protected void spinnerOnClick(int pos) {
		// The selected index becomes the status, and refresh reloads the list with it.
		status = pos;
		refresh();
	}

	@Override
	public void onRightBtnClick(View v) {
		// Value 0 opens the scanner, whose result comes back through the qrcode broadcast; value 1
		// opens manual entry of destruction details; any other value does nothing.
		if(AppContext.getLoginUser().getHanddestroyed() == 0){
			UiUtil.showCapture(activity);
	     }else if(AppContext.getLoginUser().getHanddestroyed() == 1){
	    	 UiUtil.showInputDestoryInfo(activity);
	     }
	}

	private void showPopupWindow(View view) {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.pop_window_xh, null);

		TextView  one = (TextView) contentView.findViewById(R.id.tvScan);
		TextView more = (TextView) contentView.findViewById(R.id.more);

		// Both options launch their screen and then hide the popup.
		one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtil.showCapture(activity);
				dialog.hide();
			}
		});

		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtil.showInputDestoryInfo(activity);
				dialog.hide();
			}
		});

		dialog = new PopupDialog(activity, view, contentView);
		dialog.show();

	}

	@Override
	protected void changeDate() {
		refresh();
	}
	
	@Override
	public void doSearch() {
		refresh();
	}

	@Override
	public void clearFilter() {
		refresh();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.surridge.fastcheck.freshxy".equals(intent.getAction())) {
				XhListFragment.this.refresh();
			} else if("com.surridge.fastcheck.qrcode".equals(intent.getAction()))
			{
				// The QR lookup only runs for users with handdestroyed 0, which matches the
				// scanner path in onRightBtnClick.
				if(AppContext.getLoginUser().getHanddestroyed() == 0){
					String qrcode = intent.getStringExtra("text");
					showWaitDialog("查询检测单信息");
					NetUtil.getWorkOrder(qrcode.toString(), mGetWoHandler);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onItemClick(View view, int position) {
		Bundle bd = new Bundle();
		
		bd.putSerializable("wo", (WorkOrder) mAdapter.getItem(position));
		UiUtil.showSimpleBack(activity, SimpleBackPage.JC_VIEW, bd, 0);
	}
	
	private Handler dHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// what is the row position and arg1 the index into that order's destroy logs; the
			// chosen log is passed on to MovieViewActivity.
			int pos = msg.what;
			final int itemPos = msg.arg1;
			
			WorkOrder wo = (WorkOrder)mAdapter.getItem(pos);
			DestroyLog dl = wo.getDestroyLogs().get(itemPos);
			
			Intent intent = new Intent(activity,MovieViewActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("destroyLog", dl);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	protected BaseAsyncHttpResponseHandler mGetWoHandler = new BaseAsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String result) {
			hideWaitDialog();
			// The destruction screen opens with request code 1000 as soon as one test log reads
			// "阳性" (positive); a parsed order with no such log only gets a toast.
			if (result != null && !"".equals(result)) {
				System.out.println(result);
				//将JSONObject的result，转换成指定类型的实例对象，JSONObject就是一个类同于map的对象，以json格式存放着数据
				WorkOrder wo = JSONObject.parseObject(result, WorkOrder.class);
				if (wo != null) {
					//获取检测项目list
					ArrayList<TestLog> testlogs = wo.getTestLogs();
					for (TestLog tl : testlogs) {
						if ("阳性".equals(tl.getTestResult())) {
							UiUtil.showXy(activity, wo, 1000);
							return;
						}
					}
					AppContext.showToast("该检测结果不是阳性，不能销毁");
				}
			} else {
				AppContext.showToast("未查询到采样信息");
			}
		}

		@Override
		public void onFailure(String result) {
			AppContext.showToast("查询样本信息失败，网络异常");
			hideWaitDialog();
		}
	};

	private List<DestroyLog> changeIterator(List<DestroyLog> destroyLogs){
		Iterator<DestroyLog> iterator = destroyLogs.iterator();
		while(iterator.hasNext()){
			DestroyLog dl = iterator.next();
			String filePath=dl.getFile();
			if(filePath!=null&&filePath.startsWith("http://")){
				String fileName = filePath.substring(filePath.lastIndexOf("/")+1);

				try{
					String localFilePath = Environment.getExternalStorageDirectory()+File.separator+"ysb/"+"video/";
					File localFile = new File(localFilePath);
					if(!localFile.exists())
					{
						// The directory is created so later downloads have a target, even though
						// existence is only checked here.
						localFile.mkdirs();
					}
					Log.i("com.veltavio","----localFilePath-->"+localFilePath+fileName);
					File file = new File(localFilePath+fileName);
					if(!file.exists())
					{
						iterator.remove();
					}
				}catch(Exception e){

					iterator.remove();
					e.printStackTrace();
				}
			}
		}
		return destroyLogs;
	}

	private List<DestroyLog> getIterator(List<DestroyLog> destroyLogs){
		Iterator<DestroyLog> iterator = destroyLogs.iterator();
		while(iterator.hasNext()){
			DestroyLog dl = iterator.next();
			String filePath=dl.getFile();
			if(filePath!=null){
				if(filePath.startsWith("http://")){
					String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
					try{
						String localFilePath = Environment.getExternalStorageDirectory()+File.separator+"ysb/"+"video/";
						File localFile = new File(localFilePath);
						if(!localFile.exists())
						{
							localFile.mkdirs();
						}
						Log.i("com.veltavio","----localFilePath-->"+localFilePath+fileName);
						File file = new File(localFilePath+fileName);
						if(file.exists())
						{
							iterator.remove();
						}
					}catch(Exception e){
						e.printStackTrace();
						iterator.remove();
					}
				}else{
					iterator.remove();
				}
			}
		}
		return destroyLogs;
	}

	/**
	 * Groups device-stored destroy logs by sample code, so logs sharing a cyhCode are appended to
	 * the first work order seen with that code. Logs without a work order are skipped. The number
	 * of grouped orders also drives the not-uploaded badge.
	 */
	public List<WorkOrder> getWorkOrderFromDestroyLogs(){
		List<DestroyLog> destroyLogs = SyncData.getDestroyLogs();
		List<WorkOrder> orders = new ArrayList<WorkOrder>();
		loop:for(int i=0;i<destroyLogs.size();i++){
			WorkOrder workOrder = destroyLogs.get(i).getWorkOrder();
			if(workOrder!=null){
				if(orders.size()!=0){
					for(int j=0;j<orders.size();j++){
						WorkOrder order = orders.get(j);
						if(workOrder.getCyhCode().toString().equals(order.getCyhCode().toString())){
							List<DestroyLog> dels = order.getDestroyLogs();
							dels.add(destroyLogs.get(i));
							// Jumps to the next log once it has been attached to an existing
							// order, so no duplicate order is created.
							continue loop;
						}
					}
					// 没有相同采样编号的工单，新增一条
					List<DestroyLog> dels = new ArrayList<DestroyLog>();
					dels.add(destroyLogs.get(i));
					workOrder.setDestroyLogs(dels);
					orders.add(workOrder);
				}else{
					List<DestroyLog> dels = new ArrayList<DestroyLog>();
					dels.add(destroyLogs.get(i));
					workOrder.setDestroyLogs(dels);
					orders.add(workOrder);
				}
			}
		}
		// A badge with the order count appears whenever any local order exists, and is hidden
		// otherwise.
		if(orders!=null&&orders.size()>0){
			showUnUpload(true);
			setUnuplodNum(orders.size());
		}else{
			showUnUpload(false);
		}
		return  orders;
	}

	@Override
    public void onUploadClick() {
 		     super.onUploadClick();
			// After the base handling, uploading of the locally stored destruction records is
			// handed to XyUploadService.
			Intent intent = new Intent(getActivity(), XyUploadService.class);
			getActivity().startService(intent);
    }
}
