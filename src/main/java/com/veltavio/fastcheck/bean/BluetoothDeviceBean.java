/*
 * Serializable value holder for one Bluetooth device: its address, name, an integer status and
 * whether its serial port is open. The four-argument constructor fills every field at once, while
 * the no-argument one leaves them at Java defaults (null, 0, false) until the setters run.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class BluetoothDeviceBean implements Serializable{
	private String address;//蓝牙地址
	private int status;
	private String name;//设备名称
	private boolean portOpenState;//串口打开状态，false-串口关闭

	public BluetoothDeviceBean() {
	}
	public BluetoothDeviceBean(String name, String address, int status, boolean portOpenState) {
		this.name = name;
		this.address = address;
		this.status = status;
		this.portOpenState = portOpenState;
	}

	public String getAddress() {
		return address;
	}
	public String getName() {
		return name;
	}
	public boolean getPortOpenState() {
		return portOpenState;
	}
	public int getStatus() {
		return status;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPortOpenState(boolean portOpenState) {
		this.portOpenState = portOpenState;
	}
	public void setStatus(int status) {
		this.status = status;
	}

}
