/*
 * Receives or rejects one sample. A code can arrive from the "code" argument, the qrcode broadcast
 * or the keyboard action. queryWorkOrder loads the work order, and fullViews shows its name, any
 * earlier receive log and its photos. The test items come from that log or are requested by
 * sample-three code. items and checkBoxes are rebuilt together and matched by index. submit checks
 * the input and posts the chosen item ids, memo, refuse reason and photos. On success it
 * broadcasts the refresh action and closes the activity.
 */
package com.veltavio.fastcheck.sy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 收样：扫码或输入样品编码查询工单，勾选要检测的项目，填写备注、拒收原因、拍照，接收或拒收。
 */
public class RecSampleFragment extends BaseFragment {

    private EditText syCodeEt;
    private TextView getCodeTv;
    private TextView syNameTv;
    private LinearLayout itemsLayout;
    private TextView memoTv;
    private TextView refuseReasonTv;
    private LinearLayout imageArea;
    private View addPhoto;
    private Button receive;
    private Button refuse;

    private WorkOrder wo;
    /**
     * Parallel to checkBoxes: showItems fills both in the same order, and submit relies on index i
     * meaning the same item in each list.
     */
    private List<TestItem> items = new ArrayList<TestItem>();
    private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    /**
     * Photos shown in the strip and sent on submit. They are either http URLs from an earlier
     * receive log or local file paths added later.
     */
    private ArrayList<Photo> files = new ArrayList<Photo>();

    private void initViews(View view) {
        syCodeEt = (EditText) view.findViewById(R.id.syCodeEt);
        // Any editor action, Enter included, starts a query, and returning true consumes the
        // event.
        syCodeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                queryWorkOrder();
                return true;
            }
        });
        getCodeTv = (TextView) view.findViewById(R.id.getCodeTv);
        getCodeTv.setOnClickListener(this);
        syNameTv = (TextView) view.findViewById(R.id.syNameTv);
        itemsLayout = (LinearLayout) view.findViewById(R.id.itemsLayout);
        memoTv = (TextView) view.findViewById(R.id.memoTv);
        memoTv.setOnClickListener(this);
        refuseReasonTv = (TextView) view.findViewById(R.id.refuseReasonTv);
        refuseReasonTv.setOnClickListener(this);
        imageArea = (LinearLayout) view.findViewById(R.id.imageArea);
        addPhoto = view.findViewById(R.id.addPhoto);
        addPhoto.setOnClickListener(this);
        receive = (Button) view.findViewById(R.id.receive);
        receive.setOnClickListener(this);
        refuse = (Button) view.findViewById(R.id.refuse);
        refuse.setOnClickListener(this);
    }

    private void getParams() {
        Bundle bundle = getArguments();
        // A code passed in as an argument fills the field and is queried at once, so this must run
        // after initViews has bound syCodeEt.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("code"))) {
            syCodeEt.setText(bundle.getString("code"));
            queryWorkOrder();
        }
    }

    private void queryWorkOrder() {
        if (TextUtils.isEmpty(syCodeEt.getText())) {
            AppContext.showToastShort("请输入样品编码");
            return;
        }
        Utils.hideSoftKeyboard(syCodeEt);
        showWaitDialog("查询样品信息");
        NetUtil.getWorkOrder(syCodeEt.getText().toString(), mGetWoHandler);
    }

    /**
     * 显示工单：样品名称，检测项目（已勾选的为 isCheck），已有收样记录的备注、拒收原因和照片
     */
    private void fullViews() {
        // The sample-three name is preferred whenever it is not null.
        syNameTv.setText(wo.getSampleThree() == null ? wo.getSampleName() : wo.getSampleThree());
        ReceiveLog receiveLog = wo.getReceiveLog();
        // A result above -1 marks an existing receive record. Otherwise the memo, reason and
        // photos are cleared so values from the previous sample do not carry over.
        if (receiveLog != null && receiveLog.getResult() > -1) {
            memoTv.setText(receiveLog.getMemo());
            refuseReasonTv.setText(wo.getRefuseReason());
            if (receiveLog.getPhotos() != null) {
                // Copied so that adding photos here leaves the log's own list unchanged.
                files = new ArrayList<Photo>(receiveLog.getPhotos());
            }
        } else {
            memoTv.setText("");
            refuseReasonTv.setText("");
            files = new ArrayList<Photo>();
        }
        refreshImages();
        // Items stored in the log keep their checked state. Without them, the full item list is
        // requested by sample-three code.
        if (receiveLog != null && receiveLog.getItems() != null && receiveLog.getItems().size() > 0) {
            showItems(receiveLog.getItems());
        } else {
            NetUtil.getTestItemBySampleId(wo.getSampleThreeCode(), mGetTestItemHandler);
        }
    }

    private void showItems(List<TestItem> list) {
        items = list;
        itemsLayout.removeAllViews();
        checkBoxes.clear();
        for (TestItem item : items) {
            CheckBox cb = new CheckBox(activity);
            cb.setText(item.getItemName());
            cb.setChecked(item.getIsCheck());
            itemsLayout.addView(cb);
            checkBoxes.add(cb);
        }
    }

    /**
     * Clears only the name and items; the memo, refuse reason and photos stay as they were.
     */
    private void clearViews() {
        wo = null;
        syNameTv.setText("");
        itemsLayout.removeAllViews();
        checkBoxes.clear();
        items = new ArrayList<TestItem>();
    }

    public void refreshImages() {
        imageArea.removeAllViews();
        for (final Photo photo : files) {
            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp2Px(activity, 80), Utils.dp2Px(activity, 80)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String path = photo.getFilePath();
            ImageLoader.getInstance().displayImage(path.startsWith("http") ? path : "file://" + path, imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.showImageDetail(activity, photo);
                }
            });
            imageArea.addView(imageView);
        }
        // addPhoto was removed by removeAllViews and is added back last, so the add button always
        // sits at the end of the strip.
        imageArea.addView(addPhoto);
    }

    /**
     * 提交收样结果：1 接收（至少勾选一个检测项目），0 拒收（需填写拒收原因）
     */
    private void submit(int result) {
        if (wo == null) {
            AppContext.showToastShort("请先扫码，获取样品信息");
            return;
        }
        StringBuilder itemIds = new StringBuilder();
        // For example, three boxes where the first and third are checked, with item ids 5 and 9,
        // give "5,9".
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                if (itemIds.length() > 0) {
                    itemIds.append(",");
                }
                itemIds.append(items.get(i).getId());
            }
        }
        String refuseReason = TextUtils.isEmpty(refuseReasonTv.getText()) ? "" : refuseReasonTv.getText().toString();
        // Receiving needs at least one item, and rejecting needs a reason. The memo is always
        // optional.
        if (result == 1 && itemIds.length() == 0) {
            AppContext.showToastShort("请选择检测项目");
            return;
        }
        if (result == 0 && TextUtils.isEmpty(refuseReason)) {
            AppContext.showToastShort("请输入拒收原因");
            return;
        }
        showWaitDialog("提交数据中。。。");
        NetUtil.receviceLogManager(wo.getCode(), result,
                TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString(),
                refuseReason, itemIds.toString(), files, mSubmitHandler);
    }

    protected BaseAsyncHttpResponseHandler mGetWoHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            if (TextUtils.isEmpty(result)) {
                clearViews();
                AppContext.showToastShort("未查询到样品信息");
                return;
            }
            // wo must be set before fullViews, which reads it straight away.
            wo = JSONObject.parseObject(result, WorkOrder.class);
            fullViews();
        }

        @Override
        public void onFailure(String result) {
            hideWaitDialog();
            AppContext.showToast("网络异常");
        }
    };

    protected BaseAsyncHttpResponseHandler mGetTestItemHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            // A null parse result leaves the items already on screen.
            List<TestItem> list = JSONArray.parseArray(result, TestItem.class);
            if (list != null) {
                showItems(list);
            }
        }
    };

    protected BaseAsyncHttpResponseHandler mSubmitHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            Result resultBean = JSONObject.parseObject(result, Result.class);
            if (resultBean != null && resultBean.getCode() > 0) {
                AppContext.showToast("提交成功");
                // Other screens listening for this action refresh, and the hosting activity
                // closes.
                activity.sendBroadcast(new Intent("com.surridge.fastcheck.freshsy"));
                activity.finish();
            } else {
                AppContext.showToast(resultBean == null || TextUtils.isEmpty(resultBean.getResult()) ? "提交失败" : resultBean.getResult());
            }
        }

        @Override
        public void onFailure(String result) {
            hideWaitDialog();
            AppContext.showToast("网络异常");
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A scanned code follows the same path as a typed one.
            if ("com.surridge.fastcheck.qrcode".equals(intent.getAction())) {
                syCodeEt.setText(intent.getStringExtra("text"));
                queryWorkOrder();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the fields keep their earlier values.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request 1004 returns a filePath extra, which is added as a new Photo before the
                // strip is redrawn.
                case 1004: {
                    Photo photo = new Photo();
                    photo.setFilePath(data.getStringExtra("filePath"));
                    files.add(photo);
                    refreshImages();
                    break;
                }
                case UiUtil.REQUEST_EDIT_TEXT:
                    memoTv.setText(data.getStringExtra("value"));
                    break;
                // 1009 is the request code passed when the refuse reason is edited, which keeps
                // its result apart from the memo's.
                case 1009:
                    refuseReasonTv.setText(data.getStringExtra("value"));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getCodeTv:
                UiUtil.showCapture(activity);
                break;
            case R.id.memoTv:
                UiUtil.showEditText(activity, "备注", TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString());
                break;
            case R.id.refuseReasonTv:
                UiUtil.showEditText(activity, "拒收原因", TextUtils.isEmpty(refuseReasonTv.getText()) ? "" : refuseReasonTv.getText().toString(), 1009);
                break;
            case R.id.addPhoto:
                UiUtil.showCamera(activity);
                break;
            case R.id.receive:
                submit(1);
                break;
            case R.id.refuse:
                submit(0);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout is attached later by the fragment manager.
        View view = inflater.inflate(R.layout.fragment_rec_sample, null);
        initViews(view);

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.surridge.fastcheck.qrcode");
        // Registered on the activity so scans reach this screen; getParams runs last because it
        // may start a query.
        activity.registerReceiver(mReceiver, mFilter);

        getParams();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        activity.unregisterReceiver(mReceiver);
    }
}
