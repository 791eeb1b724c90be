/*
 * Renders each paired-device row and turns its two tap targets into Handler messages: what 1 from
 * the connect button and what 2 from the type label, both carrying the row position in arg1. The
 * activity's handler uses that position as an index into its own device list, so the list given to
 * setList must be in the same order. A connected row shows a red "断开" button, and any other state
 * shows a green "连接" button.
 */
package com.veltavio.fastcheck.setting;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.util.SysConst;

public class BluetoothDeviceListAdapter extends BaseListAdapter {

    /**
     * May be null, in which case clicks are dropped.
     */
    private Handler mHandler = null;

    public BluetoothDeviceListAdapter(Context context, Handler inHandler) {
        super(context);
        this.mHandler = inHandler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
        // inflated and tagged.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = this.mInflater.inflate(
                    R.layout.list_cell_bluetoothdevice, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        Object obj = list.get(position);
        final BluetoothDeviceListAdapter.ViewHolder holder = viewHolder;
        final int pos = position;
        // Items that are not ConnectBTDevice keep whatever text the recycled row had, but the
        // click listeners below are still set.
        if (obj instanceof ConnectBTDevice) {
            final ConnectBTDevice deviceBean = (ConnectBTDevice) obj;
            holder.icon.setImageResource(R.drawable.ic_bluetooth_black_24dp);
            holder.icon.setColorFilter(Color.parseColor("#61C3D2"));
            holder.deviceName.setText(deviceBean.getName());
            holder.deviceAddress.setText(deviceBean.getAddress());

            if (deviceBean.getStatus() == BtDeviceManage.DEVICE_CONNECTED) {
                holder.deviceConnect.setText("断开");
                holder.deviceConnect.setBackgroundResource(R.drawable.red_btn_selector);
            } else {
                holder.deviceConnect.setBackgroundResource(R.drawable.green_btn_selector);
                holder.deviceConnect.setText("连接");
            }
            holder.deviceType.setText(SysConst.getDeviceTypeName(deviceBean.getDeviceType()));
        }

        // Listeners are set on every call, so a recycled row always reports its current position
        // rather than the one it was first built for.
        holder.deviceConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                message.what = 1;
                message.arg1 = pos;
                if (mHandler !=  null) {
                    mHandler.sendMessage(message);
                }
            }
        });

        holder.deviceType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                message.what = 2;
                message.arg1 = pos;
                if (mHandler !=  null) {
                    mHandler.sendMessage(message);
                }
            }
        });

        return convertView;
    }


    /**
     * Caches the row's views so findViewById runs only once per inflated row.
     */
    static class ViewHolder {
        ImageView icon;
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceConnect;

        public ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            deviceName = (TextView) v.findViewById(R.id.deviceName);
            deviceAddress = (TextView) v.findViewById(R.id.deviceAddress);
            deviceConnect = (TextView) v.findViewById(R.id.deviceConnect);
            deviceType = (TextView) v.findViewById(R.id.deviceType);
        }

        TextView deviceType;
    }

}
