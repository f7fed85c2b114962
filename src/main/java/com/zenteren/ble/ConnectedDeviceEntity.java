/*
 * Holds what is known about one BLE device found by a scan: name, address, version, signal
 * strength, type, bond state and advertised service UUIDs, all set through plain getters and
 * setters. Two entities count as the same device when their addresses are equal, whatever the
 * other fields hold.
 */
package com.zenteren.ble;

import android.os.ParcelUuid;

import java.io.Serializable;

/**
 * 扫到的设备
 */
public class ConnectedDeviceEntity implements Serializable {
	private static final long serialVersionUID = 6349262396991397672L;
	
	private String mName;//名字
	private String mAddress;//地址
	private String mVersion;//版本
	private int mRssi;//信号强度
	private int mType;
	private int mBondState;//绑定状态。BluetoothDevice.BOND_NONE未绑定BluetoothDevice.BOND_BONDED已绑定BluetoothDevice.BOND_BONDING绑定中
	private ParcelUuid[] uuids;//service uuid

	/**
	 * The address is the only value set at construction and the one value that equals relies on.
	 */
	public ConnectedDeviceEntity(String mBDAddress) {
		this.mAddress = mBDAddress;
	}

	public void setDefaultConfig() {

	}

	public int getmRssi() {
		return mRssi;
	}

	public void setmRssi(int mRssi) {
		this.mRssi = mRssi;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmAddress() {
		return mAddress;
	}

	public String getmVersion() {
		return mVersion;
	}

	public void setmVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public void setmAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public int getmBondState() {
		return mBondState;
	}

	public void setmBondState(int mBondState) {
		this.mBondState = mBondState;
	}

	public ParcelUuid[] getUuids() {
		return uuids;
	}

	public void setUuids(ParcelUuid[] uuids) {
		this.uuids = uuids;
	}

	@Override
	public boolean equals(Object obj) {
		// 按地址比较两个对象是否相等
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (!(obj instanceof ConnectedDeviceEntity))
			return false;

		ConnectedDeviceEntity u = (ConnectedDeviceEntity) obj;
		// equals is called on this object's mAddress, so it must be non-null here; two entries
		// with the same address but a different RSSI or name are equal.
		if (this.mAddress.equals(u.getmAddress()))
			return true;
		return false;
	}
}
