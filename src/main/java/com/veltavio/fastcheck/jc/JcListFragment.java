/*
 * Shows a paged list of work orders, fetched through NetUtil for the current user. The request is
 * filtered by the searched sample name, a result index from the spinner, and a date range that
 * starts as today. Any filter change, date change or "com.surridge.fastcheck.freshjc" broadcast
 * calls refresh. The response JSON is parsed into WorkOrder objects and handed to a
 * WorkOrderAdapter. The adapter reports taps through two Handlers: mHandler opens a test-log
 * detail page and dHandler opens a recording. The receiver is registered in onCreate and
 * unregistered in onDestroy, and the right button opens either a direct test page or a popup of
 * test types, depending on the device list.
 */
package com.veltavio.fastcheck.jc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.DeviceBean;
import com.veltavio.fastcheck.cy.WorkOrderAdapter;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.ui.PopupDialog;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.xy.MovieViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 工单列表
 */
public class JcListFragment extends BaseRecycleViewFragment {

    /**
     * Sample-name filter sent with every request. doSearch fills it from the search box and
     * clearFilter resets it to empty.
     */
    private String sampleName = "";
    /**
     * Replaced by the parsed page in analyticalResult, so it holds only the most recently loaded
     * page.
     */
    List<WorkOrder> list = new ArrayList<>();
    /**
     * Assigned in showPopupWindow before it is shown. The popup's click listeners read this field
     * when tapped.
     */
    private PopupDialog dialog;
    /**
     * Position chosen in the result spinner, sent as-is to the server. It indexes getSpinnerList,
     * so 0 is "全部" and 5 is "已检测".
     */
    private int result;

    // 点击样本下的检测项，跳转检测详情
    private Handler mHandler = new Handler() {

        // what carries the work-order position and arg1 the test-log index within that order. For
        // example, what=2 and arg1=0 opens the first test log of the third order, but only if its
        // test result is non-empty.
        @Override
        public void handleMessage(Message msg) {
            int pos = msg.what;
            int itemPos = msg.arg1; // 每个样本下面有多个检验项目
            Bundle bundle = new Bundle();
            WorkOrder wo = ((WorkOrder) mAdapter.getItem(pos));
            if (wo.getTestLogs().get(itemPos).getTestResult() == null || "".equals(wo.getTestLogs().get(itemPos).getTestResult())) {
                AppContext.showToast("该检测项目尚未检测");
                return;
            }
            bundle.putString("code", wo.getCode());
            bundle.putInt("testLogId", wo.getTestLogs().get(itemPos).getId());

            UiUtil.showSimpleBack(activity, SimpleBackPage.TEST_SAMPLE, bundle, 0);
        }

    };
    /**
     * Any sender of this action forces a reload from the first page through refresh.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if ("com.surridge.fastcheck.freshjc".equals(arg1.getAction())) {
                refresh();
            }
        }
    };

    // 点击录像 跳转播放界面
    private Handler dHandler = new Handler() {
        // Uses the same convention as mHandler, with what as the order position and arg1 as the
        // destroy-log index. Only the selected DestroyLog is passed to MovieViewActivity, under
        // the key "destroyLog".
        @Override
        public void handleMessage(Message msg) {
            int pos = msg.what;
            int itemPos = msg.arg1; // 每个样本下面有多个检验项目
            WorkOrder order = (WorkOrder) mAdapter.getItem(pos);
            DestroyLog destroyLog = order.getDestroyLogs().get(itemPos);
            List<DestroyLog> destroyLogList = new ArrayList<>();
            destroyLogList.addAll(order.getDestroyLogs());
            Intent intent = new Intent(activity, MovieViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("destroyLog", destroyLog);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.surridge.fastcheck.freshjc");
        // Registered on the activity, so onDestroy must unregister it from that same activity.
        activity.registerReceiver(mReceiver, filter);
        closeDateChange(false);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.CHINA);// 设置日期格式
        // Formats now, keeps the part before the space, which is the yyyy-MM-dd date, and appends
        // the day's first and last second. The range therefore covers all of today.
        String start = df.format(new Date()).split(" ")[0] + " " + "00:00:00";
        String end = df.format(new Date()).split(" ")[0] + " " + "23:59:59";
        getDate(start, end);
        closeNum(false);
    }

    @Override
    protected void changeDate() {
        refresh();
    }

    @Override
    protected List<String> getSpinnerList() {
        List<String> spinnerlist = new ArrayList<>();
        spinnerlist.add("全部");
        spinnerlist.add("阴性");
        spinnerlist.add("阳性");
        spinnerlist.add("疑似阳性");
        spinnerlist.add("未检测");
        spinnerlist.add("已检测");
        return spinnerlist;
    }

    @Override
    protected void spinnerOnClick(int pos) {
        // The spinner position is stored directly, so it must stay aligned with the order in
        // getSpinnerList.
        result = pos;
        System.out.println(result + "");
        refresh();

    }

    @Override
    public void doSearch() {
        // Reads the search box text when the search runs. Later edits have no effect until the
        // next search.
        sampleName = mEditText.getText().toString();
        refresh();
    }

    @Override
    public void clearFilter() {
        sampleName = "";
        refresh();
    }

    @Override
    protected void sendRequestData() {
        // 调用网络接口

        NetUtil.getWorkOrdersWithDestroy(
                AppContext.getLoginUser().getUserName(), sampleName, mCurrentPage,
                0, result, startDate, endDate, getResponseHandler());

    }

    @Override
    protected List<?> analyticalResult(String data) {
        // With empty data the cleared list is returned, so the adapter gets an empty page.
        list.clear();
        if (!TextUtils.isEmpty(data)) {
            list = JSONArray.parseArray(data, WorkOrder.class);
        }
        // The total count comes from the first record's getTotal (0 when the first page is empty),
        // and it is only updated when the first page is loaded.
        if (mCurrentPage == 0) {
            numTv.setText(String.valueOf(list.size() > 0 ? list.get(0).getTotal() : 0));
        }
        return list;
    }

    @Override
    protected RecycleBaseAdapter getListAdapter() {
        // Passes both Handlers so the adapter's taps reach mHandler for test logs and dHandler for
        // recordings.
        return new WorkOrderAdapter(context, mHandler, dHandler);
    }

    @Override
    public void onItemClick(View view, int position) {
        Bundle bundle = new Bundle();
        WorkOrder wo = (WorkOrder) mAdapter.getItem(position);
        // The whole WorkOrder travels serialized under "wo" to the JC_VIEW page.
        bundle.putSerializable("wo", wo);
        UiUtil.showSimpleBack(activity, SimpleBackPage.JC_VIEW, bundle,
                0);
    }

    @Override
    public void onRightBtnClick(View v) {
        // A null or empty device list skips the popup and opens TEST_SAMPLE2 directly.
        List<DeviceBean> deviceList = AppContext.getInstance().getDeiviceList();
        if (deviceList == null || deviceList.size() <= 0) {
            UiUtil.showSimpleBack(activity, SimpleBackPage.TEST_SAMPLE2, null, 0);
        } else {
            showPopupWindow(v);
        }
    }


    private void showPopupWindow(View view) {
        View contentView = LayoutInflater.from(activity).inflate(
                R.layout.pop_window, null);
        TextView one = (TextView) contentView.findViewById(R.id.one);
        TextView more = (TextView) contentView.findViewById(R.id.more);
        TextView more2 = (TextView) contentView.findViewById(R.id.more2);
        one.setText("农药残留");
        more.setText("违禁添加");
        more2.setText("其他");

        List<DeviceBean> deviceList = AppContext.getInstance().getDeiviceList();
        // With exactly one device whose alias contains "2200" or "5100", the "违禁添加" option is
        // hidden.
        if (deviceList.size() == 1
                && (deviceList.get(0).getAlias().contains("2200") || deviceList
                .get(0).getAlias().contains("5100"))) {
            more.setVisibility(View.GONE);
        }
        // The "其他" option is shown only in debug builds.
        if (AppContext.isDebug()) {
            more2.setVisibility(View.VISIBLE);
        } else {
            more2.setVisibility(View.GONE);
        }

        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.showSimpleBack(activity, SimpleBackPage.NCY, null,
                        0);
                // Each option opens its page and then hides the popup through the dialog field.
                dialog.hide();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.showSimpleBack(activity, SimpleBackPage.JC_BATCH_VIEW,
                        null, 0);
                dialog.hide();
            }
        });
        
        more2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		UiUtil.showSimpleBack(activity, SimpleBackPage.TEST_SAMPLE2, null,
                        0);
                dialog.hide();
            }
        });

        // Created after the listeners are attached. This works because the listeners read the
        // field only when tapped, and by then it is set.
        dialog = new PopupDialog(activity, view, contentView);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so this receiver is registered at most once per
        // fragment.
        activity.unregisterReceiver(mReceiver);
    }

}
