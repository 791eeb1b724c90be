/*
 * Runs a form for recording one destroyed or checked sample: the sampling tool code, the sample
 * type, sample, specific sample and stall, the test item, method, result and time, a memo and
 * photos. It can save that record locally, pass it on to another screen, or print a QR label
 * through one of two Bluetooth printer paths. Picker screens return through onActivityResult and
 * write into the shared WorkOrder wo and CollectionLog log. A scanned code arrives as a broadcast,
 * which fetches the server work order; that order replaces wo and fills testItems, and
 * showTestItemsList then sets testItem. validation turns the fields into a single TestLog on wo.
 * initViews must run before fullViews, and the print service is bound shortly after onCreate
 * returns.
 */
package com.veltavio.fastcheck.xy;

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
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.DatePicker.CustomDatePicker;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.DeviceBean;
import com.veltavio.fastcheck.bean.MarkBooth;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.cy.MarkBoothListActivity;
import com.veltavio.fastcheck.db.CollectionLog;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.db.SampleThree;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.dialog.CommonDialog;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.BluetoothDeviceListActivity;
import com.veltavio.fastcheck.util.ImageUtil;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;
import com.veltavio.fastcheck.zxing.QRCodeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvono.szzk_printdrive.BluetoothFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.Header;

/**
 * Location fixes come in through onLocationChanged and are passed to mHandler, so the coordinates
 * and nearest origin are updated on the main thread.
 */
public class DestoryInfoEditActivity extends BaseActivity implements AMapLocationListener {
    private TextView cyNameTv;
    private TextView getCyhCode;
    private TextView cyNameTvThree;
    private TextView cyOriginTv;
    private TextView cyTypeTv;
    private TextView cyClientTv;
    private TextView memoTv;
    private RelativeLayout addPhoto;
    private Button save;
    private Button upload;
    /**
     * The coordinates come either from a location fix in mHandler or from the stored sample origin
     * that fullViews parses.
     */
    private double longitude;
    private double latitude;
    /**
     * The collection log attached to wo: fullViews takes its photo list as files, and validation
     * writes files, the operator and the memo back onto it.
     */
    private CollectionLog log;
    private EditText qEditText;
    private EditText cyhCode;
    private LinearLayout imageArea;
    /**
     * Set from the first origin near a location fix, or looked up by origin code in fullViews and
     * validation; validation stores it through SyncData when it is non-null.
     */
    private SampleOrigin sampleOrgin;
    /**
     * The work order being edited; pickers set its fields one by one, and
     * mQueryGetWorkOrderHandler replaces it whole with the server copy after a scan.
     */
    private WorkOrder wo;
    /**
     * Set to true after a local save or after an upload reply with code 1.
     */
    private boolean isSaved;
    private LinearLayout cy_origin_layout;
    private Handler handler;
    private TextView jcItem; // 检测项目
    private TextView testMethodTv; // 判读方法
    private TextView resultEt; // 定性结果
    private TextView jcTimeTv; // 检测时间
    private TextView hisResult; // 往期结果
    private TestItem testItem;
    private CustomDatePicker datePicker1;
    /**
     * Records which scan button opened the capture screen: 0 for getShCode, 1 for getCyhCode.
     */
    private int isGetWhichCode = 0;
    /**
     * The photos shown in imageArea; refreshImages rebuilds the tiles from this list, and
     * validation attaches it to log.
     */
    private ArrayList<Photo> files = new ArrayList<Photo>();
    // 连接状态
    public static final String CONNECT_STATUS = "connect.status";
    /**
     * Null until the print service binds and again after it disconnects; daying calls it inside a
     * try, so a null service ends in the catch and opens the printer settings.
     */
    private GpService mGpService = null;
    private ServiceConnection conn = null;
    /**
     * Starts with the visual-reading option added in initViews; the device names from
     * getUserDevicesHandler are appended later, so the dialog shows whatever the list holds at
     * click time.
     */
    ArrayList<String> testMethod = new ArrayList<String>();
    /**
     * The qualitative results offered in the result dialog: positive and suspected positive.
     */
    ArrayList<String> resultList = new ArrayList<String>();
    /**
     *  打印二维码需要用到
     */
    private BluetoothFactory btf;

    // 定位回调 此处获取经纬度
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Utils.getLocationStr((AMapLocation) msg.obj);
                    longitude = ((AMapLocation) msg.obj).getLongitude();
                    latitude = ((AMapLocation) msg.obj).getLatitude();
                    // Looks up stored origins near the fix and takes the first one; if none is
                    // found, sampleOrgin keeps its earlier value.
                    List<SampleOrigin> list = SyncData.getSampleOrigin(DestoryInfoEditActivity.this.longitude, DestoryInfoEditActivity.this.latitude);
                    if(list != null && list.size() >0){
                        DestoryInfoEditActivity.this.sampleOrgin = list.get(0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 采样信息保存上传handler
     */
    protected AsyncHttpResponseHandler mSaveHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            hideWaitDialog();
            AppContext.showToast("网络异常");
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
            hideWaitDialog();
            // Decodes the body with the platform default charset before fastjson parses it.
            String result = new String(arg2);
            try {
                Result resultBean = JSONObject.parseObject(result, Result.class);
                if (resultBean.getCode() == 1) {
                    // Removes the locally stored work order, keyed by the sampling tool code,
                    // since the server has accepted it.
                    SyncData.deleteWorkOrderBuCYH(wo.getCyhCode());
                    AppContext.showToast("上传成功");
                    // The freshcy broadcast tells any listening sample list to reload.
                    Intent intent = new Intent("com.surridge.fastcheck.freshcy");
                    sendBroadcast(intent);
                    isSaved = true;
                } else if (resultBean.getCode() == 2) {
                    AppContext.showToast("上传失败，请重填数据，确保数据完整性");
                }
            } catch (Exception e) {

            }
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.acitivty_destory_edit;
    }

    @Override
    protected int getTitleId() {
        return R.string.othsers;
    }

    /**
     * Builds a ServiceConnection that keeps the GpService proxy in mGpService and binds
     * GpPrintService with BIND_AUTO_CREATE; conn is kept in a field so onDestroy can unbind it.
     */
    private void connection() {
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mGpService = GpService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mGpService = null;
            }
        };
        Intent intent = new Intent(this, GpPrintService.class);
        intent.setPackage("com.veltavio.xinwang");
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 延时触发打印服务连接
     */
    public Handler mStartServerHandler = new Handler() {
        @Override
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
     * Copies an existing wo into the views, loads the stored origin's coordinates and redraws the
     * photos; if there is no wo, it creates an empty work order and log. It is called from
     * onCreate and again each time showTestItemsList picks an item, so the views are redrawn from
     * the current wo. Click listeners are set again on every call.
     */
    private void fullViews() {
        if (wo != null) {
            log = wo.getCollectionLog();
            cyNameTv.setText(wo.getSampleName());
            cyOriginTv.setText(wo.getSampleOriginName());
            cyTypeTv.setText(wo.getSampleTypeName());
            memoTv.setText(log.getMemo());
            cyNameTvThree.setText(wo.getSampleThree());
            cyhCode.setText(wo.getCyhCode());
            // files now refers to the log's own photo list, so photos added later go into that
            // list.
            files = log.getPhotos();
            sampleOrgin = SyncData.getSampelOrign(wo.getSampleOriginCode());
            // Parses both coordinates only when the origin has a non-empty latitude string; for
            // example "30.5" becomes 30.5.
            if(sampleOrgin != null && sampleOrgin.getLatitude() != null && !"".equals(sampleOrgin.getLatitude())){
                latitude = Double.parseDouble(sampleOrgin.getLatitude());
                longitude = Double.parseDouble(sampleOrgin.getLongitude());
            }
            refreshImages();
        } else {
            wo = new WorkOrder();
            log = new CollectionLog();
        }
        cyNameTv.setOnClickListener(this);
        getCyhCode.setOnClickListener(this);
        cyNameTvThree.setOnClickListener(this);
        cyOriginTv.setOnClickListener(this);
        cyTypeTv.setOnClickListener(this);
        addPhoto.setOnClickListener(this);
        save.setOnClickListener(this);
        upload.setOnClickListener(this);
        // The print button is not kept in a field, so it is looked up here directly.
        findViewById(R.id.daying).setOnClickListener(this);
        memoTv.setOnClickListener(this);
        testMethodTv.setOnClickListener(this);
        resultEt.setOnClickListener(this);
        jcTimeTv.setOnClickListener(this);
        jcItem.setOnClickListener(this);

    }

    /**
     * Binds every view field that fullViews and the handlers use, starts the device-list request,
     * and seeds the method and result lists; onCreate calls it before fullViews.
     */
    private void initViews() {
        cyNameTv = (TextView) findViewById(R.id.cyNameTv);
        getCyhCode = (TextView) findViewById(R.id.getCyhCode);
        cyNameTvThree = (TextView) findViewById(R.id.cyNameTvThree);
        cyOriginTv = (TextView) findViewById(R.id.cyOriginTv);
        cyTypeTv = (TextView) findViewById(R.id.cyTypeTv);
        imageArea = (LinearLayout) findViewById(R.id.imageArea);
        addPhoto = (RelativeLayout) findViewById(R.id.addPhoto);
        save = (Button) findViewById(R.id.save);
        upload = (Button) findViewById(R.id.upload);
        memoTv = (TextView) findViewById(R.id.memoTv);
        cy_origin_layout = (LinearLayout) findViewById(R.id.cy_origin_layout);
        jcItem  = (TextView) findViewById(R.id.jcItem);
        testMethodTv = (TextView) findViewById(R.id.testMethod);
        resultEt = (TextView) findViewById(R.id.resultEt);
        hisResult = (TextView) findViewById(R.id.hisResult);
        qEditText = (EditText) findViewById(R.id.qEditText);
        cyhCode =(EditText)findViewById(R.id.cyhCode);
        jcTimeTv = (TextView) findViewById(R.id.jcTimeTv);



        // The request is asynchronous; device names are appended to testMethod only when the reply
        // arrives.
        NetUtil.getUserDevices(AppContext.getLoginUser().getUserName(), getUserDevicesHandler);
        testMethod.add("肉眼判读");

        resultList.add("阳性");
        resultList.add("疑似阳性");
    }

    /**
     * On success, appends each device name after the visual-reading entry and stores the list in
     * AppContext. A null list adds no names but is still stored, and parse errors are swallowed.
     */
    protected AsyncHttpResponseHandler getUserDevicesHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            hideWaitDialog();
            AppContext.showToast("获取仪器列表失败，网络异常");
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
            String result = new String(arg2);
            Log.i(getPackageName(), "-------->" + result);
            try {
                List<DeviceBean> deviceBeens = JSONObject.parseArray(result, DeviceBean.class);
                if (deviceBeens != null) {
                    for (DeviceBean bean : deviceBeens) {
                        testMethod.add(bean.getName());
                    }
                }
                AppContext.getInstance().setDeiviceList(deviceBeens);
            } catch (Exception e) {

            }
        }
    };

    /**
     * 表单验证
     */
    private boolean validation() {
        boolean flag = false;
        // The tool code is copied into wo as soon as it is non-empty, even if a later check fails.
        if (!TextUtils.isEmpty(cyhCode.getText())) {
            wo.setCyhCode(cyhCode.getText().toString());
            if (!TextUtils.isEmpty(cyTypeTv.getText()) && !TextUtils.isEmpty(wo.getSampleTypeCode())) {
                // A sample code of "0" is the value the type picker (1001) writes to mean that no
                // sample is chosen yet, so it fails here.
                if (!TextUtils.isEmpty(cyNameTv.getText()) && !TextUtils.isEmpty(wo.getSampleCode()) && !"0".equals(wo.getSampleCode())) {
                    if (!TextUtils.isEmpty(cyNameTvThree.getText()) && !TextUtils.isEmpty(wo.getSampleThreeCode())) {
                        // stallNoId comes only from the booth picker (1002), so a typed origin
                        // text alone does not pass.
                        if (!TextUtils.isEmpty(cyOriginTv.getText()) && !TextUtils.isEmpty(wo.getStallNoId())) {
                            if(TextUtils.isEmpty(jcItem.getText())){
                                AppContext.showToast("请选择检测项目");
                            } else if(TextUtils.isEmpty(testMethodTv.getText())){
                                AppContext.showToast("请选择判读方法");
                            } else if(!TextUtils.isEmpty(resultEt.getText()) || !TextUtils.isEmpty(qEditText.getText())){
                                if(!TextUtils.isEmpty(jcTimeTv.getText()) && !TextUtils.isEmpty(jcTimeTv.getText())){
                                    flag = true;
                                    log.setOperator(AppContext.getLoginUser().getUserName());
                                    wo.setSampleOriginName(cyOriginTv.getText().toString());
                                    wo.setSampleThree(""+ cyNameTvThree.getText().toString());

                                    // The list always holds exactly one TestLog, built from the
                                    // current form.
                                    List<TestLog> testLogs = new ArrayList<TestLog>();
                                    TestLog testLog = new TestLog();
                                    testLog.setTestMethod(testMethodTv.getText().toString());
                                    testLog.setTestResult(resultEt.getText().toString());
                                    testLog.setTestResultValue(TextUtils.isEmpty(qEditText.getText()) ? "" : qEditText.getText().toString());
                                    testLog.setCreateDate(jcTimeTv.getText().toString());
                                    // testItem is only ever set by showTestItemsList, so a test
                                    // item has to be picked through that flow.
                                    testLog.setTestItemId(testItem.getId());
                                    testLog.setTestItemName(testItem.getItemName());
                                    testLog.setTestItem(testItem);
                                    testLog.setOperator(AppContext.getLoginUser().getUserName());

                                    testLogs.add(testLog);

                                    log.setPhotos(files);
                                    wo.setCollectionLog(log);
                                    wo.setTestLogs((ArrayList<TestLog>) testLogs);
                                    // With no origin known, it looks one up by the origin code;
                                    // otherwise it stores the current origin so the location data
                                    // goes along with the record.
                                    if(sampleOrgin == null){
                                        // 上传的时候去获取统计里面的经纬度信息的
                                        sampleOrgin = SyncData.getSampelOrign(wo.getSampleOriginCode());
                                    }else{
                                        SyncData.saveSampleOrigin(sampleOrgin);
                                    }

                                } else{
                                    AppContext.showToast("请选择检测时间");
                                }
                            } else{
                                AppContext.showToast("请选择定性结果或者输入定量结果");
                            }
                        } else {
                            AppContext.showToast("请选择摊位号");
                        }
                    } else {
                        AppContext.showToast("请选择具体样品");
                    }
                } else {
                    AppContext.showToast("请选择样品");
                }
            } else {
                AppContext.showToast("请选择样品类型");
            }
        } else {
            AppContext.showToast("请输入采样器具编码");
        }
        return flag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000: { // 选择样品
                    Sample sample = (Sample) data.getSerializableExtra("sample");
                    wo.setSampleCode("" + sample.getCode());
                    wo.setSampleName(sample.getSampleName());
                    cyNameTv.setText(sample.getSampleName());
                    // The specific sample depends on the sample, so a new sample choice clears it.
                    cyNameTvThree.setText("");
                    break;
                }
                case 1001: { // 样品类型
                    SampleType sampleType = (SampleType) data.getSerializableExtra("sampleType");
                    wo.setSampleTypeName(sampleType.getTypeName());
                    wo.setSampleTypeCode("" + sampleType.getCode());
                    // Changing the type resets the sample to code "0" and an empty name, and
                    // clears both sample views, so the user has to choose them again.
                    wo.setSampleCode("0");
                    wo.setSampleName("");
                    cyTypeTv.setText(sampleType.getTypeName());
                    cyNameTv.setText("");
                    cyNameTvThree.setText("");
                    wo.setSampleTypeName(sampleType.getTypeName());
                    break;
                }
                case 1002: { // 样品来源-- 选择摊位
                    // This local variable shadows the field sampleOrgin; the field is not changed
                    // by a booth pick.
                    MarkBooth sampleOrgin = (MarkBooth) data.getSerializableExtra("sample");
                    wo.setStallNoId(sampleOrgin.boothnumber);
                    cyOriginTv.setText(sampleOrgin.getMkname() + sampleOrgin.getBoothName());
                    // The market id becomes the origin code that fullViews and validation use to
                    // look up the stored origin.
                    wo.setSampleOriginCode("" + sampleOrgin.getMarkid());
                    wo.setSampleOriginName(sampleOrgin.getMkname() + sampleOrgin.getBoothName());
                    break;
                }
                case 1003: {// 选择地址
                    String address = data.getStringExtra("address");
                    wo.setAddressName(address);
                    break;
                }
                case 1004: {// 添加图片
                    String filePath = data.getStringExtra("filePath");
                    Photo photo = new Photo();
                    // Photos from the picker (1004) are tagged with the log id; camera photos
                    // (1115) are not.
                    photo.setLogId(log.getId());
                    photo.setFilePath(filePath);
                    files.add(photo);
                    refreshImages();
                    break;
                }
                case UiUtil.REQUEST_EDIT_TEXT: {// 采样备注
                    String value = data.getStringExtra("value");
                    log.setMemo(value);
                    memoTv.setText(value);
                    break;
                }
                case 1011: {// 任务来源
                    Templet templet = (Templet) data.getSerializableExtra("templet");
                    wo.setTaskName(templet.getContent());
                    break;
                }
                case 1014: {// 选择具体样品
                    SampleThree sampleThree = (SampleThree) data.getSerializableExtra("sampleThree");
                    wo.setSampleThree(sampleThree.getSimpleName());
                    wo.setSampleThreeCode("" + sampleThree.getCode());
                    Log.e("getId()", ""+sampleThree.getCode());
                    cyNameTvThree.setText(sampleThree.getSimpleName());
                    break;
                }
                case 1115: { // 拍照
                    // ImageUtil resolves the file path of the captured photo from the result
                    // intent.
                    String filePath = ImageUtil.onActivityResult(this, requestCode, resultCode, data);
                    Photo localPhoto = new Photo();
                    localPhoto.setFilePath(filePath);
                    files.add(localPhoto);
                    refreshImages();
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.getCodeTv: {// 获取采样编号
                if (TextUtils.isEmpty(cyNameTv.getText())) {
                    AppContext.showToastShort("请先选择样本");
                } else {
                    // Asks the server for a collection code for the chosen sample;
                    // getCollectionCodeHandler writes it into cyhCode.
                    NetUtil.getCollectionCode(wo.getSampleCode(), getCollectionCodeHandler);
                }
                break;
            }
            case R.id.getShCode: {
                // The capture screen's text comes back as the qrcode broadcast that mReceiver
                // handles.
                isGetWhichCode = 0;
                UiUtil.showCapture(DestoryInfoEditActivity.this);
                break;
            }
            case R.id.getCyhCode: {
                isGetWhichCode = 1;
                UiUtil.showCapture(DestoryInfoEditActivity.this);
                break;
            }
            case R.id.cyTypeTv: {// 样品类型
                UiUtil.showSimpleBack(this, SimpleBackPage.GET_TYPE, null, 1001);
                break;
            }
            case R.id.cyNameTv: {// 采样名称
                Bundle b = new Bundle();
                // Only the "0" type code blocks the sample picker; the chosen type goes to it as a
                // SampleType.
                if (!"0".equals(wo.getSampleTypeCode())) {
                    SampleType sampleType = new SampleType();
                    sampleType.setCode(wo.getSampleTypeCode());
                    b.putSerializable("sampleType", sampleType);
                    UiUtil.showSimpleBack(this, SimpleBackPage.GET_SAMPLE, b, 1000);
                } else {
                    AppContext.showToast("请先选择样品类型");
                }
                break;
            }
            case R.id.cyNameTvThree: {// 具体样品
                Bundle b = new Bundle();
                if (!"0".equals(wo.getSampleTypeCode())) { // 判断样品类型是否已选
                    // The specific-sample picker receives the chosen sample's code as the id of a
                    // Sample object.
                    if (wo.getSampleName() != null) {
                        Sample sample = new Sample();
                        sample.setId(wo.getSampleCode());
                        b.putSerializable("sample", sample);
                        UiUtil.showSimpleBack(this, SimpleBackPage.THREE, b, 1014);
                    } else {
                        AppContext.showToast("请先选择样品类型");
                    }
                } else {
                    AppContext.showToast("请先选择样品类型");
                }
                break;
            }
            case R.id.cyOriginTv: {// 样品来源
                // The booth list returns a MarkBooth under the key "sample", handled as request
                // 1002.
                startActivityForResult(new Intent().setClass(this, MarkBoothListActivity.class), 1002);
                break;
            }
            case R.id.cyTaskTv: {// 任务来源
                Bundle bundle = new Bundle();
                bundle.putString("title", "任务来源");
                bundle.putInt("type", 1011);
                UiUtil.showSelectTemplet(this, bundle, 1011);
                break;
            }
            case R.id.cyClientTv: {// 是否送样
                // Stores the chosen yes/no text both as the label and as wo's client name.
                final CommonDialog client = new CommonDialog(this);
                client.setTitle("客户是否送样");
                client.setItems(SysConst.yesOrNo, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        cyClientTv.setText(SysConst.yesOrNo.get(position));
                        wo.setClientName(SysConst.yesOrNo.get(position));
                        client.dismiss();
                    }
                });
                client.show();
                break;
            }
            case R.id.memoTv: // 备注
                UiUtil.showEditText(this, "备注", TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv
                        .getText().toString());
                break;
            case R.id.addPhoto: // 拍照
                UiUtil.showCamera(this);
                break;
            case R.id.daying: {// 打印
                daying();
                break;
            }
            case R.id.save: {// 保存
                // Saves wo locally with flag 0 and broadcasts a refresh. It then clears the code,
                // id and shCode, while wo keeps its type, sample, stall and test data for the next
                // sampling tool.
                if (validation()) { // 信息完整则保存到本地
                    // The wait dialog is shown and hidden within this same call, around the
                    // synchronous local save.
                    showWaitDialog("正在保存数据");
                    wo.setFlag(0);
                    Log.i(getPackageName(), "-------->" + JSON.toJSONString(wo));
                    SyncData.saveWorkOrder(wo);
                    Intent intent = new Intent("com.surridge.fastcheck.freshcy");
                    sendBroadcast(intent);
                    hideWaitDialog();
                    isSaved = true;
                    wo.setCyhCode("");
                    wo.setCode(null);
                    wo.setId(0);
                    wo.setShCode(null);
                    cyhCode.setText("");
                }
                break;
            }
            case R.id.upload: {// 上传
                // After validation, wo goes to the next screen under request 1000, and this
                // activity then finishes.
                if (validation()) { // 验证表单信息
                    UiUtil.showXy(DestoryInfoEditActivity.this, wo, 1000);
                    finish();
                }
                break;
            }
            case R.id.jcItem:{
                // Test items need a specific sample code; the cached testItems, which may come
                // from a scanned work order, are used before asking the server.
                String code = wo.getSampleThreeCode();
                if(TextUtils.isEmpty(code)){
                    AppContext.showToast("请选择样本信息");
                } else if(testItems != null && testItems.size()>0){
                    showTestItemsList();
                }else{
                    NetUtil.getTestItemBySampleId(code, getTestItemHandler);
                }

                break;
            }
            case R.id.testMethod:{ // 选择检测方法
                final CommonDialog testMethodDialog = new CommonDialog(this);
                testMethodDialog.setTitle("请选择检测方法");
                testMethodDialog.setItems(testMethod, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        testMethodTv.setText(testMethod.get(position));
                        testMethodDialog.dismiss();
                    }
                });
                testMethodDialog.setNegativeButton("取消", null);
                testMethodDialog.show();
                break;
            }
            // A chosen qualitative result only fills the label; validation copies it into the
            // TestLog.
            case R.id.resultEt:
                final CommonDialog resultDialog = new CommonDialog(this);
                resultDialog.setTitle("请选择定性结果");
                resultDialog.setItems(resultList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        resultEt.setText(resultList.get(position));
                        resultDialog.dismiss();
                    }
                });
                resultDialog.setNegativeButton("取消", null);
                resultDialog.show();
                break;
            case R.id.jcTimeTv:
                selectTime();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a date-time picker bounded from 2010-01-01 00:00:00 to the current time; an empty
     * choice clears the label.
     */
    private void selectTime() {
        // Formats the upper bound as yyyy-MM-dd HH:mm:ss in the China locale, the same pattern the
        // lower bound uses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);// 设置日期格式
        final String now = sdf.format(new Date());
        datePicker1 = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                if (TextUtils.isEmpty(time)) {
                    jcTimeTv.setText("");
                } else {
                    jcTimeTv.setText(time);
                }
            }
        }, "2010-01-01 00:00:00", now); // 这里的两个字符串是限制时间的频段的 年月日时分秒

        datePicker1.showSpecificTime(true); // 显示时分
        datePicker1.setIsLoop(false); // 不允许循环滚动
        // The picker opens at the current label text.
        datePicker1.show(jcTimeTv.getText().toString());
    }


    /**
     * 采样编号 handler
     */
    BaseAsyncHttpResponseHandler getCollectionCodeHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            cyhCode.setText(result);
        }
        @Override
        public void onFailure(String result) {
            Log.e("onFailure-result:",result);
        }
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            Log.e("result:", "onFailure");
        }
    };

    /**
     * Needs a code to print, then picks a path by the connected device type. For a GPrinter,
     * status 3 on printer 0 counts as connected and sends the receipt. Any other device uses
     * BluetoothFactory's connection check before printLabel. In every branch, a failure or an
     * exception drops the stored connection and opens the printer settings.
     */
    private void daying() {
        if(TextUtils.isEmpty(cyhCode.getText())){
            AppContext.showToastShort("请输入编码");
            return;
        }
        ConnectBTDevice d = BtDeviceManage.getConnectedDevice();
        if (d != null) {
            if (d.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
                try {// G打印机
                    int status = mGpService.getPrinterConnectStatus(0);
                    if (status == 3) { // 已连接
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
            } else { // C70
                try {
                    boolean flag = btf.is_connectbt();
                    if (flag) {
                        String str = "打印机连接正常";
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
    }

    /**
     * Shows the offline toast and opens the Bluetooth device list so the user can reconnect.
     */
    private void toSetting() {
        String str = "打印机脱机";
        AppContext.showToastShort(str);
        Intent i = new Intent(this, BluetoothDeviceListActivity.class);
        startActivity(i);
    }

    /**
     * Registers the receiver before initViews and fullViews, so a scan can be handled once the
     * form exists. The printer binding is posted for later, and btf is obtained last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // mReceiver acts only on the qrcode action; freshxy is received but matches no branch.
        filter.addAction("com.surridge.fastcheck.freshxy");
		filter.addAction("com.surridge.fastcheck.qrcode");
        registerReceiver(mReceiver, filter);
        initViews();
        fullViews();
        mStartServerHandler.sendEmptyMessageDelayed(1, 10);
        btf = BluetoothFactory.getBluetoothFactory(DestoryInfoEditActivity.this, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (conn != null) {
            unbindService(conn);
        }
        handler = null;
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onLocationChanged(AMapLocation loc) {
        if (loc != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = loc;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Clears imageArea and inflates one tile per photo, each with weight 1 and a height of 100 dp.
     * A tile's clear icon removes that photo and rebuilds the area, and tapping the tile opens the
     * image detail. addPhoto is added last, so the add tile always follows the photos.
     */
    public void refreshImages() {
        imageArea.removeAllViews();
        for (final Photo photo : files) {
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_add_photo, null);
            LinearLayout.LayoutParams itemLayParams = new LinearLayout.LayoutParams(0, Utils.dp2Px(this, 100), 1);
            view.setLayoutParams(itemLayParams);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageLoader.getInstance().displayImage("file://" + photo.getFilePath(), imageView);

            ImageView imageClear = (ImageView) view.findViewById(R.id.imageClear);
            imageClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { // 删除图片
                    // Removes the photo from files, which after fullViews is the log's own list,
                    // and then redraws.
                    files.remove(photo);
                    refreshImages();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.showImageDetail(DestoryInfoEditActivity.this, photo);
                }
            });
            imageArea.addView(view);
        }
        imageArea.addView(addPhoto);
    }

    // 发送收据
	void sendReceipt(){
		EscCommand esc = new EscCommand();
		Bitmap b = QRCodeUtil.create2DCoderBitmap(cyhCode.getText().toString(),250,250);
		esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		esc.addRastBitImage(b, b.getWidth(), 0);// 打印图片
		esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		esc.addText("样品编码:" + cyhCode.getText() + "\n");
		esc.addText("样品类型:" + cyTypeTv.getText() + "\n");
		esc.addText("样品名称:" + cyNameTv.getText() + "\n");
		esc.addText("具体名称:" + cyNameTvThree.getText() + "\n");
        esc.addText("样品来源:" + cyOriginTv.getText() + "\n");
        esc.addText("采样备注:" + (TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString()) + "\n");
        esc.addText("操作员:" + (log.getOperator() == null ? AppContext.getLoginUser().getUserName() : log.getOperator()) + "\n");
		esc.addPrintAndLineFeed();
		esc.addPrintAndFeedLines((byte)1);
		
		esc.addText("签字: \n");

		esc.addPrintAndLineFeed();
		esc.addPrintAndFeedLines((byte) 4);
		Vector<Byte> datas = esc.getCommand();
		// The Vector of boxed Bytes is unboxed to byte[] because Base64 encodes primitive arrays.
		Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
		byte[] bytes = Utils.toPrimitive(Bytes);
		String sss = Base64.encodeToString(bytes, Base64.DEFAULT);
		int rs;

		
		try {
			rs = mGpService.sendEscCommand(0, sss);
			// Maps the returned int to a GpCom.ERROR_CODE by its ordinal position.
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    /**
     * Prints the label through BluetoothFactory: the QR of the code, then the code, type, sample,
     * origin, memo, operator and signature lines; this path has no specific-sample line.
     * Exceptions are only printed.
     */
    private void printLabel(){
        try {
            btf.printQR(cyhCode.getText().toString(), 6, 0, 4);
            btf.printText("样品编码:" + cyhCode.getText(), "1", "1", 10);
            btf.printText("样品类型:" + cyTypeTv.getText(), "1", "1", 10);
            btf.printText("样品名称:" + cyNameTv.getText(), "1", "1", 10);
            btf.printText("样品来源:" + cyOriginTv.getText(), "1", "1", 10);
            btf.printText("采样备注:" + (TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString())+ "", "1", "1", 10);
            // The operator falls back to the logged-in user when the log has none, as in
            // sendReceipt.
            btf.printText("操作员:" + (log.getOperator() == null ? AppContext.getLoginUser().getUserName() : log.getOperator())+"\n\n", "1", "1", 10);
            btf.printText("签字:\n" + " \n" + " \n" + " \n" + " " + "\n", "1", "1", 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces testItems with the server's items for the specific sample and shows the choice;
     * parse errors are swallowed and failures only logged.
     */
    BaseAsyncHttpResponseHandler getTestItemHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            Log.i(getPackageName(), "----------->" + result);
            try {
                testItems = JSONObject.parseArray(result, TestItem.class);
                showTestItemsList();
            } catch (Exception e) {

            }
        }

        @Override
        public void onFailure(String result) {
            Log.e("onFailure-result:", result);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            Log.e("result:", "onFailure");
        }
    };

    /**
     * The cached test-item choices: filled by getTestItemHandler or by the checked items of a
     * scanned work order, and read by showTestItemsList.
     */
    List<TestItem> testItems = new ArrayList<TestItem>();

    /**
     * Replaces wo's receive log with a new one that holds only the current testItem.
     */
    private void addReceiveLog(){
        ReceiveLog receiveLog = new ReceiveLog();
        List<TestItem> items = new ArrayList<TestItem>();
        items.add(testItem);
        receiveLog.setItems(items);
        wo.setReceiveLog(receiveLog);
    }

    /**
     * Zero items shows a not-yet-received toast and clears the code. One item is chosen at once
     * and the views are refreshed. Several items open a dialog, and each path ends with the name
     * shown in jcItem.
     */
    private void showTestItemsList(){
        String[] itemNames = new String[testItems.size()];
        for (int i = 0; i < testItems.size(); i++) {
            itemNames[i] = testItems.get(i).getItemName();
        }
        if (itemNames.length == 0) {
            AppContext.showToastShort("样品尚未收样");
            // Clearing the code field leaves the form without a code until a new one is scanned or
            // typed.
            cyhCode.setText("");
        } else if (itemNames.length == 1) {
            testItem = testItems.get(0);
            // fullViews redraws from wo, which after a scan is the server's work order.
            fullViews();
            jcItem.setText(testItem.getItemName());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("选择检测项目");
            builder.setCancelable(true);
            builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //先判断之前是否存在
                    testItem = testItems.get(which);
                    // When a receive log exists, a new log is made only if the chosen item's name
                    // is not already in it; for example, choosing an item that is already listed
                    // keeps the log as it is.
                    if (wo.getReceiveLog() != null) {
                        boolean flag = false;
                        for (TestItem item1 : wo.getReceiveLog().getItems()) {
                            if (testItem.getItemName().equals(item1.getItemName())) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            addReceiveLog();
                        }
                        fullViews();
                    } else {
                        addReceiveLog();
                    }
                    dialog.dismiss();
                    jcItem.setText(testItem.getItemName());
                }
            });
            builder.show();
        }
    }

    /**
     * A scanned code is written into both the field and wo, then used to fetch that code's work
     * order from the server.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			// 摄像头采集来的采样编码
			if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
				String text = intent.getStringExtra("text");
				cyhCode.setText(text);
				wo.setCyhCode(text);
				Log.i(getPackageName(), "------------>");
				NetUtil.getWorkOrder(text, mQueryGetWorkOrderHandler);
            }
        }
    };

    /**
     * On a non-empty reply, wo is replaced by the parsed work order and the code field is locked.
     * testItems is rebuilt from the receive log's items, and the selection is shown. An empty
     * reply only shows a toast.
     */
    protected BaseAsyncHttpResponseHandler mQueryGetWorkOrderHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            Log.i(getPackageName(), "------------>");
            if (result == null || "".equals(result)) {
                AppContext.showToastShort("获取样本信息失败");
            } else {
                wo = JSONObject.parseObject(result, WorkOrder.class);
                if (wo != null) {
                    cyhCode.setEnabled(false);
                    ReceiveLog receiveLog = wo.getReceiveLog();
                    // Clearing first keeps items from an earlier scan from mixing with this
                    // order's items.
                    testItems.clear();
                    // A sample never received has no receive log, and so no items.
                    for (int i = 0; receiveLog != null && i < receiveLog.getItems().size(); i++) {
                        TestItem testItem = receiveLog.getItems().get(i);
                        // Only items whose isCheck flag is set become choices.
                        if (testItem.getIsCheck()) {
                            testItems.add(receiveLog.getItems().get(i));
                        }
                    }
                    showTestItemsList();
                }
            }
        }
        @Override
        public void onFailure(String result) {
            // A failure reported as a string shows the generic server error message.
            AppContext.showToast(R.string.server_err);
        }
    };

}
