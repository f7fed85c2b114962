/*
 * Keeps one process-wide map from each BluetoothGatt to its ConnectedDeviceEntity, so a device can
 * be looked up by its gatt.
 */
package com.zenteren.ble;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存 BluetoothGatt 与其设备的对应关系
 */
public class Engine {

	private static Engine sInstance = null;
	private final Map<BluetoothGatt, ConnectedDeviceEntity> mDeviceMap = new HashMap<BluetoothGatt, ConnectedDeviceEntity>();

	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	public synchronized static Engine getInstance() {
		if (sInstance == null) {
			sInstance = new Engine();
		}
		return sInstance;
	}

	/**
	 * Every method locks the instance, so map access is serialized; adding a gatt again replaces
	 * its device, and looking up an unknown gatt gives null.
	 */
	public synchronized void addGattToDeviceMap(BluetoothGatt gatt, ConnectedDeviceEntity device) {
		mDeviceMap.put(gatt, device);
	}

	public synchronized ConnectedDeviceEntity getDeviceFromDeviceMap(BluetoothGatt gatt) {
		return mDeviceMap.get(gatt);
	}

	public synchronized void removeGattFromDeviceMap(BluetoothGatt gatt) {
		mDeviceMap.remove(gatt);
	}
}
