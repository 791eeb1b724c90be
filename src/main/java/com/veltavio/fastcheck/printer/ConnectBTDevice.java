/*
 * A plain bean for one Bluetooth device record: its id, name and address, plus the integer codes
 * for connection status, device role and printer kind. Every field is read and written only
 * through its getter and setter.
 */
package com.veltavio.fastcheck.printer;

/**
 * A paired Bluetooth device as stored through xUtils (one row per address). deviceType: 0 unset,
 * 1 Bluetooth printer, 2 ATP detector; printDeviceType: 0 unset, 1 C70 (BluetoothFactory),
 * 2 Gprinter (print service); status: 0 disconnected, 1 connected.
 */
public class ConnectBTDevice {

    /**
     * BluetoothConnectThread treats an id of 0 as a device that was never saved, so it only
     * broadcasts the result and never writes the connected status back.
     */
    private int id;
    private String name;
    private String address;
    private int status;
    private int deviceType;
    private int printDeviceType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getPrintDeviceType() {
        return printDeviceType;
    }

    public void setPrintDeviceType(int printDeviceType) {
        this.printDeviceType = printDeviceType;
    }
}
