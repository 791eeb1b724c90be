/*
 * Shows and records one test result for a sample. A sample code that is typed in, passed in as an
 * argument or scanned fetches its work order once it reaches six characters. The user then picks
 * one checked test item, and fullViews fills the collection, receiving and test sections from that
 * order. Saving posts the method, results, batch numbers, memo and photos, then broadcasts a
 * refresh and finishes the host activity. Printing sends the same fields either as an ESC command
 * through a bound print service or as text through a Bluetooth printer factory, depending on the
 * connected device type. A broadcast receiver brings in scanned codes and Bluetooth connection
 * status, and TestThread reads a result from a YingGuangTestModel into the memo.
 */
package com.veltavio.fastcheck.jc;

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
import com.veltavio.fastcheck.jc.curvefit.YingGuangTestModel;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothConnectThread;
import com.veltavio.fastcheck.setting.BluetoothDeviceListActivity;
import com.veltavio.fastcheck.ui.NiceSpinner;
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
import java.util.Map;
import java.util.Vector;

public class JcFragment extends BaseFragment {
    /**
     * Created with no Looper argument, so it is tied to the looper of the thread that first loads
     * this class. TestThread posts all its toasts and view updates through it rather than touching
     * views from the worker thread.
     */
    private static Handler handler = new Handler();

    private View cyImagesView;
    private View cyMemoTvView;
    private View refuseReasonView;
    private View syImagesView;
    private View syMemoTvView;

    private TextView getCodeTv;
    private EditText cyCodeEt;
    private TextView cyTypeTv;
    private TextView cyNameTv;
    private TextView cyNameTvThree;
    private TextView cyOriginTv;
    private TextView cyAddressTv;
    private TextView jcItem;
    private TextView testMethodTv;
    private TextView resultEt;
    private TextView hisResult;
    private EditText qEditText;

    private TextView cyReagentTv;
    private TextView cyQualityTv;
    private TextView cyTimeTv;
    private TextView syTimeTv;
    private TextView jcTimeTv;
    private TextView refuseReason;

    private Button saveBtn;
    private Button delteBtn;
    private Button jcdyBtn;

    private LinearLayout cyImages;
    private LinearLayout syImages;

    private Button video;


    private RelativeLayout addPhoto;
    private TextView memoTv;
    private TextView cymemoTv;
    private TextView symemoTv;

    /**
     * Comes from the fragment arguments, and is 0 when the key is absent. A value of 0 makes the
     * work-order handler offer the receive log's checked items for a new record. A non-zero value
     * narrows the order to that one test log, and fullViews hides the delete button when the value
     * is zero or below.
     */
    private int testLogId;//检测记录id
    /**
     * Sample code from the arguments; getParams writes it into cyCodeEt, and that text change is
     * what starts the work-order lookup.
     */
    private String code;
    private TestItemResult testItemResult;
    private CollectionLog collectionLog;
    private ReceiveLog receiveLog;
    private TestItem testItem;

    private NiceSpinner realMethod;

    private TestLog testLog;
    private LinearLayout imageArea;

    /**
     * Photos attached to the test record. fullViews replaces the list with the loaded log's
     * photos, onActivityResult appends new ones, the clear icons remove entries, and the whole
     * list is sent with saveTestLog.
     */
    private List<Photo> files = new ArrayList<>();

    /**
     * Stays null until a lookup returns a parsed order; the save button refuses to submit while it
     * is null.
     */
    private WorkOrder wo;

    /**
     * Created lazily from the Bluetooth socket held in AppContext, and closed and nulled when a
     * read fails or the fragment is destroyed, so the next read builds it again on a fresh socket.
     */
    private YingGuangTestModel model;
    /**
     * Counts consecutive failed device reads in TestThread; reset to 0 on a successful read, after
     * the third failure, or when a connection attempt fails.
     */
    private int tryTimes;
    /**
     * Wall-clock time in milliseconds of the last successful read, 0 before any; TestThread uses
     * it to enforce a 10 second gap between reads.
     */
    private long lasttime;
    private TextView tryAgain;

    /**
     * Null until the print service connects and again after it disconnects; the print button
     * queries it for the printer status.
     */
    private GpService mGpService = null;
    /**
     * Set by mReceiver when the code came from a scan broadcast; fullViews then hides the save
     * button for a login role containing "3".
     */
    private boolean isCapture = false;
    /**
     * Printer factory used for label printing when the connected device is not of the GPRINT type.
     */
    private BluetoothFactory btf;

    //延迟绑定打印服务
    public Handler mStartServerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onCreateView queues message 1 with a 10 ms delay, so the service is bound on a later
            // pass of the main looper rather than inside view creation; other message codes are
            // ignored.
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
     * Each call makes a new connection object, stored in conn so onDestroy can unbind it. The
     * intent names GpPrintService and sets an explicit package, so it resolves only within that
     * package. BIND_AUTO_CREATE starts the service if it is not running, and mGpService is filled
     * later, asynchronously, in onServiceConnected.
     */
    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent(activity, GpPrintService.class);
        intent.setPackage("com.veltavio.xinwang");
        activity.bindService(intent, conn, Context.BIND_AUTO_CREATE); // bindService
    }

    /**
     * Order matters here. initViews attaches mCodeWatcher before getParams writes the argument
     * code into cyCodeEt, so a code of six or more characters passed in the arguments triggers the
     * lookup straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_jc, null);
        initViews(view);
        getParams();

        mStartServerHandler.sendEmptyMessageDelayed(1, 10);
        // One receiver handles both scanned codes and Bluetooth connection results; it stays
        // registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.surridge.fastcheck.qrcode");
        filter.addAction(BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS);
        activity.registerReceiver(mReceiver, filter);
        btf = BluetoothFactory.getBluetoothFactory(activity, null);
        return view;
    }

    /**
     * Set only once the delayed bind message has run, which is why onDestroy checks it for null
     * before unbinding.
     */
    private PrinterServiceConnection conn;

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreateView: it unbinds the print service, unregisters the receiver
        // and closes the test model.
        super.onDestroy();
        if (conn != null) {
            activity.unbindService(conn);
        }
        activity.unregisterReceiver(mReceiver);
        // Clearing the shared socket in AppContext together with the model means the next screen
        // finds no socket and must reconnect instead of reusing one that this model has closed.
        if(model!=null){
            model.close();
            model=null;
            AppContext.setBluetoothSocket(null);
        }
    }

    //声明ServiceConnection对象
    class PrinterServiceConnection implements ServiceConnection {
        /**
         * Converts the binder into a GpService proxy on connect and drops it on disconnect; all
         * printer status queries and ESC sends go through the field this sets.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGpService = GpService.Stub.asInterface(service);
        }
    }

    /**
     * Looks up every view and routes the clickable ones to this fragment's onClick. hisResult and
     * getCodeTv get their listeners later, in fullViews.
     */
    private void initViews(View view) {
        cyCodeEt = (EditText) view.findViewById(R.id.cyCodeEt);
        cyCodeEt.addTextChangedListener(mCodeWatcher);

        qEditText = (EditText) view.findViewById(R.id.qEditText);
        // The quantitative field is neither editable nor focusable, so it only ever shows a value
        // loaded from the test log in fullViews.
        qEditText.setEnabled(false);
        qEditText.setFocusable(false);

        cyTypeTv = (TextView) view.findViewById(R.id.cyTypeTv);
        cyNameTv = (TextView) view.findViewById(R.id.cyNameTv);
        cyNameTvThree = (TextView) view.findViewById(R.id.cyNameTvThree);
        cyOriginTv = (TextView) view.findViewById(R.id.cyOriginTv);
        cyAddressTv = (TextView) view.findViewById(R.id.cyAddressTv);

        jcItem = (TextView) view.findViewById(R.id.jcItem);
        testMethodTv = (TextView) view.findViewById(R.id.testMethod);
        cyReagentTv = (TextView) view.findViewById(R.id.cyReagentTv);
        cyQualityTv = (TextView) view.findViewById(R.id.cyQualityTv);
        resultEt = (TextView) view.findViewById(R.id.resultEt);
        hisResult = (TextView) view.findViewById(R.id.hisResult);
        tryAgain = (TextView) view.findViewById(R.id.tryAgain);
        tryAgain.setVisibility(View.GONE);

        cyTimeTv = (TextView) view.findViewById(R.id.cyTimeTv);
        syTimeTv = (TextView) view.findViewById(R.id.syTimeTv);
        jcTimeTv = (TextView) view.findViewById(R.id.jcTimeTv);

        refuseReason = (TextView) view.findViewById(R.id.refuseReason);

        saveBtn = (Button) view.findViewById(R.id.saveBtn);
        delteBtn = (Button) view.findViewById(R.id.delteBtn);
        memoTv = (TextView) view.findViewById(R.id.memoTv);
        cymemoTv = (TextView) view.findViewById(R.id.cyMemoTv);
        symemoTv = (TextView) view.findViewById(R.id.syMemoTv);
        jcdyBtn = (Button) view.findViewById(R.id.jcdy);
        imageArea = (LinearLayout) view.findViewById(R.id.imageArea);
        cyImages = (LinearLayout) view.findViewById(R.id.cyImages);
        syImages = (LinearLayout) view.findViewById(R.id.syImages);
        addPhoto = (RelativeLayout) view.findViewById(R.id.addPhoto);
        getCodeTv = (TextView) view.findViewById(R.id.getCodeTv);
        realMethod = (NiceSpinner) view.findViewById(R.id.realMethod);
        cyMemoTvView = view.findViewById(R.id.cyMemoTvView);
        syMemoTvView = view.findViewById(R.id.syMemoTvView);
        cyImagesView = view.findViewById(R.id.cyImagesView);
        syImagesView = view.findViewById(R.id.syImagesView);
        refuseReasonView = view.findViewById(R.id.refuseReasonView);
        jcdyBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        delteBtn.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        testMethodTv.setOnClickListener(this);
        resultEt.setOnClickListener(this);
        memoTv.setOnClickListener(this);
        cyReagentTv.setOnClickListener(this);
        cyQualityTv.setOnClickListener(this);
        addPhoto.setOnClickListener(this);
    }

    private void getParams() {
        Bundle params = getArguments();
        // With no arguments, code stays null and testLogId stays 0, so the screen waits for a
        // typed or scanned code.
        if (params != null) {
            code = params.getString("code");
            testLogId = params.getInt("testLogId");
            cyCodeEt.setText(code);
        }
    }

    /**
     * Runs after a test item has been chosen and copies the work order into the views. The
     * test-log section and editing are set up only when exactly one test log is present. The
     * work-order handler arranges this for an existing record by narrowing the order's list to the
     * matching log.
     */
    private void fullViews() {
        if (wo != null) {
            cyTypeTv.setText(wo.getSampleTypeName());
            cyNameTv.setText(wo.getSampleName());
            //增加显示第三级的菜单品名
            cyNameTvThree.setText(wo.getSampleThree());
            cyOriginTv.setText(wo.getSampleOriginName());
            cyAddressTv.setText(wo.getAddressName());

            refuseReason.setText(wo.getRefuseReason());
            // The refusal row is shown only when the order carries a non-empty refusal reason;
            // null and "" both hide it.
            if (wo.getRefuseReason() == null || "".equals(wo.getRefuseReason())) {
                refuseReasonView.setVisibility(View.GONE);
            } else {
                refuseReasonView.setVisibility(View.VISIBLE);
            }

            collectionLog = wo.getCollectionLog();
            receiveLog = wo.getReceiveLog();
            List<TestLog> testLogs = wo.getTestLogs();

            // With zero or several logs, testLog and files keep their earlier values, so the test
            // section stays unfilled.
            if (testLogs != null && testLogs.size() == 1) {
                testLog = testLogs.get(0);
                files = testLog.getPhotos();
            }

            // testItem is set by the work-order handler just before this method runs, either the
            // single item or the one picked in the dialog.
            if (testItem != null) {
                jcItem.setText(testItem.getItemName());
            }
        }

        if (collectionLog != null) {
            cymemoTv.setText(collectionLog.getMemo());
            if (collectionLog.getMemo() == null || "".equals(collectionLog.getMemo())) {
                cyMemoTvView.setVisibility(View.GONE);
            } else {
                cyMemoTvView.setVisibility(View.VISIBLE);
            }
            cyTimeTv.setText(collectionLog.getCollectDate());
            fullCyImages();
        }

        if (receiveLog != null) {
            symemoTv.setText(receiveLog.getMemo());
            if (receiveLog.getMemo() == null || "".equals(receiveLog.getMemo())) {
                syMemoTvView.setVisibility(View.GONE);
            } else {
                syMemoTvView.setVisibility(View.VISIBLE);
            }
            syTimeTv.setText(receiveLog.getCreatedate());
            fullSyImages();
        }

        // Fills the test section from the loaded log, which also enables the clear icons on its
        // photos.
        if (testLog != null) {
            jcTimeTv.setText(testLog.getCreateDate());
            memoTv.setText(testLog.getMemo());
            cyReagentTv.setText(testLog.getReagent());
            cyQualityTv.setText(testLog.getQuality());
            qEditText.setText(testLog.getTestResultValue());

            testMethodTv.setText(testLog.getTestMethod());
            // Must be set before refreshImages below, because refreshImages reads it to decide
            // whether each photo gets a working clear icon.
            canEdit = true;
            refreshImages();
            resultEt.setText(testLog.getTestResult());


            // A record counts as finished when either result is non-empty. For example, an empty
            // qualitative result with the value "12" still locks the screen, hiding save and
            // disabling both the code field and the spinner.
            if ((testLog.getTestResult() != null && !"".equals(testLog.getTestResult())) || (testLog.getTestResultValue() != null && !"".equals(testLog.getTestResultValue()))) {
                //保存按钮隐藏
                saveBtn.setVisibility(View.GONE);
                getCodeTv.setVisibility(View.GONE);
                hisResult.setVisibility(View.GONE);
                realMethod.setVisibility(View.GONE);
                realMethod.setEnabled(false);
                cyCodeEt.setEnabled(false);

            } else {
                //保存按钮可用

                hisResult.setVisibility(View.GONE);
                hisResult.setOnClickListener(this);
                getCodeTv.setVisibility(View.GONE);
                cyCodeEt.setEnabled(false);
                getCodeTv.setOnClickListener(this);
                // No result exists yet, so the test time shows the current time formatted by
                // Utils.convertDate2String; saveTestLog is not passed this text.
                jcTimeTv.setText(Utils.convertDate2String(new Date()));
            }
            // A zero or negative id means no stored record, so there is nothing to delete.
            if(testLogId<=0){
                delteBtn.setVisibility(View.GONE);
            }
        }
        // Both save-hiding rules run after the branches above, so they override the save button
        // being visible for an unfinished record.
        if(isCapture){
            if(AppContext.getLoginUser().getRole() != null && AppContext.getLoginUser().getRole().contains("3")){
                saveBtn.setVisibility(View.GONE);
            }
        }
        // The save button is also hidden when the logged-in user's name equals the log's operator.
        if(testLog!=null && AppContext.getLoginUser().getUserName().equals(testLog.getOperator())){
            saveBtn.setVisibility(View.GONE);
        }
    }

    private void fullItemResult() {
        if (testItemResult != null) {
            if (testItemResult.getCheckRecord() != null) {
            }
        }
    }

    /**
     * Rebuilds the receiving photo row from scratch. fullViews calls it only when receiveLog is
     * non-null, and it expects getPhotos to return a list.
     */
    public void fullSyImages() {
        syImages.removeAllViews();
        for (int i = 0; i < receiveLog.getPhotos().size(); i++) {
            final Photo photo = receiveLog.getPhotos().get(i);
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_add_photo, null);
            // A width of 0 with weight 1.0 gives every photo an equal share of the row. For
            // example, four photos each take a quarter at 80 dp high.
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(0, Utils.dp2Px(context, 80), 1.0f);
            view.setLayoutParams(itemLayParams);
            view.setPadding(0, Utils.dp2Px(context, 5), 0, Utils.dp2Px(context, 5));
            // Receiving photos are read-only here, so the clear icon is hidden and a tap opens the
            // detail view.
            view.findViewById(R.id.imageClear).setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView, SysConst.options);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.showImageDetail(JcFragment.this.activity, photo);
                }
            });
            syImages.addView(view);
        }
        // The whole section is hidden when the log has no photos, so no empty row is shown.
        if (receiveLog.getPhotos().size() == 0) {
            syImagesView.setVisibility(View.GONE);
        } else {
            syImagesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collection-photo counterpart of fullSyImages with the same sizing and read-only tiles;
     * fullViews calls it only when collectionLog is non-null.
     */
    public void fullCyImages() {
        cyImages.removeAllViews();
        for (int i = 0; i < collectionLog.getPhotos().size(); i++) {
            final Photo photo = collectionLog.getPhotos().get(i);
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_add_photo, null);
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(0, Utils.dp2Px(context, 80), 1.0f);
            view.setLayoutParams(itemLayParams);
            view.setPadding(0, Utils.dp2Px(context, 5), 0, Utils.dp2Px(context, 5));
            view.findViewById(R.id.imageClear).setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);

            ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView, SysConst.options);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.showImageDetail(JcFragment.this.activity, photo);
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
     * Redraws the editable test photo row from files on every change: loading, adding or clearing
     * a photo.
     */
    public void refreshImages() {
        imageArea.removeAllViews();

        for (final Photo photo : files) {
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_add_photo, null);
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(0, Utils.dp2Px(context, 100), 1.0f);
            view.setLayoutParams(itemLayParams);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if(photo.getFilePath().startsWith("http")){
                ImageLoader.getInstance().displayImage(photo.getFilePath(), imageView, SysConst.options);
            }else{
                ImageLoader.getInstance().displayImage("file://"+photo.getFilePath(), imageView, SysConst.options);
            }
            ImageView imageClear = (ImageView) view.findViewById(R.id.imageClear);
            // When editing, a clear tap removes the photo from files and redraws the row;
            // otherwise the clear icon is hidden.
            if (canEdit) {
                imageClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        files.remove(photo);
                        refreshImages();
                    }
                });
            } else {
                imageClear.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.showImageDetail(JcFragment.this.activity, photo);
                }
            });
            imageArea.addView(view);
        }
        // Appended after the photos so the add tile always ends the row.
        imageArea.addView(addPhoto);
    }

    /**
     * Only a result code of exactly 1 counts as deleted. It broadcasts the refresh action so the
     * list screen can reload, then closes the host activity; other codes produce no message.
     */
    protected BaseAsyncHttpResponseHandler mdeleteHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            Result result = JSONObject.parseObject(response, Result.class);
            if (result.getCode() == 1) {
                AppContext.showToastShort("删除成功");
                Intent intent = new Intent("com.surridge.fastcheck.freshjc");
                activity.sendBroadcast(intent);
                activity.finish();
            }
        }

        @Override
        public void onFailure(String error) {
            super.onFailure(error);
            AppContext.showToastShort("删除失败");
        }
    };

    /**
     * Handles the lookup started by mCodeWatcher. An empty response reports that the sample info
     * could not be fetched, and an HTTP failure shows the server error string.
     */
    protected BaseAsyncHttpResponseHandler mQueryGetWorkOrderHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            if (response != null && !"".equals(response)) {
                wo = JSONObject.parseObject(response, WorkOrder.class);

                // The code field is locked once an order is parsed, which stops further edits from
                // firing more lookups.
                if (wo != null) {
                    cyCodeEt.setEnabled(false);
                    ReceiveLog receiveLog = wo.getReceiveLog();
                    final List<TestItem> itemList = new ArrayList<>();
                    // For a new record (id 0), only receive-log items whose isCheck is true are
                    // offered. The null check sits in the loop condition, so a missing receive log
                    // simply yields no items.
                    if(testLogId==0) {
                        for (int i = 0; receiveLog != null && i < receiveLog.getItems().size(); i++) {
                            TestItem item=receiveLog.getItems().get(i);
                            if(item.getIsCheck()) {
                                itemList.add(receiveLog.getItems().get(i));
                            }
                        }
                    }else{
                        // For an existing record, the log whose id equals testLogId becomes a
                        // single item built from its test item id and name.
                        for (int i = 0; i < wo.getTestLogs().size(); i++) {
                            if(wo.getTestLogs().get(i).getId().intValue()==testLogId){
                                TestLog log = wo.getTestLogs().get(i);
                                TestItem item = new TestItem();
                                item.setId(log.getTestItemId());
                                item.setItemName(log.getTestItemName());
                                itemList.add(item);
                                ArrayList<TestLog> listLog=new ArrayList<>();
                                listLog.add(log);
                                // Replacing the order's log list with just the matching log makes
                                // fullViews see exactly one log and fill the test section from it.
                                wo.setTestLogs(listLog);
                            }
                        }
                    }

                    String[] items = new String[itemList.size()];
                    for (int i = 0; i < itemList.size(); i++) {
                        items[i] = itemList.get(i).getItemName();
                    }

                    // The choice depends on how many names were collected. With none, it reports
                    // that the sample has not yet been received and clears the code; with one,
                    // that item is used directly; with more, a dialog lets the user pick.
                    if (items.length == 0) {
                        AppContext.showToastShort("样品尚未收样");
                        cyCodeEt.setText("");
                    } else if (items.length == 1) {
                        testItem = itemList.get(0);
                        fullViews();
                    } else {
                        // 弹出选择项
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        // The cancelable dialog lists the item names in itemList order, so `which`
                        // indexes itemList directly; cancelling leaves testItem unset and the
                        // views unfilled.
                        builder.setTitle("选择检测项目");
                        builder.setCancelable(true);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                testItem = itemList.get(which);
                                fullViews();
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
        public void onFailure(String response) {
            AppContext.showToast(R.string.server_err);
        }
    };

    /**
     * Single click dispatcher for every view registered with this fragment as listener; unknown
     * ids fall through to default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the scanner; mReceiver accepts scanned text on the qrcode action and writes it
            // into the code field.
            case R.id.getCodeTv:
                UiUtil.showCapture(activity);
                break;
            case R.id.memoTv:
                // Passes the current memo, or "" when empty, to the editor; the edited value comes
                // back under REQUEST_EDIT_TEXT in onActivityResult.
                UiUtil.showEditText(activity, "备注", TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString());
                break;
            case R.id.addPhoto:
                UiUtil.showCamera(activity);
                break;
            case R.id.testMethod:
                final CommonDialog testMethodDialog = new CommonDialog(activity);
                testMethodDialog.setTitle("请选择检测方法");
                // Items come from SysConst.testMethod and the chosen position indexes the same
                // list, so dialog rows and values stay aligned.
                testMethodDialog.setItems(SysConst.testMethod, new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(android.widget.AdapterView<?> parent,
                                            View view, int position, long id) {
                        testMethodTv.setText(SysConst.testMethod.get(position));

                        testMethodDialog.dismiss();
                    }
                });
                testMethodDialog.setNegativeButton("取消", null);
                testMethodDialog.show();
                break;
            case R.id.resultEt:
                final CommonDialog resultDialog = new CommonDialog(activity);
                resultDialog.setTitle("请选择定性结果");
                resultDialog.setItems(SysConst.resultList, new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(android.widget.AdapterView<?> parent,
                                            View view, int position, long id) {
                        resultEt.setText(SysConst.resultList.get(position));

                        resultDialog.dismiss();
                    }
                });
                resultDialog.setNegativeButton("取消", null);
                resultDialog.show();
                break;
            case R.id.cyReagentTv:
                // The value 1012 is used both as the templet type and as the request code, so
                // onActivityResult knows to write the chosen content into the reagent batch field;
                // 1013 does the same for the standard batch.
                Bundle rBundle = new Bundle();
                rBundle.putString("title", "试剂批号");
                rBundle.putInt("type", 1012);
                UiUtil.showSelectTemplet(activity, rBundle, 1012);
                break;
            case R.id.cyQualityTv:
                Bundle qBundle = new Bundle();
                qBundle.putString("title", "标品批号");
                qBundle.putInt("type", 1013);
                UiUtil.showSelectTemplet(activity, qBundle, 1013);
                break;
            // Printing depends on which kind of Bluetooth printer BtDeviceManage reports as
            // connected. With no device, it goes straight to the settings screen.
            case R.id.jcdy:
                ConnectBTDevice connectedDevice = BtDeviceManage.getConnectedDevice();
                if (connectedDevice != null) {
                    if (connectedDevice.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
                        // A status of 3 from printer 0 sends the receipt. Any other status, or any
                        // exception from the query, drops the device and opens the device list.
                        try {
                            // 3: 打印机已连接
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
                            // For the other device type, the factory's connection flag decides
                            // whether to print the label or disconnect and open settings.
                            if (btf.is_connectbt()) {
                                String msg = "打印机连接正常";
                                AppContext.showToastShort(msg);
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
            // Checks are done in order, and only the first failing one is reported: the order,
            // then the item, then the method, then at least one of the two results. For example, a
            // method chosen with only a quantitative value present still passes.
            case R.id.saveBtn:
                if (wo == null) {
                    AppContext.showToast("请输入正确的编码获取采样信息");
                } else {
                    if (testItem == null) {
                        AppContext.showToast("请扫描获取样本信息");
                    } else if (TextUtils.isEmpty(testMethodTv.getText())) {
                        AppContext.showToast("请选择检测方法");
                    } else if (TextUtils.isEmpty(resultEt.getText()) && TextUtils.isEmpty(qEditText.getText())) {
                        AppContext.showToast("请选择定性结果或者输入定量结果");
                    } else {
                        showWaitDialog("正在提交中。。。");
                        // A new record is sent with id 0. Empty optional fields become "" instead
                        // of a null CharSequence, and the photo list is sent as it stands. The
                        // wait dialog opened above is closed by mSaveHandle in both outcomes.
                        NetUtil.saveTestLog(testLog == null ? 0 : testLog.getId(),
                                cyCodeEt.getText().toString(),
                                testItem.getId(),
                                testItem.getItemName(),
                                "" + testMethodTv.getText().toString(),
                                resultEt.getText().toString(),
                                TextUtils.isEmpty(cyReagentTv.getText()) ? "" : cyReagentTv.getText().toString(),
                                TextUtils.isEmpty(cyQualityTv.getText()) ? "" : cyQualityTv.getText().toString(),
                                TextUtils.isEmpty(qEditText.getText()) ? "" : qEditText.getText().toString(),
                                TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString(),
                                files,
                                mSaveHandle
                        );
                    }
                }
                break;
            // Deletes by testLogId after confirmation. The dialog is not cancelable, so the user
            // must choose OK or Cancel explicitly.
            case R.id.delteBtn:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(R.string.sys_update_title);
                alertDialog.setMessage("确定删除检测记录吗？");
                alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetUtil.deleteTestLog(testLogId, mdeleteHandler);
                        dialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.create().show();
                break;
            default:
                break;
        }
    }



    /**
     * Shown whenever the printer is missing or unusable: it reports the printer offline and opens
     * the Bluetooth device list so one can be connected.
     */
    private void toSetting() {
        String msg = "打印机脱机";
        AppContext.showToastShort(msg);
        Intent intent = new Intent(activity, BluetoothDeviceListActivity.class);
        startActivity(intent);
    }

    /**
     * True only after fullViews has loaded a test log; refreshImages reads it to decide whether
     * photos can be cleared.
     */
    private boolean canEdit;

    /**
     * Only RESULT_OK results are handled; a cancelled picker or camera leaves every field
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                // A photo returned under 1004 is tagged with the collection log's id, so
                // collectionLog must already be set; a photo returned under 1115 has its path
                // resolved by ImageUtil and carries no log id.
                case 1004:  // 照片
                    String filePath = data.getStringExtra("filePath");
                    Photo photo = new Photo();
                    photo.setLogId(collectionLog.getId());
                    photo.setFilePath(filePath);
                    files.add(photo);
                    refreshImages();
                    break;
                case UiUtil.REQUEST_EDIT_TEXT:  // 备注
                    String value = data.getStringExtra("value");
                    memoTv.setText(value);
                    break;
                case 1007:
                    String result = data.getStringExtra("result");
                    break;
                // Both templet pickers return a serializable Templet under "templet", and its
                // content becomes the batch number text.
                case 1012:
                    Templet reagent= (Templet) data.getSerializableExtra("templet");
                    cyReagentTv.setText(reagent.getContent());
                    break;
                case 1013:
                    Templet quality= (Templet) data.getSerializableExtra("templet");
                    cyQualityTv.setText(quality.getContent());
                    break;
                case 1115:
                    filePath = ImageUtil.onActivityResult(activity, requestCode, resultCode, data);

                    Photo localPhoto = new Photo();
                    localPhoto.setFilePath(filePath);
                    files.add(localPhoto);
                    refreshImages();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Tells mReceiver whether a successful Bluetooth connection should go straight on to a test
     * read. TestThread sets it before reconnecting after a failed read.
     */
    private boolean doTest = false;

    /**
     * Builds an ESC command buffer from the texts currently shown on screen, so it prints exactly
     * what fullViews displayed. It starts with a centred 250 by 250 QR code of the sample code,
     * then left-aligned lines in font A with all emphasis flags off.
     */
    void sendReceipt() {
        EscCommand esc = new EscCommand();
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        Bitmap bitmap = QRCodeUtil.create2DCoderBitmap(cyCodeEt.getText().toString(), 250, 250);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addRastBitImage(bitmap, bitmap.getWidth(), 0);
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
        esc.addText("样品编码:" + cyCodeEt.getText() + "\n");
        esc.addText("样品类型:" + cyTypeTv.getText() + "\n");
        esc.addText("样品名称:" + cyNameTv.getText() + "\n");
        esc.addText("具体名称:" + cyNameTvThree.getText() + "\n");
        esc.addText("样品来源:" + cyOriginTv.getText() + "\n");
        esc.addText("- - - - - - - - - - - - - - - -\n");
        esc.addText("采样地址:" + cyAddressTv.getText() + "\n");
        esc.addText("采样备注:" + cymemoTv.getText() + "\n");
        esc.addText("采样时间:" + cyTimeTv.getText() + "\n");
        esc.addText("- - - - - - - - - - - - - - - -\n");
        esc.addText("收样备注:" + symemoTv.getText() + "\n");
        esc.addText("收样时间:" + syTimeTv.getText()+ "\n");
        esc.addText("- - - - - - - - - - - - - - - -\n");
        esc.addText("检测项目:" + jcItem.getText()+ "\n");
        esc.addText("定性结果:" + resultEt.getText()+ "\n");
        esc.addText("定量结果:" + (TextUtils.isEmpty(qEditText.getText())?"":qEditText.getText())+ "\n");
        esc.addText("检测时间:" + jcTimeTv.getText()+ "\n");
        esc.addText("检测备注:" + memoTv.getText()+ "\n");
        // The operator line falls back to the login user name when there is no log or its operator
        // is null or empty.
        esc.addText("操作员:" + ((testLog == null || testLog.getOperator() == null || "".equals(testLog.getOperator())) ? AppContext.getLoginUser().getUserName() : testLog.getOperator())+ "\n");
        // The extra blank feeds leave space for a handwritten signature under the "sign" line and
        // push the paper past the tear bar.
        esc.addPrintAndLineFeed();
        esc.addPrintAndFeedLines((byte) 2);
        esc.addText("签字: \n");
        esc.addPrintAndLineFeed();
        esc.addPrintAndFeedLines((byte) 4);
        // The command vector holds boxed Bytes; it is unboxed to a byte array and Base64 encoded
        // because sendEscCommand takes the command as a String, sent here to printer 0.
        Vector<Byte> datas = esc.getCommand();
        Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
        byte[] bytes = Utils.toPrimitive(Bytes);
        String str = Base64.encodeToString(bytes, Base64.DEFAULT);
        int rel;
        try {
            rel = mGpService.sendEscCommand(0, str);
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Prints the same fields as sendReceipt through the printer factory, one line per printText
     * call with the same "1", "1", 10 arguments. Any exception stops printing at that line and is
     * only logged.
     */
    private void printLabel() {
        try {
            BluetoothFactory.printQR(cyCodeEt.getText().toString(), 6, 0, 4);
            StringBuffer sb = new StringBuffer();
            btf.printText("样品编码:" + cyCodeEt.getText(), "1", "1", 10);
            btf.printText("样品类型:" + cyTypeTv.getText(), "1", "1", 10);
            btf.printText("样品名称:" + cyNameTv.getText(), "1", "1", 10);
            btf.printText("具体名称:" + cyNameTvThree.getText(), "1", "1", 10);
            btf.printText("样品来源:" + cyOriginTv.getText(), "1", "1", 10);
            btf.printText("- - - - - - - - - - - - - - - - - - - - - -", "1", "1", 10);
            btf.printText("采样地址:" + cyAddressTv.getText(), "1", "1", 10);
            btf.printText("采样备注:" + cymemoTv.getText(), "1", "1", 10);
            btf.printText("采样时间:" + cyTimeTv.getText(), "1", "1", 10);
            btf.printText("- - - - - - - - - - - - - - - - - - - - - -", "1", "1", 10);
            btf.printText("收样备注:" + symemoTv.getText(), "1", "1", 10);
            btf.printText("收样时间:" + syTimeTv.getText(), "1", "1", 10);
            btf.printText("- - - - - - - - - - - - - - - - - - - - - -", "1", "1", 10);
            btf.printText("检测项目:" + jcItem.getText(), "1", "1", 10);
            btf.printText("定性结果:" + resultEt.getText(), "1", "1", 10);
            btf.printText("定量结果:" + (TextUtils.isEmpty(qEditText.getText())?"":qEditText.getText())+ "", "1", "1", 10);
            btf.printText("检测时间:" + jcTimeTv.getText(), "1", "1", 10);
            btf.printText("检测备注:" + memoTv.getText(), "1", "1", 10);
            // Here the operator falls back to the login user only when there is no log or its
            // operator is null; an empty operator prints as empty.
            btf.printText("操作员:" + ((testLog == null || testLog.getOperator() == null) ?AppContext.getLoginUser().getUserName():testLog.getOperator() ) + "\n\n", "1", "1", 10);
            btf.printText("签字:\n \n \n\n\n", "1", "1", 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void atptest() {
        ConnectBTDevice connectedDevice = BtDeviceManage.getConnectedAtpBluetoothDevice();
        if (connectedDevice == null) {
            Intent intent = new Intent(activity, BluetoothDeviceListActivity.class);
            activity.startActivity(intent);
            AppContext.showToast("ATP检测仪未连接");
        } else {
            BluetoothSocket bluetoothSocket = AppContext.getBluetoothSocket();
            if (bluetoothSocket != null) {
                showWaitDialog("正在获取检测结果，请稍后...");
                if (model == null) {
                    model = new YingGuangTestModel(bluetoothSocket);
                }

                new TestThread().start();
            } else {
                showWaitDialog("正在连接设备...");
                doTest = true;
                new BluetoothConnectThread(connectedDevice).start();
            }
        }
    }

    /**
     * Runs the blocking device_check off the main thread and posts every view change back through
     * handler. On a null result it retries by reconnecting: the first two consecutive failures
     * close the model and start a BluetoothConnectThread, whose status broadcast makes mReceiver
     * build a new model and start this thread again. The third failure resets the count and
     * reports that the result could not be fetched.
     */
    private class TestThread extends Thread {
        @Override
        public void run() {
            final long now = System.currentTimeMillis();
            // Reads less than 10 seconds apart are refused. For example, 3500 ms after the last
            // success, 3500 / 1000 = 3, so the message asks the user to retry in 10 - 3 = 7
            // seconds, and the spinner is reset to its first entry.
            if (lasttime > 0 && now - lasttime < 10000) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.showToast("2次检测间隔时间过短，"+(10-(now-lasttime)/1000)+"秒后再试...");
                        realMethod.setSelectedIndex(0);
                        hideWaitDialog();
                    }
                });
            } else {
                final Map<String, Object> results = model.device_check();
                if (results != null) {
                    hideWaitDialog();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // lasttime is updated only here, on success, so a failed read never
                            // starts the 10 second cooldown.
                            lasttime = System.currentTimeMillis();

                            // Each value goes through String.valueOf before parseInt, so it parses
                            // whether the map holds numbers or numeric strings; a non-numeric
                            // value would throw on the main thread.
                            final int result = Integer.parseInt(String.valueOf(results.get("result")));
                            final int max = Integer.parseInt(String.valueOf(results.get("max")));
                            final int min = Integer.parseInt(String.valueOf(results.get("min")));

                            // A successful read clears the failure count and writes the value with
                            // its lower and upper limits into the memo, which is saved with the
                            // record.
                            tryTimes = 0;
                            memoTv.setText("结果值：" + result + ",下限：" + min + ",上限：" + max);


                        }
                    });
                } else {
                    hideWaitDialog();
                    try {
                        tryTimes++;
                        if (tryTimes < 3) {
                            // Closing and nulling the model before reconnecting makes mReceiver
                            // build a new model on the fresh socket instead of reusing the broken
                            // one.
                            model.close();
                            model = null;
                            doTest = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppContext.showToast("蓝牙连接失效，重新连接...");
                                    ConnectBTDevice connectedDevice = BtDeviceManage.getConnectedAtpBluetoothDevice();

                                    // The reconnect looks up the currently connected ATP device
                                    // again rather than reusing an earlier reference.
                                    new BluetoothConnectThread(connectedDevice).start();
                                }
                            });
                        } else {
                            tryTimes = 0;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppContext.showToast("获取结果失败...");
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideWaitDialog();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppContext.showToast("获取结果失败_error...");
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Starts a work-order lookup on every change once the text is six or more characters long.
     * Typing an eight-character code one key at a time sends three requests, at lengths 6, 7 and
     * 8, while shorter or empty text sends none.
     */
    private TextWatcher mCodeWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                if(s.length()<6){
                    return;
                }
                NetUtil.getWorkOrder(s.toString(), mQueryGetWorkOrderHandler);
            }
        }
    };

    /**
     * Registered in onCreateView and removed in onDestroy; it handles two actions, and any other
     * intent is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A scanned code marks the entry as captured and is written into the code field, which
            // triggers mCodeWatcher's lookup like typed input.
            if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
                isCapture = true;
                String msg = intent.getStringExtra("text");
                cyCodeEt.setText(msg);
            } else if (BluetoothConnectThread.BLUETOOTH_CONNECT_STATUS.equals(intent.getAction())) {
                hideWaitDialog();
                int status = intent.getIntExtra("status", 0);
                // Status 0, also the default when the extra is missing, means the connection
                // failed: the spinner and retry count are reset. Any other status counts as
                // connected.
                if (status == 0) {
                    realMethod.setSelectedIndex(0);
                    tryTimes=0;
                    String msg = "连接失败";
                    AppContext.showToast(msg);
                } else {
                    // A successful connection starts a test read only when doTest is set. The
                    // model is reused if it still exists, otherwise built on the socket AppContext
                    // now holds.
                    if(doTest){
                        String msg = "连接成功";
                        AppContext.showToast(msg);
                        BluetoothSocket bluetoothSocket = AppContext.getBluetoothSocket();
                        if(model==null){
                            model = new YingGuangTestModel(bluetoothSocket);
                        }
                        showWaitDialog("正在获取检测结果，请稍后...");
                        new TestThread().start();
                    }
                }
            }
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

    /**
     * Any positive result code counts as saved. It broadcasts the refresh action and closes the
     * host activity, while a zero or negative code only closes the wait dialog with no message.
     */
    protected BaseAsyncHttpResponseHandler mSaveHandle = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            hideWaitDialog();
            Result result = JSONObject.parseObject(response, Result.class);
            if (result.getCode() > 0) {
                AppContext.showToast("提交成功");
                Intent intent = new Intent("com.surridge.fastcheck.freshjc");
                activity.sendBroadcast(intent);
                activity.finish();
            }
        }

        @Override
        public void onFailure(String error) {
            hideWaitDialog();
            AppContext.showToast("网络请求异常");
        }
    };
}
