/*
 * Shows one sample-collection record and prints it on a Bluetooth printer. onCreateView inflates
 * the views and reads the "wo" argument, then asks the server for that work order by code.
 * mHandler parses the reply into wo and its CollectionLog, and fullViews fills the text fields and
 * photo strip from them. Binding to the print service is posted 10 ms later, and mGpService stays
 * null until onServiceConnected runs. A tap on the print button chooses the ESC-command service or
 * BluetoothFactory, depending on the connected device type; both paths read their text from the
 * TextViews, so printing before the reply arrives prints empty fields.
 */
package com.veltavio.fastcheck.cy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.db.CollectionLog;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothDeviceListActivity;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;
import com.veltavio.fastcheck.zxing.QRCodeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvono.szzk_printdrive.BluetoothFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CyViewFragment extends BaseFragment {
    private TextView cyCodeEt, cyNameTv, cyNameTvThree, cyOriginTv, cyTypeTv;
    private TextView cyAddressTv;
    private TextView cyTimeTv;

    private LinearLayout imageArea;
    private TextView memoTv;

    private List<Photo> files = new ArrayList<Photo>();

    /**
     * Replaced by the parsed server reply in mHandler.onSuccess, and set to null there if parsing
     * yields null.
     */
    private WorkOrder wo;//主要是拿采样code去查询采样数据
    /**
     * May come back null from the server; fullViews then puts an empty CollectionLog here, and
     * both print paths fall back to the login user when no operator is set.
     */
    private CollectionLog log;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cy_view, null);
        initViews(view);
        getParams();
        // Until the bound service calls onServiceConnected, mGpService is null, so a GPrinter
        // print tap in that window throws inside onClick's try and is sent to the printer settings
        // screen.
        mStartServerHandler.sendEmptyMessageDelayed(1, 10);//延时绑定打印服务
        btf = BluetoothFactory.getBluetoothFactory(activity, null);
        return view;
    }

    private BluetoothFactory btf;


    /**
     * Only message what == 1 starts the bind; any other value is ignored.
     */
    public Handler mStartServerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    connection();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a new connection object on each call and keeps it in conn, which onDestroy uses to
     * unbind.
     */
    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent(activity, GpPrintService.class);
        // The service is bound by explicit class and package.
        intent.setPackage("com.veltavio.xinwang");
        activity.bindService(intent, conn, Context.BIND_AUTO_CREATE); // bindService
    }

    /**
     * A null or empty reply only shows a toast and leaves the views blank; otherwise the JSON
     * replaces wo, and the views are filled only if the parsed object is non-null.
     */
    protected BaseAsyncHttpResponseHandler mHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            if (result == null || "".equals(result)) {
                AppContext.showToast("未查询到采样信息");
            } else {
                wo = JSONObject.parseObject(result, WorkOrder.class);
                if (wo != null) {
                    log = wo.getCollectionLog();
                    fullViews();
                }
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast("获取采样信息失败，网络异常");
            hideWaitDialog();
        }
    };


    /**
     * The code field reads from log while the other fields read from wo, so with no log the code
     * shows as null and the photos and time are left unchanged.
     */
    private void fullViews() {
        if (wo != null) {
            cyNameTv.setText(wo.getSampleName());
            cyNameTvThree.setText(wo.getSampleThree());
            cyOriginTv.setText(wo.getSampleOriginName());
            cyAddressTv.setText(wo.getAddressName());
            cyCodeEt.setText(log != null ? log.getCode() : null);
            cyTypeTv.setText(wo.getSampleTypeName());
            if (log != null) {//log对应cylog
                Log.i("com.veltavio", "---log---->" + log);
                memoTv.setText(log.getMemo());
                cyTimeTv.setText(log.getCollectDate());
                // The photo list is taken from the log as it stands, and refreshImages rebuilds
                // the strip from it.
                this.files = log.getPhotos();
                refreshImages();
            } else {
                log = new CollectionLog();
            }
        }
    }


    /**
     * Without arguments no request is sent, wo stays null and the screen stays empty; with
     * arguments the request is keyed on the passed work order's code.
     */
    private void getParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.wo = (WorkOrder) bundle.getSerializable("wo");
            NetUtil.getWorkOrder(wo.getCode(), mHandler);
        }
    }

    private void initViews(View rootView) {
        this.cyCodeEt = (TextView) rootView.findViewById(R.id.cyCodeEt);
        this.cyNameTv = (TextView) rootView.findViewById(R.id.cyNameTv);
        this.cyNameTvThree = (TextView) rootView.findViewById(R.id.cyNameTvThree);
        this.cyOriginTv = (TextView) rootView.findViewById(R.id.cyOriginTv);
        this.cyTypeTv = (TextView) rootView.findViewById(R.id.cyTypeTv);
        this.cyAddressTv = (TextView) rootView.findViewById(R.id.cyAddressTv);
        this.cyTimeTv = (TextView) rootView.findViewById(R.id.cyTimeTv);
        this.imageArea = (LinearLayout) rootView.findViewById(R.id.imageArea);
        this.memoTv = (TextView) rootView.findViewById(R.id.memoTv);
        // The print button is routed to this fragment's onClick.
        rootView.findViewById(R.id.daying).setOnClickListener(this);
    }

    /**
     * A connected GPrinter-type device prints only when status query 0 returns 3. Any other status
     * or exception disconnects it and opens settings. Other device types print through
     * BluetoothFactory when is_connectbt is true, and no connected device opens settings directly.
     */
    @Override
    public void onClick(View v) {
        //实际检测gprinter的连接状态
        ConnectBTDevice conDevice = BtDeviceManage.getConnectedDevice();
        if (conDevice != null) {
            if (conDevice.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
                try {
                    if (mGpService.getPrinterConnectStatus(0) == 3) {
                        sendReceipt();
                    } else {
                        BtDeviceManage.disConectedGprinter();
                        toSetting();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BtDeviceManage.disConectedGprinter();
                    toSetting();
                }
            } else {
                try {
                    if (btf.is_connectbt()) {
                        AppContext.showToastShort("打印机连接正常");
                        printLabel();
                    } else {
                        BtDeviceManage.disConectedC70();
                        toSetting();
                    }


                } catch (Exception e) {
                    BtDeviceManage.disConectedC70();
                    toSetting();
                }

            }
        } else {
            toSetting();
        }
    }

    /**
     * Tells the user the printer is offline and opens the Bluetooth device list so one can be
     * connected again.
     */
    private void toSetting() {
        AppContext.showToastShort("打印机脱机");
        Intent intent = new Intent(activity, BluetoothDeviceListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 使用打印机打印二维码
     */
    void sendReceipt() {//打印订单二维码
        // 回执联
        EscCommand esc = new EscCommand();
        int height = 250;
        // The QR encodes wo's cyh code at 250 by 250 pixels, is centred, and then justification
        // switches back to left for the text lines.
        Bitmap qrBitmap = QRCodeUtil.create2DCoderBitmap(wo.getCyhCode(), height, height);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addRastBitImage(qrBitmap, qrBitmap.getWidth(), 0);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        // 设置字体大小
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
        esc.addText("样品编码:" + cyCodeEt.getText() + "\n");
        esc.addText("样品类型:" + cyTypeTv.getText() + "\n");
        esc.addText("样品名称:" + cyNameTv.getText() + "\n");
        esc.addText("具体名称:" + cyNameTvThree.getText() + "\n");
        esc.addText("样品来源:" + cyOriginTv.getText() + "\n");
        esc.addText("采样地址:" + cyAddressTv.getText() + "\n");
        esc.addText("采样时间:" + cyTimeTv.getText() + "\n");
        esc.addText("采样备注:" + (TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString()) + "\n");
        // The operator comes from log when it has one; otherwise the logged-in user's name is
        // printed.
        esc.addText("操作员:" + (log == null || log.getOperator() == null ? AppContext.getLoginUser().getUserName() : log.getOperator()) + "\n");
        esc.addPrintAndFeedLines((byte) 1);
        esc.addText("签字: \n");
        // Four feed lines after "签字:" leave blank paper for a handwritten signature.
        esc.addPrintAndFeedLines((byte) 4);
        Vector<Byte> datas = esc.getCommand();
        // EscCommand returns boxed bytes, so they are unboxed to byte[] and Base64-encoded because
        // sendEscCommand takes the command as a String for printer index 0.
        Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
        byte[] sss = Utils.toPrimitive(Bytes);
        String sendData = Base64.encodeToString(sss, Base64.DEFAULT);
        //发送数据
        int rel;
        try {
            rel = mGpService.sendEscCommand(0, sendData);
            // The returned int is used as an index into the ERROR_CODE values.
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the same fields as sendReceipt through BluetoothFactory, with the QR first; any
     * exception stops the rest of the label and is only logged.
     */
    private void printLabel() {
        try {
            btf.printQR(wo.getCyhCode(), 6, 0, 4);
            btf.printText("样品编码:" + cyCodeEt.getText(), "1", "1", 10);
            btf.printText("样品类型:" + cyTypeTv.getText(), "1", "1", 10);
            btf.printText("样品名称:" + cyNameTv.getText(), "1", "1", 10);
            btf.printText("具体名称:" + cyNameTvThree.getText(), "1", "1", 10);
            btf.printText("样品来源:" + cyOriginTv.getText(), "1", "1", 10);
            btf.printText("采样地址:" + cyAddressTv.getText(), "1", "1", 10);
            btf.printText("采样时间:" + cyTimeTv.getText(), "1", "1", 10);
            btf.printText("采样备注:" + (TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString()), "1", "1", 10);
            btf.printText("操作员:" + (log == null || log.getOperator() == null ? AppContext.getLoginUser().getUserName() : log.getOperator()) + "\n\n", "1", "1", 10);
            // The trailing blank lines leave signing space, as the feed lines do in sendReceipt.
            btf.printText("签字:\n" + " \n" + " \n" + " \n" + " \n", "1", "1", 10);

        } catch (Exception e) {
            e.printStackTrace();//打印异常
        }
    }


    /**
     * Keeps mGpService in step with the binding: it is set on connect and cleared on disconnect,
     * which sends later print taps down onClick's exception path.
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

    private GpService mGpService = null;
    private PrinterServiceConnection conn = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * conn is null when connection() has not yet run, and in that case there is nothing to unbind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (conn != null) {
            activity.unbindService(conn); // unBindService
        }
    }

    /**
     * Clears the strip and adds one tile per photo, each tile 0 wide with weight 1 so the tiles
     * share the row equally, at 100 dp high.
     */
    public void refreshImages() {
        imageArea.removeAllViews();
        for (final Photo photo : files) {
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.view_add_photo, null);
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(0, Utils.dp2Px(context, 100), 1);
            view.setLayoutParams(itemLayParams);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if (photo.getFilePath().startsWith("http")) {
                ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView, SysConst.options);
            } else {
                ImageLoader.getInstance().displayImage("file://" + photo.getFilePath(), imageView, SysConst.options);
            }
            (view.findViewById(R.id.imageClear)).setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.showImageDetail(activity, photo);
                }
            });//打开detailactivity 查看大图
            imageArea.addView(view);
        }
    }
}
