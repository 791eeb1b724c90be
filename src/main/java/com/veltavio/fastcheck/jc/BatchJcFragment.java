/*
 * Runs a batch detection screen for a board of wells (channel_num, 8) read by a Bluetooth
 * absorbance reader. Scanning a QR code looks up the sample's work order and places it in the
 * tapped well. If no test item is chosen yet, one is picked and its standard curve is fetched into
 * abs and cons. Zeroing calls fit() to build absorbanceModel, and testing then reuses that model
 * on a worker thread to fill each scanned well's absorbance, concentration and verdict. Results
 * are uploaded, or saved as numbered batches in a local database. The in-progress wells, test item
 * and curve are cached in GotyeService so a reopened screen can restore them.
 */
package com.veltavio.fastcheck.jc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.CrashHandler;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.base.Constants;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.bean.TestItemNew;
import com.veltavio.fastcheck.database.testresult.TestResultDBManager;
import com.veltavio.fastcheck.db.LocalTestResult;
import com.veltavio.fastcheck.db.Standard;
import com.veltavio.fastcheck.db.TestResult;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.jc.curvefit.AbsorbanceEndPointModel;
import com.veltavio.fastcheck.jc.curvefit.HuiKang3100EndPointAbsorbance;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothConnectThread;
import com.veltavio.fastcheck.ui.NiceSpinner;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *  类描述：批量检测
*/
public class BatchJcFragment extends BaseFragment {

    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult matches it and calls
     * connectBtDevice again after the user accepts.
     */
    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * 用于记录操作的是列表的第几项
     */
    private int position;

    /**
     * Header label above the concentration column; it is set to "浓度" plus the unit once a curve
     * arrives.
     */
    private TextView tv_con;

    private ListView mlistview;

    /**
     * Footer holding the reset, zero, test, upload, save and delete buttons, so their visibility
     * is switched through this view.
     */
    View footer ;

    private BatchJcAdapter madapter;

    /**
     * One ClothBoards per well, matched by index to the results the reader returns; selecting a
     * batch replaces this list object.
     */
    private List<ClothBoards> list = new ArrayList<>();

    //通道数量
    private int channel_num = 8;

    /**
     * Curve data for the chosen item: its standard list feeds abs and cons, and its max and min
     * thresholds must both be set or fit() refuses to build a model.
     */
    private TestItemNew testItemNew;

    BluetoothAdapter mBluetoothAdapter;

    private BluetoothConnectThread bluetoothConnectThread;

    String defaultMacAddress;

    /**
     * Socket taken from AppContext after the connect thread broadcasts success; closed and cleared
     * in onDestroy.
     */
    private BluetoothSocket mmSocket;

    /**
     * Set to true once a connection broadcast reports a non-zero status; it gates the test button
     * and the one-time reconnect in onResume.
     */
    private boolean status;

    /**
     * Item chosen for the whole batch; null means none is chosen yet, and clear() and reset() set
     * it back to null.
     */
    private TestItem testItem ;

    private Button delete ;
    /**
     * Saved batches loaded from the database, followed by one unsaved batch at the end; indices
     * match batch_group_list and the spinner.
     */
    private List<LocalTestResult> localTestResultList =new ArrayList<>();
    /**
     * Spinner labels, one batch number per entry of localTestResultList, in the same order.
     */
    private List<String> batch_group_list=new ArrayList<>();
    /**
     * Number given to the new unsaved batch: the last stored batch number plus one, or 1 when
     * nothing is stored.
     */
    private int currentBatch=1;
    /**
     * Index of the selected batch in localTestResultList and batch_group_list; upload, delete and
     * save all act on this entry.
     */
    private int currentBatchIndex=0;

    private TextView itemName;
    private TextView testMethod;
    private TextView calMethod;

    private Button saveBtn;
    private Button zero;
    private NiceSpinner ctrl_group_batch;

    /**
     * Reader model built only by fit() when zeroing; the test button checks it is non-null, so a
     * zero must precede the first test.
     */
    AbsorbanceEndPointModel absorbanceModel ;

    /**
     * Handler that fit, ZeroThread and TestThread post toasts and follow-up work to instead of
     * running them on the calling thread.
     */
    private static Handler handler = new Handler();
    /**
     * abs and cons are parallel arrays, with entry i of each taken from standard i, and together
     * they are the points fitted by absorbanceModel.
     */
    private double[] abs;
    private double[] cons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_jc_batch, null);
        initViews(rootView);
        getParams();

        // 读取缓存
        try {
            // The restore runs in one try block. If no standards are cached, testItemNew is null
            // and initStandards throws, so the catch empties list and initData then rebuilds the
            // wells. testItem keeps whatever it was parsed as.
            String cacheJson = GotyeService.getBatchJcCache(activity, "BatchJc" + channel_num);
            list =JSONArray.parseArray(cacheJson, ClothBoards.class);
            testItem = JSONObject.parseObject(GotyeService.getBatchJcTestItemCache(activity, "BatchJc" + channel_num + "testItem"), TestItem.class);
            String standardsJson = GotyeService.getBatchJcStandardsCache(activity, "BatchJcStandards");
            testItemNew = JSONArray.parseObject(standardsJson, new TypeReference<TestItemNew>() {
            });
            initStandards(testItemNew.getStandardList());

            if (testItem!=null){
                setTestItemInfo();
            }

        } catch (Exception e) {
            list=new ArrayList<>();
        }
        // initData must run before initBacths, because initBacths attaches this list to the new
        // batch it creates.
        initData();
        initBacths();

        // 注册监听扫码和蓝牙广播
        IntentFilter intentFilter = new IntentFilter();
        // One receiver handles both scanned codes and Bluetooth connect results; onDestroy
        // unregisters it.
        intentFilter.addAction("com.surridge.fastcheck.qrcode");
        intentFilter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        activity.registerReceiver(mReceiver, intentFilter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Reaches one of three outcomes. With no default device saved, the device list opens. With
     * Bluetooth off, the user is asked to enable it and onActivityResult retries this method.
     * Otherwise a connect thread starts and reports back through the status broadcast. With no
     * adapter at all, nothing happens.
     */
    public void connectBtDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        defaultMacAddress = GotyeService.getDefaultCheckDevice(activity);

        if (defaultMacAddress == null) {
            AppContext.showToast("请设置默认蓝牙检测仪设备");
            UiUtil.showBluetoothCheckDeviceList(activity);
        } else {
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    AppContext.showToast("蓝牙未开启");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    ConnectBTDevice device = new ConnectBTDevice();
                    device.setAddress(defaultMacAddress);
                    bluetoothConnectThread = new BluetoothConnectThread(device);
                    bluetoothConnectThread.start();
                }
            }
        }
    }

    /**
     * Guards the automatic connect in onResume so it is tried once per fragment instance, not on
     * every resume.
     */
    public boolean onces = true;
    @Override
    public void onResume() {
        super.onResume();
        // The old connect thread is stopped before a new connect starts, so two threads never race
        // for the device.
        if (!status && onces) {
            onces = false;
            stopThread();
            connectBtDevice();
        }
    }

    /**
     * Any exception while stopping is ignored; the reference is cleared only when stop and
     * interrupt both return.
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

    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.unregisterReceiver(mReceiver);

        stopThread();
        // The shared socket in AppContext is cleared together with the local one, so other screens
        // do not reuse a closed socket.
        if (mmSocket != null) {
            try {
                mmSocket.close();
                AppContext.setBluetoothSocket(null);
                mmSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Broadcasts the "freshjc" action when this screen is destroyed, for any receiver
        // registered for it.
        Intent intent  = new Intent("com.surridge.fastcheck.freshjc");
        activity.sendBroadcast(intent);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
                // The scanned text is kept in a field, and the reply is handled by
                // mQueryGetWorkOrderHandler, which places the sample in the well saved in
                // currentIndex.
                text = intent.getStringExtra("text");
                showWaitDialog("正在查询样品未检测的项目");
                NetUtil.getWorkOrder(text, mQueryGetWorkOrderHandler);

            }else if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS.equals(intent.getAction())) {

                hideWaitDialog();
                // A missing extra reads as 0, so only a non-zero status counts as connected; on 0
                // the wait dialog is hidden but status stays false.
                int connectStatus = intent.getIntExtra("status", 0);
                if (connectStatus != 0) {
                    AppContext.showToast("蓝牙连接成功");
                    mmSocket = AppContext.getBluetoothSocket();
                    status = true;
                }
            }
        }
    };

    /**
     * The header and footer are added as list view rows, so the action buttons scroll with the
     * wells rather than sitting in the fragment's own layout.
     */
    private void initViews(View view) {
        View header = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_batch_header, null);
        footer = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_batch_footer, null);
        footer.findViewById(R.id.reset).setOnClickListener(this);

        zero = (Button) footer.findViewById(R.id.zero);
        zero.setOnClickListener(this);

        footer.findViewById(R.id.test).setOnClickListener(this);
        footer.findViewById(R.id.upload).setOnClickListener(this);

        tv_con = (TextView) header.findViewById(R.id.tv_con);

        mlistview = (ListView) view.findViewById(R.id.mlistview);
        mlistview.addHeaderView(header);
        mlistview.addFooterView(footer);
        // The adapter gets an MHandler so a well tap (what 1) and a qualitative choice (what 2)
        // come back to this fragment.
        madapter = new BatchJcAdapter(activity,new MHandler());
        madapter.setRemarkLister(new BatchJcAdapter.ShowRemarkLister() {//备注
            @Override
            public void getRemarkLister(ClothBoards bean, int x) {
                // Remembers which well's remark is edited; onActivityResult writes the edited text
                // into that well's memo.
                position = x;
                UiUtil.showEditText(activity, "备注", "");
            }
        });
        mlistview.setAdapter(madapter);
        itemName = (TextView) view.findViewById(R.id.itemName);
        testMethod = (TextView) view.findViewById(R.id.testMethod);
        calMethod = (TextView) view.findViewById(R.id.calMethod);
        saveBtn= (Button) footer.findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(this);
        delete= (Button) footer.findViewById(R.id.delete);
        delete.setOnClickListener(this);
        ctrl_group_batch= (NiceSpinner) view.findViewById(R.id.ctrl_group_batch);
    }

    private void getParams() {
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A list whose size equals channel_num is kept as is and only logged. Any other size is
        // replaced by eight fresh wells named A0 to A7.
        if (list == null) {
            list=new ArrayList<>();
        }

        if (list.size() == channel_num) {
            String str = JSON.toJSONString(list);
            System.out.println("");
            System.out.println("set======" + str);
        } else {
            list.clear();
            for(int i = 0; i < 8; i++){
                ClothBoards cb = new ClothBoards();
                cb.setIndex(i);
                cb.setName("A" +i);
                list.add(cb);
            }
        }
        // 添加批量检测缓存
        if (localTestResultList.size()>0 &&localTestResultList.get(currentBatchIndex).getTime()==0){
            GotyeService.setBatchJcCache(activity, "BatchJc" + channel_num, JSON.toJSONString(list));
            GotyeService.setBatchJcTestItemCache(activity, "BatchJc" + channel_num + "testItem", JSON.toJSONString(testItem));
        }

        madapter.setList(list);
    }

    /**
     * Throws on a null list, which is how onCreateView falls back when no curve is cached.
     */
    private void initStandards(List<Standard> standards){
        abs = new double[standards.size()];
        cons = new double[standards.size()];
        for (int i = 0; i < standards.size(); i++) {
            abs[i] = standards.get(i).getAbs();
            cons[i] = standards.get(i).getCons();
        }
    }

    /**
     * Only the item name and test method labels are filled; calMethod is not written here.
     */
    private void setTestItemInfo(){
        if (testItem!=null) {
            itemName.setText(activity.getResources().getString(R.string.batch_item_name) +" " + (testItem.getItemName() == null ? "" : testItem.getItemName()));
            testMethod.setText(activity.getResources().getString(R.string.batch_test_method) +" " +Constants.getTestMethodName(testItem.getCurveType()));
        }
    }
    private String text;

    /**
     * Starts a blank board: channel_num fresh wells with no codes or results, and no test item.
     * The test method label is left unchanged.
     */
    private void clear() {
        testItem = null;
        list.clear();
        for(int i = 0; i < channel_num; i++){
            ClothBoards cb = new ClothBoards();
            cb.setIndex(i);
            cb.setName("A" +i);
            list.add(cb);
        }
        itemName.setText(activity.getResources().getString(R.string.batch_item_name));
        madapter.setList(list);
    }

    /**
     * Only the sample code and name of each well are cleared; absorbance, concentration,
     * qualitative and memo stay on the boards.
     */
    private void reset() {
        testItem = null;
        for(ClothBoards bean : list){
            bean.setCode(null);
            bean.setSampleName(null);
        }
        itemName.setText(activity.getResources().getString(R.string.batch_item_name));
        testMethod.setText(activity.getResources().getString(R.string.batch_test_method));
        madapter.setList(list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload:
                upLoad();
                break;
            case   R.id.delete:
                // 删除批次
                TestResultDBManager.getInstance(getActivity()).deleteTestResult(localTestResultList.get(currentBatchIndex).getId()+"");

                clear();
                initBacths();

                footer.findViewById(R.id.test).setVisibility(View.VISIBLE);
                zero.setVisibility(View.VISIBLE);
                delete.setVisibility(View.GONE);
                break;
            case R.id.saveBtn:
                saveTestData();
                break;
            case R.id.reset:
                reset();
                break;
            case R.id.zero:
                // fit() shows its own toast when a precondition fails; when it returns true it has
                // just assigned absorbanceModel before zeroing runs on a ZeroThread.
                if(fit()) {
                    if (absorbanceModel!=null){
                        showWaitDialog("正在校零，请稍候...");
                        new ZeroThread().start();
                    }else {
                        AppContext.showToast("请先扫码获取检测项后再操作校零");
                    }
                }
                break;
            case R.id.test:
                // Testing needs both a reported Bluetooth connection and a model from an earlier
                // zero.
                if (status){
                    if (absorbanceModel!=null){
                        showWaitDialog("正在检测，请稍候...");
                        new TestThread().start();
                    }else {
                        AppContext.showToast("请先扫码获取检测项后再操作检测");
                    }
                }else {
                    AppContext.showToast("蓝牙连接失败");
                }
                break;

        }
    }

    /**
     * Only wells with a sample code are checked. Each must have a qualitative value that is not
     * empty, null or the placeholder "选择". For example, with three scanned wells where one still
     * shows "选择", isFinished turns false and nothing is sent. Otherwise the whole list goes up
     * with testItem.
     */
    private void upLoad(){
        boolean isFinished = true;//结果是否已经检测完成
        int selectSampleCount = 0;//选中样品的数量
        for (ClothBoards clothBoards : list) {
            if (clothBoards.getCode() != null) {
                selectSampleCount++;
                if (clothBoards.getQualitative()==null || "".equals(clothBoards.getQualitative()) || "选择".equals(clothBoards.getQualitative())){
                    isFinished = false;
                }
            }
        }
        if (selectSampleCount > 0) {
            if (isFinished) {
                showWaitDialog("正在上传检测结果");
                NetUtil.uploadTestResult(list, testItem, mUploadHandler);
            } else {
                AppContext.showToast("项目未检测完成，请选对样品选择定性结果");
                initData();
            }
        } else {
            AppContext.showToast("请点击扫一扫扫描二维码获取样品");
            initData();
        }
    }

 //查询样本的项目
    protected BaseAsyncHttpResponseHandler mQueryGetWorkOrderHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();

            // A null or empty reply counts as a lookup failure.
            if (result != null && !"".equals(result)) {

                Log.i(getActivity().getPackageName(), "-----itemList-->" + result);
                Log.i(getActivity().getPackageName(), "-----testItem-->" + JSON.toJSONString(testItem));

                WorkOrder wo = JSONObject.parseObject(result, WorkOrder.class);

                if (wo!=null) {
                    for (int i = 0; i < list.size(); i++){
                        // The same sample code cannot occupy two wells; a repeat scan is rejected
                        // before any well changes.
                        if (wo.getCode()!=null && wo.getCode().equals(list.get(i).getCode())){
                            AppContext.showToast("该样本已扫描");
                            return;
                        }
                    }
                    ReceiveLog receiveLog = wo.getReceiveLog();
                    List<TestItem> itemList = new ArrayList<>();
                    boolean flag = false;
                    // The loop stops at the first item whose name matches the chosen testItem.
                    // Until then it collects checked items whose names contain neither pesticide
                    // keyword, so those items are never offered here.
                    for (int i = 0; i < receiveLog.getItems().size(); i++) {
                        TestItem item = receiveLog.getItems().get(i);
                        if (testItem!=null && testItem.getItemName().equals(item.getItemName())){
                            flag = true;
                            break;
                        }
                        if ((item.getIsCheck())&& !(item.getItemName().contains("农药"))&&!(item.getItemName().contains("有机磷和氨基甲酸酯"))) {
                            itemList.add(item);
                        }
                    }

                    // Once an item is chosen for the batch, a sample is accepted only if its work
                    // order includes that same item. It is then written into the tapped well and
                    // no new curve is fetched.
                    if (testItem!=null) {
                        if (!flag) {
                            AppContext.showToastShort("添加样本信息失败，该样品没有检测项目："+testItem.getItemName());
                        }else {
                            list.get(currentIndex).setSampleName(wo.getSampleName());
                            list.get(currentIndex).setCode(wo.getCode());
                            list.get(currentIndex).setCyhCode(wo.getCyhCode());
                            madapter.setList(list);
                        }

                        setTestItemInfo();
                        return;
                    }

                    String[] itemNames = new String[itemList.size()];
                    for (int i = 0; i < itemList.size(); i++) {
                        itemNames[i] = itemList.get(i).getItemName();
                    }

                    // No eligible item means the sample has not been received for testing, and no
                    // well is changed.
                    if (itemNames.length==0){
                        AppContext.showToastShort("样品尚未收样");
                        return;
                    }

                    // The sample is placed in the tapped well before its item is chosen, so the
                    // well stays filled even if the item dialog is dismissed.
                    list.get(currentIndex).setSampleName(wo.getSampleName());
                    list.get(currentIndex).setCode(wo.getCode());
                    list.get(currentIndex).setCyhCode(wo.getCyhCode());
                    madapter.setList(list);

                    // A single eligible item is chosen automatically and its curve requested; with
                    // more than one, a dialog lets the user pick.
                    if (itemNames.length == 1&&!itemNames[0].contains("农药")) {

                        testItem = itemList.get(0);
                        showWaitDialog("正在获取曲线信息，请稍后...");
                        NetUtil.getTestItem(testItem.getId(),wo.getSampleThreeCode(), getTestStandardHandler);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("选择检测项目");
                        builder.setCancelable(true);
                        builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                testItem = itemList.get(which);
                                if (testItem.getItemName().contains("农药")) {
                                    AppContext.showToastShort("请前往农残专用检测页面进行检测");
                                } else {
                                    showWaitDialog("正在获取曲线信息，请稍后...");
                                    NetUtil.getTestItem(testItem.getId(),wo.getSampleThreeCode(), getTestStandardHandler);
                                }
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
        public void onFailure(String result) {
            hideWaitDialog();
            AppContext.showToast(R.string.server_err);
        }

    };

    protected BaseAsyncHttpResponseHandler mUploadHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            Result resultBean = JSONObject.parseObject(result, Result.class);
            // Only a result code of 1 counts as success; any other code just hides the dialog and
            // leaves the board as it was.
            if (resultBean.getCode() == 1) {
                AppContext.showToast("上传成功");
                // 删除已上传的批次结果
                if (localTestResultList.get(currentBatchIndex).getTime()!=0){
                    TestResultDBManager.getInstance(getActivity()).deleteTestResult(localTestResultList.get(currentBatchIndex).getId()+"");
                }

                clear();
                initBacths();
                hideWaitDialog();
                footer.findViewById(R.id.test).setVisibility(View.VISIBLE);
                zero.setVisibility(View.VISIBLE);
                delete.setVisibility(View.GONE);
            }

        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }

    };

    protected BaseAsyncHttpResponseHandler getTestStandardHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            // The first and last character of the response are dropped before parsing, so a single
            // object wrapped in one outer pair, such as "[{...}]", parses as one TestItemNew, and is
            // cached so, as onCreateView reads it back.
            testItemNew = JSONArray.parseObject(result.substring(1, result.length() - 1),
                    new TypeReference<TestItemNew>() { });

            //添加缓存
            GotyeService.setBatchJcStandardsCache(activity, "BatchJcStandards", result.substring(1, result.length() - 1));
            // The unit comes from the curve just parsed, so the concentration header matches the
            // chosen item.
            tv_con.setText("浓度" + testItemNew.getUnit());
            setTestItemInfo();

            // Refreshes abs and cons from the new curve; the model only picks them up at the next
            // fit() during zeroing.
            initStandards(testItemNew.getStandardList());
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };
    /**
     * Rebuilds the batch spinner from the database and appends a new unsaved batch that shares the
     * current well list.
     */
    private void initBacths(){
        localTestResultList.clear();
        batch_group_list.clear();
        List<LocalTestResult> resultList = TestResultDBManager.getInstance(getActivity()).getTestResultList(0, 1);
        if (resultList!=null&&resultList.size()>0){
            localTestResultList.addAll(resultList);
            // The next batch number follows the last stored entry: if the stored batches end with
            // number 7, the new batch is number 8.
            currentBatch = localTestResultList.get(localTestResultList.size()-1).getBatchNo()+1;
            for (int i=0;i<resultList.size();i++){
                batch_group_list.add(resultList.get(i).getBatchNo()+"");
            }
        }else {
            currentBatch=1;
        }
        // 当前检测的批次
        LocalTestResult result = new LocalTestResult();
        result.setBatchNo(currentBatch);
        result.setClothBoardsList(list);
        result.setDeviceIndex(0);
        result.setFlag(1);
        localTestResultList.add(result);
        batch_group_list.add(result.getBatchNo()+"");
        ctrl_group_batch.attachDataSource(batch_group_list);
        // The new unsaved batch, always last, is selected.
        currentBatchIndex = batch_group_list.size()-1;
        ctrl_group_batch.setSelectedIndex(currentBatchIndex);
        ctrl_group_batch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // A new list holding the selected batch's board objects; edits to the boards still
                // reach the stored batch through those shared objects.
                list = new ArrayList<>();
                list.addAll(localTestResultList.get(position).getClothBoardsList());
                // A batch counts as already tested when any board has a concentration. In
                // that case testing and zeroing are hidden, delete is shown, and the stored test
                // item is restored. Otherwise the test item is cleared.
                if (hasConcentration()) {
                    footer.findViewById(R.id.test).setVisibility(View.GONE);
                    zero.setVisibility(View.GONE);
                    delete.setVisibility(View.VISIBLE);
                    Log.i("com.veltavio", "------onItemSelected-->");
                    testItem = JSON.parseObject(localTestResultList.get(position).getTestItem(), new TypeReference<TestItem>() {
                    });
                }else {
                    testItem = null;
                    footer.findViewById(R.id.test).setVisibility(View.VISIBLE);
                    zero.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.GONE);
                }
                // initData keeps the batch's boards when there are channel_num of them, and caches
                // them only if this batch is unsaved.
                currentBatchIndex = position;
                setTestItemInfo();
                initData();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * True when at least one well has a non-empty concentration; an untested board returns false.
     */
    private boolean hasConcentration() {
        for (ClothBoards cb : list) {
            if (!TextUtils.isEmpty(cb.getConcentration())) {
                return true;
            }
        }
        return false;
    }

    private void saveTestData() {
        if (!hasConcentration()){
            AppContext.showToastShort("没有检测数据，请先检测！");
        }else {
            showWaitDialog("正在保存数据");
            long time = System.currentTimeMillis();
            // A batch with time 0 is inserted with the current time; one already stored is updated
            // in place under its existing id.
            LocalTestResult result = localTestResultList.get(currentBatchIndex);
            result.setClothBoardsList(list);
            result.setClothBoardsListStr(JSON.toJSONString(list));
            result.setTestItem(JSON.toJSONString(testItem));
            if (result.getTime()==0) {
                result.setTime(time);
                TestResultDBManager.getInstance(getActivity()).saveTestResult(result);
            }else {
                TestResultDBManager.getInstance(getActivity()).updateTestResult(result);
            }
            hideWaitDialog();
            AppContext.showToastShort("本地保存成功");

            // 清除缓存
            GotyeService.setBatchJcCache(activity, "BatchJc" + channel_num, "");
            GotyeService.setBatchJcTestItemCache(activity, "BatchJc" + channel_num + "testItem", "");

            // After saving, a fresh board and a new unsaved batch are prepared and the buttons
            // return to the testing state.
            clear();
            initBacths();
            footer.findViewById(R.id.test).setVisibility(View.VISIBLE);
            zero.setVisibility(View.VISIBLE);
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so a refused Bluetooth prompt simply leaves the screen
        // disconnected.
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    connectBtDevice();
                    break;
                case UiUtil.REQUEST_EDIT_TEXT: // 编辑检测项备注信息
                    String value = data.getStringExtra("value");//备注
                    // position is the well stored by the remark listener when the editor opened.
                    list.get(position).setMemo(value);
                    madapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Well tapped for scanning; the work order reply writes its sample into this index.
     */
    private int currentIndex;//记录当前是点击的哪个检测孔
    /**
     * what 1 opens the scanner labelled with the well name, such as "A3" for arg1 3, and the scan
     * comes back as the qrcode broadcast. what 2 stores the chosen qualitative text for well arg1.
     */
    class MHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                currentIndex = msg.arg1;
                UiUtil.showCaptureWithBatchNum(activity,"A"+currentIndex);
            }else if (msg.what == 2){//定性结果
                int pos = msg.arg1;
                list.get(pos).setQualitative(msg.obj.toString());
            }
        }
    }

/**
 * Checks in order for an item, a curve, a socket and both thresholds, posting a toast and
 * returning false at the first one missing. Only then does it build the model on the socket with
 * the item's filter channel, fit abs against cons using the item's calc type, and set the high and
 * low limits.
 */
private boolean fit(){
    if (testItem == null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppContext.showToast("请扫描样品编码并选择检测项目");
            }
        });
        return false;
    }

    if(cons == null || cons.length == 0){
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppContext.showToast("未配置标准曲线");
            }
        });
        return false;
    }

    if(mmSocket == null){
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppContext.showToast("请先连接蓝牙设备");
            }
        });
        return false;
    }
    if (TextUtils.isEmpty(testItemNew.getMax())||TextUtils.isEmpty(testItemNew.getMin())){
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppContext.showToast("未设置阈值，无法定性检测，请联系技术支持设置曲线阈值");
            }
        });
        return false;
    }
    absorbanceModel = new HuiKang3100EndPointAbsorbance(mmSocket,testItem.getFilterChannel());
    absorbanceModel.fit(testItem.getCalcType(), abs, cons);
    ((HuiKang3100EndPointAbsorbance)absorbanceModel).setLimitHigh(testItemNew.getMax());
    ((HuiKang3100EndPointAbsorbance)absorbanceModel).setLimitLow(testItemNew.getMin());

    return true;
}

    /**
     * The title bar's right button opens the device list so a different default reader can be
     * chosen.
     */
    @Override
    public void onRightBtnClick(View v) {
        super.onRightBtnClick(v);
        UiUtil.showBluetoothCheckDeviceList(activity);
    }

    private class ZeroThread extends Thread{

        @Override
        public void run() {
            // A return of -1 from the device means zeroing failed; any other value is reported as
            // success.
            if(absorbanceModel.device_adjust_zero() == -1){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.showToast("校零失败");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.showToast("校零成功");
                    }
                });
            }
            hideWaitDialog();
        }
    }

    private class TestThread extends Thread{

        @Override
        public void run() {
            try {
                // Results must match the wells one to one by index; a null or mismatched list is
                // written to the crash log and no well is changed.
                final List<TestResult> results = absorbanceModel.result_check();
                if(results == null || results.size() != list.size()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CrashHandler.getInstance().saveCrashInfo2File(results == null ? "" : JSON.toJSONString(results));//保存返回结果，便于调试时分析问题
                            AppContext.showToast("获取结果失败...");
                        }
                    });
                }else {

                    for (int i = 0; i < list.size(); i++) {
                        ClothBoards clothBoards = list.get(i);
                        // Only wells with a sample code receive values; empty wells keep whatever
                        // they had.
                        if (clothBoards.getCode() != null) {
                            // Rounds to four decimals with thousands separators, for example
                            // 1234.567891 becomes "1,234.5679".
                            DecimalFormat format = new DecimalFormat("###,###,###.####");
                            clothBoards.setAbsorbance(format.format(results.get(i).getAbs()));
                            clothBoards.setConcentration(format.format(results.get(i).getCons()));
                            // Codes 0, 1 and 2 map to negative, positive and suspected positive;
                            // any other code leaves the well's previous verdict.
                            switch (results.get(i).getQualitative()) {
                                case 0:
                                    clothBoards.setQualitative("阴性");
                                    break;
                                case 1:
                                    clothBoards.setQualitative("阳性");
                                    break;
                                case 2:
                                    clothBoards.setQualitative("疑似阳性");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The login user's testResult setting decides the next step: 0 uploads
                            // at once, 1 only refreshes the board, and other values do nothing.
                            if (AppContext.getLoginUser().getTestResult()==0){
                                upLoad();
                            }else if (AppContext.getLoginUser().getTestResult()==1){
                                initData();
                            }
                        }
                    });
                }
                hideWaitDialog();
                // The reader session is ended on both the success and failure paths.
                absorbanceModel.check_end();
            }catch (Exception e){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.showToast("检测异常，请查看错误日志。");
                    }
                });
                hideWaitDialog();
                absorbanceModel.check_end();
                CrashHandler.getInstance().saveCrashInfo2File(e);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // If the first well has no verdict, the cached curve is blanked so a reopened screen does
        // not restore it.
        if (TextUtils.isEmpty(list.get(0).getQualitative())) {
            // 清除缓存
            GotyeService.setBatchJcStandardsCache(activity, "BatchJcStandards", "");
        }
        return super.onBackPressed();
    }
}
