/*
 * Shows an eight-channel absorbance test screen that works with a Bluetooth instrument through an
 * absorbance model. On resume it starts a connection. The broadcast receiver builds the model once
 * the link reports success, and sets the connected flag that zeroing and filter changes depend on.
 * Zeroing runs a chain of background reads whose results return through the handler, where five
 * baseline readings are summed and trimmed into an average held in ads1. Testing runs a second
 * chain: each reading lands in ads2, is turned into absorbances against that baseline, is shown in
 * the table, and starts the next read until stopped.
 */
package com.veltavio.fastcheck.technicalsupport;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.CrashHandler;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.config.Config;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.jc.curvefit.AbsorbanceEndPointModel;
import com.veltavio.fastcheck.jc.curvefit.HuiKang3100EndPointAbsorbance;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothConnectThread;
import com.veltavio.fastcheck.technicalsupport.func.FnMath;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.UiUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LiquidC8OldFragment extends BaseFragment {
    
    /**
     * Channel count; it sizes every per-channel array and table row, and all loops over readings
     * run to this bound.
     */
    private final int C_NUM = 8;
    /**
     * Message codes for the handler: one zero (baseline) reading is ready, or one test reading is
     * ready.
     */
    private final int ADS1_OK = 0;
    private final int ADS2_OK = 1;
    
    /**
     * Row indexes into tvs, matching the order the two table rows are added in initViews.
     */
    private final int ROW_ABS = 0;
    private final int ROW_AD = 1;
    
    /** 0-吸光度，1-AD值 */
    private TextView tvs[][] = new TextView[2][C_NUM];
    
    private Spinner spWavelength;
    
    private Button[] channels = new Button[C_NUM];
    private Button btnBack,btnReset,btnZero,btnStart,btnStop;
    
    private Button btnHintClose;
    private TextView tvHint;
    private AlertDialog dlgHint;
    private View vHint;
    
    private final int opAds1 = 1;
    private final int opAds2 = 2;
    
    /**
     * JSON keys looked up in the configured wavelength object, one per filter channel.
     */
    private String WL0 = "0";
    private String WL1 = "1";
    private String WL2 = "2";
    private String WL3 = "3";
    private String WL4 = "4";
    private String WL5 = "5";
    private String WL6 = "6";
    private String WL7 = "7";
    
    private ArrayList<SpinnerOption> wlOptions;
    /**
     * Filter index taken from the selected spinner option; it is passed to the model on connect
     * and to FnMath for every absorbance calculation.
     */
    private int filter;
    private int currOp;
    /**
     * Number of zero readings summed since the last reset; at zero the next reading seeds adsMin.
     */
    private int counter;
    private Config config;
    
    /**
     * ads1 holds the averaged zero baseline once five readings are done, and ads2 holds the latest
     * test reading; both are written by worker threads under the fragment lock.
     */
    private int[] ads1,ads2;
    /**
     * Running sum, maximum and minimum per channel for the zero readings in progress.
     */
    private int[] adsTemp,adsMax,adsMin;
    
    /**
     * testGoOn says whether the read loop should continue; testRunning says whether a TestThread
     * chain is still alive, so Start never launches a second loop.
     */
    private boolean testGoOn;
    private boolean testRunning;
    /**
     * Zeroing generation number. Each new zero run increments it, and the handler drops any
     * reading tagged with an older number.
     */
    private int zeroRun;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData must run before initViews, because the spinner adapter needs wlOptions and
        // resetAdsTempMaxMin needs the arrays created there.
        View view = inflater.inflate(R.layout.act_liquid_c8_old, null);
        initData();
        initViews(view);
        return view;
    }
    
    private void initData() {
        adsTemp = new int[C_NUM];
        adsMax = new int[C_NUM];
        adsMin = new int[C_NUM];
    
        FnConfig fnConfig = new FnConfig();
        // A local Config that shadows the field of the same name; the field is not set here.
        Config config = fnConfig.getConfig(activity);
        String wlStr = config.getWavelength();
        
        try {
            Log.i("","-------LiquidC8OldFragment---wlStr--->"+wlStr);
            // The wavelength setting is a JSON object; optString yields an empty string for a
            // missing key rather than failing.
            JSONObject wavelength = new JSONObject(wlStr);
    
            wlOptions = new ArrayList<SpinnerOption>();
            // Each option pairs a channel index string with the wavelength text stored under that
            // key, so the spinner position matches the filter index.
            wlOptions.add(new SpinnerOption("0",wavelength.optString(WL0)));
            wlOptions.add(new SpinnerOption("1",wavelength.optString(WL1)));
            wlOptions.add(new SpinnerOption("2",wavelength.optString(WL2)));
            wlOptions.add(new SpinnerOption("3",wavelength.optString(WL3)));
            wlOptions.add(new SpinnerOption("4",wavelength.optString(WL4)));
            wlOptions.add(new SpinnerOption("5",wavelength.optString(WL5)));
            wlOptions.add(new SpinnerOption("6",wavelength.optString(WL6)));
            wlOptions.add(new SpinnerOption("7",wavelength.optString(WL7)));

        } catch (JSONException e) {
            // A malformed wavelength string only shows its parse message in a toast.
            Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    
    private void initViews(View view) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.surridge.fastcheck.qrcode");
        intentFilter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        // Registered on every view creation and unregistered in onDestroyView.
        activity.registerReceiver(mReceiver, intentFilter);
    
        spWavelength = (Spinner) view.findViewById(R.id.spWavelength);
        ArrayAdapter<SpinnerOption> filterAdapter = new ArrayAdapter<SpinnerOption>(activity, android.R.layout.simple_spinner_item, wlOptions);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWavelength.setAdapter(filterAdapter);
        spWavelength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching wavelength discards any half-collected zero readings, since they
                // belong to the old filter.
                resetAdsTempMaxMin();
                SpinnerOption so = (SpinnerOption) parent.getItemAtPosition(position);
                filter = Integer.parseInt(so.getValue());
                currOp = opAds1;
                //切换波长时更新filter并重新调零
                if (status) {
                    ((HuiKang3100EndPointAbsorbance) absorbanceModel).setFilter_channel(filter);
                    // Bumping the generation makes readings still arriving from the previous zero
                    // chain be ignored.
                    zeroRun++;
                    new ZeroThread().start();
                    tvHint.setText("正在调零 ");
                    if (!dlgHint.isShowing()) {
                        Log.i(getActivity().getPackageName(),"---onItemSelected->show");
                        dlgHint.show();
                    }
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    
        btnBack = (Button) view.findViewById(R.id.btnBack);
        btnReset = (Button) view.findViewById(R.id.btnReset);
        btnZero = (Button) view.findViewById(R.id.btnZero);
        btnStart = (Button) view.findViewById(R.id.btnStart);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        
        LayoutInflater inflater = LayoutInflater.from(activity);
        vHint = inflater.inflate(R.layout.dlg_hint, null);
        tvHint = (TextView)vHint.findViewById(R.id.tvHint);
        btnHintClose = (Button)vHint.findViewById(R.id.btnHintClose);
    
        // One hint dialog is reused for every zeroing run; closing only hides it, so it can be
        // shown again.
        dlgHint = new AlertDialog.Builder(activity).setView(vHint).create();
        Log.i(getActivity().getPackageName(),"---create->");
        btnHintClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgHint.hide();
            }
        });
        TableLayout table = (TableLayout) view.findViewById(R.id.table);
        // Both rows come from the same layout: child 0 is the row label and children 1 to 8 are
        // the channel cells.
        TableRow rowAbs = (TableRow) inflater.inflate(R.layout.view_tablerow_c8_abstest, null);
        TableRow rowAD = (TableRow) inflater.inflate(R.layout.view_tablerow_c8_abstest, null);
        table.addView(rowAbs);
        table.addView(rowAD);
        ((TextView) rowAbs.getChildAt(0)).setText("吸光度");
        ((TextView) rowAD.getChildAt(0)).setText("AD值");
        TextView tv;
        TextView tv1;
        for (int i = 0; i < C_NUM; i++) {
            tv = (TextView)rowAbs.getChildAt(i+1);
            tvs[ROW_ABS][i] = tv;
    
            tv1 = (TextView)rowAD.getChildAt(i+1);
            tvs[ROW_AD][i] = tv1;
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the displayed values; the zero baseline in ads1 is kept.
                for (int i = 0; i < 2; i++) {
                    for (int k = 0; k < C_NUM; k++) {
                        tvs[i][k].setText(null);
                    }
                }
            }
        });
        btnZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //初始化暂存区数值
                resetAdsTempMaxMin();
                // Same restart as a wavelength change: the newer generation makes older in-flight
                // readings be dropped.
                zeroRun++;
                new ZeroThread().start();
                tvHint.setText("正在调零 ");
                // Any exception from showing the dialog is swallowed, so the zero run continues
                // without the hint.
                try {
                    Log.i(getActivity().getPackageName(),"---btnZero->show");
                    dlgHint.show();
                } catch (Exception e) {
        
                }
            }
        });
        
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If a loop stopped by the user is still waiting for its last reading, setting the
                // flag again lets that same loop go on instead of starting another.
                testGoOn = true;
                if (!testRunning) {
                    testRunning = true;
                    new TestThread().start();
                }
                btnStart.setEnabled(false);
                btnStop.setEnabled(true);
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only clears the flag; the running loop ends when its next reading reaches the
                // handler, which then restores the buttons.
                testGoOn = false;
                btnStart.setEnabled(true);
                btnStop.setEnabled(false);
            }
        });
        resetAdsTempMaxMin();
    }

    /**
     * 累加并记录最大值和最小值
     */
    private void sumAds(int[] ads) {
        // Recreates the sum array if it is missing, so the loop below cannot index a null array.
        if (null == adsTemp) {
            adsTemp = new int[C_NUM];
        }
        Log.i(activity.getPackageName(),"------adsTemp--->"+adsTemp);
        Log.i(activity.getPackageName(),"------ads--->"+ads);
        for (int i = 0; i < C_NUM; i++) {
            adsTemp[i] += ads[i];
        }
        for (int i = 0; i < C_NUM; i++) {
            // adsMax starts at 0 after a reset, so for positive readings the first one becomes the
            // maximum.
            if (ads[i] > adsMax[i]) {
                adsMax[i] = ads[i];
            }
            if (ads[i] < adsMin[i]) {
                adsMin[i] = ads[i];
            }
        }
    }
    
    private void removeMaxMinAndAvg(int[] ads) {
        for (int i = 0; i < C_NUM; i++) {
            // Subtracting one max and one min from the sum of five leaves three values; integer
            // division truncates. Example: 100, 102, 98, 101, 99 sum to 500, minus 102 and 98
            // gives 300, divided by 3 gives 100.
            System.out.println(i + " total: " + adsTemp[i] + " max: " + adsMax[i] + " min: " + adsMin[i]);
            adsTemp[i] -= adsMax[i];
            adsTemp[i] -= adsMin[i];
            // adsTemp holds the total of five samples, so after dropping max and min three remain.
            adsTemp[i] /= 3;
            // The average is written back into the caller's array, so passing ads1 turns it into
            // the baseline used by later tests.
            ads[i] = adsTemp[i];
        }
    }
    
    private void resetAdsTempMaxMin() {
        // Resetting counter makes the next zero reading seed adsMin from a copy of itself.
        counter = 0;
        for (int i = 0; i < C_NUM; i++) {
            adsTemp[i] = 0;
            adsMax[i] = 0;
            adsMin[i] = 0;
        }
    }
    
    private void printAD(int[] ads) {
        if (null != ads) {
            for (int i = 0; i < C_NUM; i++) {
                tvs[ROW_AD][i].setText("" + ads[i]);
            }
        }
    }
    
    /**
     * Channel 0 serves as the blank and is left unchanged; each other channel becomes its
     * difference from it. Example: [0.050, 0.300] becomes [0.050, 0.250].
     */
    private void handleAbs(double[] abs) {
        //以第一通道为空白参比
        double ref = abs[0];
        for (int i = 1; i < abs.length; i++) {
            abs[i] = abs[i] - ref;
        }
    }
    
    private void printABS(double[] abs) {
        // Three decimals, so 0.2504 is shown as 0.250.
        DecimalFormat df = new DecimalFormat("0.000");
        for (int i = 0; i < C_NUM; i++) {
            tvs[ROW_ABS][i].setText(df.format(abs[i]));
        }
    }
    
    /**
     * Built without a looper argument, so it runs on the thread that creates the fragment; worker
     * threads hand results here so views are only touched there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADS1_OK:
                    // The message carries the generation the ZeroThread captured; a mismatch means
                    // a newer zero run has started.
                    if (msg.arg1 != zeroRun) {
                        break;
                    }
                    if(counter==0){
                        // Seeds the minimum from a copy of the first reading, because
                        // resetAdsTempMaxMin zeroes adsMin and no positive reading would ever fall
                        // below 0.
                        adsMin = ads1.clone();
                    }
                    counter++;
                    sumAds(ads1);
                    // This threshold sets how many zero readings are summed before averaging.
                    if (counter < 5) {
                        // Readings are chained one at a time: each new thread is started only
                        // after the previous result has been handled.
                        new ZeroThread().start();
                        tvHint.setText("正在调零 ");
                    } else {
                        dlgHint.hide();
                        //校零阶段的数据去除最大值和最小值，取平均值
                        removeMaxMinAndAvg(ads1);
                    }
                    break;
                case ADS2_OK:
                    if (testGoOn) {
                        printAD(ads2);
                        // Settings are read again for every reading, so ratio changes apply
                        // without reopening the screen.
                        Config config = new FnConfig().getConfig(activity);
                        FnMath fnMath = new FnMath();
                        double[] abs = fnMath.getABS(ads1, ads2, activity, config.isRatio(), config.getRatioMode(), filter);
                        handleAbs(abs);
                        printABS(abs);
                        
                        // Next reading starts only after this one has been shown, keeping one
                        // device read in flight.
                        new TestThread().start();
                    } else {
                        // Loop ends here, so testRunning is cleared only once no read is
                        // outstanding.
                        testRunning = false;
                        btnStart.setEnabled(true);
                        btnStop.setEnabled(false);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    
    private class ZeroThread extends Thread {
        /**
         * Captured on the thread that constructs this thread, before zeroRun can change again.
         */
        private final int zeroId = zeroRun;

        @Override
        public void run() {
            Log.i(getActivity().getPackageName(),"--------->here");
            // The same lock as TestThread, so a zero read and a test read never use the device at
            // once.
            synchronized (LiquidC8OldFragment.this) {
                ads1 = null == absorbanceModel ? null : ((HuiKang3100EndPointAbsorbance) absorbanceModel).device_adjust_zero(ads1);
            }
            // Null means either no model is connected yet or the device returned no reading; the
            // chain stops and the hint closes.
            if (null == ads1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dlgHint.hide();
                        AppContext.showToast("校零失败");
                    }
                });
            } else {
                Message msg = handler.obtainMessage();
                msg.what = ADS1_OK;
                msg.arg1 = zeroId;
                handler.sendMessage(msg);
            }
        }
    }
    
    private class TestThread extends Thread {
        @Override
        public void run() {
            try {
                synchronized (LiquidC8OldFragment.this) {
                    // The previous reading array is passed in and the returned one replaces it.
                    ads2 = absorbanceModel.mread_device(ads2);
                }
                
                Message msg = handler.obtainMessage();
                msg.what = ADS2_OK;
                handler.sendMessage(msg);
            } catch (final Exception e) {
                // A failed read ends the loop on the handler's thread so Start can launch a new
                // one; the exception is also written to the crash log file.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        testRunning = false;
                        AppContext.showToast("检测异常，请查看错误日志。");
                    }
                });
                CrashHandler.getInstance().saveCrashInfo2File(e);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Taken from AppContext when the connect broadcast reports success; non-null means a link was
     * opened on this screen.
     */
    private BluetoothSocket mmSocket;
    
    @Override
    public void onStop() {
        testGoOn = false;
        if (mmSocket != null) {
            // the model reads the instrument until its check ends: end it with the link
            absorbanceModel.check_end();
            try {
                mmSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // the closed socket is of no more use: connect again on the next onResume
            status = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        try {
            // The receiver is registered in initViews on view creation.
            activity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }
    
    
    @Override
    public void onResume() {
        // Reconnects only when no model is ready, including after onStop has closed the link.
        if (!status) {
            connectBtDevice();
        }
        super.onResume();
    }
    
    BluetoothAdapter mBluetoothAdapter;
    String defaultMacAddress;
    
    public void connectBtDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        defaultMacAddress = GotyeService.getDefaultCheckDevice(activity);
        // Without a saved default device, the user is shown the device list instead of connecting.
        if (defaultMacAddress == null) {
            AppContext.showToast("请设置默认蓝牙检测仪设备");
            UiUtil.showBluetoothCheckDeviceList(activity);
        } else {
            // A device with no Bluetooth adapter takes no action here.
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    AppContext.showToast("蓝牙未开启");
                    // 弹出对话框请求用户打开蓝牙

                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 2);

                } else {
                    ConnectBTDevice device = new ConnectBTDevice();
                    device.setAddress(defaultMacAddress);
                    // The connect runs on its own thread; success or failure comes back as the
                    // status broadcast handled by mReceiver.
                    new BluetoothConnectThread(device).start();
                }
            }
        }
    }
    
    AbsorbanceEndPointModel absorbanceModel;
    //是否已经连接蓝牙设备
    private boolean status;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS.equals(action)) {
                int connectStatus = intent.getIntExtra("status", 0);
                // A zero or absent status extra counts as failure and leaves the screen
                // unconnected.
                if (connectStatus != 0) {
                    AppContext.showToast("蓝牙连接成功");
                    mmSocket = AppContext.getBluetoothSocket();
                    // The model starts on the currently selected filter; later changes reach it
                    // through setFilter_channel.
                    absorbanceModel = new HuiKang3100EndPointAbsorbance(mmSocket, filter);
                    absorbanceModel.fit(0, new double[1], new double[1]);
                    // Set last, after the model exists, since zeroing on filter change and
                    // onResume rely on it.
                    status = true;
                }
            }
        }
    };
    
    
    @Override
    public void onRightBtnClick(View v) {
        super.onRightBtnClick(v);
        // Lets the user pick the default instrument that connectBtDevice uses.
        UiUtil.showBluetoothCheckDeviceList(activity);
        
    }
}
