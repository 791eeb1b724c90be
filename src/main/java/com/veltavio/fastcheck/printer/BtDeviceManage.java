/*
 * Keeps a database table of Bluetooth devices keyed by address, and tracks which printer is
 * connected through each record's type and status fields. saveDevice stores a device the first
 * time it is seen and assigns a type from its name prefix. The getters return the first connected
 * device of one type, and the disconnect and clear methods rewrite fields across all stored
 * records. Every method opens the database through DbUtil, prints DbException traces and silently
 * drops any other exception.
 */
package com.veltavio.fastcheck.printer;

import android.bluetooth.BluetoothDevice;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.util.DbUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 蓝牙设备信息查找、设备状态的处理类
 */
 
public class BtDeviceManage {
    //C70设备标识
    public static final int DEVICE_TYPE_C70 = 1;
    //Gprinter设备标识
    public static final int DEVICE_TYPE_GPRINT = 2;
    //判断设备连接状态
    //禁用
    public static final int DEVICE_UNCONNECTED = 0;
    //启用
    public static final int DEVICE_CONNECTED = 1;

    /**
     * 保存蓝牙设备，已存在时返回已保存的记录
     */
    public static ConnectBTDevice saveDevice(BluetoothDevice btDevice) {
        DbUtils db;
        try {
            db = DbUtil.getDb(AppContext.instance());
            // The address is the identity, so a device already stored is returned unchanged and a
            // later name change is not written back.
            ConnectBTDevice existDevice = getDevice(btDevice.getAddress());

            if (existDevice != null) {//如果存在返回
                return existDevice;
            } else {//保存不存在的打印机
                ConnectBTDevice storeDevice = new ConnectBTDevice();
                storeDevice.setAddress(btDevice.getAddress());
                storeDevice.setName(btDevice.getName());
                // A device without a name matches no prefix and is stored as unconnected.
                String name = btDevice.getName();
                // Names starting with Gprinter or C70 get DEVICE_TYPE_C70 and names starting with
                // HC- get DEVICE_TYPE_GPRINT, so "C70-01" gets type 1 and "HC-05" type 2; only the
                // untyped branch sets a status explicitly.
                if (name != null && (name.startsWith("Gprinter") || name.startsWith("C70"))) {
                    storeDevice.setDeviceType(DEVICE_TYPE_C70);
                } else if (name != null && name.startsWith("HC-")) {
                    storeDevice.setDeviceType(DEVICE_TYPE_GPRINT);
                } else {
                    storeDevice.setStatus(DEVICE_UNCONNECTED);
                }
                db.save(storeDevice);
                // Returns the row read back by address rather than storeDevice, so the caller gets
                // the record as the database holds it.
                return db.findFirst(Selector.from(ConnectBTDevice.class).where("address", "=", btDevice.getAddress()));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        // Reached when any step threw, including a failed save, so callers must handle null.
        return null;
    }

    /**
     * 更新连接蓝牙设备
     */
    public static void updateConnectBTDevice(ConnectBTDevice device) {
        DbUtils db;
        try {
            db = DbUtil.getDb(AppContext.instance());
            // Uses update rather than saveOrUpdate, so the device should already come from this
            // table, for example from saveDevice or getDevice.
            db.update(device);
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * 获取所有的连接过的蓝牙设备
     */
    public static List<ConnectBTDevice> getAllDevice() {
        DbUtils db;
        try {
            db = DbUtil.getDb(AppContext.instance());
            // The getters below return the first match in the order this list comes back.
            return db.findAll(ConnectBTDevice.class);
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 获取连接好的打印机设备
     */
    public static ConnectBTDevice getConnectedDevice() {
        List<ConnectBTDevice> allDevices = getAllDevice();
        // If several printers are marked connected, the first one in stored order wins; a connected
        // ATP detector (deviceType 2) is not a printer.
        if (null == allDevices || allDevices.size() == 0) return null;
        for (ConnectBTDevice device : allDevices) {
            // Both conditions must hold; a type 1 record with status 0, or a type 2 record with
            // status 1, is skipped.
            if (device.getStatus() == DEVICE_CONNECTED && device.getDeviceType() == DEVICE_TYPE_C70) {
                return device;
            }
        }
        return null;
    }

    /**
     * 获取数据库中打印机的信息
     */
    public static ConnectBTDevice getDevice(String address) {
        DbUtils db;
        try {
            db = DbUtil.getDb(AppContext.instance());
            return db.findFirst(Selector.from(ConnectBTDevice.class).where("address", "=", address));
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 当断开C70后即从设备集合中更改状态
     */
    public static void disConectedC70() {
        DbUtils db;
        try {
            db = DbUtil.getDb(AppContext.instance());
            List<ConnectBTDevice> connectBTDevices = getAllDevice();
            if (connectBTDevices != null) {
                for (ConnectBTDevice device : connectBTDevices) {
                    // Selects by deviceType, so every type 1 record is set to unconnected and
                    // saved, whether or not it was connected before.
                    if (device.getDeviceType() == DEVICE_TYPE_C70) {
                        //设备被断开后C70 设置为禁用
                        device.setStatus(DEVICE_UNCONNECTED);
                        db.saveOrUpdate(device);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * 当断开Gprinter后将其状态设为未连接
     */
    public static void disConectedGprinter() {
        DbUtils db;
        try {
            db = DbUtil.getDb(AppContext.instance());
            List<ConnectBTDevice> connectBTDevices = getAllDevice();
            if (connectBTDevices != null) {
                for (ConnectBTDevice device : connectBTDevices) {
                    // Selects by the separate print device type field, not deviceType; after
                    // clearPtrinterType zeroes that field on every record, this matches none until
                    // it is set again.
                    if (device.getPrintDeviceType() == DEVICE_TYPE_GPRINT) {
                        //设备被断开后Gprinter 设置为禁用
                        device.setStatus(DEVICE_UNCONNECTED);
                        db.saveOrUpdate(device);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * 清除所有蓝牙设备的打印机类型
     */
    public static void clearPtrinterType() {
        DbUtils db;
        try {
            db = DbUtil.getDb(AppContext.instance());
            List<ConnectBTDevice> connectBTDevices = getAllDevice();
            if (connectBTDevices != null) {
                for (ConnectBTDevice device : connectBTDevices) {
                    //清除初始连接的打印机类型的信息
                    device.setPrintDeviceType(0);
                    db.saveOrUpdate(device);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * 获取连接好的Gprinter类型的蓝牙设备
     */
    public static ConnectBTDevice getConnectedAtpBluetoothDevice() {
        List<ConnectBTDevice> allDevices = getAllDevice();
        if (allDevices != null) {
            for (ConnectBTDevice device : allDevices) {
                // Same first-match rule as getConnectedDevice, but for type 2; an empty list
                // simply falls through to null.
                if (device.getDeviceType() == DEVICE_TYPE_GPRINT && device.getStatus() == DEVICE_CONNECTED) {
                    return device;
                }

            }
        }
        return null;
    }
}
