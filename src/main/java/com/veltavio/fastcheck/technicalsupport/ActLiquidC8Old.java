/*
 * Runs a live eight-channel absorbance test over a Bluetooth socket. onResume starts a connection,
 * and the connect-status broadcast then builds the absorbance model and begins zeroing. Zeroing
 * chains five ZeroThread readings through the handler and keeps a per-channel sum, max and min in
 * adsTemp, adsMax and adsMin. It then drops the max and min and averages the rest into ads1 as the
 * baseline. A test run loops TestThread readings into ads2; the handler shows the raw AD values
 * and the absorbance relative to channel 0, then starts the next read until testGoOn is cleared.
 */
package com.veltavio.fastcheck.technicalsupport;

import android.app.Activity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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

/**
 * 八联接吸光度测试
 *
 */

public class ActLiquidC8Old extends Activity {

    /**
     * Countdown dialog for zeroing. It is built once in onCreate and only hidden afterwards, so
     * the same dialog can be shown again.
     */
    private AlertDialog dlgHint;
    private View vHint;
    private TextView tvHint;
    private Button btnHintClose;

    private Button btnBack;//返回
    private Button btnReset;//重置
    private Button btnZero;//调零
    private Button btnStart;//开始
    private Button btnStop;//停止

    /**
     * Filter index parsed from the selected spinner option's value. It is passed both to the
     * absorbance model and to getABS.
     */
    private int filter;
    private Spinner spWavelength;
    private ArrayList<SpinnerOption> wlOptions;

    private int currOp;

    /**
     * sumAds, removeMaxMinAndAvg, resetAdsTempMaxMin and onCreate size or loop over a literal 8,
     * not C_NUM, so the channel count must change in both places together.
     */
    private final int C_NUM = 8;
    /**
     * Handler message codes: ADS1_OK follows one zero reading into ads1, and ADS2_OK follows one
     * test reading into ads2.
     */
    private final int ADS1_OK = 0;
    private final int ADS2_OK = 1;
    private final int ROW_ABS = 0;
    private final int ROW_AD = 1;
    /**
     * Indexed as tvs[row][channel], with row ROW_ABS or ROW_AD; filled from the two inflated table
     * rows in onCreate.
     */
    private TextView[][] tvs = new TextView[2][C_NUM];
    private Button[] channels = new Button[C_NUM];

    /**
     * Zero baseline: the worker thread writes each raw zero reading here, and after the fifth
     * reading the averaged baseline overwrites it.
     */
    private int[] ads1 = new int[C_NUM];
    private int[] ads2 = new int[C_NUM];

    private int[] adsTemp;
    private int[] adsMax;
    private int[] adsMin;
    /**
     * Number of zero readings taken in the current round; the dialog shows 5 - counter as the
     * remaining count.
     */
    private int counter;

    /**
     * Set true by a successful connect broadcast and cleared in onStop; onResume reconnects only
     * while it is false.
     */
    private boolean status;

    private Handler handler;

    private final int opAds1 = 1;
    private final int opAds2 = 2;

    /**
     * Read by the handler on the UI thread for each ADS2_OK; when it is false, the loop ends
     * instead of starting another read.
     */
    private boolean testGoOn;

    private Config config;

    private BluetoothSocket mmSocket;
    BluetoothAdapter mBluetoothAdapter;
    String defaultMacAddress;

    /**
     * Replaced on every connect attempt and on every successful connect broadcast.
     */
    AbsorbanceEndPointModel absorbanceModel; //吸光度类型声明

    /**
     * JSON keys for the eight wavelength labels; they must match the keys that ActWavelength
     * saves.
     */
    private String WL0 = "0";
    private String WL1 = "1";
    private String WL2 = "2";
    private String WL3 = "3";
    private String WL4 = "4";
    private String WL5 = "5";
    private String WL6 = "6";
    private String WL7 = "7";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
        setContentView(R.layout.act_liquid_c8_old);
        // The receiver is registered here so that a connect broadcast arriving before the user
        // acts still triggers zeroing.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.surridge.fastcheck.qrcode");
        intentFilter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        this.registerReceiver(mReceiver, intentFilter);


        // Allocated before any zeroing so that resetAdsTempMaxMin and sumAds can write into them.
        adsTemp = new int[8];
        adsMax = new int[8];
        adsMin = new int[8];

        FnConfig fnConfig = new FnConfig();
        Config config = fnConfig.getConfig(this);
        String wavelength = config.getWavelength();
        try {
            Log.i("", "------------->"+wavelength);
            // optString returns an empty label for any key missing from the stored object.
            JSONObject jsonObject = new JSONObject(wavelength);
            wlOptions = new ArrayList<SpinnerOption>();
            wlOptions.add(new SpinnerOption("0", jsonObject.optString(WL0)));
            wlOptions.add(new SpinnerOption("1", jsonObject.optString(WL1)));
            wlOptions.add(new SpinnerOption("2", jsonObject.optString(WL2)));
            wlOptions.add(new SpinnerOption("3", jsonObject.optString(WL3)));
            wlOptions.add(new SpinnerOption("4", jsonObject.optString(WL4)));
            wlOptions.add(new SpinnerOption("5", jsonObject.optString(WL5)));
            wlOptions.add(new SpinnerOption("6", jsonObject.optString(WL6)));
            wlOptions.add(new SpinnerOption("7", jsonObject.optString(WL7)));


        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        spWavelength = (Spinner) findViewById(R.id.spWavelength);
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(this, android.R.layout.simple_spinner_item, wlOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWavelength.setAdapter(adapter);
        spWavelength.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // A new filter needs a fresh baseline, so the sums and the counter are cleared
                // before the first ZeroThread starts.
                resetAdsTempMaxMin();

                // The option values are "0" to "7", set above; they are parsed into the filter
                // index.
                filter = Integer.parseInt(((SpinnerOption) parent.getItemAtPosition(position)).getValue());
                currOp = opAds1;
                ((HuiKang3100EndPointAbsorbance) absorbanceModel).setFilter_channel(filter);
                new ZeroThread().start();
                // counter is 0 after the reset, so the dialog first reads 5.
                tvHint.setText("正在调零 " + (5 - counter));
                if (!dlgHint.isShowing()) {
                    dlgHint.show();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnBack = (Button) findViewById(R.id.btnBack);
        btnReset = (Button) findViewById(R.id.btnReset);
        btnZero = (Button) findViewById(R.id.btnZero);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStop = (Button) findViewById(R.id.btnStop);

        LayoutInflater inflater = LayoutInflater.from(this);
        vHint = inflater.inflate(R.layout.dlg_hint, null);
        tvHint = (TextView) vHint.findViewById(R.id.tvHint);
        btnHintClose = (Button) vHint.findViewById(R.id.btnHintClose);
        dlgHint = new AlertDialog.Builder(this).setView(vHint).create();

        btnHintClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgHint.hide();
            }
        });

        TableLayout table = (TableLayout) findViewById(R.id.table);
        TableRow row1 = (TableRow) inflater.inflate(
                R.layout.view_tablerow_c8_abstest, null);
        TableRow row2 = (TableRow) inflater.inflate(
                R.layout.view_tablerow_c8_abstest, null);
        table.addView(row1);
        table.addView(row2);

        ((TextView) row1.getChildAt(0)).setText("吸光度");
        ((TextView) row2.getChildAt(0)).setText("AD值");

        for (int i = 0; i < C_NUM; i++) {
            TextView tv = (TextView) row1.getChildAt(i + 1);
            tvs[ROW_ABS][i] = tv;
            tv = (TextView) row2.getChildAt(i + 1);
            tvs[ROW_AD][i] = tv;
        }


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < C_NUM; j++) {
                        // Clears only the displayed text; ads1, ads2 and the accumulators keep
                        // their values.
                        tvs[i][j].setText(null);
                    }
                }
            }
        });

        btnZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same zeroing sequence as a spinner change, but the current filter is kept.
                resetAdsTempMaxMin();

                new ZeroThread().start();
                tvHint.setText("正在调零 " + (5 - counter));
                try {
                    dlgHint.show();
                } catch (Exception e) {
                }
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the thread starts, so the first ADS2_OK continues the
                // loop.
                testGoOn = true;
                new TestThread().start();

                btnStart.setEnabled(false);
                btnStop.setEnabled(true);
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read in progress is not interrupted. Its ADS2_OK finds testGoOn false, skips
                // the display and leaves the buttons as set here.
                testGoOn = false;

                btnStart.setEnabled(true);
                btnStop.setEnabled(false);
            }
        });

        // Created on the UI thread, so every view update and every start of the next worker thread
        // runs here, never on a worker thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ADS1_OK:
                        // On the first reading adsMin starts as a copy of ads1; with adsMin all
                        // zero, no positive reading could ever become the minimum.
                        if (counter == 0) {
                            adsMin = ads1.clone();
                        }

                        counter++;

                        sumAds(ads1);   //保存最大值,最小值,和


                        // With five readings on one channel of 100, 102, 98, 101 and 99, the sum
                        // is 500; subtracting the max 102 and the min 98 leaves 300, and 300 / 3
                        // gives the baseline 100. Integer division truncates any remainder.
                        if (counter < 5) {
                            tvHint.setText("正在调零 " + (5 - counter));

                            // The next reading starts only after the handler has processed the
                            // previous one, so zero readings never overlap on the socket.
                            new ZeroThread().start();
                        } else {
                            dlgHint.hide();
                            // The average is written back into ads1, which getABS then uses as the
                            // baseline for every test reading.
                            removeMaxMinAndAvg(ads1);   //去掉最大值，最小值，并求平均值

                        }
                        break;

                    case ADS2_OK:
                        // The config is read again for each reading, so the ratio settings apply
                        // from the next reading on.
                        if (testGoOn) {
                            printAD(ads2);
                            FnConfig fnConfig = new FnConfig();
                            Config config = fnConfig.getConfig(ActLiquidC8Old.this);
                            double[] abs = new FnMath().getABS(ads1, ads2, ActLiquidC8Old.this, config.isRatio(), config.getRatioMode(), filter);
                            // Must run before printABS so the displayed values are relative to
                            // channel 0.
                            handleAbs(abs);
                            printABS(abs);

                            new TestThread().start();
                        } else {
                            btnStart.setEnabled(true);
                            btnStop.setEnabled(false);
                        }
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Adds one reading into the running per-channel sums and tracks each channel's max and min.
     * adsMax starts from 0 after a reset, so any positive reading replaces it.
     */
    private void sumAds(int[] ads) {
        if (adsTemp == null) {
            adsTemp = new int[8];
        }
        Log.i(getPackageName(), "------adsTemp--->" + adsTemp);
        Log.i(getPackageName(), "------ads--->" + ads);
        for (int i = 0; i < 8; i++) {
            adsTemp[i] += ads[i];
        }
        for (int i = 0; i < 8; i++) {
            if (ads[i] > adsMax[i]) {
                adsMax[i] = ads[i];
            }
            if (ads[i] < adsMin[i]) {
                adsMin[i] = ads[i];
            }
        }
    }

    /**
     * The divisor 3 matches five readings minus the dropped max and min; changing the count of 5
     * in the handler means changing it here too. The result overwrites both adsTemp and the passed
     * array.
     */
    private void removeMaxMinAndAvg(int[] ads) {
        for (int i = 0; i < 8; i++) {
            System.out.println(i + " total: " + adsTemp[i] + " max: " + adsMax[i] + " min: " + adsMin[i]);
            adsTemp[i] = adsTemp[i] - adsMax[i];
            adsTemp[i] = adsTemp[i] - adsMin[i];
            adsTemp[i] = adsTemp[i] / 3;
            ads[i] = adsTemp[i];
        }
    }

    /**
     * Starts a new zeroing round. adsMin is seeded again from the first reading in the handler.
     */
    private void resetAdsTempMaxMin() {
        counter = 0;
        for (int i = 0; i < 8; i++) {
            adsTemp[i] = 0;
            adsMax[i] = 0;
            adsMin[i] = 0;
        }
    }

    private void printAD(int[] ads) {
        for (int i = 0; i < C_NUM; i++) {
            tvs[ROW_AD][i].setText(ads[i] + "");
        }
    }

    /**
     * Subtracts channel 0 from every other channel; channel 0 keeps its own value. For example,
     * [0.10, 0.35, 0.12] becomes [0.10, 0.25, 0.02].
     */
    private void handleAbs(double[] abs) {
        double ref = abs[0];
        for (int i = 1; i < abs.length; i++) {
            abs[i] = abs[i] - ref;
        }
    }

    private void printABS(double[] abs) {
        // Shows three decimals, so 0.25 is displayed as 0.250.
        DecimalFormat df = new DecimalFormat("0.000");
        for (int i = 0; i < C_NUM; i++) {
            tvs[ROW_ABS][i].setText(df.format(abs[i]));
        }
    }

    /**
     * On a null result no ADS1_OK is sent, so the countdown chain stops and counter keeps its
     * value until the next reset.
     */
    private class ZeroThread extends Thread {
        @Override
        public void run() {
            //测零点（采集参考通道的AD值,并赋值给ads1）
            if (((HuiKang3100EndPointAbsorbance) absorbanceModel).device_adjust_zero(ads1) == null) {  //失败
                // Posted to the handler because the dialog and the toast must be touched on the UI
                // thread.
                handler.post(new Runnable() {
                    public void run() {
                        dlgHint.hide();
                        AppContext.showToast("校零失败");

                    }
                });
            } else {  //成功
                Message msg = handler.obtainMessage();
                msg.what = ADS1_OK;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * If the read throws, the exception is saved to the crash file and no ADS2_OK is sent, so the
     * test loop stops at that reading.
     */
    private class TestThread extends Thread {
        @Override
        public void run() {
            try {
                // The message is sent after check_end runs, so the UI starts the next
                // TestThread only once this one has finished with the device.
                absorbanceModel.mread_device(ads2);      //读取各通道的AD值到ads2
                absorbanceModel.check_end();
                Message msg = handler.obtainMessage();
                msg.what = ADS2_OK;
                handler.sendMessage(msg);
            } catch (Exception e) {
                handler.post(new Runnable() {
                    public void run() {
                        AppContext.showToast("检测异常，请查看错误日志。");
                    }
                });
                CrashHandler.getInstance().saveCrashInfo2File(e);
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS.equals(intent.getAction())) {
                // A missing extra defaults to 0, which is treated as not connected; any nonzero
                // value counts as a successful connection.
                int connect_status = intent.getIntExtra("status", 0);
                if (connect_status != 0) {
                    AppContext.showToast("蓝牙连接成功");
                    mmSocket = AppContext.getBluetoothSocket();
                    // Builds the model on the new socket with the current filter, then starts a
                    // fresh zeroing round as a spinner change does.
                    absorbanceModel = new HuiKang3100EndPointAbsorbance(mmSocket, filter);
                    status = true;
                    resetAdsTempMaxMin();
                    new ZeroThread().start();
                    tvHint.setText("正在调零 " + (5 - counter));
                    if (!dlgHint.isShowing()) {
                        dlgHint.show();
                    }
                }
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Ends the test loop at its next ADS2_OK before the socket is closed.
        testGoOn = false;

        // The receiver is registered in onCreate and unregistered in onDestroy.
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        status = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Skipped while connected, so resuming from the dialog or the device list does not open a
        // second connection.
        if (!status) {
            connectBtDevice();
        }
        super.onResume();
    }

    /**
     * 连接设备 初始化吸光度对象
     */

    public void connectBtDevice() {
        // The model is built on the current mmSocket here; the receiver replaces it once a new
        // socket is connected.
        absorbanceModel = new HuiKang3100EndPointAbsorbance(mmSocket, filter);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取本地蓝牙适配器，即蓝牙设备
        defaultMacAddress = GotyeService.getDefaultCheckDevice(this);

        // Without a saved default device, the user is sent to the device list and no connection is
        // started.
        if (defaultMacAddress == null) {
            AppContext.showToast("请设置默认蓝牙检测仪设备");
            UiUtil.showBluetoothCheckDeviceList(this);
        } else {
            if (mBluetoothAdapter != null) {// 判断设备是否支持蓝牙功能
                if (!mBluetoothAdapter.isEnabled()) {
                    AppContext.showToast("蓝牙未开启");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // This branch starts no connection; after the enable prompt closes, onResume
                    // runs again with status still false and retries.
                    startActivityForResult(enableBtIntent, 2);// 开启 蓝牙
                } else {
                    ConnectBTDevice conDev = new ConnectBTDevice();
                    conDev.setAddress(defaultMacAddress); // 设置将要连接的蓝牙设备MAC地址
                    // The connection runs on its own thread, and its result arrives as the
                    // BLUETOOTH_CONNECT_STATUS broadcast handled by mReceiver.
                    new BluetoothConnectThread(conDev).start(); // 新建BluetoothConnectThread线程，并开始该线程
                }
            }
        }
    }
}
