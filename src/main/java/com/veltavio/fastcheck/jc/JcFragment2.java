/*
 * Records one test on a sample. A code that is typed, passed in or scanned into cyCodeEt is looked
 * up on the server. The returned WorkOrder is narrowed to one test item, and fullViews fills the
 * collection, receipt and test sections from it. The user then sets a method, a qualitative or
 * quantitative result, a memo and photos; saveBtn posts them through NetUtil, and delteBtn removes
 * the record. Choosing the second test method takes a reading from a Bluetooth detector on a
 * background thread, once a connect broadcast has set status and mmSocket. jcdy prints the record
 * with a QR code, either as ESC commands through a bound print service or through
 * BluetoothFactory, depending on the connected printer type; wo, testItem, testLog and files hold
 * the state these handlers share.
 */
package com.veltavio.fastcheck.jc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.bean.TestItemResult;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.db.CollectionLog;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.dialog.CommonDialog;
import com.veltavio.fastcheck.jc.curvefit.XinWangDevice;
import com.veltavio.fastcheck.jc.curvefit.YingGuangTestModel;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothConnectThread;
import com.veltavio.fastcheck.setting.BluetoothDeviceListActivity;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.ImageUtil;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;
import com.veltavio.fastcheck.zxing.QRCodeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvono.szzk_printdrive.BluetoothFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The fragment is the click listener for its own views, passed as this to setOnClickListener, so
 * BaseFragment must supply that listener type; activity and context are also inherited fields.
 */
public class JcFragment2 extends BaseFragment {
    private TextView hisResult;
    private String code;
    private TextView cyTypeTv, cyNameTv;
    private TextView cyOriginTv,cyTimeTv,syTimeTv, cyTaskTv, cyClientTv,jcItem, cyAddressTv,jcTimeTv;
    private TextView testMethodTv, resultEt, cymemoTv, symemoTv,memoTv,refuseReason;
    private RelativeLayout addPhoto;
    private LinearLayout imageArea;
    private LinearLayout cyImages;
    private LinearLayout syImages;
    private CollectionLog collectionLog;
    private TestLog testLog;
    private ReceiveLog receiveLog;
    /**
     * Photos attached to the current test. fullViews replaces this list with the matched log's
     * photo list, onActivityResult appends to it, the clear icon removes from it, and saveBtn
     * sends it as it stands.
     */
    private List<Photo> files = new ArrayList<>();
    /**
     * Becomes true only when fullViews finds a test log for the chosen item; until then
     * refreshImages hides the clear icon on each photo.
     */
    private boolean canEdit;
    private Button  saveBtn,delteBtn,jcdyBtn;
    /**
     * Read from the arguments. At 0, the lookup offers the received items. At a positive value,
     * the lookup narrows the order to the log with this id, and fullViews later hides the delete
     * button.
     */
    private int testLogId;
    private WorkOrder wo;
    private TestItem testItem;
    private TextView getCodeTv;
    private View cyMemoTvView,syMemoTvView,cyImagesView,syImagesView,refuseReasonView;
    private TestItemResult testItemResult;
    /**
     * Stays null until the binding started by connection() completes, and goes back to null on
     * disconnect; the jcdy branch and sendReceipt both call it.
     */
    private GpService mGpService = null;
    private PrinterServiceConnection conn;
    private EditText cyCodeEt,qEditText;
    private YingGuangTestModel model;
    private XinWangDevice absorbanceModel;
    private boolean isCapture = false;
    private boolean doTest = false;
    private long lasttime;
    private TextView cyNameTvThree;
    /**
     * Only message 1 is handled. onCreateView posts it 10 ms after creation, so the print service
     * is bound from the main loop after the view has been built.
     */
    public Handler mStartServerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    connection();
                    break;
            }

        }
    };
    /**
     * Request code passed with the system prompt that enables Bluetooth in connectBtDevice.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    private BluetoothAdapter mBluetoothAdapter;

    private String defaultMacAddress;
    private Handler mHandler;
    private BluetoothFactory btf;
    /**
     * Detector socket taken from AppContext when a connect broadcast succeeds; fit hands it to the
     * device model, and onDestroy closes it.
     */
    private BluetoothSocket mmSocket;
    /**
     * Set to true when a connect-status broadcast carries a nonzero status. deviceTest uses it to
     * choose between starting a reading and starting a connection; nothing in this class sets it
     * back to false.
     */
    private boolean status;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_jc2, null);
        // initViews must run before getParams: it attaches mCodeWatcher, so the code that
        // getParams writes into cyCodeEt immediately starts the work-order lookup.
        initViews(v);
        getParams();
        mStartServerHandler.sendEmptyMessageDelayed(1, 10);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.surridge.fastcheck.qrcode");
        filter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        // Receives scanned codes and Bluetooth connect status; the receiver stays registered until
        // onDestroy unregisters it.
        activity.registerReceiver(mReceiver, filter);
        // Used by the jcdy branch for printers that are not GPRINT, both to check the link and to
        // print the label.
        btf = BluetoothFactory.getBluetoothFactory(activity, null);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (conn!=null){
            // Unbinds only when connection() has run, since conn stays null until the delayed
            // message has been handled.
            activity.unbindService(conn);
        }
        activity.unregisterReceiver(mReceiver);
        if (model!=null){
            model.close();
            model=null;
            AppContext.setBluetoothSocket(null);
        }
        // The detector socket is closed here even though it came from AppContext; an exception on
        // close is only logged.
        if (mmSocket!=null){
            try {
                mmSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the print service by explicit class, with the package set on the intent.
     * BIND_AUTO_CREATE starts the service if needed, and the interface arrives later in
     * PrinterServiceConnection.
     */
    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent(activity, GpPrintService.class);
        intent.setPackage("com.veltavio.xinwang");
        activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps mGpService in step with the binding: set to the remote interface on connect and
     * cleared on disconnect, so callers must expect null.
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

    private void initViews(View view) {
        cyCodeEt = (EditText) view.findViewById(R.id.cyCodeEt);
        // Every non-empty change to the code field, whether typed, passed in or scanned, triggers
        // a server lookup.
        cyCodeEt.addTextChangedListener(mCodeWatcher);
        qEditText= (EditText) view.findViewById(R.id.qEditText);
        cyTypeTv = (TextView) view.findViewById(R.id.cyTypeTv);
        cyNameTv = (TextView) view.findViewById(R.id.cyNameTv);
        cyNameTvThree= (TextView) view.findViewById(R.id.cyNameTvThree);
        cyOriginTv = (TextView) view.findViewById(R.id.cyOriginTv);
        cyAddressTv = (TextView) view.findViewById(R.id.cyAddressTv);
        jcItem = (TextView) view.findViewById(R.id.jcItem);
        testMethodTv = (TextView) view.findViewById(R.id.testMethod);
        cyTaskTv = (TextView) view.findViewById(R.id.cyTaskTv);
        cyClientTv = (TextView) view.findViewById(R.id.cyClientTv);
        resultEt = (TextView) view.findViewById(R.id.resultEt);
        hisResult = (TextView) view.findViewById(R.id.hisResult);
        cyTimeTv = (TextView) view.findViewById(R.id.cyTimeTv);
        syTimeTv = (TextView) view.findViewById(R.id.syTimeTv);
        jcTimeTv = (TextView) view.findViewById(R.id.jcTimeTv);
        refuseReason= (TextView)view.findViewById(R.id.refuseReason);
        saveBtn = (Button) view.findViewById(R.id.saveBtn);
        delteBtn=(Button) view.findViewById(R.id.delteBtn);
        memoTv = (TextView) view.findViewById(R.id.memoTv);
        cymemoTv = (TextView) view.findViewById(R.id.cyMemoTv);
        symemoTv = (TextView) view.findViewById(R.id.syMemoTv);
        jcdyBtn= (Button) view.findViewById(R.id.jcdy);
        imageArea = (LinearLayout) view.findViewById(R.id.imageArea);
        cyImages = (LinearLayout) view.findViewById(R.id.cyImages);
        syImages = (LinearLayout) view.findViewById(R.id.syImages);
        addPhoto = (RelativeLayout) view.findViewById(R.id.addPhoto);
        getCodeTv = (TextView) view.findViewById(R.id.getCodeTv);
        // Every registered view routes its clicks to onClick below, which dispatches on the view
        // id.
        getCodeTv.setOnClickListener(this);
        testMethodTv.setOnClickListener(this);
        resultEt.setOnClickListener(this);
        cyMemoTvView = view.findViewById(R.id.cyMemoTvView);
        syMemoTvView = view.findViewById(R.id.syMemoTvView);
        cyImagesView = view.findViewById(R.id.cyImagesView);
        syImagesView = view.findViewById(R.id.syImagesView);
        refuseReasonView=view.findViewById(R.id.refuseReasonView);
        jcdyBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        delteBtn.setOnClickListener(this);
    }

    private void getParams() {
        // A missing bundle leaves code null and testLogId at 0, so nothing is looked up until a
        // code is typed or scanned.
        Bundle bundle = getArguments();
        if (bundle != null) {
            code = bundle.getString("code");
            testLogId = bundle.getInt("testLogId");
            cyCodeEt.setText(code);
        }
    }

    private void fullViews() {
        // Called once an item has been chosen, so wo and testItem must already be set. Fills the
        // sample, collection and receipt sections, then finds the test log for testItem and sets
        // the editing state from it.
        if (wo != null) {
            cyTypeTv.setText(wo.getSampleTypeName());
            cyNameTv.setText(wo.getSampleName());
            cyNameTvThree.setText(wo.getSampleThree());
            cyOriginTv.setText(wo.getSampleOriginName());
            cyAddressTv.setText(wo.getAddressName());
            refuseReason.setText(wo.getRefuseReason());
            cyTaskTv.setText(wo.getTaskName());
            cyClientTv.setText(wo.getClientName());
            if(wo.getRefuseReason()==null || "".equals(wo.getRefuseReason())){
                refuseReasonView.setVisibility(View.GONE);
            }else{
                refuseReasonView.setVisibility(View.VISIBLE);
            }
            collectionLog = wo.getCollectionLog();
            receiveLog = wo.getReceiveLog();
            List<TestLog> testLogs = wo.getTestLogs();
            // Matching needs both the logs and the chosen item. If several logs share the item id,
            // the last one in the list wins, and its photo list replaces files.
            if(testLogs!=null&&testItem!=null){
            jcItem.setText(testItem.getItemName() );
            for(TestLog testLog:testLogs){
                if(testLog.getTestItemId()==testItem.getId()){
                    this.testLog=testLog;
                    files = testLog.getPhotos();
                }
            }}
        }
        if (collectionLog != null) {
            cymemoTv.setText(collectionLog.getMemo());
            if(collectionLog.getMemo()==null || "".equals(collectionLog.getMemo())){
                cyMemoTvView.setVisibility(View.GONE);
            }else{
                cyMemoTvView.setVisibility(View.VISIBLE);
            }
            cyTimeTv.setText(collectionLog.getCollectDate());
            fullCyImages();
        }
        if (receiveLog != null) {
            symemoTv.setText(receiveLog.getMemo());
            if(receiveLog.getMemo()==null || "".equals(receiveLog.getMemo())){
                syMemoTvView.setVisibility(View.GONE);
            }else{
                syMemoTvView.setVisibility(View.VISIBLE);
            }
            syTimeTv.setText(receiveLog.getCreatedate());
            fullSyImages();
        }
        // A found log makes the screen editable: its photos get clear icons, and its stored values
        // are loaded into the fields.
        if (testLog != null) {
            jcTimeTv.setText(testLog.getCreateDate());
            memoTv.setText(testLog.getMemo());
            qEditText.setText(testLog.getTestResultValue());
            testMethodTv.setText(testLog.getTestMethod());
            addPhoto.setOnClickListener(this);
            canEdit = true;
            refreshImages();
            resultEt.setText(testLog.getTestResult());
            // A log with neither a qualitative nor a quantitative result counts as pending: saving
            // is allowed, and the test time is reset to now, replacing the create date set above.
            // A log that has either result hides the save button.
            if ((testLog.getTestResult()==null || "".equals(testLog.getTestResult()))&&(testLog.getTestResultValue()==null || "".equals(testLog.getTestResultValue()))){
                saveBtn.setVisibility(View.VISIBLE);
                hisResult.setVisibility(View.GONE);
                hisResult.setOnClickListener(this);
                getCodeTv.setVisibility(View.GONE);
                cyCodeEt.setEnabled(false);
                getCodeTv.setOnClickListener(this);
                jcTimeTv.setText(Utils.convertDate2String(new Date()));
            }else{
                saveBtn.setVisibility(View.GONE);
                getCodeTv.setVisibility(View.GONE);
                hisResult.setVisibility(View.GONE);
                cyCodeEt.setEnabled(false);
            }
            // When the screen was opened for a specific record id, the delete button is hidden.
            if(testLogId>0){
                delteBtn.setVisibility(View.GONE);
            }
        }else{
            // With no matching log, saving creates a new record, because saveBtn then sends id 0.
            saveBtn.setVisibility(View.VISIBLE);
        }
        addPhoto.setOnClickListener(this);
        memoTv.setOnClickListener(this);
    }
    private void fullItemResult(){
        if(testItemResult!=null&&testItemResult.getCheckRecord()!=null){}
    }
    /**
     * Rebuilds the receipt photo row from receiveLog, which must not be null. Each tile gets width
     * 0 and weight 1, so the photos share the row equally; the clear icon is hidden because these
     * photos are read-only.
     */
    public void fullSyImages() {
        syImages.removeAllViews();
        for (int i = 0; i < receiveLog.getPhotos().size(); i++) {
            final Photo photo = receiveLog.getPhotos().get(i);
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_add_photo, null);
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(
                    0, Utils.dp2Px(context, 80),
                    1);
            view.setLayoutParams(itemLayParams);
            view.setPadding(0, Utils.dp2Px(context, 5), 0, Utils.dp2Px(context, 5));
            view.findViewById(R.id.imageClear).setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView, SysConst.options);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiUtil.showImageDetail(activity, photo);
                }
            });
            syImages.addView(view);
        }
        if (receiveLog.getPhotos().size() == 0) {
            syImagesView.setVisibility(View.GONE);
        } else {
            syImagesView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Lays out the collection photos the same way as fullSyImages; the whole section is hidden
     * when the list is empty.
     */
    public void fullCyImages() {
        cyImages.removeAllViews();
        for (int i = 0; i < collectionLog.getPhotos().size(); i++) {
            final Photo photo = collectionLog.getPhotos().get(i);
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_add_photo, null);
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(
                    0, Utils.dp2Px(context, 80),
                    1);
            view.setLayoutParams(itemLayParams);
            view.setPadding(0, Utils.dp2Px(context, 5), 0, Utils.dp2Px(context, 5));
            view.findViewById(R.id.imageClear).setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView, SysConst.options);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiUtil.showImageDetail(activity, photo);
                }
            });
            cyImages.addView(view);
        }
        if (collectionLog.getPhotos().size() == 0) {
            cyImagesView.setVisibility(View.GONE);
        } else {
            cyImagesView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Redraws the editable photo row from files. removeAllViews also removes the addPhoto tile, so
     * it is added back at the end to stay last: with two photos, the row then holds three
     * children.
     */
    public void refreshImages() {
        imageArea.removeAllViews();
        for (final Photo photo : files) {
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_add_photo, null);
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(
                    0, Utils.dp2Px(context, 100),
                    1);
            view.setLayoutParams(itemLayParams);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if (photo.getFilePath().startsWith("http")) {
                ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView, SysConst.options);
            } else {
                ImageLoader.getInstance().displayImage("file://" + photo.getFilePath(), imageView, SysConst.options);
            }
            ImageView imageClear = (ImageView) view.findViewById(R.id.imageClear);
            if (!canEdit) {
                imageClear.setVisibility(View.GONE);
            } else {
                imageClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the list entry is removed and the row redrawn; the change reaches
                        // the server only through the files list sent on save.
                        files.remove(photo);
                        refreshImages();
                    }
                });
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiUtil.showImageDetail(activity, photo);
                }
            });
            imageArea.addView(view);
        }
        imageArea.addView(addPhoto);
    }

    private TextWatcher mCodeWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text, as when the field is cleared after a failed lookup, sends no request.
            // Every other change sends one, so typing a code character by character issues one
            // request per character.
            if (!TextUtils.isEmpty(s)) {
                NetUtil.getWorkOrder(s.toString(), mQueryGetWorkOrderHandler);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.getCodeTv:
                UiUtil.showCapture(activity);
                break;
            case R.id.memoTv:
                // The edited memo comes back under REQUEST_EDIT_TEXT in onActivityResult.
                UiUtil.showEditText(activity, "备注", TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString());
                break;
            case R.id.addPhoto:
                Log.i("com.veltavio", "------addPhoto>");
                // A taken photo comes back through onActivityResult, which appends it to files.
                UiUtil.showCamera(activity);
                break;
            case R.id.testMethod:
                final CommonDialog testMethodDialog = new CommonDialog(activity);
                testMethodDialog.setTitle("请选择检测方法");
                testMethodDialog.setItems(SysConst.testMethod, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        testMethodTv.setText(SysConst.testMethod.get(i));
                        // Only the entry at index 1 of SysConst.testMethod starts a device
                        // reading; every other choice just sets the text.
                        if(i==1){
                            deviceTest();
                        }
                        testMethodDialog.dismiss();
                    }
                });
                testMethodDialog.setNegativeButton("取消", null);
                testMethodDialog.show();
                break;
            case R.id.resultEt:
                final CommonDialog resultDialog = new CommonDialog(activity);
                resultDialog.setTitle("请选择定性结果");
                resultDialog.setItems(SysConst.resultList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        resultEt.setText(SysConst.resultList.get(i));
                        resultDialog.dismiss();
                    }
                });
                resultDialog.setNegativeButton("取消", null);
                resultDialog.show();
                break;
            case R.id.cyReagentTv:
                Bundle rBundle = new Bundle();
                rBundle.putString("title", "试剂批号");
                rBundle.putInt("type", 1012);
                // The chosen Templet comes back in onActivityResult under the same request code,
                // 1012 here and 1013 below.
                UiUtil.showSelectTemplet(activity, rBundle, 1012);
                break;
            case R.id.cyQualityTv:
                Bundle qBundle = new Bundle();
                qBundle.putString("title", "标品批号");
                qBundle.putInt("type", 1013);
                UiUtil.showSelectTemplet(activity, qBundle, 1013);
                break;
            case R.id.jcdy:
                // The path depends on the connected printer type: GPRINT devices print through the
                // bound service and all others through btf. With no connected device, the
                // Bluetooth device list opens.
                ConnectBTDevice btDevice = BtDeviceManage.getConnectedDevice();
                if (btDevice != null) {
                    if (btDevice.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
                        try {
                            // Only connect status 3 from printer 0 counts as ready. Any other
                            // status, or any exception (for example mGpService still being null
                            // before binding finishes), disconnects the printer and opens the
                            // device list.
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
                            // For the other printer type the link is checked on btf, and a toast
                            // confirms it before printLabel sends the content.
                            if (btf.is_connectbt()) {
                                String str="打印机连接正常";
                                AppContext.showToastShort(str);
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
                break;
            case R.id.saveBtn:
                // The checks run in order and stop at the first failure: an order must be loaded,
                // an item chosen and a method set, and at least one of the two results given.
                if (wo == null) {
                    AppContext.showToast("请输入正确的编码获取采样信息");
                    return;
                }
                if (testItem == null) {
                    AppContext.showToast("请扫描获取样本信息");
                    return;
                }
                if (TextUtils.isEmpty(testMethodTv.getText())) {
                    AppContext.showToast("请选择判读方法");
                    return;
                }
                if (TextUtils.isEmpty(resultEt.getText())&&TextUtils.isEmpty(qEditText.getText())) {
                    AppContext.showToast("请选择定性结果或者输入定量结果");
                    return;
                }
                showWaitDialog("正在提交中。。。");
                // Sends id 0 when no test log matched the item. The two empty strings fill
                // arguments this screen does not set, and a blank quantitative value or memo is
                // sent as an empty string.
                NetUtil.saveTestLog(testLog == null ? 0 : testLog.getId(),
                        wo.getCode(),
                        testItem.getId(),
                        testItem.getItemName(),
                        "" + testMethodTv.getText().toString(),
                        resultEt.getText().toString(),"","",
                        TextUtils.isEmpty(qEditText.getText()) ?"":qEditText.getText().toString(),
                        TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString(),
                        files,
                        mSaveHandle);
                break;
            case R.id.delteBtn:
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(activity);
                alertDialog.setTitle(R.string.sys_update_title);
                alertDialog.setMessage("确定删除检测记录吗？");
                alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the loaded log's id, or the id passed in when no log was matched.
                        NetUtil.deleteTestLog(testLog == null ? testLogId : testLog.getId(),mdeleteHandler);
                        dialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so the dialog closes only through its two buttons.
                alertDialog.setCancelable(false);
                alertDialog.create().show();
                break;
        }
    }

    /**
     * Common fallback for every printer failure: shows an offline toast and opens the device list
     * so a printer can be connected again.
     */
    private void toSetting() {
        String str="打印机脱机";
        AppContext.showToastShort(str);
        Intent i = new Intent(activity, BluetoothDeviceListActivity.class);
        startActivity(i);
    }

    protected BaseAsyncHttpResponseHandler mdeleteHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            Result resultBean = JSONObject.parseObject(result, Result.class);
            // Only code 1 counts as deleted, and any other code leaves the screen open with no
            // message. On success the freshjc broadcast is sent before the host activity finishes.
            if (resultBean.getCode() == 1) {
                AppContext.showToastShort("删除成功");
                Intent intent = new Intent("com.surridge.fastcheck.freshjc");
                activity.sendBroadcast(intent);
                activity.finish();
            }
        }

        @Override
        public void onFailure(String result) {
            super.onFailure(result);
            AppContext.showToastShort("删除失败");
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored; each branch reads its own extra from data.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1115:
                    // Request 1115 gets its path from ImageUtil and request 1004 from the filePath
                    // extra. Both append a new Photo to files and redraw, and the 1004 photo also
                    // carries the collection log id.
                    String path1 = ImageUtil.onActivityResult(activity, requestCode, resultCode, data);
                    Photo photo1 = new Photo();
                    photo1.setFilePath(path1);
                    files.add(photo1);
                    refreshImages();
                    break;
                case UiUtil.REQUEST_EDIT_TEXT:
                    String value = data.getStringExtra("value");
                    memoTv.setText(value);
                    break;
                case 1007:
                    String code = data.getStringExtra("result");
                    break;
                case 1012:
                    Templet rTemplet = (Templet) data.getSerializableExtra("templet");
                    break;
                case 1013:
                    Templet qTemplet = (Templet) data.getSerializableExtra("templet");
                    break;
                case 1004:
                    String path = data.getStringExtra("filePath");
                    Photo photo = new Photo();
                    photo.setLogId(collectionLog.getId());
                    photo.setFilePath(path);
                    files.add(photo);
                    refreshImages();
                    break;
            }
        }
    }

    protected BaseAsyncHttpResponseHandler mQueryGetWorkOrderHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            // An empty body is treated as a failed lookup. Once an order has been parsed, the code
            // field is locked, so later edits cannot start new lookups.
            if (response != null && !"".equals(response)) {
                wo = JSONObject.parseObject(response, WorkOrder.class);
                if (wo != null) {
                    cyCodeEt.setEnabled(false);
                    ReceiveLog receiveLog = wo.getReceiveLog();
                    final List<TestItem> itemList =new ArrayList<>();
                    // With no record id, the choices are the received items marked as checked.
                    // With an id, the only choice is an item rebuilt from the matching test log.
                    if(testLogId==0){
                        // An order not yet received has no receiveLog and offers no items.
                        for (int j = 0; receiveLog != null && j < receiveLog.getItems().size(); j++) {
                            TestItem testItem = receiveLog.getItems().get(j);
                            if (testItem.getIsCheck())
                                itemList.add(receiveLog.getItems().get(j));
                        }
                    }else{
                        // On a match, the order's test logs are replaced by a one-element list, so
                        // fullViews can find only this log. The replacement also ends the loop,
                        // because i + 1 is then at least the new size of 1.
                        for (int i = 0; i < wo.getTestLogs().size(); i++) {
                            if(wo.getTestLogs().get(i).getId()==testLogId){
                                TestLog testLog=wo.getTestLogs().get(i);
                                TestItem item=new TestItem();
                                item.setId(testLog.getTestItemId());
                                item.setItemName(testLog.getTestItemName());
                                itemList.add(item);
                                ArrayList<TestLog> testLogs=new ArrayList<>();
                                testLogs.add(testLog);
                                wo.setTestLogs(testLogs);
                            }
                        }
                    }
                    final String[] itemNames = new String[itemList.size()];
                    for (int i = 0; i < itemList.size(); i++) {
                        itemNames[i] = itemList.get(i).getItemName();
                    }
                    // With no items, as for an unreceived order or an id with no matching log, the
                    // field is cleared; the watcher ignores the empty text, so no new request
                    // follows.
                    if(itemNames.length==0){
                        AppContext.showToastShort("样品尚未收样");
                        cyCodeEt.setText("");
                    }else{
                        // A single item is taken at once, and two or more open a chooser.
                        // Dismissing the chooser leaves testItem unset, so save is refused until
                        // an item is chosen.
                        if (itemNames.length == 1) {
                            testItem = itemList.get(0);
                            fullViews();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("选择检测项目");
                            builder.setCancelable(true);
                            builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    testItem = itemList.get(i);
                                    fullViews();
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            } else {
                AppContext.showToastShort("获取样本信息失败");
            }
        }

        @Override
        public void onFailure(String error) {
            AppContext.showToast(R.string.server_err);
        }
    };

    AdapterView.OnItemSelectedListener mResultSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    protected BaseAsyncHttpResponseHandler mSaveHandle = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            Result resultBean = JSONObject.parseObject(result, Result.class);
            // Any positive code counts as saved, unlike delete, which needs exactly 1; other codes
            // only close the wait dialog.
            if (resultBean.getCode() > 0) {
                AppContext.showToast("提交成功");
                Intent intent = new Intent("com.surridge.fastcheck.freshjc");
                activity.sendBroadcast(intent);
                activity.finish();
            }
        }

        @Override
        public void onFailure(String result) {
            hideWaitDialog();
            AppContext.showToast("网络请求异常");
        }
    };

    public boolean onces=true;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The scanned code goes into the field, which starts the lookup through mCodeWatcher.
            if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
                isCapture = true;
                String text = intent.getStringExtra("text");
                cyCodeEt.setText(text);
            }else if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS.equals(intent.getAction())) {
                hideWaitDialog();
                final int connectStatus = intent.getIntExtra("status", 0);
                // The wait dialog closes for any status, but status 0 changes nothing else, so the
                // next device test tries to connect again.
                if (connectStatus != 0) {
                            AppContext.showToast("蓝牙连接成功");
                            mmSocket = AppContext.getBluetoothSocket();
                    status = true;
                }
            }
        }
    };

    public void connectBtDevice() {
        // Starts a background connection to the saved detector, whose outcome arrives only as the
        // connect-status broadcast handled in mReceiver. A missing address opens the device
        // picker, a missing adapter does nothing, and a disabled adapter asks the system to enable
        // it.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        defaultMacAddress = GotyeService.getDefaultCheckDevice3(activity);
        if (defaultMacAddress == null) {
            AppContext.showToast("请设置默认蓝牙检测仪设备");
            UiUtil.showBluetoothCheckDeviceList3(activity);
        } else {
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    AppContext.showToast("蓝牙未开启");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    ConnectBTDevice device = new ConnectBTDevice();
                    device.setAddress(defaultMacAddress);
                    BluetoothConnectThread btct = new BluetoothConnectThread(device);
                    btct.start();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs once a connect broadcast has come and an item is chosen (else it starts the connection);
     * fit() must build the device model before the thread starts, since the thread reads it.
     */
    private void deviceTest() {
        if (status) {
            if (testItem == null) {
                AppContext.showToast("请扫描获取样本信息");
            } else {
                // The wait dialog is shown after fit, and TestThread closes it in its finally
                // block.
                fit();
                showWaitDialog("正在检测，请稍候...");
            new TestThread().start();
            }
        } else {
            AppContext.showToast("蓝牙连接失败");
            connectBtDevice();
        }
    }

    /**
     * Builds the receipt as ESC commands: a 250 by 250 QR code of the sample code, centred, then
     * left-aligned labelled lines copied from the views, then feeds and a signature line.
     */
    void sendReceipt() {
        EscCommand esc = new EscCommand();
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        Bitmap bitmap = QRCodeUtil.create2DCoderBitmap(cyCodeEt.getText().toString(), 250, 250);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addRastBitImage(bitmap, bitmap.getWidth(), 0);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);

        // Selects font A with all four emphasis flags off for the text lines that follow.
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
        esc.addText("样品编码:" + cyCodeEt.getText() + "\n");
        esc.addText("样品类型:" + cyTypeTv.getText() + "\n");
        esc.addText("样品名称:" + cyNameTv.getText() + "\n");
        esc.addText("具体名称:" + cyNameTvThree.getText() + "\n");
        esc.addText("样品来源:" + cyOriginTv.getText() + "\n");
        esc.addText("任务来源:" + cyTaskTv.getText() + "\n");
        esc.addText("- - - - - - - - - - - - - - - -\n");
        esc.addText("采样地址:" + cyAddressTv.getText() + "\n");
        esc.addText("采样备注:" + cymemoTv.getText() + "\n");
        esc.addText("采样时间:" + cyTimeTv.getText() + "\n");
        esc.addText("- - - - - - - - - - - - - - - -\n");
        esc.addText("收样备注:" + symemoTv.getText() + "\n");
        esc.addText("收样时间:" + syTimeTv.getText() + "\n");
        esc.addText("- - - - - - - - - - - - - - - -\n");
        esc.addText("检测项目:" + jcItem.getText() + "\n");
        esc.addText("定性结果:" + resultEt.getText() + "\n");
        esc.addText("定量结果:" + (TextUtils.isEmpty(qEditText.getText()) ? "" : qEditText.getText()) + "\n");
        esc.addText("检测时间:" + jcTimeTv.getText() + "\n");
        esc.addText("检测备注:" + memoTv.getText() + "\n");
        // Uses the log's operator, falling back to the current user when it is null or empty,
        // or when no test log is loaded.
        esc.addText("操作员:" + ((testLog == null || testLog.getOperator() == null || "".equals(testLog.getOperator())) ? AppContext.getLoginUser().getUserName() : testLog.getOperator()) + "\n");
        esc.addPrintAndLineFeed();
        esc.addPrintAndFeedLines((byte) 2);
        esc.addText("签字: \n");
        esc.addPrintAndLineFeed();
        esc.addPrintAndFeedLines((byte) 4);

        // The command bytes are unboxed into a primitive array and Base64 encoded, because the
        // service takes them as a string, and are then sent to printer 0.
        Vector<Byte> datas = esc.getCommand();
        Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
        byte[] bytes = Utils.toPrimitive(Bytes);
        String str = Base64.encodeToString(bytes, Base64.DEFAULT);
        int rel;
        try {
            rel = mGpService.sendEscCommand(0, str);
            // The returned int is used as an index into the ERROR_CODE values.
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the same content as sendReceipt through btf, a QR code of the sample code followed by
     * one printText call per line. Any exception stops printing at that line and is only logged.
     */
    private void printLabel() {
        try {
            btf.printQR(cyCodeEt.getText().toString(), 6, 0, 4);
            StringBuffer buff = new StringBuffer();
            btf.printText("样品编码:" + cyCodeEt.getText(), "1", "1", 10); // 打印内容，字体放大倍数
                btf.printText("样品类型:" + cyTypeTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("样品名称:" + cyNameTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("具体名称:" + cyNameTvThree.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("样品来源:" + cyOriginTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("任务来源:" + cyTaskTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("- - - - - - - - - - - - - - - - - - - - - -", "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("采样地址:" + cyAddressTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("采样备注:" + cymemoTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("采样时间:" + cyTimeTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("- - - - - - - - - - - - - - - - - - - - - -", "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("收样备注:" + symemoTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("收样时间:" + syTimeTv.getText(), "1", "1" , 10); // 打印内容，字体放大倍数
                btf.printText("- - - - - - - - - - - - - - - - - - - - - -", "1", "1" , 10); // 打印内容，字体放大倍数
                btf.printText("检测项目:" + jcItem.getText(), "1" , "1",  10); // 打印内容，字体放大倍数
                btf.printText("定性结果:" + resultEt.getText(), "1", "1", 10); // 打印内容，字体放大倍数

            btf.printText("定量结果:" + (TextUtils.isEmpty(qEditText.getText()) ? "" : qEditText.getText()) + "", "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("检测时间:" + jcTimeTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("检测备注:" + memoTv.getText(), "1", "1",  10); // 打印内容，字体放大倍数
                // Only a null operator, or no test log, falls back to the current user here; an
                // empty string is printed as it is.
                btf.printText("操作员:" + ((testLog == null || testLog.getOperator() == null ) ? AppContext.getLoginUser().getUserName() : testLog.getOperator()) + "\n\n", "1", "1",  10); // 打印内容，字体放大倍数
                btf.printText("签字:" + "\n \n \n\n\n", "1", "1",  10); // 打印内容，字体放大倍数
            } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Channel list reused for each reading; fit clears it and adds only channel 1.
     */
    private List<Integer> channels =new ArrayList<>();
    /**
     * Runs one reading off the main thread: checks that the device is working, waits, then reads
     * the qualitative result and maps it onto SysConst.resultList.
     */
    private class TestThread extends Thread {
        @Override
        public void run() {
            try {
                if (absorbanceModel.device_working()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.showToast("检测设备工作状态: 正常...");
                        }
                    });
                    // Blocks this worker for 3000 ms before the check, while the main thread stays
                    // free.
                    sleep(3000L);
                    List<Integer> results = absorbanceModel.qualitative_check();
                    if(results != null) {
                        // Only the first value is used: -3 maps to index 1, -2 to index 2 and -1
                        // to index 0 of resultList, and any other value leaves resultEt unchanged.
                        final int result = results.get(0);
                        // views may only be updated on the main thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(result == -3) {
                                    resultEt.setText(SysConst.resultList.get(1));
                                } else if (result == -2) {
                                    resultEt.setText(SysConst.resultList.get(2));
                                } else if(result == -1) {
                                    resultEt.setText(SysConst.resultList.get(0));
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppContext.showToast("获取结果失败, 请检查检测项目配置...");
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.showToast("获取结果失败...");
                        }
                    });
                }
            } catch (Exception e) {

            } finally {
                // Runs after success, failure or an exception alike, so the wait dialog shown by
                // deviceTest is always closed.
                hideWaitDialog();
            }
        }
    }

    /**
     * Must run before TestThread starts. Builds the detector model from mmSocket, the chosen
     * item's code and the one-element channel list, replacing any model from an earlier reading.
     */
    private void fit() {
        channels.clear();
        channels.add(1);

      absorbanceModel = new XinWangDevice(mmSocket, testItem.getItemCode(), channels);
    }

    /**
     * TestThread posts its toasts and result updates through this handler.
     */
    private static Handler handler = new Handler();
}
