/*
 * Runs a multi-channel pesticide-residue test against a Bluetooth instrument and shows one row per
 * channel. Samples reach the rows this way: the user taps a row, scans a QR code, and the NetUtil
 * reply handlers fill the row at currentIndex with the work order the server returns. The
 * Bluetooth connection arrives through a broadcast that sets mmSocket and status. Zeroing or a
 * door toggle then builds the instrument model in fit(); after that a test starts, counts down the
 * entered reaction time and reads back an inhibition ratio and deltaA per row. After each render
 * the rows and the chosen test item are cached per channel count; they are restored on creation
 * and on device change, and cleared after a successful upload.
 */
package com.veltavio.fastcheck.technicalsupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.jc.ClothBoards;
import com.veltavio.fastcheck.jc.curvefit.AbsorbanceEnzymeInhibitionModel;
import com.veltavio.fastcheck.jc.curvefit.MZ2200PesticideResidues;
import com.veltavio.fastcheck.jc.curvefit.MZ2800PesticideResidues;
import com.veltavio.fastcheck.jc.curvefit.MZ5100PesticideResidues;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothConnectThread;
import com.veltavio.fastcheck.ui.NiceSpinner;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 农残快速检测
 */

public class NcyTestFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult when asking the user to turn Bluetooth on.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * Main-looper handler used by the worker threads and the Bluetooth retry thread to post
     * toasts, dialogs and re-renders back to the UI thread; being static, it is shared by all
     * instances of the fragment.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private View header;
    private View footer;
    private ViewGroup mlistview;
    /**
     * Number of test channels, which is also the row count and the cache key; it holds 8 only
     * until initViews reads it from ncyDeviceMap for the saved device index.
     */
    private int channel_num = 8;

    /**
     * One ClothBoards per channel in row order; position i is row i and also index i of the arrays
     * the model returns.
     */
    private List<ClothBoards> list = new ArrayList<>();

    /**
     * Countdown timer for the reaction time; it is replaced on each test start because a cancelled
     * Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();

    /**
     * Labels offered by the control-position spinner; the selected index plus one is passed to the
     * model as the control channel.
     */
    private List<String> ctrl_group_list = new ArrayList<>();
    /**
     * Row letters for 96-channel labels, cycled by i % 8 while the column number is i / 8 + 1.
     */
    private String[] baseStr = {"A", "B", "C", "D", "E", "F", "G", "H"};
    /**
     * Text of the last scanned QR code, kept because later requests, including those sent from the
     * item chooser dialogs, reuse it.
     */
    private String text;
    /**
     * Test item the current run uploads against; while it is null, a new scan first asks the
     * server which items the sample has.
     */
    private TestItem testItem;
    private TextView itemName;
    private BluetoothConnectThread bluetoothConnectThread;
    /**
     * Handles the three actions registered in onCreateView: a scanned QR code, the outcome of a
     * BluetoothConnectThread attempt, and a Bluetooth enable request.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A scan either looks up the sample's items first, when no item is chosen yet, or
            // fetches the sample directly for the chosen item; both paths end in mQueryLogHandler
            // once an item is known.
            if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
                text = intent.getStringExtra("text");
                if (testItem == null) {
                    showWaitDialog("正在查询样品未检测的项目");
                    NetUtil.getWorkOrder(text, mQueryGetWorkOrderHandler);
                } else {
                    showWaitDialog("正在获取样品信息");
                    NetUtil.getWorkOrderWithTestItem(text, testItem.getId(), mQueryLogHandler);
                }
            } else if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS.equals(intent.getAction())) {
                // Closes the connecting dialog opened at the end of onCreateView, whatever the
                // outcome.
                hideWaitDialog();
                // Any nonzero status counts as connected; a failure only closes the dialog and
                // leaves status false, so the next onResume tries again.
                int status = intent.getIntExtra("status", 0);//0失败  1成功
                if (status != 0) {
                    AppContext.showToast("蓝牙连接成功");
                    // The socket is read from AppContext rather than from the intent; the
                    // qualified NcyTestFragment.this.status is needed because the local int named
                    // status shadows the field.
                    mmSocket = AppContext.getBluetoothSocket();
                    NcyTestFragment.this.status = true;
                }
            } else if ("android.bluetooth.adapter.action.REQUEST_ENABLE".equals(intent.getAction())) {
                // Connects on a background thread because BluetoothSocket.connect blocks; it makes
                // at most three attempts, stops at the first success and posts one toast per
                // attempt through the main-looper handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 3; i++) {
                            try {
                                BluetoothSocket socketTemp = AppContext.getBluetoothSocket();
                                socketTemp.connect();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppContext.showToast("蓝牙连接成功!");
                                    }
                                });

                                // Leaves the retry loop once connected, so the remaining attempts
                                // are skipped.
                                break;
                            } catch (IOException e) {
                                // A failed attempt is reported and toasted, and the loop then
                                // tries again until all three attempts are used.
                                MobclickAgent.reportError(getActivity(), e);
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppContext.showToast("蓝牙连接失败!");
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        }
    };
    /**
     * Handles the list of untested log entries for the scanned sample. No entries, or one entry
     * whose item id is 0, means nothing to test; one real entry is chosen automatically, and
     * several are offered in a dialog. Each choice sets testItem and fetches the sample for that
     * item.
     */
    protected BaseAsyncHttpResponseHandler mQueryUnTestLogHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String responseData) {
            // An empty body is treated as an unknown QR code rather than as an empty list.
            if (responseData.equals("")) {
                AppContext.showToastShort("无效二维码信息，请检查");
            } else {
                // The list is final so the dialog listener below can read it after this method
                // returns.
                final List<TestLog> logs = JSONArray.parseArray(responseData, TestLog.class);
                if (logs != null) {
                    if (logs.size() == 0) {
                        AppContext.showToastShort("样本尚未收样或所有项目都已检测");
                    } else if (logs.size() == 1) {
                        // A lone entry with item id 0 is handled the same way as an empty list.
                        if (logs.get(0).getTestItemId() == 0) {
                            AppContext.showToastShort("样本尚未收样或所有项目都已检测");
                        } else {
                            showWaitDialog("正在获取样品信息");
                            testItem = logs.get(0).getTestItem();
                            // text still holds the code the receiver stored, so the sample is
                            // fetched for the same QR code that was scanned.
                            NetUtil.getWorkOrderWithTestItem(text, logs.get(0).getTestItemId(), mQueryLogHandler);
                        }
                    } else {
                        String[] itemNames = new String[logs.size()];
                        for (int i = 0; i < logs.size(); i++) {
                            itemNames[i] = logs.get(i).getTestItemName();
                        }
                        if (itemNames.length == 0) {
                            AppContext.showToastShort("样品所有检测项目都已检测完成");
                        } else {
                            // The dialog lists item names in log order, so the tapped index which
                            // picks the matching log entry.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("选择未检测项目");
                            builder.setCancelable(true);
                            builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    testItem = logs.get(which).getTestItem();
                                    showWaitDialog("正在获取样品信息");
                                    NetUtil.getWorkOrderWithTestItem(text, logs.get(which).getTestItemId(), mQueryLogHandler);
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(String responseData) {
            AppContext.showToast(R.string.server_err);
        }
    };
    /**
     * Final step of a scan: fills the tapped row with the sample returned for the current test
     * item, then redraws and re-caches the board.
     */
    protected BaseAsyncHttpResponseHandler mQueryLogHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String responseData) {
            hideWaitDialog();
            try {
                WorkOrder wo = JSONObject.parseObject(responseData, WorkOrder.class);
                if (wo != null) {
                    // A sample already placed in any row is rejected, so one code cannot occupy
                    // two channels; empty rows never match because the reply's code must be
                    // non-null.
                    for (int i = 0; i < list.size(); i++) {
                        if (wo.getCode() != null && wo.getCode().equals(list.get(i).getCode())) {
                            AppContext.showToast("该样本已扫描");
                            return;
                        }
                    }
                    // MHandler set currentIndex when the row was tapped, so the sample lands in
                    // the row the user chose before scanning.
                    list.get(currentIndex).setSampleName(wo.getSampleThree());
                    list.get(currentIndex).setCode(wo.getCode());

                    list.get(currentIndex).setCyhCode(wo.getCyhCode());


                    // initData both redraws the rows and saves list and testItem to the cache.
                    setTestItemInfo();
                    initData();
                } else {
                    AppContext.showToast("未找到样品检测项信息");
                }
            } catch (Exception e) {
                AppContext.showToast("未找到样品检测项信息");
            }

        }

        @Override
        public void onFailure(String responseData) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };
    /**
     * Handles the upload reply. Only a Result code of 1 clears the cached board and test item for
     * this channel count and resets the rows; any other code leaves everything in place so the
     * user can upload again.
     */
    protected BaseAsyncHttpResponseHandler mUploadHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String responseData) {
            hideWaitDialog();
            Result result = JSONObject.parseObject(responseData, Result.class);
            if (result.getCode() == 1) {
                AppContext.showToast("上传成功");
                // Empties both cache entries so a restart does not restore the uploaded run.
                GotyeService.setNcyCache(activity, "" + channel_num, "");
                GotyeService.setNcyTestItemCache(activity, channel_num + "testItem", "");

                // clearData rebuilds empty boards for the current channel count.
                clearData();
                hideWaitDialog();
            }
        }

        @Override
        public void onFailure(String responseData) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };
    /**
     * MAC address of the default check instrument, read again on each connect attempt.
     */
    String defaultMacAddress;
    private NiceSpinner ctrl_group_loc;
    private NiceSpinner deviceType;
    /**
     * Must hold an integer: fit() parses it with Integer.parseInt, so text such as 2.5 throws, and
     * the calling thread shows the stack trace.
     */
    private EditText thresh;//阴阳性阀值（浓度）
    /**
     * Reaction time in whole seconds, parsed both for the model and for the countdown the test
     * button starts.
     */
    private EditText check_time;//反应时间
    //蓝牙适配器
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Instrument model built by fit(); null means no zero or door toggle has run for the current
     * device selection, and the test button then refuses to start.
     */
    AbsorbanceEnzymeInhibitionModel pesticideResiduesModel;
    /**
     * Socket handed to every model fit() creates; onDestroy closes it and clears it from
     * AppContext.
     */
    private BluetoothSocket mmSocket;

    /**
     * Row that receives the next scanned sample.
     */
    private int currentIndex;
    /**
     * True once a connect broadcast has reported success; the zero and test buttons require it,
     * and onResume reconnects while it is false.
     */
    private boolean status;
    private Button zero;

    /**
     * Seconds left in the reaction countdown, decremented on the Timer thread.
     */
    private int time;
    /**
     * Shows the countdown on the UI thread; the message's what field carries the remaining seconds
     * rather than a message type, so what = 5 shows 5s.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {

            showWaitDialog("反应时间倒计时（" + m.what + "s）");

        }
    };
    // 查询样品已收样的检测项目，多个项目时让用户选择
    protected BaseAsyncHttpResponseHandler mQueryGetWorkOrderHandler = new BaseAsyncHttpResponseHandler() {

        // Only items whose getIsCheck is true are offered. For example, three received items with
        // two flagged give a two-entry chooser, and a single flagged item is taken without asking.
        @Override
        public void onSuccess(String responseData) {
            hideWaitDialog();
            // A null or empty body means the work order could not be found.
            if (responseData != null && !"".equals(responseData)) {
                WorkOrder wo = JSONObject.parseObject(responseData, WorkOrder.class);
                if (wo != null) {
                    ReceiveLog receiveLog = wo.getReceiveLog();
                    final List<TestItem> itemList = new ArrayList<>();
                    for (int i = 0; i < receiveLog.getItems().size(); i++) {
                        TestItem item = receiveLog.getItems().get(i);
                        if (item.getIsCheck()) {
                            itemList.add(receiveLog.getItems().get(i));
                        }
                    }
                    String[] itemNames = new String[itemList.size()];
                    for (int i = 0; i < itemList.size(); i++) {
                        itemNames[i] = itemList.get(i).getItemName();
                    }
                    // No flagged items means the sample has not been received for testing.
                    if (itemNames.length == 0) {
                        AppContext.showToastShort("样品尚未收样");
                    } else if (itemNames.length == 1) {
                        testItem = itemList.get(0);
                        showWaitDialog("正在获取样品信息");
                        NetUtil.getWorkOrderWithTestItem(text, testItem.getId(), mQueryLogHandler);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("选择检测项目");
                        builder.setCancelable(true);
                        builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // testItem is set before the request, so later scans skip the item
                                // lookup and go straight to mQueryLogHandler.
                                testItem = itemList.get(which);
                                showWaitDialog("正在获取样品信息");
                                NetUtil.getWorkOrderWithTestItem(text, testItem.getId(), mQueryLogHandler);
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            } else {
                AppContext.showToastShort("获取样本信息失败");
            }
        }

        @Override
        public void onFailure(String responseData) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };

    /**
     * Builds the views, restores the cached rows and test item for the current channel count,
     * renders, registers the receiver and opens the Bluetooth wait dialog, which the
     * connect-status broadcast closes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_jc_ncy, null);
        initViews(view);
        getParams();

        try {
            // initViews must run first because it sets channel_num, which forms the cache keys:
            // "8" for the rows and "8testItem" for the item when there are eight channels.
            String str = GotyeService.getNcyCache(activity, "" + channel_num);
            list = JSONArray.parseArray(str, ClothBoards.class);

            testItem = JSONObject.parseObject(GotyeService.getNcyTestItemCache(activity, channel_num + "testItem"), TestItem.class);
            if (testItem != null)
                setTestItemInfo();
        } catch (Exception e) {
            // A cache that fails to parse falls back to an empty list, which initData then fills
            // with empty boards.
            e.printStackTrace();
            list = new ArrayList<>();
        }
        // Renders even when nothing was cached, because initList sizes the list to channel_num.
        initData();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.surridge.fastcheck.qrcode");
        intentFilter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Registered on the activity and paired with unregisterReceiver in onDestroy.
        activity.registerReceiver(mReceiver, intentFilter);
        // Waits for the connect attempt that onResume starts; the status broadcast hides the
        // dialog.
        showWaitDialog("正在连接蓝牙...");
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Starts a connection to the default check instrument. With no default set it opens the device
     * chooser; with Bluetooth off it asks the user to turn it on; otherwise it starts a
     * BluetoothConnectThread, whose outcome arrives as a BLUETOOTH_CONNECT_STATUS broadcast. On a
     * device with no Bluetooth adapter it does nothing past reading the address.
     */
    public void connectBtDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        defaultMacAddress = GotyeService.getDefaultCheckDevice2(activity);
        if (defaultMacAddress == null) {
            AppContext.showToast("请设置默认蓝牙检测仪设备");
            UiUtil.showBluetoothCheckDeviceList2(activity);
        } else if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AppContext.showToast("蓝牙未开启");
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                ConnectBTDevice device = new ConnectBTDevice();
                device.setAddress(defaultMacAddress);
                bluetoothConnectThread = new BluetoothConnectThread(device);
                bluetoothConnectThread.start();
            }
        }
    }

    /**
     * Reconnects on every resume until a connection has succeeded; any earlier connect thread is
     * stopped first, so it is not left running next to the new one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!status) {
            stopThread();
            connectBtDevice();
        }
    }

    /**
     * Stops and discards the current connect thread; exceptions raised while stopping are ignored.
     */
    private void stopThread() {
        if (bluetoothConnectThread != null)
            try {
                bluetoothConnectThread.stop(false);
                bluetoothConnectThread.interrupt();
                bluetoothConnectThread = null;
            } catch (Exception e) {
            }
    }

    /**
     * Tears down what setup created: unregisters the receiver, stops any connect thread, closes
     * the shared socket and clears it in AppContext, then broadcasts the freshjc action.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);
        if (bluetoothConnectThread != null)
            try {
                Log.i("com.veltavio", "------->onDestroy");
                bluetoothConnectThread.stop(false);
                bluetoothConnectThread.interrupt();
                bluetoothConnectThread = null;
            } catch (Exception e) {
            }
        if (mmSocket != null) {
            try {
                mmSocket.close();
                AppContext.setBluetoothSocket(null);
                mmSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.surridge.fastcheck.freshjc");
        activity.sendBroadcast(intent);
    }

    /**
     * Inflates the reusable header and footer, wires the footer buttons to onClick and sets up the
     * device and control-position spinners; channel_num is fixed here before anything reads it.
     */
    private void initViews(View view) {
        // The header and footer are inflated once and re-added on every render, which is why each
        // render calls removeAllViews first: a view can belong to only one parent.
        header = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_header, null);
        footer = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_footer, null);


        footer.findViewById(R.id.reset).setOnClickListener(this);
        zero = (Button) footer.findViewById(R.id.zero);
        zero.setOnClickListener(this);
        footer.findViewById(R.id.test).setOnClickListener(this);
        footer.findViewById(R.id.upload).setOnClickListener(this);

        mlistview = (ViewGroup) view.findViewById(R.id.mlistview);
        itemName = (TextView) view.findViewById(R.id.itemName);


        deviceType = (NiceSpinner) view.findViewById(R.id.deviceType);
        deviceType.attachDataSource(SysConst.deviceTypeList);
        // The saved device index restores the last device used; channel_num comes from
        // ncyDeviceMap, keyed by the device name at that index.
        int index = GotyeService.getLocalIntData(getActivity(), "deviceindex");
        deviceType.setSelectedIndex(index);
        channel_num = SysConst.ncyDeviceMap.get(SysConst.deviceTypeList.get(index));
        // Switching device changes the channel count and loads that count's own cached rows and
        // item, so each device keeps a separate run.
        deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                channel_num = SysConst.ncyDeviceMap.get(SysConst.deviceTypeList.get(position));
                GotyeService.setLocalIntData(getActivity(), "deviceindex", position);
                try {
                    String str = GotyeService.getNcyCache(activity, "" + channel_num);
                    list = JSONArray.parseArray(str, ClothBoards.class);
                    testItem = JSONObject.parseObject(GotyeService.getNcyTestItemCache(activity, channel_num + "testItem"), TestItem.class);
                } catch (Exception e) {
                    list = new ArrayList<ClothBoards>();
                    e.printStackTrace();
                }


                initData();
                // After a switch the control labels become plain numbers 1 to channel_num, e.g. 1
                // to 8 for eight channels.
                ctrl_group_list.clear();
                for (int i = 1; i <= channel_num; i++) {
                    ctrl_group_list.add(String.valueOf(i));
                }
                // Dropping the model forces a new zero or door toggle, so fit() rebuilds it for
                // the new device and channel count before a test can start.
                pesticideResiduesModel = null;
                // The MZ-5100 uses the footer button for opening and closing the door instead
                // of zeroing.
                if (SysConst.deviceTypeList.get(position).contains("5100")) {
                    zero.setText("开仓/关仓");
                } else {
                    zero.setText("校零");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ctrl_group_loc = (NiceSpinner) view.findViewById(R.id.ctrl_group_loc);
        ctrl_group_list.clear();

        // Initial control labels: with 96 channels each is a row letter plus a column, so i = 10
        // gives C2; otherwise A is followed by the zero-based index, A0 to A7 for eight channels.
        for (int i = 0; i < channel_num; i++) {
            if (channel_num == 96) {
                ctrl_group_list.add(baseStr[i % 8] + (i / 8 + 1));
            } else {
                ctrl_group_list.add("A" + i);
            }
        }

        ctrl_group_loc.attachDataSource(ctrl_group_list);
        thresh = (EditText) view.findViewById(R.id.thresh);
        check_time = (EditText) view.findViewById(R.id.check_time);
        // Changing the control position re-renders, so that row shows the control label and loses
        // its tap handlers.
        ctrl_group_loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                initData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void getParams() {
    }

    /**
     * Makes sure list holds exactly channel_num boards. A cached list of the right size is kept
     * and only logged; any other size is replaced, so a cached list of 8 with channel_num 12
     * becomes 12 empty boards.
     */
    private void initList() {
        if (list == null) {
            list = new ArrayList<ClothBoards>();
        }
        if (list.size() == channel_num) {
            String str = JSON.toJSONString(list);
            System.out.println("set======" + str);
        } else {
            list.clear();
            for (int i = 0; i < channel_num; i++) {
                ClothBoards cb = new ClothBoards();
                list.add(cb);
            }
        }
    }

    /**
     * Rebuilds the whole table from list (the header, one cell per board, then the footer) and
     * then saves list and testItem to the cache keyed by channel_num. Any change that should
     * survive a restart has to pass through here.
     */
    private void initData() {
        initList();
        mlistview.removeAllViews();
        mlistview.addView(header);

        for (int i = 0; i < list.size(); i++) {
            final int pos = i;
            ClothBoards board = list.get(i);
            View v = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_cell_test, null);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView sampleName = (TextView) v.findViewById(R.id.sampleName);
            TextView result = (TextView) v.findViewById(R.id.result);
            ImageView ivresult = (ImageView) v.findViewById(R.id.ivresult);
            TextView concentration = (TextView) v.findViewById(R.id.concentration);
            ImageView ivconcentration = (ImageView) v.findViewById(R.id.ivconcentration);
            TextView deltaA = (TextView) v.findViewById(R.id.deltaA);
            ImageView ivdeltaA = (ImageView) v.findViewById(R.id.ivdeltaA);
            // Device index 0 labels rows A0, A1 and so on; other devices use a letter plus a
            // column, so row 9 becomes B2.
            if (deviceType.getSelectedIndex() == 0)
                name.setText("A" + i);
            else
                name.setText(baseStr[i % 8] + (i / 8 + 1));

            String code = list.get(i).getCyhCode();
            // A row with a sample code shows the sample name, with its cyhCode in brackets when
            // there is one; a row without a code shows the scan prompt, or the control label if it
            // is the control row.
            if (board.getCode() != null && !"".equals(board.getCode())) {
                if (code != null && !"".equals(code)) {
                    String strCode = "(" + code + ")";
                    // Codes longer than seven characters keep only their first three and last
                    // three, so 1234567890 shows as (123***890); shorter codes appear in full.
                    if (code.length() > 7)
                        strCode = "(" + code.substring(0, 3) + "***" + code.substring(code.length() - 3, code.length()) + ")";
                    sampleName.setText(list.get(i).getSampleName() + "\n" + strCode);
                } else {
                    sampleName.setText(list.get(i).getSampleName() + "");
                }

            } else if (i != ctrl_group_loc.getSelectedIndex()) {
                sampleName.setText("扫一扫");
            } else {
                sampleName.setText("对照");
            }

            // deltaA is shown for every row, the control row included.
            deltaA.setText(board.getDeltaA());

            // The control row gets no result text, colouring or tap handlers, so it cannot be
            // tapped to receive a scanned sample.
            if (i != ctrl_group_loc.getSelectedIndex()) {
                // error marks a ratio below -20 from TestThreadEnd; the concentration is still
                // shown, and the three indicator icons are made visible instead of a result text.
                if ("error".equals(board.getQualitative())) {
                    concentration.setText(board.getConcentration());
                    ivresult.setVisibility(View.VISIBLE);
                    ivconcentration.setVisibility(View.VISIBLE);
                    ivdeltaA.setVisibility(View.VISIBLE);
                } else {
                    result.setText(board.getQualitative());
                    if (board.getConcentration() != null) {
                        concentration.setText(board.getConcentration());
                        // A positive result paints the row label, result, concentration and deltaA
                        // red; any other result sets them to black.
                        if ("阳性".equals(board.getQualitative())) {
                            concentration.setTextColor(getActivity().getResources().getColor(R.color.red));
                            result.setTextColor(getActivity().getResources().getColor(R.color.red));
                            name.setTextColor(getActivity().getResources().getColor(R.color.red));
                            deltaA.setTextColor(getActivity().getResources().getColor(R.color.red));
                        } else {
                            concentration.setTextColor(getActivity().getResources().getColor(R.color.black));
                            result.setTextColor(getActivity().getResources().getColor(R.color.black));
                            name.setTextColor(getActivity().getResources().getColor(R.color.black));
                            deltaA.setTextColor(getActivity().getResources().getColor(R.color.black));
                        }
                    }

                    // A tap sends what = 1 with the row in arg1; MHandler stores it as
                    // currentIndex and opens the scanner.
                    sampleName.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Message message = Message.obtain();
                            message.what = 1;
                            message.arg1 = pos;
                            new MHandler().sendMessage(message);
                        }
                    });
                    final int finalI = i;
                    // A long press removes only the sample identity from the row; the
                    // concentration, deltaA and result stay.
                    sampleName.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            list.get(finalI).setCyhCode(null);
                            list.get(finalI).setCode(null);
                            list.get(finalI).setSampleName(null);
                            initData();
                            return false;
                        }
                    });

                }
            }
            mlistview.addView(v);
        }
        mlistview.addView(footer);
        // Saving after every render keeps the cache in step with the rows, so a recreated fragment
        // restores the same samples and results.
        GotyeService.setNcyCache(activity, "" + channel_num, JSON.toJSONString(list));
        GotyeService.setNcyTestItemCache(activity, channel_num + "testItem", JSON.toJSONString(testItem));
    }

    /**
     * Resets the run after a successful upload. It clears both cache entries, replaces list with
     * channel_num empty boards and renders them with the simpler cell layout; unlike initData it
     * does not write the cache back, so the emptied entries stay empty until the next render.
     */
    private void clearData() {
        GotyeService.setNcyCache(activity, "" + channel_num, "");
        GotyeService.setNcyTestItemCache(activity, channel_num + "testItem", "");
        list.clear();
        for (int i = 0; i < channel_num; i++) {
            ClothBoards cb = new ClothBoards();
            list.add(cb);
        }
        mlistview.removeAllViews();
        mlistview.addView(header);

        for (int i = 0; i < list.size(); i++) {
            final int pos = i;
            View v = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_cell, null);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView sampleName = (TextView) v.findViewById(R.id.sampleName);
            TextView result = (TextView) v.findViewById(R.id.result);
            TextView concentration = (TextView) v.findViewById(R.id.concentration);
            // Labels here are always A plus the index, whatever the device.
            name.setText("A" + i);
            if (list.get(i).getCode() != null && !"".equals(list.get(i).getCode())) {
                sampleName.setText(list.get(i).getSampleName());
            } else if (i == ctrl_group_loc.getSelectedIndex()) {
                sampleName.setText("对照");
            } else {
                sampleName.setText("扫一扫");
            }

            result.setText(list.get(i).getQualitative());
            if (list.get(i).getConcentration() != null) {
                // In this layout the concentration gets a percent sign.
                concentration.setText(list.get(i).getConcentration() + "%");
            }

            sampleName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.arg1 = pos;
                    new MHandler().sendMessage(message);
                }
            });

            mlistview.addView(v);
        }
        mlistview.addView(footer);
    }

    /**
     * Created on the UI thread inside click handlers, so its messages run there. what = 1 selects
     * the row for the next scan, and what = 2 writes msg.obj as that row's qualitative result.
     */
    class MHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                currentIndex = msg.arg1;
                UiUtil.showCapture(activity);
            } else if (msg.what == 2) {
                int pos = msg.arg1;
                list.get(pos).setQualitative(msg.obj.toString());
            }
        }
    }

    /**
     * Shows the current item's name, or a blank when it has none; testItem must be non-null here.
     */
    private void setTestItemInfo() {
        itemName.setText(testItem.getItemName() == null ? "" : testItem.getItemName());
    }

    /**
     * Dispatches the four footer buttons: reset, zero or door toggle, test, and upload.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.reset) {
            // Reset forgets the test item and each row's sample identity but keeps the measured
            // values, so the next scan asks the server for the item again.
            testItem = null;
            for (ClothBoards bean : list) {
                bean.setCode(null);
                bean.setSampleName(null);
                bean.setCyhCode(null);
            }
            initData();
            itemName.setText("");

        } else if (id == R.id.zero) {
            if (status) {
                // MZ-5100 devices toggle the door and others zero; both go through fit(), which
                // rebuilds the model from the current inputs.
                if (SysConst.deviceTypeList.get(deviceType.getSelectedIndex()).contains("5100")) {
                    showWaitDialog("正在开/关仓，请稍候...");
                    new ToggleDoorThread().start();
                } else {
                    showWaitDialog("正在校零，请稍候...");
                    new ZeroThread().start();
                }
            } else {
                AppContext.showToast("蓝牙连接失败");
            }


        } else if (id == R.id.test) {
            if (status) {
                // A test needs a model from an earlier zero or toggle, plus a reaction time.
                if (pesticideResiduesModel == null) {
                    AppContext.showToast("请先校零");
                } else if (TextUtils.isEmpty(check_time.getText())) {
                    AppContext.showToast("请输入反应时间");
                } else {
                    // The instrument starts measuring at once; the end reading is taken when the
                    // countdown reaches zero.
                    new TestThreadBegin().start();
                    time = Integer.parseInt(check_time.getText().toString());
                    // Cancelling the previous timer keeps an earlier countdown from also
                    // triggering an end reading.
                    timer.cancel();
                    timer = new Timer();
                    // Ticks every second from the moment of the press. With 3 entered, the first
                    // two ticks show 2 and 1, and the third, about two seconds after the press,
                    // posts the end reading.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            time--;
                            if (time <= 0) {
                                // The end reading starts from the UI thread after its wait dialog
                                // opens, and the timer is cancelled there so no further ticks run.
                                Handler mainThreanHandler = new Handler(Looper.getMainLooper());
                                mainThreanHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWaitDialog("正在检测，请稍候...");
                                        new TestThreadEnd().start();
                                        timer.cancel();
                                    }
                                });

                            } else {
                                Message msg = new Message();
                                msg.what = time;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }, 0, 1000);
                }
            } else {
                AppContext.showToast("蓝牙连接失败");
            }


        } else if (id == R.id.upload) {
            // Only rows with a sample code count, and each needs a result that is not null, empty
            // or the placeholder 选择; an error result counts as finished.
            boolean isFinished = true;
            int selectSampleCount = 0;
            for (ClothBoards clothBoards : list) {
                if (clothBoards.getCode() != null) {
                    selectSampleCount++;
                    if (clothBoards.getQualitative() == null || "".equals(clothBoards.getQualitative()) || "选择".equals(clothBoards.getQualitative())) {
                        isFinished = false;
                    }
                }
            }
            if (selectSampleCount > 0) {
                if (isFinished) {
                    showWaitDialog("正在上传检测结果");
                    // Uploads the whole list with the current testItem; mUploadHandler clears the
                    // run on success.
                    NetUtil.uploadTestResult(list, testItem, mUploadHandler);
                } else {
                    AppContext.showToast("项目未检测完成，请选对样品选择定性结果");
                }
            } else {
                AppContext.showToast("请点击扫一扫扫描二维码获取样品");
            }
        }
    }

    /**
     * The right title button opens the check-device chooser so the default instrument can be
     * changed.
     */
    @Override
    public void onRightBtnClick(View v) {
        super.onRightBtnClick(v);

        UiUtil.showBluetoothCheckDeviceList2(activity);

    }

    /**
     * Sends the start command on a worker thread; a negative return shows a start-failure dialog
     * on the UI thread.
     */
    private class TestThreadBegin extends Thread {
        @Override
        public void run() {
            final int ret = pesticideResiduesModel.device_check_begin();
            if (ret < 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String sOut = "启动检测失败!";
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setMessage(sOut);
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Reads the end measurement, turns the model's per-channel arrays into row results and
     * re-renders on the UI thread; check_end runs in finally whatever the outcome.
     */
    private class TestThreadEnd extends Thread {
        @Override
        public void run() {
            try {
                final int ret;
                ret = pesticideResiduesModel.device_check_end();
                if (ret < 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String sOut = "检测失败!";
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            dialog.setMessage(sOut);
                            dialog.show();
                        }
                    });
                } else {
                    final boolean[] results = pesticideResiduesModel.result_check();
                    final double[] inhibition_ratio = pesticideResiduesModel.get_inhibition_ratio();
                    final double[] deltaA = pesticideResiduesModel.get_deltaA();
                    // The arrays are used only when results has one entry per row;
                    // inhibition_ratio and deltaA are indexed the same way.
                    if (results != null && results.length == list.size()) {
                        for (int i = 0; i < list.size(); i++) {
                            ClothBoards clothBoards = list.get(i);

                            // The ratio gets two decimals and deltaA three with grouping, so
                            // 1234.5 gives 1,234.500; a tiny negative such as -0.001 formats as
                            // -0.00 and is rewritten to 0.00.
                            String concentration = new DecimalFormat("######0.00").format(inhibition_ratio[i]);
                            String deltaAstr = new DecimalFormat("###,###,##0.000").format(deltaA[i]);
                            if ("-0.00".equals(concentration)) {
                                concentration = "0.00";
                            }
                            if ("-0.000".equals(deltaAstr)) {
                                deltaAstr = "0.000";
                            }
                            clothBoards.setConcentration(concentration);
                            clothBoards.setDeltaA(deltaAstr);
                            // A ratio that Utils.compare ranks below -20.0 marks the row error;
                            // otherwise the model's boolean decides between positive and negative.
                            // So -25.3 gives error, and 12.0 with true gives 阳性.
                            if (Utils.compare(inhibition_ratio[i], -20.0) < 0) {
                                clothBoards.setQualitative("error");
                            } else {
                                clothBoards.setQualitative(results[i] ? "阳性" : "阴性");
                            }
                        }
                        // initData must run on the UI thread; it also caches the new results.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                initData();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppContext.showToast("获取结果失败...");
                            }
                        });
                    }
                }
            } catch (final Exception e) {
                // Any exception is reported and its stack trace is shown in a dialog on the UI
                // thread.
                MobclickAgent.reportError(getActivity(), e);
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String sOut = "";
                        StackTraceElement[] trace = e.getStackTrace();
                        for (StackTraceElement s : trace) {
                            sOut += "\tat " + s + "\r\n";
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setMessage(sOut);
                        dialog.show();
                    }
                });

            } finally {
                // check_end is attempted even after a failure, and any error it raises is ignored.
                try {
                    pesticideResiduesModel.check_end();
                } catch (Exception ex) {

                }
            }
            // Closes the wait dialog that was opened when the countdown ended.
            hideWaitDialog();
        }
    }

    /**
     * Joins the values, each followed by a comma, so {1.0, 2.5} gives 1.0,2.5, and an empty array
     * gives an empty string.
     */
    private String printDoubleData(double[] m) {
        String ret = "";
        for (int i = 0; i < m.length; i++) {
            ret += String.valueOf(m[i]);
            ret += ",";
        }
        return ret;
    }

    /**
     * Builds a fresh model in fit() and then zeroes the instrument on a worker thread; a failed
     * return or an exception appears as a dialog, and the wait dialog closes on either path.
     */
    private class ZeroThread extends Thread {
        @Override
        public void run() {
            try {
                fit();
                Log.i("com.veltavio", "---------->zero start");
                // A negative return means zeroing failed.
                final int ret = pesticideResiduesModel.device_adjust_zero();
                if (ret < 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String sOut = "校零失败!";
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            dialog.setMessage(sOut);
                            dialog.show();
                        }
                    });
                }
                hideWaitDialog();
            } catch (final Exception e) {
                e.printStackTrace();
                MobclickAgent.reportError(getActivity(), e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitDialog();
                        String sOut = "";
                        StackTraceElement[] trace = e.getStackTrace();
                        for (StackTraceElement s : trace) {
                            sOut += "\tat " + s + "\r\n";
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setMessage(sOut);
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Follows the same sequence as ZeroThread, but toggles the door instead of zeroing; exceptions
     * are shown in a dialog without being reported.
     */
    private class ToggleDoorThread extends Thread {
        @Override
        public void run() {
            try {
                fit();
                final int ret = pesticideResiduesModel.toggle_door();
                if (ret < 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String sOut = "开关仓失败!";
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            dialog.setMessage(sOut);
                            dialog.show();
                        }
                    });
                }
                hideWaitDialog();
            } catch (final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitDialog();
                        String sOut = "";
                        StackTraceElement[] trace = e.getStackTrace();
                        for (StackTraceElement s : trace) {
                            sOut += "\tat " + s + "\r\n";
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setMessage(sOut);
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the instrument model from the current device, channel count, control position,
     * threshold and reaction time. Both inputs must be non-empty integers; if either is empty the
     * method only shows a toast and leaves the model unchanged.
     */
    private void fit() {
        if (TextUtils.isEmpty(thresh.getText())) {
            AppContext.showToast("请输入阀值");
            return;
        }
        if (TextUtils.isEmpty(check_time.getText())) {
            AppContext.showToast("请输入反应时间");
            return;
        }
        // The previous model's check_end runs before the model is replaced, and any error from it
        // is ignored.
        try {
            if (pesticideResiduesModel != null) {
                pesticideResiduesModel.check_end();
            }
        } catch (Exception e) {

        }
        // The model is chosen by the device name: MZ5100, MZ2200 or MZ2800. Any other name leaves
        // the ended old model in place.
        String device = SysConst.deviceTypeList.get(deviceType.getSelectedIndex());
        if (device.contains("5100")) {
            // The control position is passed 1-based, so spinner index 0 becomes channel 1.
            pesticideResiduesModel = new MZ5100PesticideResidues(mmSocket,
                    channel_num,
                    ctrl_group_loc.getSelectedIndex() + 1,
                    Integer.parseInt(thresh.getText().toString()),
                    Integer.parseInt(check_time.getText().toString()));
        } else if (device.contains("2200")) {
            pesticideResiduesModel = new MZ2200PesticideResidues(mmSocket,
                    channel_num,
                    ctrl_group_loc.getSelectedIndex() + 1,
                    Integer.parseInt(thresh.getText().toString()),
                    Integer.parseInt(check_time.getText().toString()));
        } else if (device.contains("2800")) {
            pesticideResiduesModel = new MZ2800PesticideResidues(mmSocket,
                    channel_num,
                    ctrl_group_loc.getSelectedIndex() + 1,
                    Integer.parseInt(thresh.getText().toString()),
                    Integer.parseInt(check_time.getText().toString()));
        }

    }
}
