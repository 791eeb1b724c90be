/*
 * Lists the bonded Bluetooth devices, marks the one already saved for the slot named by the
 * "which" extra, and on a tap saves the tapped device's address to that slot through GotyeService
 * and closes. devices and the displayed names are filled in the same loop, so list position i
 * always refers to devices.get(i).
 */
package com.veltavio.fastcheck.jc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.util.GotyeService;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择默认蓝牙检测仪：列出已配对的蓝牙设备，选中的地址存为检测仪 1/2/3
 * (GotyeService.getDefaultCheckDevice / 2 / 3)，extra "which"。
 */
public class CheckDeviceListActivity extends BaseActivity {

    private int which;
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_device_list;
    }

    @Override
    protected int getTitleId() {
        return R.string.check_device_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means slot 1, and any value other than 2 or 3 also falls back to slot 1,
        // both here and in the click handler.
        which = getIntent().getIntExtra("which", 1);
        String current = getDefault();
        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, both lists stay empty and the empty view's text
        // says which of the two cases applies.
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // When current equals this address, the row starts with the check mark, then the
                // name, a newline and the address; a device with no name shows "null", as string
                // concatenation prints it.
                names.add((device.getAddress().equals(current) ? "✓ " : "") + device.getName() + "\n" + device.getAddress());
            }
        }
        TextView empty = (TextView) findViewById(R.id.check_device_empty);
        empty.setText(adapter != null && adapter.isEnabled() ? "没有已配对的蓝牙设备，请先在系统设置中配对检测仪" : "蓝牙未开启");
        ListView listView = (ListView) findViewById(R.id.check_device_list);
        listView.setEmptyView(empty);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String address = devices.get(position).getAddress();
                if (which == 2) {
                    GotyeService.setDefaultCheckDevice2(CheckDeviceListActivity.this, address);
                } else if (which == 3) {
                    GotyeService.setDefaultCheckDevice3(CheckDeviceListActivity.this, address);
                } else {
                    GotyeService.setDefaultCheckDevice(CheckDeviceListActivity.this, address);
                }
                // The toast shows the device name, which can be null, while only the address is
                // saved.
                AppContext.showToast("已设为默认检测仪：" + devices.get(position).getName());
                finish();
            }
        });
    }

    /**
     * Applies the same slot rule as the click handler, so the check mark marks the value a tap
     * would overwrite.
     */
    private String getDefault() {
        if (which == 2) {
            return GotyeService.getDefaultCheckDevice2(this);
        } else if (which == 3) {
            return GotyeService.getDefaultCheckDevice3(this);
        }
        return GotyeService.getDefaultCheckDevice(this);
    }
}
