/*
 * Drives a stock exit form. A sample code can be typed, passed in the arguments or delivered by a
 * capture broadcast, and it triggers a product lookup whose reply fills in the name and the stock
 * count, plus the warehouse when there is only one match. The warehouse list is fetched once when
 * the view is created. It is matched against a single product, or offered in a picker when the
 * lookup returns several products. On submit, validate compares the requested count with the stock
 * figure on screen before the exit request is sent; a positive result code broadcasts a log
 * refresh and finishes the host activity.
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

public class CkFragment extends BaseFragment {

    /**
     * Code from the fragment arguments. It is copied into the code field, which then starts a
     * lookup like any typed code.
     */
    private String code;
    private EditText syCodeEt;
    private TextView syNameTv;
    private TextView countTv;
    private TextView wareHouseTv;
    private TextView getCodeTv;
    private EditText countEt;
    private TextView memoTv;
    private Button submit;
    /**
     * Warehouse whose id is sent on submit. It is set either by fullViews for a single match or by
     * the picker dialog.
     */
    private WareHouse currentWareHouse;

    /**
     * Products returned by the latest lookup. Each carries its own warehouse id and count, which
     * is how several warehouses for one code are told apart.
     */
    private List<Product> products = new ArrayList<Product>();
    /**
     * First product of the latest lookup. Its name is always shown, and its count is shown too
     * when it is the only match.
     */
    private Product product;
    private ArrayList<WareHouse> warehouses = new ArrayList<WareHouse>();

    private boolean isCapture = false;

    /**
     * Sends a lookup on every edit once the text has at least five characters. For example, "ABCD"
     * sends nothing, while "ABCDE" and then "ABCDEF" each send one. Replies land in mHandler.
     */
    private TextWatcher mCodeWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!TextUtils.isEmpty(s) && s.length() >= 5) {
                NetUtil.getProduct(s.toString(), mHandler);
            }
        }
    };

    /**
     * Must run after initViews, since it writes into syCodeEt and that write goes through the code
     * watcher.
     */
    private void getParams(){
        Bundle bundle = getArguments();
        if (bundle != null){
            code = bundle.getString("code");
            syCodeEt.setText(code);
        }
    }

    /**
     * Fills the screen from products. The first product's name is always shown. Then a single
     * product's count and its matching warehouse are shown, or, for several products, a prompt to
     * pick a warehouse replaces the count.
     */
    private void fullViews(){
        if (products != null){
            if (products.size() > 0){
                product = products.get(0);
                syNameTv.setText(product.getName());
            }

            if (products.size() == 1){
                countTv.setText(""+product.getCount());
                if (warehouses != null){
                    // If no warehouse id matches, the warehouse text and currentWareHouse keep
                    // what they held before. With an empty list this loop does nothing until
                    // mGetWareHousesHandler calls fullViews again.
                    for (WareHouse wareHouse: warehouses){
                        if (wareHouse.getId() == product.getWareHouseId()){
                            currentWareHouse = wareHouse;
                            wareHouseTv.setText(wareHouse.getName());
                        }
                    }
                }
            }

            if (products.size() > 1){
                // Non-numeric text here makes validate treat the stock as zero until a warehouse
                // is picked.
                countTv.setText("多个仓库中存在此样本信息，请选择仓库后查看库存数量");
            }
        }
    }

    /**
     * Binds the views and routes the capture, memo and warehouse views and the submit button to
     * onClick.
     */
    private void initViews(View view){
        syCodeEt = (EditText) view.findViewById(R.id.syCodeEt);
        syCodeEt.addTextChangedListener(mCodeWatcher);
        syNameTv = (TextView) view.findViewById(R.id.syNameTv);
        countTv = (TextView) view.findViewById(R.id.countTv);

        getCodeTv = (TextView) view.findViewById(R.id.getCodeTv);
        getCodeTv.setOnClickListener(this);

        submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(this);

        memoTv = (TextView) view.findViewById(R.id.memoTv);
        memoTv.setOnClickListener(this);

        wareHouseTv = (TextView) view.findViewById(R.id.wareHouseTv);
        wareHouseTv.setOnClickListener(this);

        countEt = (EditText) view.findViewById(R.id.countEt);
    }

    /**
     * Only the memo editor result is handled; its "value" extra replaces the memo text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case UiUtil.REQUEST_EDIT_TEXT:
                    String value = data.getStringExtra("value");
                    memoTv.setText(value);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles lookup replies. A non-empty product list fills the views. An empty or missing list
     * clears the code, name, count and warehouse texts and shows a toast.
     */
    protected BaseAsyncHttpResponseHandler mHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            products = JSONArray.parseArray(result, Product.class);
            if (products != null && products.size() > 0){
                fullViews();
                Utils.hideSoftKeyboard(syCodeEt);
            } else{
                // Clearing the code goes through the watcher, but empty text sends no new lookup.
                syCodeEt.setText("");
                syNameTv.setText("");
                countTv.setText("");
                wareHouseTv.setText("");
                AppContext.showToastShort("未查询到库存信息");
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast("网络异常");
            hideWaitDialog();
        }
    };

    /**
     * Handles the exit reply. Only a result code above zero counts as success; any other code just
     * closes the wait dialog and leaves the form as it is.
     */
    protected BaseAsyncHttpResponseHandler mSubmitHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            Result resultBean = JSONObject.parseObject(result, Result.class);
            if (resultBean.getCode() > 0){
                AppContext.showToast("提交成功");
                // Tells receivers of this action to reload their log before the host activity
                // closes.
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

    protected BaseAsyncHttpResponseHandler mGetWareHousesHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            // Replaces the warehouse list used both for matching a single product and for the
            // picker dialog.
            warehouses = (ArrayList<WareHouse>) JSONArray.parseArray(result, WareHouse.class);
            // A lookup answered before the list arrived gets its warehouse filled in now.
            fullViews();
        }
    };

    /**
     * Puts scanned text into the code field, which starts a lookup through the watcher when the
     * text has five or more characters.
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
            case R.id.wareHouseTv:
                // Several products means the code exists in several warehouses, so the user
                // chooses one from the full warehouse list.
                if (products != null && products.size() > 1){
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
                                    // Starts from zero so a warehouse with no matching product
                                    // shows no stock. For example, with products in warehouse 2
                                    // (count 5) and warehouse 7 (count 3), picking 7 shows "3" and
                                    // picking 4 shows "0".
                                    countTv.setText("0");
                                    for (Product product: products){
                                        if (product.getWareHouseId() == currentWareHouse.getId()){
                                            countTv.setText(""+product.getCount());
                                        }
                                    }
                                    client.dismiss();
                                }

                            });
                    client.show();
                } else{
                    // With one or no match the warehouse is already fixed, so only a toast is
                    // shown. This reads the first product from a lookup, if any.
                    if (product != null && product.getCount() > 0){
                        AppContext.showToastShort("仅此仓库有库存记录");
                    } else{
                        AppContext.showToastShort("所有仓库都无库存信息");
                    }
                }

                break;
            // validate has already parsed the count, so the parseInt below sees a plain integer.
            // currentWareHouse is expected to be set once the warehouse text is non-empty.
            case R.id.submit:
                if (validate()){
                    showWaitDialog("提交数据中。。。");
                    NetUtil.exitWareHouse(syCodeEt.getText().toString(),
                            syNameTv.getText().toString(),
                            Integer.parseInt(countEt.getText().toString()),
                            currentWareHouse.getId(),
                            TextUtils.isEmpty(memoTv.getText()) ? "" : memoTv.getText().toString(),
                            mSubmitHandler);
                }
                break;
        }
    }

    /**
     * Checks code, count, warehouse and then stock, in that order; the first failure shows its
     * toast and returns false. For example, stock "12" with count "15" fails because 12 < 15,
     * while count "12" passes.
     */
    private boolean validate(){
        if (TextUtils.isEmpty(syCodeEt.getText())){
            AppContext.showToastShort("请先扫码，获取样本信息");
        } else if(TextUtils.isEmpty(countEt.getText())){
            AppContext.showToastShort("请输入出库数量");
        } else if(TextUtils.isEmpty(wareHouseTv.getText())){
            AppContext.showToastShort("请选择仓库");
        } else{

            // This is the stock figure shown on screen, not a value kept separately; the
            // several-warehouses prompt counts as no stock.
            int oldCount = TextUtils.isDigitsOnly(countTv.getText()) && countTv.length() > 0 ? Integer.parseInt(countTv.getText().toString()) : 0;
            int exitCount;
            try {
                exitCount = Integer.parseInt(countEt.getText().toString());
            } catch (NumberFormatException e) {
                AppContext.showToastShort("请输入出库数量");
                return false;
            }

            if (oldCount < exitCount){
                AppContext.showToastShort("出库数量不能大于库存数量");
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Views are bound first so the receiver, getParams and the warehouse reply all find them in
     * place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_ck, null);
        this.initViews(view);

        IntentFilter mFilter=new IntentFilter();
        mFilter.addAction("com.surridge.fastcheck.qrcode");
        // Registered on the activity; the matching unregister is in onDestroy.
        activity.registerReceiver(mReceiver, mFilter);

        getParams();
        NetUtil.getWareHouses(mGetWareHousesHandler);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);
    }
}
