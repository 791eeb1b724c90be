/*
 * Drives a stock entry form. A code from the arguments, from typing or from a capture broadcast
 * starts a product lookup that fills in only the name. The warehouse is always chosen from a
 * picker, and the unit is entered on a text editor screen. Each code edit clears the previous
 * product and name, and a lookup reply is applied only if the code field still holds the text it
 * was sent for. Submitting needs code, count, warehouse and unit; it sends an entry request, and a
 * positive result code broadcasts a log refresh and finishes the host activity.
 */
package com.veltavio.fastcheck.kc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.bean.Product;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.WareHouse;
import com.veltavio.fastcheck.dialog.CommonDialog;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RkFragment extends BaseFragment {

    private String code;
    private EditText syCodeEt;
    private TextView syNameTv;
    private TextView wareHouseTv;
    private TextView getCodeTv;
    private EditText countEt;
    private TextView memoTv;
    private TextView unit;
    private Button submit;
    /**
     * Warehouse whose id is sent on submit; only the picker dialog sets it.
     */
    private WareHouse currentWareHouse;

    private List<Product> products = new ArrayList<Product>();
    /**
     * First product of the last applied lookup, reset to null on every code edit.
     */
    private Product product;
    private ArrayList<WareHouse> warehouses = new ArrayList<WareHouse>();

    private boolean isCapture = false;

    /**
     * Clearing first means a name from an older code never stays next to a newer one. For example,
     * typing "ABCDE" then "ABCDEF" sends two lookups; if the "ABCDE" reply returns after the
     * second edit, the field no longer equals "ABCDE" and that reply is dropped.
     */
    private TextWatcher mCodeWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            product = null;
            syNameTv.setText("");
            if (!TextUtils.isEmpty(s) && s.length() >= 5) {
                final String query = s.toString();
                NetUtil.getProduct(query, new BaseAsyncHttpResponseHandler() {

                    // A reply for a code that has changed since is dropped.
                    @Override
                    public void onSuccess(String result) {
                        if (query.equals(syCodeEt.getText().toString())) {
                            mHandler.onSuccess(result);
                        } else {
                            hideWaitDialog();
                        }
                    }

                    @Override
                    public void onFailure(String result) {
                        // Failures are passed on whatever the field holds now, so a failure for an
                        // older code still shows its toast.
                        mHandler.onFailure(result);
                    }
                });
            }
        }
    };

    /**
     * Runs after initViews because setting syCodeEt fires the code watcher.
     */
    private void getParams(){
        Bundle bundle = getArguments();
        if (bundle != null){
            code = bundle.getString("code");
            syCodeEt.setText(code);
        }
    }

    /**
     * Only the name is filled in; count, warehouse and unit come from the user.
     */
    private void fullViews(){
        if (products != null && products.size() > 0){
            product = products.get(0);

            syNameTv.setText(product.getName());

        }
    }

    private void initViews(View view){
        syCodeEt = (EditText) view.findViewById(R.id.syCodeEt);
        syCodeEt.addTextChangedListener(mCodeWatcher);
        syNameTv = (TextView) view.findViewById(R.id.syNameTv);

        getCodeTv = (TextView) view.findViewById(R.id.getCodeTv);
        getCodeTv.setOnClickListener(this);

        submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(this);

        memoTv = (TextView) view.findViewById(R.id.memoTv);
        memoTv.setOnClickListener(this);

        wareHouseTv = (TextView) view.findViewById(R.id.wareHouseTv);
        wareHouseTv.setOnClickListener(this);

        // The unit is edited on the text editor screen under request code 1009, and the result is
        // handled in onActivityResult.
        unit = (TextView) view.findViewById(R.id.unit);
        unit.setOnClickListener(this);

        countEt = (EditText) view.findViewById(R.id.countEt);
    }

    /**
     * Both results carry their text in the "value" extra; the request code tells memo from unit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case UiUtil.REQUEST_EDIT_TEXT:
                    String value = data.getStringExtra("value");
                    memoTv.setText(value);
                    break;
                case 1009:
                    String unitStr = data.getStringExtra("value");
                    unit.setText(unitStr);
                    break;
                default:
                    break;
            }
        }
    }

    protected BaseAsyncHttpResponseHandler mHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            products = JSONArray.parseArray(result, Product.class);
            // An empty result fills nothing; the name was cleared when the code changed.
            if (products != null){
                fullViews();
                Utils.hideSoftKeyboard(syCodeEt);
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast("网络异常");
            hideWaitDialog();
        }
    };

    /**
     * Only a result code above zero counts as success; any other code just closes the wait dialog.
     */
    protected BaseAsyncHttpResponseHandler mSubmitHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            Result resultBean = JSONObject.parseObject(result, Result.class);
            if (resultBean.getCode() > 0){
                AppContext.showToast("提交成功");
                // Tells receivers of this action to reload their log before the activity closes.
                Intent intent = new Intent("com.surridge.fastcheck.freshlog");
                activity.sendBroadcast(intent);
                activity.finish();
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast("网络异常");
            hideWaitDialog();
        }
    };

    /**
     * Stores the list for the warehouse picker, which shows whatever list is held when it is
     * clicked.
     */
    protected BaseAsyncHttpResponseHandler mGetWareHousesHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            warehouses = (ArrayList<WareHouse>) JSONArray.parseArray(result, WareHouse.class);
        }
    };

    /**
     * Scanned text goes into the code field and so through the code watcher.
     */
    private BroadcastReceiver mReceiver=new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            if("com.surridge.fastcheck.qrcode".equals(intent.getAction())){
                isCapture = true;
                String text = intent.getStringExtra("text");
                syCodeEt.setText(text);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getCodeTv:
                UiUtil.showCapture(activity);
                break;
            case R.id.memoTv:
                UiUtil.showEditText(activity, "备注", TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString());
                break;
            case R.id.unit:
                UiUtil.showEditText(activity, "入库单位", TextUtils.isEmpty(unit.getText()) ? "" : unit.getText().toString(), 1009);
                break;
            // The picker is shown whatever the lookup returned, so any warehouse in the list can
            // be chosen.
            case R.id.wareHouseTv:

                final CommonDialog client = new CommonDialog(activity);
                client.setTitle("选择仓库");
                client.setNegativeButton("取消", null);
                client.setItems(warehouses,
                        new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(
                                    AdapterView<?> parent,
                                    View view, int position,
                                    long id) {
                                wareHouseTv
                                        .setText(warehouses.get(position).getName());
                                currentWareHouse = warehouses.get(position);
                                client.dismiss();

                            }

                        });
                client.show();

                break;
            case R.id.submit:
                // The count goes through Integer.parseInt; text that is not a plain integer is
                // rejected before submitting.
                if (validate()){
                    int countValue;
                    try {
                        countValue = Integer.parseInt(countEt.getText().toString());
                    } catch (NumberFormatException e) {
                        AppContext.showToastShort("请输入入库数量");
                        // The break leaves the switch, so nothing is sent and no wait dialog is
                        // shown.
                        break;
                    }
                    showWaitDialog("提交数据中。。。");
                    NetUtil.enterWareHouse(syCodeEt.getText().toString(),
                            syNameTv.getText().toString(),
                            countValue,
                            currentWareHouse.getId(),
                            TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString(),
                            TextUtils.isEmpty(unit.getText()) ? "" : unit.getText().toString(),
                            mSubmitHandler);
                }
                break;
        }
    }

    /**
     * Checks only that code, count, warehouse and unit are non-empty, in that order, and shows the
     * toast for the first missing one. The count's number format is checked in onClick.
     */
    private boolean validate(){
        if (TextUtils.isEmpty(syCodeEt.getText())){
            AppContext.showToastShort("请先扫码，获取样本信息");
        } else if(TextUtils.isEmpty(countEt.getText())){
            AppContext.showToastShort("请输入入库数量");
        } else if(TextUtils.isEmpty(wareHouseTv.getText())){
            AppContext.showToastShort("请选择仓库");
        } else if(TextUtils.isEmpty(unit.getText())){
            AppContext.showToastShort("请输入入库单位");
        } else{
            return true;
        }

        return false;
    }

    /**
     * initViews must run before getParams and the receiver registration, since both write into
     * syCodeEt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_rk, null);
        this.initViews(view);

        IntentFilter mFilter=new IntentFilter();
        mFilter.addAction("com.surridge.fastcheck.qrcode");
        activity.registerReceiver(mReceiver, mFilter);

        getParams();
        NetUtil.getWareHouses(mGetWareHousesHandler);
        return view;
    }

    /**
     * Drops the receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);
    }
}
