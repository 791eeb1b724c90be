/*
 * Runs a batch absorbance test over a fixed set of eight sample rows: it loads test items from the
 * local database, picks a standard curve and talks to a Bluetooth detector through a curve-fitting
 * model. Scan broadcasts look up the work order for the row chosen in the list, and fill in that
 * row's sample name and code. Zeroing fits the model and runs a zero adjustment on a worker
 * thread. Testing reuses the fitted model to read all channels at once and writes the formatted
 * results back to the rows. The rows, the current test item and the standard points are cached
 * under keys built from channel_num, so they survive a restart until reset or a successful upload
 * clears them.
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.CrashHandler;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.base.Constants;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.database.Item;
import com.veltavio.fastcheck.database.ItemPoint;
import com.veltavio.fastcheck.db.Standard;
import com.veltavio.fastcheck.db.TestResult;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.jc.curvefit.AbsorbanceEndPointModel;
import com.veltavio.fastcheck.jc.curvefit.HuiKang3100EndPointAbsorbance;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothConnectThread;
import com.veltavio.fastcheck.technicalsupport.func.FnDatabase;
import com.veltavio.fastcheck.ui.NiceSpinner;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.MyLog;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 批量检测 （单模交互）
 * 
 */
public class StandaloneBatchJcFragment extends BaseFragment {

    /*-----------控件-------------*/
    private ListView mlistview; // 列表
    private BatchJcAdapter madapter; // 适配器
    private TextView itemName; // 项目名
    private TextView testMethod; // 检测方法
    private TextView calMethod; // 计算方法
    private NiceSpinner itemType; // 检测项目
    private TextView tv_con;

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set to true only by a nonzero BLUETOOTH_CONNECT_STATUS broadcast in mReceiver; onResume,
     * fit() and the test button read it to decide whether to connect again or allow a test.
     */
    private boolean status;
    private BluetoothSocket mmSocket;
    /**
     * Row position saved by the scan message (what == 1) so that mQueryLogHandler later writes the
     * scanned sample's name and code into that same row.
     */
    private int currentIndex;

    /*------------基本信息------------*/
    private List<ClothBoards> list = new ArrayList<ClothBoards>(); // 样品信息
    // 检测项目属性：波长，测试方法，包括修正
    private TestItem testItem;
    // 标准曲线点
    private double[] abs;
    /**
     * Concentrations in the same order as abs, filled together by initStandards; a null or
     * zero-length array makes fit() refuse to build a model.
     */
    private double[] cons;
    // 自适应模块：方法分发
    AbsorbanceEndPointModel absorbanceModel;
    /**
     * Used only in cache keys, giving "testBatchJc8" and "testBatchJc8testItem"; initData compares
     * the row count against it.
     */
    private int channel_num = 8;

    /*------------辅助变量---------*/
    private static Handler handler = new Handler();
    /**
     * Last code received from the scan broadcast, reused when a work order query is made again
     * after an item is chosen.
     */
    private String text;
    String defaultMacAddress;

    List<TestItem> itemList = new ArrayList<TestItem>();
    List<String> itemNamesList = new ArrayList<String>();

    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * Set only when a spinner item is picked, and used only in the per-row log line of TestThread;
     * a filter channel outside the four cases leaves the previous value in place.
     */
    private String waveLength;

    /**
     * loaditems must run before initViews, because initViews attaches itemNamesList to the spinner
     * and may default testItem to the first loaded item. Cached rows, the cached item and the
     * cached standards are then restored, and any exception in that block falls back to an empty
     * row list. initData then rebuilds the rows and writes them back. The receiver registered here
     * is unregistered in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_standalone_jc_batch, null);
        loaditems();
        initViews(rootView);
        getParams();
        try {
            String cacheJson = GotyeService.getBatchJcCache(activity, "testBatchJc" + channel_num);
            list = JSONArray.parseArray(cacheJson, ClothBoards.class);

            // A cached item replaces the default chosen in initViews; setTestItemInfo runs only
            // when the result is non-null.
            testItem = JSONObject.parseObject(
                        GotyeService.getBatchJcTestItemCache(activity, "testBatchJc" + channel_num + "testItem"),
                        TestItem.class);

            String standardsJson = GotyeService.getBatchJcStandardsCache(activity, "testBatchJcStandards");
            initStandards(JSONArray.parseArray(standardsJson, Standard.class));

            if (testItem != null) {
                setTestItemInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<ClothBoards>();
        }
        initData();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.surridge.fastcheck.qrcode");
        intentFilter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        // Both the scan result and the Bluetooth connect result arrive through this single
        // receiver.
        activity.registerReceiver(mReceiver, intentFilter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Three outcomes. With no default device saved, the user is sent to the device list. With the
     * adapter turned off, the system enable request is started. Otherwise a BluetoothConnectThread
     * is started and the method returns at once, so mmSocket and status are only set later, when
     * mReceiver gets the connect broadcast. With a saved address and no adapter, nothing happens.
     */
    public void connectBtDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        defaultMacAddress = GotyeService.getDefaultCheckDevice(activity);
        if (defaultMacAddress == null) {
            AppContext.showToast("请设置默认蓝牙检测仪设备");
            UiUtil.showBluetoothCheckDeviceList(activity);
        } else if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {// 如果蓝牙服务不可用即蓝牙开关处于关闭状态
                AppContext.showToast("蓝牙未开启");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);// 请求开启蓝牙设备
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                ConnectBTDevice device = new ConnectBTDevice();
                device.setAddress(defaultMacAddress);
                BluetoothConnectThread thread = new BluetoothConnectThread(device);
                thread.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects on every resume until a successful connect broadcast has set status.
        if (!status) {
            connectBtDevice();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);
        // The socket comes from AppContext in mReceiver, and this fragment closes it when it is
        // destroyed.
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Messages come from BatchJcAdapter. With what == 1, arg1 is the row that starts the QR scan.
     * With what == 2, arg1 is the row and obj holds the chosen qualitative text, which upload
     * later checks.
     */
    class MHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // 扫一扫
            if (msg.what == 1) {
                currentIndex = msg.arg1;
                UiUtil.showCapture(activity);
            } else if (msg.what == 2) {
                // 选择定性结果
                int pos = msg.arg1;
                list.get(pos).setQualitative(msg.obj.toString());
            }

        }

    }

    /**
     * 初始化相关控件
     */
    private void initViews(View view) {
        // The header holds tv_con, and the footer holds the reset, zero, test and upload buttons
        // that go to onClick.
        View header = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_batch_header, null);
        View footer = LayoutInflater.from(activity).inflate(R.layout.fragment_jc_batch_footer, null);

        footer.findViewById(R.id.reset).setOnClickListener(this);
        footer.findViewById(R.id.zero).setOnClickListener(this);
        footer.findViewById(R.id.test).setOnClickListener(this);
        footer.findViewById(R.id.upload).setOnClickListener(this);

        mlistview = (ListView) view.findViewById(R.id.mlistview);
        mlistview.addHeaderView(header);
        mlistview.addFooterView(footer);
        madapter = new BatchJcAdapter(activity, new MHandler());
        mlistview.setAdapter(madapter);
        itemName = (TextView) view.findViewById(R.id.itemName);
        testMethod = (TextView) view.findViewById(R.id.testMethod);
        calMethod = (TextView) view.findViewById(R.id.calMethod);
        tv_con = (TextView) header.findViewById(R.id.tv_con);

        itemType = (NiceSpinner) view.findViewById(R.id.itemType);

        itemType.attachDataSource(itemNamesList);

        // When nothing is selected yet, the first database item becomes the default, so fit() has
        // an item even before the user touches the spinner.
        if(testItem==null && !itemList.isEmpty()){
            testItem = itemList.get(0);
            tv_con.setText("浓度"+testItem.getUnit());
        }

        itemType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes itemList directly, which holds because itemNamesList and
                // itemList are filled in the same order in both loaditems and the work order
                // handler.
                testItem = itemList.get(position);
                // 滤光通道对应的波长
                switch (testItem.getFilterChannel()){
                    case 1:
                        waveLength = "425";
                        break;
                    case 3:
                        waveLength = "520";
                        break;
                    case 4:
                        waveLength = "550";
                        break;
                    case 6:
                        waveLength = "630";
                        break;

                }
                tv_con.setText("浓度"+testItem.getUnit());
                // Each selection rebuilds the standard points from the item's stored curve and
                // overwrites the standards cache.
                getStandards();    // 获取标准点
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 获取标准点
     */
    private void getStandards() {
        // itemCode holds the item's points as a JSON array of arrays, copied from Item.getPoints
        // in loaditems, not a code string.
        if (!TextUtils.isEmpty(testItem.getItemCode())) {
            Log.i(getActivity().getPackageName(), "----test----->" + testItem.getItemCode());
            String temp = testItem.getItemCode();
            List<Standard> standards = new ArrayList<>();
            try {
                org.json.JSONArray arrays = new org.json.JSONArray(temp);
                for (int i = 0; i < arrays.length(); i++) {
                    org.json.JSONArray array = arrays.getJSONArray(i);
                    // Each inner array becomes one point; its getCct value is stored as the
                    // concentration, narrowed to float by setCons.
                    ItemPoint point = new ItemPoint(array);
                    Standard standard = new Standard();
                    standard.setAbs(point.getAbs());
                    standard.setCons((float) point.getCct());
                    standards.add(standard);
                }
            } catch (JSONException e) {
                // On a parse error, the points read before the failure are still cached and loaded
                // below, so the curve may be partial or empty.
                e.printStackTrace();
            }
            GotyeService.setBatchJcStandardsCache(activity, "testBatchJcStandards",
                    JSON.toJSONString(standards));
            initStandards(standards);

        } else {
            // 提示标准曲线不正确
            AppContext.showToast("未设置曲线坐标，请先添加坐标");
        }
    }

    /**
     * 获取参数
     */
    private void getParams() {

    }

    /**
     * 测试数据
     */
    private void initData() {
        // The list can be null here when the cached JSON held no rows.
        if (list == null) {
            list = new ArrayList<ClothBoards>();
        }
        // A full set of cached rows is kept as is. Any other count is replaced by eight fresh
        // rows, indexed 1 to 8 and named A1 to A8.
        if (list.size() == channel_num) {
            String str = JSON.toJSONString(list);
          System.out.println("");
            System.out.println("set======" + str);
        } else {
            list.clear();
            for (int i = 1; i < 9; i++) {
                ClothBoards cb = new ClothBoards();
                cb.setIndex(i);
                cb.setName("A" + i);
                list.add(cb);
            }
        }
        // Runs after every restore and after each test, so the cache always holds the latest rows
        // and the current test item.
        GotyeService.setBatchJcCache(activity, "testBatchJc" + channel_num, JSON.toJSONString(list));
         GotyeService.setBatchJcTestItemCache(activity, "testBatchJc" + channel_num + "testItem",
         JSON.toJSONString(testItem));
        madapter.setList(list);

    }

    /**
     * 加载项目
     */
    private void loaditems() {

        // The result is cast straight to ArrayList<Item>; each Item gives one spinner name and one
        // TestItem at the same position.
        Object temp = new FnDatabase().getAll(this.getActivity(), Item.class);
        ArrayList<Item> objs = (ArrayList<Item>) temp;

        for (int i = 0; i < objs.size(); i++) {
            TestItem item = new TestItem();
            item.setItemName(objs.get(i).getName());
            item.setItemCode(objs.get(i).getPoints());
            // The stored method is shifted by one to get calcType, which fit() passes to the
            // model; a stored 0 becomes calcType 1.
            item.setCalcType(objs.get(i).getMethod() + 1);
            item.setUnit(objs.get(i).getUnit());

            // 波长对应的滤光通道
            switch (objs.get(i).getWavelength()) {
                case 425:
                    item.setFilterChannel(1);
                    break;
                case 520:
                    item.setFilterChannel(3);
                    break;
                case 550:
                    item.setFilterChannel(4);
                    break;
                case 630:
                    item.setFilterChannel(6);
                    break;
            }
            itemNamesList.add(objs.get(i).getName());
            itemList.add(item);
        }

    }

    /**
     * 获取标准点
     */
    protected BaseAsyncHttpResponseHandler getTestStandardHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();

            Log.i(getActivity().getPackageName(), "-----获取曲线信息-->" + result);
            List<Standard> standards = JSONArray.parseArray(result, Standard.class);

            GotyeService.setBatchJcStandardsCache(activity, "testBatchJcStandards",
                    JSON.toJSONString(standards));
            initStandards(standards);
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();

        }

    };
    /**
     * Runs after a scan when no item was chosen. It keeps only the work order's items whose
     * isCheck is true and rebuilds the spinner from them. With none, it only shows a message. With
     * exactly one, it selects that item at once. With several, it asks the user to pick one. The
     * chosen item then triggers both a standard-curve request and a per-item work order query for
     * the scanned code.
     */
    protected BaseAsyncHttpResponseHandler mQueryGetWorkOrderHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            if (result != null && !"".equals(result)) {
               WorkOrder wo = JSONObject.parseObject(result, WorkOrder.class);
                if (wo != null) {
                    ReceiveLog receiveLog = wo.getReceiveLog();
                    // itemList is replaced with a new list, while itemNamesList is cleared in
                    // place and attached to the spinner again, so the spinner positions keep
                    // lining up with itemList.
                    itemList = new ArrayList<>();
                    itemNamesList.clear();
                    for (int i = 0; i < receiveLog.getItems().size(); i++) {
                        TestItem testItem = receiveLog.getItems().get(i);
                        if (testItem.getIsCheck()) {
                            itemList.add(receiveLog.getItems().get(i));
                        }
                    }
                    String[] itemNames = new String[itemList.size()];
                    for (int i = 0; i < itemList.size(); i++) {
                        itemNames[i] = itemList.get(i).getItemName();
                        itemNamesList.add(itemList.get(i).getItemName());
                    }
                    itemType.attachDataSource(itemNamesList);
                    if (itemNames.length == 0) {
                        AppContext.showToastShort("样品尚未收样");
                    } else if (itemNames.length == 1) {
                        testItem = itemList.get(0);
                        NetUtil.getTestStandard(testItem.getId(), getTestStandardHandler);
                        NetUtil.getWorkOrderWithTestItem(text, testItem.getId(), mQueryLogHandler);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("选择检测项目");
                        builder.setCancelable(true);
                        builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                testItem = itemList.get(i);
                                NetUtil.getTestStandard(testItem.getId(), getTestStandardHandler);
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
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };
    /**
     * Fills the row saved in currentIndex with the work order's sample name and code; that code is
     * what upload later counts as a selected sample.
     */
    protected BaseAsyncHttpResponseHandler mQueryLogHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            hideWaitDialog();

            Log.i("", "-----不造是啥-->" + result);
            WorkOrder wo = JSONObject.parseObject(result, WorkOrder.class);
            if (wo != null) {
                list.get(currentIndex).setSampleName(wo.getSampleName());
                list.get(currentIndex).setCode(wo.getCode());
                madapter.setList(list);
                setTestItemInfo();

            } else {
                AppContext.showToast("未找到样品检测项信息");
            }

        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();
        }
    };

    /**
     * 初始化标准点
     */
    private void initStandards(List<Standard> standards) {
        // Builds the two arrays at the same length and keeps the point order; for example, points
        // (0.1, 5.0) and (0.3, 15.0) give abs {0.1, 0.3} and cons {5.0, 15.0}.
        abs = new double[standards.size()];
        cons = new double[standards.size()];
        for (int i = 0; i < standards.size(); i++) {
            abs[i] = standards.get(i).getAbs();
            cons[i] = standards.get(i).getCons();
        }
    }

    /**
     * 设置检测项目信息
     */
    private void setTestItemInfo() {
        // Shows the configured label followed by the method name that Constants maps from the
        // item's curve type.
        testMethod.setText(activity.getResources().getString(R.string.batch_test_method) + " "
                + Constants.getTestMethodName(testItem.getCurveType()));
    }

    /**
     * 重置
     */
    private void reset() {
        // Clears the measured values and the sample name, but keeps each row's code and
        // qualitative choice.
        for (ClothBoards bean : list) {
            bean.setAbsorbance(null);
            bean.setConcentration(null);
            bean.setSampleName(null);
        }
        // Empties all three cache keys, so the next onCreateView finds no cached rows and no
        // cached test item.
        GotyeService.setBatchJcCache(activity, "testBatchJc" + channel_num, "");
        GotyeService.setBatchJcTestItemCache(activity, "testBatchJc" + channel_num
                + "testItem", "");
        GotyeService.setBatchJcStandardsCache(activity, "testBatchJcStandards", "");
        Log.i(getActivity().getPackageName(), "----->reset");
        itemName.setText(activity.getResources().getString(R.string.batch_item_name));

        madapter.setList(list);
    }

    /**
     * 校零线程
     */
    private class ZeroThread extends Thread {

        @Override
        public void run() {
            // device_adjust_zero returns -1 on failure; the result message is posted to the main
            // thread because this runs on a worker thread.
            if (absorbanceModel.device_adjust_zero() == -1) {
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

    /**
     * 检测线程
     */
    private class TestThread extends Thread {

        @Override
        public void run() {
            try {
                Log.i(getActivity().getPackageName(), "------start  test----->");

                // Expects one TestResult per row. A null result or a count mismatch is logged to
                // the crash file and reported, and the rows are left unchanged.
                final List<TestResult> results = absorbanceModel.result_check();
                // The cast holds because fit() is the only place in this class that assigns
                // absorbanceModel, and it always builds a HuiKang3100EndPointAbsorbance.
                final double[] check_value = ((HuiKang3100EndPointAbsorbance) absorbanceModel).getCheck_value();
                Log.i(getActivity().getPackageName(), "------TestResult----->" + JSON.toJSONString(results));
                if (results == null || results.size() != list.size()) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            CrashHandler.getInstance().saveCrashInfo2File(results == null ? "" : JSON.toJSONString(results));
                            AppContext.showToast("获取结果失败...");
                        }
                    });
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        ClothBoards clothBoards = list.get(i);
                        // The pattern keeps at most four decimals and groups thousands, so
                        // 1234.56789 becomes "1,234.5679" and 0.5 becomes "0.5".
                        clothBoards.setAbsorbance(new DecimalFormat("###,###,###.####").format(results.get(i).getAbs()));
                        clothBoards.setConcentration(new DecimalFormat("###,###,###.####").format(results.get(i).getCons()));
                        MyLog.i(clothBoards.getIndex() + "," + clothBoards.getAbsorbance() + "," + clothBoards.getConcentration()
                                + "," + waveLength + "," + new DecimalFormat("###.####").format(check_value[i]));
                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            Log.i(getActivity().getPackageName(), "---------list---->" + JSON.toJSONString(list));
                            // Posted to the main thread, where it writes the new values to the
                            // cache and refreshes the adapter.
                            initData();
                        }
                    });
                }
                hideWaitDialog();
                // check_end is also called in the exception path, with its own failures logged, so
                // the device session is ended after both success and failure.
                absorbanceModel.check_end();

            } catch (Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        AppContext.showToast("检测异常，请查看错误日志。");
                    }
                });
                CrashHandler.getInstance().saveCrashInfo2File(e);
                hideWaitDialog();
                try {
                    absorbanceModel.check_end();
                } catch (Exception ex) {
                    CrashHandler.getInstance().saveCrashInfo2File(ex);
                }
            }

        }
    }

    /**
     * Zero must come before test. Zero calls fit(), which creates and fits absorbanceModel, while
     * test only checks status and reuses whatever model the last successful fit() left.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.reset) {
            reset();

        } else if (id == R.id.zero) {
            if (fit()) {
                if (absorbanceModel == null) {
                    AppContext.showToast("请先扫码获取检测项后再操作校零");
                } else {
                    showWaitDialog("正在校零，请稍候...");
                    new ZeroThread().start();
                }
            } else {
                AppContext.showToast("蓝牙连接失败");
            }
        } else if (id == R.id.test) {
            if (status) {
                if (absorbanceModel == null) {
                    AppContext.showToast("请先扫码获取检测项后再操作检测");
                } else {
                    showWaitDialog("正在检测，请稍候...");
                    new TestThread().start();
                }
            } else {
                AppContext.showToast("蓝牙连接失败");
            }
        } else if (id == R.id.upload) {
            // Only rows with a scanned code count, and each of those must have a qualitative value
            // other than empty or "选择". For example, two coded rows with one still on "选择" block
            // the upload, while zero coded rows show the scan prompt instead.
            boolean isFinished = true;
            int selectSampleCount = 0;
            for (ClothBoards clothBoards : list) {
                if (clothBoards.getCode() != null) {
                    selectSampleCount++;
                    if (clothBoards.getQualitative() == null || "".equals(clothBoards.getQualitative())
                            || "选择".equals(clothBoards.getQualitative())) {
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
                }
            } else {
                AppContext.showToast("请点击扫一扫扫描二维码获取样品");
            }

        }

    }

    /**
     * 拟合
     */
    private boolean fit() {
        // Checks run in order: a test item, then standard concentrations, then a socket. If no
        // connection exists yet, connectBtDevice only starts an asynchronous connect, so mmSocket
        // is usually still null in this same call and fit() returns false until the broadcast
        // arrives.
        boolean fitted = false;
        if (testItem == null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AppContext.showToast("请扫描样品编码并选择检测项目");

                }
            });
        } else if (cons == null || cons.length == 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AppContext.showToast("未配置标准曲线");

                }
            });
        } else {
            if (!status) {
                connectBtDevice();
            }
            if (mmSocket == null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        AppContext.showToast("请先连接蓝牙设备");

                    }
                });
            } else {
                Log.i(getActivity().getPackageName(), "-----testItem---->" + JSON.toJSONString(testItem));
                // A new model is built on every successful call, for the current socket and the
                // item's filter channel, and is then fitted with calcType and the abs/cons arrays.
                absorbanceModel = new HuiKang3100EndPointAbsorbance(mmSocket, testItem.getFilterChannel());
                absorbanceModel.fit(testItem.getCalcType(), abs, cons);
                fitted = true;
            }
        }
        return fitted;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A scan with no item selected first looks up which items the sample still needs. With
            // an item already chosen, it goes straight to the per-item work order and fills the
            // row at currentIndex.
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
                hideWaitDialog();
                // A missing extra reads as 0 and is ignored; any nonzero status takes the shared
                // socket from AppContext.
                int temp = intent.getIntExtra("status", 0);
                if (temp != 0) {
                    AppContext.showToast("蓝牙连接成功");
                    mmSocket = AppContext.getBluetoothSocket();
                    status = true;
                }
            }
        }
    };
    /**
     * 上传检测结果
     */
    protected BaseAsyncHttpResponseHandler mUploadHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();

            Result resultBean = JSONObject.parseObject(result, Result.class);
            // Only code 1 counts as success. It clears the rows and caches, tells listeners on the
            // freshjc action to reload, and closes the activity. Any other code just hides the
            // dialog.
            if (resultBean.getCode() == 1) {
                AppContext.showToast("上传成功");
                reset();
                hideWaitDialog();
                Intent intent = new Intent("com.surridge.fastcheck.freshjc");
                activity.sendBroadcast(intent);
                activity.finish();

            }

        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast(R.string.server_err);
            hideWaitDialog();

        }

    };
    @Override
    public void onRightBtnClick(View v) {
        super.onRightBtnClick(v);
        // The title bar's right button always opens the Bluetooth device list, where the default
        // detector is chosen for connectBtDevice.
        UiUtil.showBluetoothCheckDeviceList(activity);
    }
}
