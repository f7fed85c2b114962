/*
 * Declares the events a BLE service delivers to each connection object: connection changes,
 * service discovery, characteristic and descriptor reads, writes and notifications, RSSI reads and
 * reliable-write completion. Every event except onNoBLEServiceFound names the
 * ConnectedDeviceEntity it concerns, and every event except that one and onBLEDeviceConnecError
 * also passes its BluetoothGatt.
 */
package com.zenteren.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * BluetoothLeService 回调给各连接对象的事件
 */
public interface IServiceCallback {

	void onBLEDeviceConnected(ConnectedDeviceEntity device, BluetoothGatt gatt);

	void onBLEDeviceDisConnected(ConnectedDeviceEntity device, BluetoothGatt gatt);

	void onBLEDeviceConnecError(ConnectedDeviceEntity device, boolean showToast, boolean fromCommError);

	void onBLEServiceFound(ConnectedDeviceEntity device, BluetoothGatt gatt, List<BluetoothGattService> services);

	void onNoBLEServiceFound();

	/**
	 * Outcomes arrive as a boolean rather than as the platform's integer GATT status code.
	 */
	void onCharacteristicRead(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean status);

	void onCharacteristicChanged(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	void onCharacteristicWrite(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean status);

	void onDescriptorRead(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattDescriptor bd, boolean status);

	void onDescriptorWrite(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattDescriptor bd, boolean status);

	void onReadRemoteRssi(ConnectedDeviceEntity device, BluetoothGatt gatt, int rssi, boolean status);

	void onReliableWriteCompleted(ConnectedDeviceEntity device, BluetoothGatt gatt, boolean status);
}
