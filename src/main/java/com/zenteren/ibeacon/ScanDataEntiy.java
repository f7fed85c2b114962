/*
 * Holds the fields taken from one scanned advertisement as a plain serializable bean; setters
 * store values as given, with no checks.
 */
package com.zenteren.ibeacon;

import java.io.Serializable;

/**
 * 扫描到的广播数据
 */
public class ScanDataEntiy implements Serializable {

	/**
	 * A fixed value stops Java serialization from deriving the ID from the class shape, so a field
	 * change alone does not make stored instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String address;//地址
	private String name;//名字
	private int rssi;//信号强度
	private String uuid;
	private int major;
	private int minor;
	/**
	 * Each axis is a signed byte, from -128 to 127.
	 */
	private byte accX;//加速度
	private byte accY;
	private byte accZ;
	private double temprature;//温度
	/**
	 * Also a signed byte, so a raw value above 127 reads back negative.
	 */
	private byte battery;//电量
	private String eddystoneUrl;//Eddystone URL 或 UID

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public byte getAccX() {
		return accX;
	}

	public void setAccX(byte accX) {
		this.accX = accX;
	}

	public byte getAccY() {
		return accY;
	}

	public void setAccY(byte accY) {
		this.accY = accY;
	}

	public byte getAccZ() {
		return accZ;
	}

	public void setAccZ(byte accZ) {
		this.accZ = accZ;
	}

	public double getTemprature() {
		return temprature;
	}

	public void setTemprature(double temprature) {
		this.temprature = temprature;
	}

	public byte getBattery() {
		return battery;
	}

	public void setBattery(byte battery) {
		this.battery = battery;
	}

	public String getEddystoneUrl() {
		return eddystoneUrl;
	}

	public void setEddystoneUrl(String eddystoneUrl) {
		this.eddystoneUrl = eddystoneUrl;
	}
}
