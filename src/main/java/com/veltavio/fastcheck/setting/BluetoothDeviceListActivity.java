/*
 * Lists the phone's bonded Bluetooth devices and connects or disconnects each one, saving every
 * state change through BtDeviceManage. Rows post clicks to mHandler with a message code and a row
 * index. Type 1 devices are printers, opened either as GpService port 0 or through the
 * BluetoothFactory link, and type 2 devices use a BluetoothConnectThread socket. Results arrive
 * asynchronously: the GpService side as an "action.connect.status" broadcast, the factory side as
 * a message to MHandler, and the socket side as a BLUETOOTH_CONNECT_STATUS broadcast. Each printer
 * success path marks currentDevice connected and then calls disConnectOther.
 */
package com.veltavio.fastcheck.setting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.fenvono.szzk_printdrive.BluetoothFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceListActivity extends BaseActivity {

    // 返回是否启用了蓝牙设备
    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * Set by getDeviceData; it is null when the device has no Bluetooth adapter.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private ListView lvPairedDevices;

    /**
     * Created in initViews and given this same pairedDevicesList object, so a row position is also
     * an index into pairedDevicesList.
     */
    private BluetoothDeviceListAdapter pairedDevicesAdapter;

    /**
     * Stays null until the bind started in connection() completes, and is cleared again when the
     * service disconnects.
     */
    private GpService mGpService;

    private PrinterServiceConnection conn = null;

    private List<ConnectBTDevice> pairedDevicesList = new ArrayList<>();

    /**
     * Row of the last connect or disconnect request; the asynchronous result handlers update this
     * row rather than looking the device up again.
     */
    private ConnectBTDevice currentDevice;

    /**
     * True after a connect request and false after a disconnect request; MHandler ignores factory
     * state messages while it is false.
     */
    private boolean isConnection = false;

    /**
     * Receives row clicks from BluetoothDeviceListAdapter: what 1 comes from the connect button
     * and what 2 from the type label, with arg1 holding the row position.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://  连接
                    ConnectBTDevice device = pairedDevicesList.get(msg.arg1);
                    // Device type 0 means no type has been chosen yet; showDeviceType stores 1 for
                    // its first item and 2 for its second.
                    if (device.getDeviceType() == 0) {
                        AppContext.showToast("请先设置该蓝牙设备的设备类型");
                        break;
                    }
                    if (device.getDeviceType() == 1) {
                        connectOrDisConnectToDevice(device);
                    } else if (device.getDeviceType() == 2) {
                        if (device.getStatus() == BtDeviceManage.DEVICE_UNCONNECTED) {
                            showWaitDialog("正在连接");
                            // The thread reports back through a BLUETOOTH_CONNECT_STATUS
                            // broadcast, which mReceiver handles and which hides this wait dialog.
                            new BluetoothConnectThread(device).start();
                        } else {
                            // Disconnecting a type 2 device only closes the socket held in
                            // AppContext; the row is marked unconnected before the close is tried,
                            // so a failing close still leaves it shown as unconnected.
                            device.setStatus(BtDeviceManage.DEVICE_UNCONNECTED);
                            BluetoothSocket socket = AppContext.getBluetoothSocket();
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            pairedDevicesAdapter.notifyDataSetChanged();
                            BtDeviceManage.updateConnectBTDevice(device);
                        }
                    }
                    break;
                case 2://  设备类型
                    final ConnectBTDevice selectDevice = pairedDevicesList.get(msg.arg1);
                    showDeviceType(selectDevice);
                    break;

            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bluetoothdevice_list;
    }


    @Override
    protected int getTitleId() {
        return R.string.bluetooth_device_list;
    }

    //region 接收不同打印机连接状态广播
    private BroadcastReceiver PrinterStatusBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Type 2 shows the connecting dialog, type 4 reports failure, and type 5 marks the
            // current device as a connected Gprinter; any other value is ignored.
            if ("action.connect.status".equals(action)) {
                int type = intent.getIntExtra("connect.status", 0);
                intent.getIntExtra("printer.id", 0);
                if (type == 2) {
                    showWaitDialog(R.string.connecting);
                } else if (type == 4) {
                    hideWaitDialog();
                    AppContext.showToast("连接失败");
                } else if (type == 5) {
                    for (ConnectBTDevice deviceBean : pairedDevicesList) {
                        // A print type of 0 means the kind is not yet known, so a device first
                        // connected through the selection dialog is accepted here and then stored
                        // as DEVICE_TYPE_GPRINT.
                        if ((deviceBean.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT || deviceBean.getPrintDeviceType() == 0)
                                && deviceBean.getId() == currentDevice.getId()) {
                            deviceBean.setStatus(BtDeviceManage.DEVICE_CONNECTED);
                            deviceBean.setPrintDeviceType(BtDeviceManage.DEVICE_TYPE_GPRINT);
                            BtDeviceManage.updateConnectBTDevice(deviceBean);
                        }
                    }
                    hideWaitDialog();
                    pairedDevicesAdapter.notifyDataSetChanged();
                    // With the Gprinter now open, other rows connected through the factory link
                    // are marked unconnected.
                    disConnectOther();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // initViews must run before getDeviceData, because getDeviceData hands the list to
        // pairedDevicesAdapter.
        initViews();
        getDeviceData();
        registerBroadcast();
        connection();
        // The handler is created before the factory because the factory receives it to post its
        // state messages, which MHandler handles as what 9.
        handler = new MHandler();
        btf = BluetoothFactory.getBluetoothFactory(this, handler);
        btf.startBluetooth();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        // mReceiver is registered apart from PrinterStatusBroadcastReceiver; onDestroy unregisters
        // both.
        registerReceiver(mReceiver, intentFilter);

    }


    /**
     * Handles type 1 devices. It picks a printer path by the stored print type, or, when the type
     * is unknown (0), by name prefix, and otherwise asks the user. For example, an unset device
     * named "Gprinter-58" goes to connectGprint, "C70-A" goes to the factory, and "MyPrinter" goes
     * to showSelectType. Connect paths only start the attempt, and the row is marked connected
     * later by PrinterStatusBroadcastReceiver or MHandler. The disconnect path marks the row
     * unconnected at once.
     */
    private void connectOrDisConnectToDevice(ConnectBTDevice device) {
        currentDevice = device;
        if (device.getStatus() == BtDeviceManage.DEVICE_UNCONNECTED) {
            isConnection = true;
            // 本机型Gprint打印机连接
            if (device.getPrintDeviceType() == 0) {
                if (currentDevice.getName() != null && currentDevice.getName().startsWith("Gprinter")) {
                    connectGprint(currentDevice);
                } else if (currentDevice.getName() != null && currentDevice.getName().startsWith("C70")) {
                    try {
                        // Any open Gprinter port is closed before the factory link is opened.
                        disConnectGprinter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showWaitDialog(R.string.connecting);
                    btf.connectbt(currentDevice.getAddress());
                } else {
                    showSelectType();
                }
            } else if (device.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
                connectGprint(currentDevice);
            } else if (device.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_C70) {
                try {
                    disConnectGprinter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showWaitDialog(R.string.connecting);
                btf.connectbt(currentDevice.getAddress());
            }
        } else {
            isConnection = false;
            try {
                showWaitDialog("正在断开...");
                // Only DEVICE_TYPE_C70 rows use the factory link; every other print type is closed
                // as GpService port 0.
                if (device.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_C70) {
                    btf.closebt();
                } else {
                    mGpService.closePort(0);
                }
                device.setStatus(BtDeviceManage.DEVICE_UNCONNECTED);
                BtDeviceManage.updateConnectBTDevice(device);
                pairedDevicesAdapter.notifyDataSetChanged();
                hideWaitDialog();
            } catch (RemoteException e) {
                e.printStackTrace();
                hideWaitDialog();
            }
        }
    }

    /**
     * Calls closePort(0) once for each row shown as a connected Gprinter and marks that row
     * unconnected; port 0 is the only port this class opens. Setting the list again refreshes the
     * rows.
     */
    public void disConnectGprinter() {
        for (final ConnectBTDevice deviceBean : pairedDevicesList) {
            if (deviceBean.getStatus() == BtDeviceManage.DEVICE_CONNECTED && deviceBean.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
                try {
                    mGpService.closePort(0);
                    deviceBean.setStatus(BtDeviceManage.DEVICE_UNCONNECTED);
                    BtDeviceManage.updateConnectBTDevice(deviceBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pairedDevicesAdapter.setList(pairedDevicesList);
    }

    /**
     * Marks every other connected type 1 row as disconnected. Rows are matched by address, so the
     * current device stays open; the single factory link is closed only when the current device
     * is not a type 1 printer, since otherwise that link is now the current device's own.
     */
    public void disConnectOther() {
        // Only rows of print type DEVICE_TYPE_C70 are touched here; Gprinter rows are handled by
        // disConnectGprinter.
        for (final ConnectBTDevice device : pairedDevicesList) {
            if (device.getStatus() == BtDeviceManage.DEVICE_CONNECTED && device.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_C70 && !device.getAddress().equals(currentDevice.getAddress())) {
                if (currentDevice.getPrintDeviceType() != BtDeviceManage.DEVICE_TYPE_C70) {
                    btf.closebt();
                }
                device.setStatus(BtDeviceManage.DEVICE_UNCONNECTED);
                BtDeviceManage.updateConnectBTDevice(device);
            }
        }
        pairedDevicesAdapter.setList(pairedDevicesList);
    }


    /**
     * The parameter shadows the currentDevice field, and every caller shown passes that field. Any
     * open Gprinter is closed first, then GpService is asked to open port 0 for this address, and
     * the returned int is read as an ordinal of GpCom.ERROR_CODE. On SUCCESS nothing is marked
     * here, because the later type 5 broadcast does that; only DEVICE_ALREADY_OPEN marks the row
     * connected at once.
     */
    private void connectGprint(ConnectBTDevice currentDevice) {
        int rel = 0;
        try {
            disConnectGprinter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            rel = mGpService.openPort(0, 4, currentDevice.getAddress(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            hideWaitDialog();
        }
        GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
        if (r != GpCom.ERROR_CODE.SUCCESS) {
            if (r == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                currentDevice.setStatus(BtDeviceManage.DEVICE_CONNECTED);
                BtDeviceManage.updateConnectBTDevice(currentDevice);
                pairedDevicesAdapter.notifyDataSetChanged();
                disConnectOther();
            }
        }
    }


    /**
     * The intent names both the service class and a package. The bind is asynchronous, and
     * PrinterServiceConnection stores the binder when it arrives.
     */
    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        intent.setPackage("com.veltavio.xinwang");
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns true only when the bound service reports status 3 for this printer id; it returns
     * false when the service is not bound or the call throws.
     */
    private boolean getConnectState(int id) {
        try {
            if (mGpService != null) {
                return mGpService.getPrinterConnectStatus(id) == 3;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Without an adapter, the list stays empty. If Bluetooth is off, the system enable request is
     * started, and onActivityResult calls this method again once the user grants it. Otherwise
     * each bonded device is passed through BtDeviceManage.saveDevice, and the returned rows are
     * appended.
     */
    protected void getDeviceData() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            AppContext.showToastShort("蓝牙设备不可用");
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesList.add(BtDeviceManage.saveDevice(device));
            }
            pairedDevicesAdapter.setList(pairedDevicesList);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    getDeviceData();
                } else {
                    AppContext.showToastShort(R.string.bluetooth_is_not_enabled);
                }
                break;
        }
    }

    private void initViews() {
        lvPairedDevices = (ListView) findViewById(R.id.lvPairedDevices);
        // The adapter posts row clicks to mHandler, which is how the list reaches the connection
        // logic above.
        pairedDevicesAdapter = new BluetoothDeviceListAdapter(this, mHandler);
        lvPairedDevices.setAdapter(pairedDevicesAdapter);
    }


    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.connect.status");
        registerReceiver(PrinterStatusBroadcastReceiver, filter);
    }


    /**
     * Releases what onCreate set up: the service binding, both receivers and the static factory
     * handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (conn != null) {
            unbindService(conn);
        }
        unregisterReceiver(PrinterStatusBroadcastReceiver);
        handler = null;
        unregisterReceiver(mReceiver);
    }


    @Override
    public void onClick(View view) {

    }

    /**
     * Keeps mGpService in step with the binding, so it is non-null only while the service is
     * connected.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also hides a wait dialog still open from a pending connection.
        hideWaitDialog();
    }

    // region

    public void showSelectType() {
        // Shown for a printer whose kind is unknown and whose name matches neither prefix. The
        // choice is not stored here; the print type is saved only when the matching connection
        // succeeds. The dialog cannot be cancelled, so one of the two paths is always taken.
        String[] items = {"Gprinter", "C70"};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("选择打印机类型");
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Item 0 is the Gprinter path, and any other item is the factory path.
                if (which == 0) {
                    connectGprint(currentDevice);
                } else {
                    showWaitDialog(R.string.connecting);
                    btf.connectbt(currentDevice.getAddress());
                }
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Stores which + 1 as the device type, so the first item becomes type 1 (printer) and the
     * second type 2, which matches the cases mHandler switches on. Type 0 remains only until this
     * dialog is used.
     */
    public void showDeviceType(final ConnectBTDevice selectDevice) {
        String[] items = {"蓝牙打印机", "ATP检测仪"};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("选择蓝牙设备类型");
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                selectDevice.setDeviceType(which + 1);
                BtDeviceManage.updateConnectBTDevice(selectDevice);
                pairedDevicesAdapter.notifyDataSetChanged();
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    // endregion
    // 设备状态变化广播监听
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result of a BluetoothConnectThread attempt. Status 0 is failure and any other value
            // is success; the wait dialog is hidden in both cases.
            if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS.equals(intent
                    .getAction())) {
                // 连接状态广播
                hideWaitDialog();
                int status = intent.getIntExtra("status", 0);
                if (status == 0) {
                    AppContext.showToast("连接失败");
                } else {
                    AppContext.showToast("连接成功");
                    pairedDevicesAdapter.notifyDataSetChanged();
                }

            }
        }
    };

    /**
     * Static, so it is shared by every instance of this activity; onCreate replaces it and
     * onDestroy clears it.
     */
    private static Handler handler = null;
    /**
     * Created in onCreate with the static handler and used for the factory printer link.
     */
    private BluetoothFactory btf;

    /**
     * Receives factory state messages, where what 9 carries the state as a string under "state".
     * Only while a connect is pending (isConnection) does state 1 mark currentDevice as a
     * connected DEVICE_TYPE_C70 row and clear other factory rows; any other state shows a failure.
     */
    class MHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 9:
                    int statusOK = Integer.parseInt(msg.getData().getString("state")); // 设备状态 1已连接 0断开
                    if (isConnection) {
                        if (statusOK == 1) {
                            // The status check stops a repeated state 1 message from saving and
                            // refreshing the same row again.
                            if (currentDevice != null && currentDevice.getStatus() != BtDeviceManage.DEVICE_CONNECTED) {
                                currentDevice.setPrintDeviceType(BtDeviceManage.DEVICE_TYPE_C70);
                                currentDevice.setStatus(statusOK);
                                BtDeviceManage.updateConnectBTDevice(currentDevice);
                                hideWaitDialog();
                                pairedDevicesAdapter.notifyDataSetChanged();
                                disConnectOther();
                            }
                        } else {// 断开
                            AppContext.showToast("连接失败");
                            hideWaitDialog();
                        }
                    }
                    break;
            }
        }
    }
}
