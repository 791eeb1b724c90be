/*
 * Runs a multi-channel absorbance inhibition test on a Bluetooth-connected device. It connects to
 * the bound device, draws one cell per channel, zeroes the device or toggles its door, runs a
 * timed measurement, and writes each channel's inhibition ratio, deltaA and positive/negative
 * label into the shared ClothBoards list. That list is the hub: spinners, scan results, network
 * handlers, worker threads and the batch selector all read or replace it, and initData re-renders
 * it and, for an unsaved batch, caches it per channel count. Batches come from
 * TestResultDBManager, plus one unsaved batch at the end that saveTestData inserts and later saves
 * update. A test needs a connected socket, a model built by fit while zeroing or toggling the
 * door, and a reaction time; results are then uploaded or only refreshed, depending on the login
 * user's test-result mode.
 */
package com.veltavio.fastcheck.jc;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.database.testresult.TestResultDBManager;
import com.veltavio.fastcheck.db.LocalTestResult;
import com.veltavio.fastcheck.db.WorkOrder;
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
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters here. onCreateView picks the device and channel count, restores cached
 * boards and batches, and registers the receiver. The first onResume starts the Bluetooth
 * connection, and onDestroy unregisters the receiver and closes the socket.
 */
public class NcyFragment extends BaseFragment {

    /**
     * Shows the current test item's name. setTestItemInfo fills it from testItem, and the reset
     * button blanks it.
     */
    private TextView itemName;

    /**
     * Footer buttons. On a 96-channel device the zero button becomes the open/close-door button.
     * The batch listener and saveTestData swap the visibility of the test, zero and delete buttons
     * depending on whether the shown batch already holds results.
     */
    private Button zero, saveBtn, delete;

    /**
     * ctrl_group_loc picks which channel is the control well; fit passes its index plus one to the
     * model. ctrl_group_batch lists batch numbers in the same order as localTestResultList.
     */
    private NiceSpinner ctrl_group_loc, ctrl_group_batch;

    /**
     * Index into localTestResultList and the batch spinner. initBacths points it at the last
     * entry, which is always the unsaved new batch.
     */
    private int currentBatchIndex = 0;

    /**
     * One ClothBoards per channel, rendered cell by cell. Batch switching, scans, the upload check
     * and TestThreadEnd all read or overwrite the entries in this list.
     */
    private List<ClothBoards> list = new ArrayList<ClothBoards>();

    /**
     * Defaults to 8 but is replaced in initViews from SysConst.ncyDeviceMap for the selected
     * device. The value 96 switches labels, the select-all header and the 96-channel scan flow.
     */
    private int channel_num = 8;

    /**
     * Countdown timer. showText replaces it with a new Timer for every test and cancels it once
     * the countdown reaches zero.
     */
    private Timer timer = new Timer();

    /**
     * Control-well labels, rebuilt whenever the channel count changes so the spinner has exactly
     * channel_num entries.
     */
    private List<String> ctrl_group_list = new ArrayList<String>();

    /**
     * Row letters for the 96-channel layout. Channel i is labelled baseStr[i % 8] + (i / 8 + 1),
     * so i = 0 gives A1, i = 9 gives B2 and i = 95 gives H12.
     */
    private String[] baseStr = { "A", "B", "C", "D", "E", "F", "G", "H" };

    /**
     * Saved batches for the selected device from the database, followed by one new batch whose
     * time is 0 until it is saved.
     */
    private List<LocalTestResult> localTestResultList = new ArrayList<>();

    /**
     * Batch-number labels for ctrl_group_batch, kept in the same order as localTestResultList so a
     * spinner index selects the matching batch.
     */
    private List<String> batch_group_list = new ArrayList<>();

    /**
     * Number given to the new unsaved batch. initBacths sets it to the last saved batch number
     * plus one, or 1 when nothing is saved.
     */
    private int currentBatch = 1;

    // bluetooth
    BluetoothAdapter mBluetoothAdapter;

    /**
     * MAC address of the bound test device. A null value makes connectBtDevice prompt for a device
     * instead of connecting.
     */
    String defaultMacAddress;// 设备的mac地址

    /**
     * Connection worker started by connectBtDevice. stopThread and onDestroy stop it, interrupt it
     * and drop the reference.
     */
    private BluetoothConnectThread bluetoothConnectThread;

    /**
     * Becomes true only when a connect-status broadcast reports a non-zero status. showZero and
     * showText refuse to run without it, and onResume retries the connection while it is false.
     */
    private boolean status;

    /**
     * Request code for the system enable-Bluetooth prompt. A RESULT_OK reply for it makes
     * onActivityResult call connectBtDevice again.
     */
    public final static int REQUEST_ENABLE_BT = 2;

    /**
     * Main-looper handler that the worker threads use to post dialogs and toasts back to the UI
     * thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Text of the last scanned QR code. The work-order handlers reuse it when they request the
     * sample for a chosen test item.
     */
    private String text;

    // 扫描后查询
    private TestItem testItem;

    /**
     * Two warning labels, top and bottom, that show the same control-well message. Batch switching
     * and clearData blank both.
     */
    private TextView warningTv, bottomWarningTv;
    /**
     * Footer holding the action buttons. It is inflated once and appended again after every
     * redraw.
     */
    private View footer;
    /**
     * Header holding the select-all toggle. It is inflated once and re-added first on every
     * redraw.
     */
    private View header;

    // from receiver
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles three broadcasts: a scanned QR code, the connection status from
        // BluetoothConnectThread, and the enable-Bluetooth action.
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no test item chosen yet, the server is asked for the sample's work order so
            // mQueryGetWorkOrderHandler can pick an item. Otherwise the sample is fetched for the
            // known item. Both paths end in mQueryLogHandler, which binds the sample to the
            // channel in currentIndex.
            if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
                text = intent.getStringExtra("text");
                if (testItem == null) {
                    showWaitDialog("正在查询样品未检测的项目");
                    NetUtil.getWorkOrder(text, mQueryGetWorkOrderHandler);
                } else {
                    showWaitDialog("正在获取样品信息");
                    NetUtil.getWorkOrderWithTestItem(text,
                            testItem.getId(), mQueryLogHandler);
                }

            } else if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS
                    .equals(intent.getAction())) {
                // Closes the "connecting" dialog opened by onCreateView or connectBtDevice,
                // whatever the outcome.
                hideWaitDialog();
                // The default of 0 treats a missing extra as a failure. On success the socket is
                // taken from AppContext and kept for fit, and the connected flag is set.
                int status = intent.getIntExtra("status", 0);
                if (status != 0) {
                    AppContext.showToast("蓝牙连接成功");
                    mmSocket = AppContext.getBluetoothSocket();
                    NcyFragment.this.status = true;
                }
            } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE
                    .equals(intent.getAction())) {
                // The runnable tries to connect the socket held by AppContext up to three times
                // and stops at the first success. Its toasts are posted through handler because it
                // runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 3; i++) {
                            try {
                                AppContext.getBluetoothSocket().connect();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppContext.showToast("蓝牙连接成功!");
                                    }
                                });
                                break;
                            } catch (IOException e) {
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
                });
            }
        }
    };

    /**
     * Undoes what onCreateView and onResume set up. It unregisters the receiver, stops the connect
     * thread, closes the socket, and then broadcasts a refresh action.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);
        if (bluetoothConnectThread != null) {
            try {
                // The thread is stopped and then interrupted, and the reference is dropped so a
                // later stopThread does nothing. Any exception during shutdown is ignored.
                bluetoothConnectThread.stop(false);
                bluetoothConnectThread.interrupt();
                bluetoothConnectThread = null;
            } catch (Exception e) {
            }
        }
        if (mmSocket != null) {
            try {
                // The socket is closed and the copy held by AppContext is cleared too, so
                // AppContext no longer hands out the closed socket.
                mmSocket.close();
                AppContext.setBluetoothSocket(null);
                mmSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Tells other listeners of this action to refresh once this screen goes away.
        Intent intent = new Intent("com.surridge.fastcheck.freshjc");
        activity.sendBroadcast(intent);
    }

    /**
     * Lets the automatic connect in onResume happen once. onCreateView also reads it to decide
     * whether to open the wait dialog before that first resume.
     */
    public boolean onces = true;
    /**
     * Channel whose result cell was last tapped. onActivityResult writes the memo text typed in
     * the edit dialog to list.get(x). It holds -1 until the first tap.
     */
    private int x = -1;

    @Override
    public void onResume() {
        super.onResume();

        // The connection is attempted only once, on the first resume, and only while no connection
        // has succeeded. Any leftover connect thread is stopped first so two never run at once.
        if (!status && onces) {
            onces = false;
            stopThread();
            connectBtDevice();
        }
    }

    /**
     * Connects to the bound device through one of three paths: no device bound shows the device
     * picker, a disabled adapter asks the user to enable it, and otherwise a connect thread is
     * started. When there is no Bluetooth adapter at all, nothing happens beyond hiding the
     * dialog.
     */
    @SuppressWarnings({ "UnusedDeclaration", "HardCodedStringLiteral", "CatchMayIgnoreException" })
    public void connectBtDevice() {
        // Hides the dialog opened in onCreateView first, so the no-device and adapter-off paths do
        // not leave it showing. The connect path opens a fresh one.
        hideWaitDialog();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reads the saved default device address. Null means no device has been bound yet.
        defaultMacAddress = GotyeService.getDefaultCheckDevice2(activity);
        if (defaultMacAddress == null) {
            // 蓝牙检测仪尚未绑定
            AppContext.showToast("请设置默认蓝牙检测仪设备");
            // 显示列表
            UiUtil.showBluetoothCheckDeviceList2(activity);
        } else if (mBluetoothAdapter != null) {
            // The enable prompt is started for a result. A RESULT_OK reply calls connectBtDevice
            // again, which then takes the connect branch.
            if (!mBluetoothAdapter.isEnabled()) {
                AppContext.showToast("蓝牙未开启");
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                // The outcome arrives later as a BLUETOOTH_CONNECT_STATUS broadcast in mReceiver,
                // which hides this dialog and sets status.
                showWaitDialog("正在连接蓝牙...");
                ConnectBTDevice device = new ConnectBTDevice();
                device.setAddress(defaultMacAddress);
                bluetoothConnectThread = new BluetoothConnectThread(device);
                bluetoothConnectThread.start();
            }
        }
    }

    /**
     * Same shutdown as in onDestroy, but it keeps the socket. onResume calls it before starting a
     * new connection.
     */
    private void stopThread() {
        if (bluetoothConnectThread != null) {
            try {
                bluetoothConnectThread.stop(false);
                bluetoothConnectThread.interrupt();
                bluetoothConnectThread = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Header toggle that checks or unchecks channels 1 and up. It is clickable only on 96-channel
     * devices, and its grey background means all of those channels are checked.
     */
    private TextView tvAllCheck;

    /**
     * Socket handed to the model constructors in fit. mReceiver sets it on a successful connect,
     * and onDestroy closes and clears it.
     */
    private BluetoothSocket mmSocket;

    /**
     * Threshold and reaction time in whole numbers. fit and showText read them with
     * Integer.parseInt, so non-numeric text throws NumberFormatException.
     */
    private EditText thresh, check_time;

    private void getParams() {

    }

    /**
     * Order matters here. initViews sets channel_num from the saved device index before the cache
     * is read by channel count. initList then makes the list exactly channel_num long, and
     * initBacths wraps it in the new batch before the first draw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_jc_ncy, null);
        initViews(view);
        getParams();
        try {
            // Cache keys are built from the channel count, for example "8" for the boards and
            // "8testItem" for the item. A parse failure falls back to an empty list, and a null
            // list is handled by initList.
            String str = GotyeService.getNcyCache(activity, channel_num + "");
            list = JSONArray.parseArray(str, ClothBoards.class);
            testItem = JSONObject.parseObject(GotyeService.getNcyTestItemCache(
                    activity, channel_num + "testItem"), TestItem.class);
            // The item name is shown only when a cached test item was restored. setTestItemInfo
            // requires a non-null item.
            if (testItem != null) {
                setTestItemInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<ClothBoards>();
        }
        initList();

        initBacths();

        refreshListViews();

        // Registers for the three actions handled in mReceiver. onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.surridge.fastcheck.qrcode");
        intentFilter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.registerReceiver(mReceiver, intentFilter);

        // When the first resume will connect, the wait dialog stays up until the connection
        // attempt ends or turns out not to start.
        if (onces) {
            showWaitDialog("正在连接蓝牙...");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Builds the header, footer and spinners, and sets channel_num from the saved device index.
     * The device listener reloads the whole screen for a new channel count.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        // The header and footer are inflated once without a parent. refreshListViews and clearData
        // remove all views and add these same instances back each time.
        header = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_header, null);
        tvAllCheck = (TextView) header.findViewById(R.id.btn_all_click);

        footer = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_footer, null);
        // The fragment itself handles these clicks; onClick dispatches on the view id.
        footer.findViewById(R.id.reset).setOnClickListener(this);
        zero = (Button) footer.findViewById(R.id.zero);
        zero.setOnClickListener(this);
        saveBtn = (Button) footer.findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(this);
        delete = (Button) footer.findViewById(R.id.delete);
        delete.setOnClickListener(this);
        footer.findViewById(R.id.test).setOnClickListener(this);
        footer.findViewById(R.id.upload).setOnClickListener(this);
        mlistview = (ViewGroup) view.findViewById(R.id.mlistview);
        itemName = (TextView) view.findViewById(R.id.itemName);
        warningTv = (TextView) view.findViewById(R.id.warningTv);
        bottomWarningTv = (TextView) view.findViewById(R.id.tv_warning_bottom);

        deviceType = (NiceSpinner) view.findViewById(R.id.deviceType);
        deviceType.attachDataSource(SysConst.deviceTypeList);
        Log.i(getActivity().getPackageName(), "--------->"
                + JSON.toJSONString(SysConst.deviceTypeList));
        // A stored index beyond the current device list, for example after the list shrank, falls
        // back to the first device.
        int index = GotyeService.getLocalIntData(getActivity(), "deviceindex");

        Log.i(getActivity().getPackageName(), "---index------>" + index);

        if (index >= SysConst.deviceTypeList.size()) {
            index = 0;
        }
        deviceType.setSelectedIndex(index);

        // The channel count comes from the map entry for the selected device name, and the zero
        // button's label follows it.
        channel_num = SysConst.ncyDeviceMap.get(SysConst.deviceTypeList.get(index));
        if (channel_num == 96) {
            zero.setText("开仓/关仓");
        } else {
            zero.setText("校零");
        }
        // Switching device saves the new index and reloads the cached boards and item for the new
        // channel count. It also rebuilds the control labels with the control reset to the first
        // channel, drops the model so a test asks for zeroing again, and rebuilds the batch list.
        // ctrl_group_loc is only assigned further down and is used here only when a selection
        // happens.
        deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                channel_num = SysConst.ncyDeviceMap.get(SysConst.deviceTypeList.get(i));
                GotyeService.setLocalIntData(getActivity(), "deviceindex", i);
                try {
                    list = JSONArray.parseArray(GotyeService.getNcyCache(activity,
                            channel_num + ""), ClothBoards.class);
                    testItem = JSONObject.parseObject(GotyeService.getNcyTestItemCache(
                            activity, channel_num + "testItem"), TestItem.class);
                } catch (Exception e) {
                    list = new ArrayList<ClothBoards>();
                    e.printStackTrace();
                }
                initData();
                ctrl_group_list.clear();
                for (int j = 0; j < channel_num; j++) {
                    if (channel_num == 96) {
                        ctrl_group_list.add(baseStr[j % 8] + (j / 8 + 1));
                    } else {
                        ctrl_group_list.add("A" + j);
                    }
                }
                ctrl_group_loc.attachDataSource(ctrl_group_list);
                ctrl_group_loc.setSelectedIndex(0);
                // The old model was built for the previous channel count and device, so it is
                // discarded and showText answers "请先校零" until fit runs again.
                pesticideResiduesModel = null;
                if (channel_num == 96) {
                    zero.setText("开仓/关仓");
                } else {
                    zero.setText("校零");
                }
                initBacths();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ctrl_group_loc = (NiceSpinner) view.findViewById(R.id.ctrl_group_loc);
        ctrl_group_batch = (NiceSpinner) view.findViewById(R.id.ctrl_group_batch);
        ctrl_group_list.clear();
        // Labels follow the cell names: for 96 channels A1 to H12 by column of eight, otherwise A0
        // to A{n-1}. For 8 channels that gives A0 through A7.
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

        // Changing the control well redraws the cells so the new control shows 对照 and loses its
        // result and scan handlers.
        ctrl_group_loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                initData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private NiceSpinner deviceType;

    /**
     * Loads the device's saved batches (flag 0) from the database, appends a new unsaved batch
     * holding the current list, selects it, and re-attaches the batch listener. clearData calls it
     * too, so after a save, delete or upload a new batch with the next number appears.
     */
    private void initBacths() {
        if (ctrl_group_batch.getSelectedIndex() > 0) {
            currentBatchIndex = 0;
            ctrl_group_batch.setSelectedIndex(currentBatchIndex);
        }
        localTestResultList.clear();
        batch_group_list.clear();

        // The device index is the spinner position, the same value stored on new batches by
        // setDeviceIndex. The second argument 0 matches the flag set on the new batch below.
        List<LocalTestResult> resultList = TestResultDBManager.getInstance(getActivity()).getTestResultList(deviceType.getSelectedIndex(), 0);

        if (resultList != null && resultList.size() > 0) {
            localTestResultList.addAll(resultList);
            // The next batch number is the last returned entry's number plus one. For example,
            // saved batches 1, 2 and 5 give a new batch 6.
            currentBatch = localTestResultList.get(localTestResultList.size() - 1).getBatchNo() + 1;
            for (int i = 0; i < resultList.size(); i++) {
                batch_group_list.add(resultList.get(i).getBatchNo() + "");
            }
        } else {
            currentBatch = 1;
        }
        LocalTestResult result = new LocalTestResult();
        result.setBatchNo(currentBatch);
        result.setClothBoardsList(list);
        result.setDeviceIndex(deviceType.getSelectedIndex());
        result.setFlag(0);
        localTestResultList.add(result);
        batch_group_list.add(result.getBatchNo() + "");
        ctrl_group_batch.attachDataSource(batch_group_list);
        // The new batch is always the last entry, so selecting it shows the working list.
        currentBatchIndex = localTestResultList.size() - 1;
        ctrl_group_batch.setSelectedIndex(currentBatchIndex);
        ctrl_group_batch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting a batch copies that batch's boards into the shared list. Leaving the
                // new batch keeps its boards in a list of their own, and the source boards are
                // taken before the clear.
                List<ClothBoards> boards = new ArrayList<>(localTestResultList.get(i).getClothBoardsList());
                // Only an unsaved batch (time 0) keeps its in-progress boards when the user leaves
                // it. Saved batches already hold their boards from the database.
                if (localTestResultList.get(currentBatchIndex).getTime() == 0) {
                    localTestResultList.get(currentBatchIndex).setClothBoardsList(new ArrayList<>(list));
                }
                list.clear();
                list.addAll(boards);

                // A non-empty deltaA on the first board means the batch already has results.
                // Testing and zeroing are hidden, delete is offered, and the test item saved with
                // the batch is restored. Otherwise the item is cleared so a new scan chooses one.
                if (list.size() > 0 && !TextUtils.isEmpty(list.get(0).getDeltaA())) {
                    footer.findViewById(R.id.test).setVisibility(View.GONE);
                    zero.setVisibility(View.GONE);
                    delete.setVisibility(View.VISIBLE);
                    // 已检测的批次使用保存时的检测项目
                    testItem = JSON.parseObject(localTestResultList.get(i).getTestItem(), new TypeReference<TestItem>() {
                    });
                } else {
                    testItem = null;
                    footer.findViewById(R.id.test).setVisibility(View.VISIBLE);
                    zero.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.GONE);
                }

                // The index is updated before initData, because initData checks the selected
                // batch's time to decide whether to write the cache.
                currentBatchIndex = i;
                warningTv.setText("");
                bottomWarningTv.setText("");
                initData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Container into which the header, one cell per channel and the footer are added in that
     * order.
     */
    private ViewGroup mlistview;

    /**
     * Channel that the next scan result is bound to. MHandler sets it on a sample tap, and
     * mQueryLogHandler writes the fetched sample into list.get(currentIndex).
     */
    private int currentIndex;

    /**
     * Keeps the list when it already has channel_num entries and otherwise rebuilds it empty. For
     * 96 channels, allChecked is recomputed over channels 1 and up only, so channel 0 never
     * counts: 95 of 95 checked gives true, 94 gives false.
     */
    private void initList() {
        if (list == null)
            list = new ArrayList<ClothBoards>();
        if (list.size() == channel_num) {
            JSON.toJSONString(list);
            if (channel_num == 96) {
                int x = 0;
                for (int i = 1; i < list.size(); i++) {
                    if (list.get(i).isChecked()) {
                        x++;
                    }
                }
                if (x == list.size() - 1) {
                    allChecked = true;
                } else {
                    allChecked = false;
                }
            } else {
                allChecked = false;
            }
        } else {
            // 不存在数据
            list.clear();
            for (int i = 0; i < channel_num; i++) {
                ClothBoards cb = new ClothBoards();
                list.add(cb);
                if (channel_num == 96) {
                    if (i == 0) {
                        list.get(i).setChecked(false);
                    } else {
                        list.get(i).setChecked(true);
                    }

                }
            }
            if (channel_num == 96) {
                allChecked = true;
            }
        }
    }

    /**
     * True when channels 1 and up are all checked on a 96-channel device. It drives the header
     * background and the direction of the select-all toggle.
     */
    boolean allChecked = true;

    /**
     * Redraws every cell from list and sets the control-well warnings. Header and footer are
     * re-added around the cells, so removeAllViews must run first.
     */
    private void refreshListViews() {
        // 避免重复添加view导致崩溃，先移除所有view，然后再添加
        mlistview.removeAllViews();
        if (channel_num == 96) {
            // Only the 96-channel layout has a working select-all. Other devices get a white
            // header with no listener.
            tvAllCheck.setOnClickListener(this);
            tvAllCheck.setBackground(allChecked ? getActivity().getResources().getDrawable(R.drawable.color_gray) :
                    getActivity().getResources().getDrawable(R.drawable.color_white));
        } else {
            tvAllCheck.setOnClickListener(null);
            tvAllCheck.setBackground(getActivity().getResources().getDrawable(R.drawable.color_white));
        }
        mlistview.addView(header);

        for (int i = 0; i < list.size(); i++) {
            final int pos = i;
            final ClothBoards board = list.get(i);
            View v = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_cell, null);
            final TextView name = (TextView) v.findViewById(R.id.name);
            final TextView sampleName = (TextView) v.findViewById(R.id.sampleName);
            LinearLayout resultLayout = (LinearLayout) v
                    .findViewById(R.id.layout_result);
            TextView result = (TextView) v.findViewById(R.id.result);
            ImageView ivresult = (ImageView) v.findViewById(R.id.ivresult);
            TextView concentration = (TextView) v
                    .findViewById(R.id.concentration);
            ImageView ivconcentration = (ImageView) v
                    .findViewById(R.id.ivconcentration);
            TextView deltaA = (TextView) v
                    .findViewById(R.id.deltaA);
            ImageView ivdeltaA = (ImageView) v
                    .findViewById(R.id.ivdeltaA);
            // 设置名称
            if (channel_num == 96) {
                name.setText(baseStr[i % 8] + (i / 8 + 1));
            } else {
                name.setText("A" + i);
            }

            // 设置编码
            String code = list.get(i).getCyhCode();
            // 设置样品名称
            if (board.getCode() == null || "".equals(board.getCode())) {
                if (i == ctrl_group_loc.getSelectedIndex()) {
                    sampleName.setText("对照");
                } else {
                    sampleName.setText("扫一扫");
                }
            } else {
                // Codes longer than seven characters are masked to their first and last three. For
                // example, "ABCDEFGHIJ" shows as "(ABC***HIJ)"; codes of seven characters or fewer
                // are shown whole.
                String strCode = "(" + code + ")";
                if (code != null && code.length() > 7) {
                    strCode = "(" + code.substring(0, 3) + "***"
                            + code.substring(code.length() - 3, code.length()) + ")";
                }
                if (code != null && !"".equals(code)) {
                    sampleName.setText(list.get(i).getSampleName() + "\n"
                            + strCode);
                } else {
                    sampleName
                            .setText(list.get(i).getSampleName() + "");
                }
            }
            deltaA.setText(board.getDeltaA());
            // Every cell except the control well gets result text, colours and tap handlers. The
            // control cell is only checked for the deltaA warning.
            if (i != ctrl_group_loc.getSelectedIndex()) {

                // "error" is the label TestThreadEnd sets when the inhibition ratio is below -20.
                // The numeric views are hidden and the three image views shown instead, but the
                // sample can still be cleared by a long press.
                if ("error".equals(board.getQualitative())) {
                    concentration.setText(board.getConcentration());
                    result.setVisibility(View.GONE);
                    concentration.setVisibility(View.GONE);
                    deltaA.setVisibility(View.GONE);
                    ivresult.setVisibility(View.VISIBLE);
                    ivconcentration.setVisibility(View.VISIBLE);
                    ivdeltaA.setVisibility(View.VISIBLE);
                    clearSinglData(sampleName, i);
                } else {
                    if (TextUtils.isEmpty(board.getQualitative())) {
                        result.setText("");
                    } else {
                        // A leading asterisk marks a result that has a memo attached through the
                        // edit dialog.
                        if (!TextUtils.isEmpty(board.getMemo())) {
                            result.setText("*" + board.getQualitative());
                        } else {
                            result.setText(board.getQualitative());
                        }
                    }
                    // 点击结果输入备注
                    resultLayout
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    x = pos;
                                    UiUtil.showEditText(getActivity(), "备注",
                                            "");
                                }
                            });
                    if (board.getConcentration() != null) {
                        concentration
                                .setText(board
                                        .getConcentration());
                        // A positive label turns the whole row red and anything else black.
                        // Colours are set only when a concentration exists.
                        if ("阳性".equals(board.getQualitative())) {
                            concentration.setTextColor(getActivity()
                                    .getResources().getColor(R.color.red));
                            result.setTextColor(getActivity().getResources()
                                    .getColor(R.color.red));
                            name.setTextColor(getActivity().getResources()
                                    .getColor(R.color.red));
                            deltaA.setTextColor(getActivity().getResources()
                                    .getColor(R.color.red));
                        } else {
                            concentration.setTextColor(getActivity()
                                    .getResources().getColor(R.color.black));
                            result.setTextColor(getActivity().getResources()
                                    .getColor(R.color.black));
                            name.setTextColor(getActivity().getResources()
                                    .getColor(R.color.black));
                            deltaA.setTextColor(getActivity().getResources()
                                    .getColor(R.color.black));
                        }
                    }

                    sampleName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // On 96-channel devices the tap takes the batch work-order flow (what
                            // 3). Other devices scan a code for the single channel (what 1). arg1
                            // carries the channel index.
                            Message message = Message.obtain();
                            if (channel_num == 96) {
                                message.what = 3;
                            } else {
                                message.what = 1;
                            }
                            message.arg1 = pos;
                            new MHandler().sendMessage(message);
                        }
                    });
                    clearSinglData(sampleName, i);
                }
                // Tapping a channel name toggles whether it takes part in the 96-channel flow,
                // then recounts channels 1 and up to update the header. The count ignores channel
                // 0, like initList.
                if (channel_num == 96) {
                    name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (board.isChecked()) {
                                board.setChecked(false);
                                name.setBackground(getActivity().getResources().getDrawable(R.drawable.color_white));
                            } else {
                                board.setChecked(true);
                                name.setBackground(getActivity().getResources().getDrawable(R.drawable.color_gray));
                            }
                            int x = 0;
                            for (int i = 1; i < list.size(); i++) {
                                if (list.get(i).isChecked()) {
                                    x++;
                                }
                            }
                            if (x == list.size() - 1) {
                                allChecked = true;
                            } else {
                                allChecked = false;
                            }
                            tvAllCheck.setBackground(allChecked ? getActivity().getResources().getDrawable(R.drawable.color_gray) :
                                    getActivity().getResources().getDrawable(R.drawable.color_white));
                        }
                    });
                    if (!board.isChecked()) {
                        name.setBackground(getActivity().getResources().getDrawable(R.drawable.color_white));
                    } else {
                        name.setBackground(getActivity().getResources().getDrawable(R.drawable.color_gray));
                    }
                }
            } else {
                // 对照滴
                if (board.getDeltaA() != null && compare(board.getDeltaA(), "0.15") < 0 && channel_num != 96) {
                    warningTv.setText("对照值异常，请重做实验！");
                    bottomWarningTv.setText("对照值异常，请重做实验！");
                } else {
                    warningTv.setText("");
                    bottomWarningTv.setText("");
                }
            }
            mlistview.addView(v);
        }
        mlistview.addView(footer);
    }

    /**
     * A long press on a sample name unbinds that channel's codes and name but keeps its results,
     * then redraws and re-caches. Returning false leaves the long press unconsumed.
     */
    private void clearSinglData(TextView sampleName, final int i) {
        sampleName
                .setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        list.get(i).setCyhCode(null);
                        list.get(i).setCode(null);
                        list.get(i).setSampleName(null);
                        initData();
                        return false;
                    }
                });
    }

    /**
     * Every board change funnels through here. The list is normalised, redrawn, and cached per
     * channel count only while the selected batch is unsaved, so browsing a saved batch never
     * overwrites the working cache.
     */
    private void initData() {
        initList();
        refreshListViews();
        if (localTestResultList.get(currentBatchIndex).getTime() == 0) {//新批次
            GotyeService.setNcyCache(activity, channel_num + "",
                    JSON.toJSONString(list));
            GotyeService.setNcyTestItemCache(activity, channel_num
                    + "testItem", JSON.toJSONString(testItem));
        }
    }

    /**
     * 保存当前批次到本地：新批次插入，已保存的批次更新
     */
    private void saveTestData() {
        // Results on the first board stand for results on the whole batch.
        if (TextUtils.isEmpty(list.get(0).getDeltaA())) {
            AppContext.showToastShort("没有检测数据，请先检测！");
        } else {
            // Boards are stored both as objects and as JSON, with the test item as JSON so the
            // batch listener can restore it. A time of 0 means the batch was never saved, so it is
            // inserted and stamped; a stamped batch is updated in place.
            LocalTestResult result = localTestResultList.get(currentBatchIndex);
            result.setClothBoardsList(list);
            result.setClothBoardsListStr(JSON.toJSONString(list));
            result.setTestItem(JSON.toJSONString(testItem));
            if (result.getTime() == 0) {
                result.setTime(System.currentTimeMillis());
                TestResultDBManager.getInstance(getActivity()).saveTestResult(result);
            } else {
                TestResultDBManager.getInstance(getActivity()).updateTestResult(result);
            }
            AppContext.showToastShort("本地保存成功");
            // After a save the screen moves to a fresh new batch, and the buttons return to their
            // untested state.
            clearData();
            footer.findViewById(R.id.test).setVisibility(View.VISIBLE);
            zero.setVisibility(View.VISIBLE);
            delete.setVisibility(View.GONE);
        }
    }

    /**
     * Empties both caches and the board list, rebuilds the batches so a new numbered batch is
     * selected, then draws blank cells. These cells always use the single-scan message (what 1)
     * and add a "%" suffix to any concentration.
     */
    private void clearData() {

        warningTv.setText("");
        bottomWarningTv.setText("");
        GotyeService.setNcyCache(activity, channel_num + "", "");

        GotyeService.setNcyTestItemCache(activity, channel_num
                + "testItem", "");

        list.clear();
        for (int i = 0; i < channel_num; i++) {
            ClothBoards cb = new ClothBoards();
            list.add(cb);
        }
        // initBacths must run after the list is rebuilt, because the new batch entry is built from
        // the current list.
        initBacths();
        mlistview.removeAllViews();
        mlistview.addView(header);
        for (int i = 0; i < list.size(); i++) {
            final int pos = i;
            View v = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_ncy_cell, null);
            final TextView name = (TextView) v.findViewById(R.id.name);
            final TextView sampleName = (TextView) v.findViewById(R.id.sampleName);
            TextView result = (TextView) v.findViewById(R.id.result);
            TextView concentration = (TextView) v
                    .findViewById(R.id.concentration);
            // 设置名称
            name.setText(channel_num == 96 ? baseStr[i % 8] + (i / 8 + 1) : "A" + i);

            // 设置样品名称
            if (list.get(i).getCode() == null || "".equals(list.get(i).getCode())) {
                if (i == ctrl_group_loc.getSelectedIndex()) {
                    sampleName.setText("对照");
                } else {
                    sampleName.setText("扫一扫");
                }
            } else {
                sampleName
                        .setText(list.get(i).getSampleName());
            }
            result.setText(list.get(i).getQualitative());
            if (list.get(i).getConcentration() != null) {
                concentration.setText(list.get(i).getConcentration() + "%");
            }
            sampleName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload:
                upLoadDate();
                break;
            case R.id.btn_all_click:
                // Sets channels 1 and up to the opposite of the current state. initData then
                // recomputes allChecked: from all checked, every channel is cleared, the count
                // becomes 0 of 95, and the flag turns false.
                for (int i = 1; i < list.size(); i++) {
                    list.get(i).setChecked(!allChecked);
                }
                initData();
                break;
            case R.id.delete:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getActivity().getResources().getString(R.string.hint))
                        .setMessage("是否确认删除该批次数据？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the database row by the selected batch's id and then
                                // resets to a new batch. On the unsaved batch the id is whatever
                                // LocalTestResult holds before saving.
                                TestResultDBManager.getInstance(getActivity()).deleteTestResult("" + localTestResultList.get(currentBatchIndex).getId());
                                clearData();
                                footer.findViewById(R.id.test).setVisibility(View.VISIBLE);
                                zero.setVisibility(View.VISIBLE);
                                delete.setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                dialog.create();
                dialog.show();
                break;
            case R.id.saveBtn:
                saveTestData();
                break;
            case R.id.reset:
                // Unbinds every sample and unchecks every channel, including channel 0, but keeps
                // measured values. The null test item is also written to the cache by initData.
                testItem = null;
                for (ClothBoards bean : list) {
                    bean.setCode(null);
                    bean.setSampleName(null);
                    bean.setCyhCode(null);
                    bean.setChecked(false);
                }
                allChecked = false;
                tvAllCheck.setBackground(getActivity().getResources().getDrawable(R.drawable.color_white));
                initData();
                itemName.setText("");
                break;
            case R.id.zero:
                // 开始校零
                showZero();
                break;
            case R.id.test:
                // 开始测试
                showText();
                break;
        }
    }

    /**
     * 显示蓝牙连接选择dialog
     */
    @Override
    public void onRightBtnClick(View v) {
        // Lets the user pick a different test device. Connecting to it still goes through the
        // connect-status broadcast.
        super.onRightBtnClick(v);
        UiUtil.showBluetoothCheckDeviceList2(activity);
    }

    /**
     * 弹框返回处理
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only confirmed results are handled; a cancelled dialog or scan leaves the boards
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    connectBtDevice();
                    break;
                case UiUtil.REQUEST_EDIT_TEXT:
                    // An empty memo is ignored; otherwise it goes to the channel recorded in x.
                    String value = data.getStringExtra("value");
                    if (!TextUtils.isEmpty(value)) {
                        list.get(x).setMemo(value);
                        initData();
                    }
                    break;
                // 1024 is the 0x400 request code passed to UiUtil.showDXList in workOrdersFor5100.
                // Orders are given in order to channels 1 and up that are not positive and have no
                // cyhCode. With two orders and channels 3 and 4 free, they land on 3 and 4, and
                // initData runs once the last order is placed.
                case 1024:
                    @SuppressWarnings("unchecked")
                    List<WorkOrder> orders = (ArrayList<WorkOrder>) data
                            .getSerializableExtra("orders");
                    int x = 0;
                    for (int i = 1; i < list.size(); i++) {
                        if (!"阳性".equals(list.get(i).getQualitative()) && TextUtils.isEmpty(list.get(i).getCyhCode())) {
                            WorkOrder order = orders.get(x);
                            list.get(i).setSampleName(order.getSampleThree());
                            list.get(i).setCode(order.getCode());
                            list.get(i).setCyhCode(order.getCyhCode());
                            setTestItemInfo();
                            x++;
                        }
                        if (x == orders.size()) {
                            initData();
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Zeroing and door toggling both call fit on a worker thread, so either one builds the model
     * that showText needs. A 96-channel device toggles the door; others zero.
     */
    private void showZero() {
        if (status) {
            Log.i(getActivity().getPackageName(), "-------showZero----->" + channel_num);
            if (channel_num == 96) {
                showWaitDialog("正在开/关仓，请稍候...");
                new ToggleDoorThread().start();
            } else {
                showWaitDialog("正在校零，请稍候...");
                new ZeroThread().start();
            }

        } else {
            AppContext.showToast("蓝牙连接失败");
        }
    }

    /**
     * Starts the measurement, then counts down the reaction time once per second from now. With a
     * time of 3 the ticks show 2 and 1, and the third tick reaches 0 and starts TestThreadEnd on
     * the UI thread. The earlier checks block the test when not connected, when no sample is bound
     * in mode 0, or when no model or time exists.
     */
    private void showText() {
        if (status) {
            if (!noCode()) {
                if (null == pesticideResiduesModel) {
                    AppContext.showToast("请先校零");
                } else if (TextUtils.isEmpty(check_time.getText())) {
                    AppContext.showToast("请输入反应时间");
                } else {
                    new TestThreadBegin().start();
                    time = Integer.parseInt(check_time.getText().toString());
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // time is decremented on the timer thread; each value is sent to
                            // mHandler as the message's what so the dialog shows the remaining
                            // seconds.
                            time = time - 1;
                            if (time <= 0) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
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
            }
        } else {
            AppContext.showToast("蓝牙连接失败");
        }
    }

    /**
     * Returns true to block a test. In test-result mode 0 at least one board needs a code, in mode
     * 1 nothing is checked, and any other mode blocks silently.
     */
    private boolean noCode() {
        boolean z = false;
        if (AppContext.getLoginUser().getTestResult() == 0) {
            // 检查二维码是否空
            int selectSampleCount = 0;
            for (ClothBoards clothBoards : list) {
                if (clothBoards.getCode() != null) {
                    selectSampleCount++;
                }
            }
            if (selectSampleCount <= 0) {
                AppContext.showToast("请点击扫一扫扫描二维码获取样品");
                z = true;
            }
        } else if (AppContext.getLoginUser().getTestResult() == 1) {
        } else {
            z = true;
        }
        return z;
    }

    /**
     * Handles a list of untested items for the scanned sample. No entries or one entry with item
     * id 0 shows a toast, one valid entry is fetched directly, and several entries let the user
     * choose one in a dialog. The chosen item becomes testItem before the sample request is sent.
     */
    protected BaseAsyncHttpResponseHandler mQueryUnTestLogHandler = new BaseAsyncHttpResponseHandler() {
        public void onSuccess(String result) {
            if (result.equals("")) {
                AppContext.showToastShort("无效二维码信息，请检查");
            } else {
                final List<TestLog> logs = JSONArray.parseArray(result,
                        TestLog.class);

                if (logs != null) {
                    if (logs.size() == 0) {
                        AppContext.showToastShort("样本尚未收样或所有项目都已检测");
                    } else if (logs.size() == 1) {
                        if (logs.get(0).getTestItemId() == 0) {
                            AppContext.showToastShort("样本尚未收样或所有项目都已检测");
                        } else {
                            // 确定检测的项
                            showWaitDialog("正在获取样品信息");
                            NcyFragment.this.testItem = logs.get(0).getTestItem();
                            NetUtil.getWorkOrderWithTestItem(text, logs.get(0)
                                    .getTestItemId(), mQueryLogHandler);
                        }
                    } else {
                        final String[] itemNames = new String[logs.size()];
                        for (int i = 0; i < logs.size(); i++) {
                            itemNames[i] = logs.get(i).getTestItemName();
                        }
                        if (itemNames.length == 0) {
                            AppContext.showToastShort("样品所有检测项目都已检测完成");
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    activity);
                            builder.setTitle("选择未检测项目");
                            builder.setCancelable(true);
                            builder.setItems(itemNames,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int i) {

                                            NcyFragment.this.testItem = logs.get(i)
                                                    .getTestItem();
                                            showWaitDialog("正在获取样品信息");
                                            NetUtil.getWorkOrderWithTestItem(text, logs
                                                    .get(i).getTestItemId(), mQueryLogHandler);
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
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
        }
    };
    /**
     * Binds the fetched work order to the channel in currentIndex. If any channel already holds
     * the same code the scan is rejected. A parse failure or null order shows the same not-found
     * toast.
     */
    protected BaseAsyncHttpResponseHandler mQueryLogHandler = new BaseAsyncHttpResponseHandler() {
        public void onSuccess(String result) {
            hideWaitDialog();
            try {
                WorkOrder wo = JSONObject
                        .parseObject(result, WorkOrder.class);
                if (wo != null) {
                    for (int i = 0; i < list.size(); i++) {
                        if (wo.getCode() != null
                                && wo.getCode().equals(
                                list.get(i).getCode())) {
                            AppContext
                                    .showToast("该样本已扫描");
                            return;
                        }
                    }
                    list.get(currentIndex).setSampleName(wo.getSampleThree());
                    list.get(currentIndex).setCode(wo.getCode());
                    list.get(currentIndex).setCyhCode(
                            wo.getCyhCode());
                    setTestItemInfo();
                    initData();
                } else {
                    AppContext.showToast("未找到样品检测项信息");
                }
            } catch (Exception e) {
                AppContext
                        .showToast("未找到样品检测项信息");
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };

    /**
     * Checks only boards with a code. Any "error" result among them aborts, unless its sample name
     * is the empty string; a null name does not exempt it. Each coded board also needs a label
     * other than empty or "选择". With three coded boards where one has no label, the upload is
     * refused.
     */
    private void upLoadDate() {
        boolean uploadfinished = true;
        int selectSampleCount = 0;
        for (ClothBoards clothBoards : list) {
            // 若此样品为空，则不处理
            if (clothBoards.getCode() == null) {
                continue;
            }
            // 含有异常数据则不上传
            if (!"".equals(clothBoards.getSampleName()) && "error".equals(clothBoards.getQualitative())) {
                AppContext.showToast("列表中含有异常数据无法上传，请检查后再上传！");
                return;
            }
            selectSampleCount++;
            // 判定检测结果
            if (clothBoards.getQualitative() == null
                    || "".equals(clothBoards.getQualitative())
                    || "选择".equals(clothBoards.getQualitative())) {
                uploadfinished = false;
            }
        }
        if (selectSampleCount > 0) {
            if (uploadfinished) {
                showWaitDialog("正在上传检测结果");
                NetUtil.uploadTestResult(list, testItem,
                        mUploadHandler);
            } else {
                AppContext.showToast("项目未检测完成，请选对样品选择定性结果");
                initData();
            }
        } else {
            AppContext.showToast("请点击扫一扫扫描二维码获取样品");
            initData();
        }
    }

    /**
     * On success (code 1) a batch that was already saved locally is deleted from the database,
     * because the server now holds it. The screen then resets through clearData. onFinish hides
     * the dialog again whatever the outcome.
     */
    protected BaseAsyncHttpResponseHandler mUploadHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            Result resultBean = JSONObject.parseObject(result,
                    Result.class);
            if (resultBean.getCode() == 1) {
                AppContext.showToast("上传成功");
                if (localTestResultList.get(currentBatchIndex).getTime() != 0) {
                    // 已上传，删除本地保存的记录
                    TestResultDBManager.getInstance(getActivity()).deleteTestResult("" + localTestResultList.get(currentBatchIndex).getId());
                }
                clearData();
                hideWaitDialog();
            } else {
                AppContext.showToast("上传失败");
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }

        @Override
        public void onFinish() {

            hideWaitDialog();
            super.onFinish();
        }
    };

    /**
     * Decimal comparison that ignores scale, so "0.150" and "0.15" compare equal. Both strings
     * must parse as numbers.
     */
    private int compare(String val1, String val2) {
        return new BigDecimal(val1).compareTo(new BigDecimal(val2));
    }

    /**
     * Keeps the receive log's items marked as checked and takes the first one whose name contains
     * "农残" or "农药" as the field testItem. It then fetches the sample for that item. The assignment
     * inside the second loop sets the field, because the local testItem of the first loop is out
     * of scope there.
     */
    protected BaseAsyncHttpResponseHandler mQueryGetWorkOrderHandler = new BaseAsyncHttpResponseHandler() {
        public void onSuccess(String result) {
            hideWaitDialog();
            if (result == null || "".equals(result)) {
                AppContext.showToastShort("获取样本信息失败");
                return;
            }
            Log.i(getActivity().getPackageName(), "---------->" + result);
            WorkOrder wo = JSONObject
                    .parseObject(result, WorkOrder.class);
            if (wo != null) {
                ReceiveLog receiveLog = wo.getReceiveLog();
                if (receiveLog != null) {
                    List<TestItem> itemList = new ArrayList<>();
                    for (int i = 0; i < receiveLog.getItems().size(); i++) {
                        TestItem testItem = receiveLog.getItems().get(i);
                        if (testItem.getIsCheck()) {
                            itemList.add(receiveLog.getItems().get(i));
                        }
                    }
                    String[] itemNames = new String[itemList.size()];
                    for (int i = 0; i < itemList.size(); i++) {
                        itemNames[i] = itemList.get(i).getItemName();
                        if (itemNames[i].contains("农残") || itemNames[i].contains("农药")) {
                            testItem = itemList.get(i);
                            showWaitDialog("正在获取样品信息");
                            NetUtil.getWorkOrderWithTestItem(text, testItem.getId(), mQueryLogHandler);
                            return;
                        }
                    }
                    if (itemNames == null || itemNames.length == 0) {
                        AppContext.showToastShort("样品尚未收样");
                        return;
                    }
                    AppContext.showToastShort("该样本没有农药残留检测项目");
                } else {
                    AppContext.showToastShort("样品尚未收样");
                }
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };

    /**
     * Runs after a 96-channel sample tap (MHandler case 3). The literal "[ ]" counts as empty;
     * "[]" instead parses to no orders and ends in the "no more samples" toast.
     */
    protected BaseAsyncHttpResponseHandler workOrdersFor5100 = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            if (result == null || "".equals(result) || "[ ]".equals(result)) {
                AppContext.showToastShort("获取样本信息失败");
                return;
            }
            List<WorkOrder> orders = JSONObject
                    .parseArray(result, WorkOrder.class);
            int num = 0;
            int isChecked = 0;
            // num counts positive channels over the whole list; showDXList receives it together
            // with isChecked.
            for (int i = 0; i < list.size(); i++) {
                if ("阳性".equals(list.get(i).getQualitative())) {
                    num++;
                }
            }

            // Runs only when the tapped channel is not positive. Every board must have a result
            // first, and every checked positive channel must already be bound. Checked bound
            // channels are collected, and checked unbound non-positive channels are counted.
            if (!"阳性".equals(list.get(clickIndex).getQualitative())) {
                List<ClothBoards> clothList = new ArrayList<>();
                for (ClothBoards board : list) {
                    if (TextUtils.isEmpty(board.getQualitative())) {
                        AppContext.showToastShort("请先检测样本，再录入样本信息");
                        return;
                    }
                    if (board.isChecked()) {
                        if (!TextUtils.isEmpty(board.getCyhCode())) {
                            clothList.add(board);
                        }
                        if (board.getQualitative().equals("阳性")) {
                            if (TextUtils.isEmpty(board.getCyhCode())) {//阳性必须先录入一个
                                AppContext.showToastShort("请先录入阳性数据");
                                return;
                            }
                        } else {
                            if (TextUtils.isEmpty(board.getCyhCode())) {// 统计未录入样本的非阳性通道
                                isChecked++;
                            }
                        }
                    }
                }

                if (orders.size() > 0) {
                    List<WorkOrder> orderList = new ArrayList<>();
                    orderList.addAll(orders);
                    // Orders whose code is already bound to a channel are removed from the copy,
                    // so only new samples are offered.
                    for (WorkOrder order : orders) {
                        for (int i = 0; i < list.size(); i++) {
                            if (order.getCode().equals(list.get(i).getCode())) {
                                orderList.remove(order);
                                break;
                            }
                        }
                    }
                    if (orderList.size() > 0) {
                        // Only the first remaining order's items are searched for a pesticide
                        // item, that is, one whose name contains "农残" or "农药". An order not
                        // yet received has no receive log and so no items.
                        List<TestItem> itemList = orderList.get(0).getReceiveLog() == null
                                ? new ArrayList<TestItem>() : orderList.get(0).getReceiveLog().getItems();
                        String[] itemNames = new String[itemList.size()];
                        for (int i = 0; i < itemList.size(); i++) {
                            itemNames[i] = itemList.get(i).getItemName();
                            if (itemNames[i].contains("农残") || itemNames[i].contains("农药")) {
                                testItem = itemList.get(i);
                                UiUtil.showDXList(activity, clothList,
                                        num, isChecked, 0x400);
                                return;
                            }
                        }
                        if (itemNames == null || itemNames.length == 0) {
                            AppContext.showToastShort("样品尚未收样");
                            return;
                        }
                        AppContext.showToastShort("该样本没有农药残留检测项目");
                    } else {
                        AppContext.showToastShort("没有更多样品数据，请采样");
                    }
                } else {
                    AppContext.showToastShort("没有更多样品数据，请采样");
                }
            }
        }

        @Override
        public void onFailure(String result) {
            hideWaitDialog();
            AppContext.showToast(R.string.server_err);
        }
    };

    /**
     * Requires a non-null testItem; a null item name shows as blank.
     */
    private void setTestItemInfo() {
        itemName.setText(testItem.getItemName() == null ? "" : testItem
                .getItemName());
    }

    /**
     * Zeroes the device off the UI thread. fit runs first to build or reuse the model, then
     * device_adjust_zero is called. If the fields were empty and no model existed yet, the call
     * throws and the catch shows the stack trace in a dialog.
     */
    private class ZeroThread extends Thread {

        @Override
        public void run() {
            try {
                fit();
                int ret;
                Log.i("com.veltavio", "---------->zero start");

                ret = pesticideResiduesModel.device_adjust_zero();
                // A negative return means zeroing failed, and a dialog says so.
                if (ret < 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            String sOut = "校零失败!";
                            AlertDialog.Builder dialog = new AlertDialog.Builder(
                                    getActivity());
                            dialog.setMessage(sOut);
                            try {
                                dialog.show();
                            } catch (Exception e2) {
                            }

                        }
                    });
                } else {
                    AppContext.showToast("校零成功");
                }
                hideWaitDialog();
            } catch (Exception e) {
                e.printStackTrace();
                MobclickAgent.reportError(getActivity(), e);
                // Any exception, including a failure in fit, is reported and shown as a stack
                // trace in a dialog on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String sOut = "";
                        StackTraceElement[] trace = e.getStackTrace();
                        for (StackTraceElement s : trace) {
                            sOut += "\tat " + s + "\r\n";
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                activity);
                        dialog.setMessage(sOut);
                        try {
                            dialog.show();
                        } catch (Exception e2) {

                        }
                    }
                });
            }
        }

    }

    /**
     * Seconds left in the countdown. showText sets it from check_time, and the timer thread
     * decrements it.
     */
    private int time;

    /**
     * Shows the remaining seconds carried in each message's what field as the wait-dialog text.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            showWaitDialog("反应时间倒计时（" + m.what + "s）");
        }
    };

    /**
     * Rebuilds the device model from the current socket, channel count, control well, threshold
     * and reaction time. If either field is empty only a toast is shown, and any existing model is
     * kept as it is.
     */
    private void fit() {
        if (TextUtils.isEmpty(thresh.getText())) {
            AppContext.showToast("请输入阀值");
        } else if (TextUtils.isEmpty(check_time.getText())) {
            AppContext.showToast("请输入反应时间");
        } else {
            try {
                // The previous model is ended before it is replaced; any failure while ending it
                // is ignored.
                if (null != pesticideResiduesModel) {
                    pesticideResiduesModel.check_end();
                }
            } catch (Exception e) {
            }

            // The model class is chosen by a substring of the displayed device name. A name
            // matching none of the three keeps the old reference after check_end, or null if there
            // was none. The control spinner index is passed plus one, so the first entry gives 1.
            if (deviceType.getText().toString().contains("5100")) {
                pesticideResiduesModel = new MZ5100PesticideResidues(
                        mmSocket, channel_num, ctrl_group_loc
                        .getSelectedIndex() + 1, Integer.parseInt(thresh
                        .getText().toString()), Integer
                        .parseInt(check_time.getText().toString()));
            } else if (deviceType.getText().toString().contains("2200")) {
                pesticideResiduesModel = new MZ2200PesticideResidues(
                        mmSocket, channel_num, ctrl_group_loc
                        .getSelectedIndex() + 1, Integer.parseInt(thresh
                        .getText().toString()), Integer
                        .parseInt(check_time.getText().toString()));
            } else if (deviceType.getText().toString().contains("2800")) {
                pesticideResiduesModel = new MZ2800PesticideResidues(
                        mmSocket, channel_num, ctrl_group_loc
                        .getSelectedIndex() + 1, Integer.parseInt(thresh
                        .getText().toString()), Integer
                        .parseInt(check_time.getText().toString()));
            }
        }
    }

    /**
     * Tells the device to start measuring. showText only starts it after confirming that a model
     * exists.
     */
    private class TestThreadBegin extends Thread {

        @Override
        public void run() {
            int ret = pesticideResiduesModel.device_check_begin();
            if (ret < 0) {
                handler.post(new Runnable() {
                    public void run() {
                        String sOut = "启动检测失败!";
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                activity);
                        dialog.setMessage(sOut);
                        dialog.show();

                    }
                });
            }

        }

    }

    /**
     * Channel tapped in the 96-channel flow. workOrdersFor5100 reads it to decide whether the
     * tapped channel is positive.
     */
    int clickIndex;

    /**
     * Ends the measurement and copies the model's per-channel results into list. The model is
     * ended in the finally block whatever the outcome.
     */
    private class TestThreadEnd extends Thread {

        @Override
        public void run() {
            try {
                int ret = pesticideResiduesModel.device_check_end();
                if (ret < 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            String sOut = "检测失败!";
                            AlertDialog.Builder dialog = new AlertDialog.Builder(
                                    activity);
                            dialog.setMessage(sOut);
                            dialog.show();

                        }
                    });
                    hideWaitDialog();
                    return;
                } else {
                    // Only the results array length is compared with the list; the ratio and
                    // deltaA arrays are indexed by the same channel index.
                    final boolean[] results = pesticideResiduesModel.result_check();
                    final double[] inhibition_ratio = pesticideResiduesModel.get_inhibition_ratio();
                    final double[] deltaA = pesticideResiduesModel.get_deltaA();


                    if (results == null || results.length != list.size()) {
                        handler.post(new Runnable() {
                            public void run() {
                                AppContext.showToast("获取结果失败...");
                            }
                        });

                    } else {
                        for (int i = 0; i < list.size(); i++) {
                            ClothBoards clothBoards = list.get(i);

                            // Concentration keeps two decimals without grouping, and deltaA keeps
                            // three with thousands grouping, so 1234.5 becomes "1,234.500". A
                            // small negative such as -0.001 formats as "-0.00" and is rewritten to
                            // "0.00".
                            String concentration = new DecimalFormat("######0.00").format(inhibition_ratio[i]);
                            String deltaAstr = new DecimalFormat("###,###,##0.000")
                                    .format(deltaA[i]);
                            if ("-0.00".equals(concentration)) {
                                concentration = "0.00";
                            }
                            if ("-0.000".equals(deltaAstr)) {
                                deltaAstr = "0.000";
                            }
                            clothBoards.setConcentration(concentration);
                            clothBoards.setDeltaA(deltaAstr);
                            // A ratio below -20.0 is labelled "error"; for example, -25.3 is an
                            // error, while exactly -20.0 takes the positive or negative label from
                            // results[i].
                            if (Utils.compare(inhibition_ratio[i], -20.0) < 0) {
                                clothBoards.setQualitative("error");
                            } else
                                clothBoards.setQualitative(results[i] ? "阳性" : "阴性");
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                // Mode 0 uploads right away through upLoadDate, mode 1 only
                                // redraws and caches, and any other mode does neither.
                                if (AppContext.getLoginUser().getTestResult() == 0) {
                                    upLoadDate();
                                } else if (AppContext.getLoginUser().getTestResult() == 1) {
                                    initData();
                                }
                            }
                        });
                    }
                }

            } catch (Exception e) {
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
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                activity);
                        dialog.setMessage(sOut);
                        dialog.show();
                    }
                });
            } finally {
                try {
                    pesticideResiduesModel.check_end();
                } catch (Exception e) {
                }
            }
            // This runs after the finally block; the early return taken when device_check_end
            // fails hides the dialog before returning.
            hideWaitDialog();

        }

    }

    /**
     * Device model shared by the zero, door and test threads. It is null until fit builds it, and
     * reset to null on a device change.
     */
    AbsorbanceEnzymeInhibitionModel pesticideResiduesModel;

    /**
     * A new instance is created per tap without a looper argument, so it uses the looper of the
     * tapping UI thread. Message what 1 scans for one channel, 2 sets a channel's label from obj,
     * and 3 runs the 96-channel flow.
     */
    class MHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    currentIndex = msg.arg1;
                    String name;
                    if (channel_num == 96) {
                        name = baseStr[currentIndex % 8] + (currentIndex / 8 + 1);
                    } else {
                        name = "A" + currentIndex;
                    }
                    // Passes the channel label, for example "A3" or "B2", to the scan screen; the
                    // result comes back through the QR broadcast.
                    UiUtil.showCaptureWithBatchNum(activity, name);
                    break;
                case 2:
                    int pos = msg.arg1;
                    list.get(pos).setQualitative(msg.obj.toString());
                    break;
                case 3:
                    clickIndex = msg.arg1;
                    currentIndex = msg.arg1;
                    // Unchecked channels cannot take a sample. A channel that is already bound, or
                    // is positive, goes straight to scanning. Otherwise the server is asked for
                    // open work orders and workOrdersFor5100 continues.
                    if (!list.get(clickIndex).isChecked()) {
                        AppContext.showToastShort("请选择非空通道");
                    } else if (!TextUtils.isEmpty(list.get(clickIndex).getCyhCode())) {
                        UiUtil.showCapture(activity);
                    } else {
                        if ("阳性".equals(list.get(clickIndex).getQualitative())) {
                            UiUtil.showCapture(activity);
                        } else {
                            // 本地没有合适的数据，请求网络扫码查询
                            showWaitDialog("查询样本中，请等待...");
                            NetUtil.getWorkOrdersFor5100(
                                    workOrdersFor5100);
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Opens or closes the 96-channel door off the UI thread after fit. A negative return shows a
     * failure dialog, and an exception shows its stack trace.
     */
    private class ToggleDoorThread extends Thread {

        @Override
        public void run() {
            try {
                fit();
                int ret;
                ret = pesticideResiduesModel.toggle_door();
                if (ret < 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            String sOut = "开关仓失败!";
                            AlertDialog.Builder dialog = new AlertDialog.Builder(
                                    activity);
                            dialog.setMessage(sOut);
                            dialog.show();

                        }
                    });
                }
                hideWaitDialog();
            } catch (Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String sOut = "";
                        StackTraceElement[] trace = e.getStackTrace();
                        for (StackTraceElement s : trace) {
                            sOut += "\tat " + s + "\r\n";
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                activity);
                        dialog.setMessage(sOut);
                        dialog.show();
                    }
                });
            }

        }

    }

    /**
     * Joins the values with a trailing comma, so {1.0, 2.5} becomes "1.0,2.5," and an empty array
     * gives "".
     */
    private String printDoubleData(double[] tmp) {
        String ret = "";
        for (int i = 0; i < tmp.length; i++) {
            ret += String.valueOf(tmp[i]);
            ret += ",";
        }
        return ret;

    }

}
