/*
 * Gets the device's position once through the AMap location client and uses it to fill an editable
 * address field and a coordinates label. onCreate builds and starts the client, and
 * onLocationChanged receives each fix. The locate button asks for a new one-shot fix. The done
 * icon in the title returns the field's text as the "address" extra with RESULT_OK. The client
 * belongs to this activity and is released in onDestroy.
 */
package com.veltavio.fastcheck.cy;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.util.Utils;

/**
 * 采样地址：定位当前位置得到地址（可修改），确认后返回 address
 */
public class MapActivity extends BaseActivity implements AMapLocationListener {

    /**
     * Holds the text that is returned on confirm; a fix only pre-fills it, and the user may edit
     * it before confirming.
     */
    private EditText addressEt;
    private TextView coordsTv;
    private AMapLocationClient locationClient;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_map;
    }

    @Override
    protected int getTitleId() {
        return R.string.map_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addressEt = (EditText) findViewById(R.id.map_address);
        coordsTv = (TextView) findViewById(R.id.map_coords);
        // This activity listens to both the locate button and the title icon, and onClick tells
        // them apart by view id.
        findViewById(R.id.map_locate).setOnClickListener(this);
        ImageView ivRight = (ImageView) findViewById(R.id.title_right_iv);
        ivRight.setImageResource(R.drawable.ic_done_white_36dp);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setOnClickListener(this);

        locationClient = new AMapLocationClient(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One-shot mode: each startLocation call delivers a single fix, which is why the locate
        // button calls startLocation again instead of relying on continuous updates.
        option.setOnceLocation(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation loc) {
        // A non-zero error code means there is no usable fix; a toast is shown and both fields
        // keep their previous contents.
        if (loc.getErrorCode() != 0) {
            AppContext.showToastShort(R.string.locate_failed);
            return;
        }
        // Longitude comes first, e.g. longitude 120.15 and latitude 30.28 display as "120.15,
        // 30.28".
        coordsTv.setText(loc.getLongitude() + ", " + loc.getLatitude());
        // Replaces whatever the user typed, so pressing locate again discards manual edits to the
        // address.
        addressEt.setText(Utils.getLocationStr(loc));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_locate:// 重新定位
                locationClient.startLocation();
                break;
            case R.id.title_right_iv:// 确定
                // A blank field blocks confirmation, so the caller never receives an empty
                // address; whitespace-only text still passes because isEmpty checks only the
                // length.
                if (TextUtils.isEmpty(addressEt.getText())) {
                    AppContext.showToast("请输入采样地址");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("address", addressEt.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the location client created in onCreate.
        locationClient.onDestroy();
    }
}
