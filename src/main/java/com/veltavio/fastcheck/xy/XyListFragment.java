/*
 * Shows a paged list of destroy logs for the logged-in user, merging locally held logs from
 * SyncData with server pages and filtering by whether each log's video is already stored on the
 * device. The spinner sets status, which analyticalResult uses to choose among three separately
 * parsed copies of each response. destroyLogNull, rebuilt on every response, is what item taps
 * check before opening MovieViewActivity. A broadcast receiver, registered in onCreate and removed
 * in onDestroy, either refreshes the list or looks up a work order by scanned text, passing it on
 * only when one of its test results is positive.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.ui.PopupDialog;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XyListFragment extends BaseRecycleViewFragment {

    private List<DestroyLog> list = new ArrayList<>();
    private PopupDialog dialog;
    /**
     * Spinner position, read in analyticalResult: 0 keeps every log, 1 only those with a local
     * video, and 2 only those without one.
     */
    private int status;
    List<DestroyLog> destroyLogNull;
    String tip = "对不起，本地没有该视频";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 动态广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.surridge.fastcheck.freshxy");
        intentFilter.addAction("com.surridge.fastcheck.qrcode");
        activity.registerReceiver(mReceiver, intentFilter);
        // the base splits the dates when it builds the view; this list has no date range
        getDate("", "");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEditText.setVisibility(View.GONE);
        closeSearch(false);
    }

    @Override
    protected List<String> getSpinnerList() {
        List<String> spinnerlist = new ArrayList<>();
        spinnerlist.add("全部");
        spinnerlist.add("本地有销毁视频");
        spinnerlist.add("本地无销毁视频");
        return spinnerlist;
    }

    @Override
    protected void spinnerOnClick(int pos) {
        // Changing the filter reloads through refresh, so analyticalResult runs again with the new
        // status.
        status = pos;
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);// 注销广播
    }

    @Override
    protected RecycleBaseAdapter getListAdapter() {
        return new WorkOrderNewAdapter(context, dHandler);
    }

    @Override
    protected void sendRequestData() {
        Log.i("com.veltavio", "--sendRequestData----->");
        // The page size shrinks by the number of local logs so that local and server rows together
        // come to 15; with 3 local logs the server is asked for 12.
        NetUtil.getDestroyLogByOperator("", AppContext.getLoginUser().getUserName(),
                mCurrentPage, 15 - SyncData.getDestroyLogs().size(),
                getResponseHandler());
    }

    @Override
    protected List<?> analyticalResult(String result) {
        Log.i("com.veltavio", "------analyticalResult-->");
        List<DestroyLog> destroyLogs = null;
        List<DestroyLog> destroyLogNew = null;
        // list is reused across calls, so it is cleared first; local logs lead the list except
        // under status 2, where locally held logs are left out.
        list.clear();
        if (status != 2) {
            list.addAll(SyncData.getDestroyLogs());
        }
        // The response is parsed three times so each filter works on its own list; removing
        // entries from one shared list would otherwise change the others.
        destroyLogs = JSONArray.parseObject(result,
                new TypeReference<List<DestroyLog>>() {
                });
        destroyLogNew = JSONArray.parseObject(result,
                new TypeReference<List<DestroyLog>>() {
                });
        destroyLogNew = changeIterator(destroyLogNew);

        destroyLogNull = JSONArray.parseObject(result,
                new TypeReference<List<DestroyLog>>() {
                });
        // destroyLogNull is refreshed whatever the status, so the tap checks always reflect the
        // latest response.
        destroyLogNull = getIterator(destroyLogNull);

        // Example: a response of logs A and B where only A's video is on the device gives the
        // local logs plus A and B for status 0, the local logs plus A for status 1, and B alone
        // for status 2.
        if (status == 0) {
            list.addAll(destroyLogs);
        } else if (status == 1) {
            list.addAll(destroyLogNew);
        } else if (status == 2) {
            list.addAll(destroyLogNull);
        }
        return list;
    }

    /**
     * 筛选出本地已存在视频
     */
    private List<DestroyLog> changeIterator(List<DestroyLog> destroyLogs) {
        Iterator<DestroyLog> iterator = destroyLogs.iterator();
        while (iterator.hasNext()) {

            DestroyLog destroyLog = iterator.next();
            String filePath = destroyLog.getFile();
            if (filePath != null && filePath.startsWith("http://")) {
                // The local name is everything after the last slash, so a file ending in /v/a.mp4
                // is looked up as a.mp4 inside the video folder.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                try {
                    String localFilePath
                            = Environment.getExternalStorageDirectory()
                            + File.separator + "ysb/video/";

                    File localFile = new File(localFilePath);
                    // Creates the video folder if it is missing, so the existence check below runs
                    // against a real directory.
                    if (!localFile.exists()) {
                        localFile.mkdirs();
                    }
                    Log.i("com.veltavio", "----localFilePath-->" + localFilePath
                            + fileName);
                    File videoFile = new File(localFilePath + fileName);
                    if (!videoFile.exists()) {
                        Log.i("com.veltavio", "----!videoFile.exists()-->");
                        iterator.remove();
                    }
                } catch (Exception e) {
                    // Any failure while building the path or checking storage drops the log from
                    // this list.
                    iterator.remove();
                    e.printStackTrace();
                }

            }
        }
        return destroyLogs;
    }

    /**
     * 筛选出本地没有的视频
     */
    private List<DestroyLog> getIterator(List<DestroyLog> destroyLogs) {
        Iterator<DestroyLog> iterator = destroyLogs.iterator();
        while (iterator.hasNext()) {
            DestroyLog destroyLog = iterator.next();
            String filePath = destroyLog.getFile();
            if (filePath != null && filePath.startsWith("http://")) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                try {
                    String localFilePath
                            = Environment.getExternalStorageDirectory()
                            + File.separator + "ysb/video/";

                    File localFile = new File(localFilePath);
                    if (!localFile.exists()) {
                        localFile.mkdirs();
                    }
                    Log.i("com.veltavio", "----localFilePath-->" + localFilePath
                            + fileName);
                    File videoFile = new File(localFilePath + fileName);
                    if (videoFile.exists()) {
                        Log.i("com.veltavio", "----!videoFile.exists()-->");
                        iterator.remove();
                    }
                } catch (Exception e) {
                    // A failure here also drops the log, so it lands in neither filtered list.
                    iterator.remove();
                    e.printStackTrace();
                }
            }

        }
        return destroyLogs;
    }

    @Override
    public void onRightBtnClick(View v) {
        UiUtil.showCapture(activity);
    }

    private void showPopupWindow(View parent) {
        View contentView = LayoutInflater.from(activity).inflate(
                R.layout.pop_window, null);
        TextView one = (TextView) contentView.findViewById(R.id.one);
        TextView more = (TextView) contentView.findViewById(R.id.more);
        TextView more2 = (TextView) contentView.findViewById(R.id.more2);
        more2.setVisibility(View.GONE);
        one.setText("全球眼录制");
        more.setText("手机录制");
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
                dialog.hide();
            }
        });

        dialog = new PopupDialog(activity, parent, contentView);
        dialog.show();
    }

    @Override
    public void doSearch() {
        refresh();
    }

    @Override
    public void clearFilter() {
        refresh();
    }

    // 点击事件
    @Override
    public void onItemClick(View view, int position) {
        // Tapping a log that has no local video only shows the tip; any other log opens
        // MovieViewActivity with the log as the destroyLog extra.
        DestroyLog destroyLog = (DestroyLog) mAdapter.getItem(position);
        for (DestroyLog bean : destroyLogNull) {
            if (bean.getId() == destroyLog.getId()) {
                AppContext.showToastShort(tip);
                return;
            }
        }
        Intent intent = new Intent(activity, MovieViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("destroyLog", destroyLog);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos = msg.what;
            int itemPos = msg.arg1;
            Bundle bundle = new Bundle();
            WorkOrder wo = (WorkOrder) mAdapter.getItem(pos);
            if (wo.getTestLogs().get(itemPos).getTestResult() != null
                    && !""
                    .equals(wo.getTestLogs().get(itemPos).getTestResult())) {
                bundle.putString("code", wo.getCode());
                bundle.putInt("testLogId",
                        wo.getTestLogs().get(itemPos).getId());
                UiUtil.showSimpleBack(activity, SimpleBackPage.TEST_SAMPLE,
                        bundle, 0);
            } else {
                AppContext.showToast("该检测项目尚未检测");
            }
        }
    };

    /**
     * Takes the same check-then-open path as onItemClick, driven by messages from
     * WorkOrderNewAdapter in which msg.what carries the adapter position.
     */
    private Handler dHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos = msg.what;
            int arg1 = msg.arg1;
            DestroyLog destroyLog = (DestroyLog) mAdapter.getItem(pos);
            for (DestroyLog bean : destroyLogNull) {
                if (bean.getId() == destroyLog.getId()) {
                    AppContext.showToastShort(tip);
                    return;
                }
            }
            Intent intent = new Intent(activity, MovieViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("destroyLog", destroyLog);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    protected BaseAsyncHttpResponseHandler mGetWoHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            // A null or empty body counts as no sample found, while a body that parses to null
            // shows no message at all.
            if (result != null && !"".equals(result)) {
                System.out.println(result);
                WorkOrder wo = JSONObject.parseObject(result, WorkOrder.class);

                if (wo != null) {
                    ArrayList<TestLog> testLogs = wo.getTestLogs();
                    // Only the first test log with result 阳性 matters: it hands the order to
                    // UiUtil.showXy with 1000 and returns, so the not-positive toast shows only
                    // when none matched.
                    for (TestLog testLog : testLogs) {
                        if ("阳性".equals(testLog.getTestResult())) {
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
            AppContext.showToast("网络异常");
            hideWaitDialog();
        }

    };
    // 广播接收器
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获得广播类型
            String action = intent.getAction();
            // The refresh action just reloads. The QR-code action treats its text extra as the
            // work-order code and shows a wait dialog, and the response arrives in mGetWoHandler,
            // which hides that dialog on success or failure.
            if ("com.surridge.fastcheck.freshxy".equals(action)) {
                refresh();
            } else if ("com.surridge.fastcheck.qrcode".equals(action)) {
                String text = intent.getStringExtra("text");
                showWaitDialog("查询检测单信息");
                NetUtil.getWorkOrder(text.toString(), mGetWoHandler);
            }
        }
    };
}
