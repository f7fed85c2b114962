/*
 * Runs one Bluetooth LE GATT client connection inside an Android Service and hands every GATT
 * event it overrides to the registered IServiceCallback listeners. connect() opens the GATT and
 * records it in Engine's gatt-to-device map, so each callback can turn the BluetoothGatt it
 * receives back into a ConnectedDeviceEntity before notifying listeners. mBluetoothGatt, the
 * isConnectingDevice and isDiscoveringService flags and the static instance are shared by all
 * methods. The write methods and the version and battery reads re-post themselves through mHandler
 * until they run on the thread that created the service. Reads, writes and notifications need a
 * connected GATT, and characteristics only exist after service discovery.
 */
package com.zenteren.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalbelor.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙服务类
 * <p/>
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    public static final long DEFAULT_DELAY_TIME = 150;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service is
     * created and after it is destroyed.
     */
    private static BluetoothLeService mBluetoothLeService = null;

    BoundReceiver mReceiver;
    /**
     * Created in onCreate without an explicit Looper, so it is bound to the thread running
     * onCreate; runnables posted to it run on that same thread, which is the one isRunOnUIThread
     * recognises.
     */
    Handler mHandler;
    /**
     * 是否需要和装置自动配对
     */
    private static final boolean NeedAutoPair = false;
    /**
     * 是否正在连接设备
     */
    private boolean isConnectingDevice = false;

    /**
     * True from a discoverServices call that returned true until onServicesDiscovered, a
     * connection error, a disconnect, close(), initialize() or a new connect() clears it.
     */
    private boolean isDiscoveringService = false;

    /**
     * Id of the thread that ran onCreate; isRunOnUIThread compares the calling thread against it.
     */
    private long mUIThreadId;

    /**
     * Gates readDeviceVerison, readDevicePower and readDeviceRssi; it is set in onCreate and by
     * onStartCommand with a non-null intent, and cleared in onDestroy.
     */
    private boolean isServiceRunning;

    /**
     * 连接对象的回调列表
     */
    private List<IServiceCallback> mServiceCallbacks = new ArrayList<IServiceCallback>();

    /**
     * 获取当前服务的实例对象，比较方便在类库中使用。 可能会出现空指针异常，使用时应进行处理。
     *
     * @return
     */
    public static synchronized BluetoothLeService getInstance() {
        return mBluetoothLeService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("<< BLE Service onCreate >>");
        // Service lifecycle methods run on the main thread, so this handler and mUIThreadId both
        // refer to the main thread.
        mHandler = new Handler();
        // Must be recorded before any WriteValue call, otherwise isRunOnUIThread compares against
        // 0 and every call would keep re-posting itself.
        mUIThreadId = Thread.currentThread().getId();
        // Published before initialize, so getInstance already returns this object even if the
        // adapter could not be obtained.
        mBluetoothLeService = this;
        isServiceRunning = true;
        // The result is ignored; when it fails mBluetoothAdapter stays null and connect,
        // setNotification and ReadValue refuse to work.
        initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("<< BLE Service onDestory >>");
        // a service that was started and never bound still holds its GATT here
        close(false);
        // Cleared after close so listeners notified by close can still reach the instance through
        // getInstance.
        mBluetoothLeService = null;
        isServiceRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.fi("BLE Service onStartCommand");
            // A null intent means the system recreated the sticky service, and then the flag is
            // left as onCreate set it.
            isServiceRunning = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("BLE Service onBind");
        // Every bind gets the same LocalBinder; clients call getService on it for direct
        // in-process access.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("BLE Service onUnBind");
        // Unbinding closes the GATT with showToast true, so listeners receive
        // onBLEDeviceConnecError; the default onUnbind result is false, so later binds go through
        // onBind, not onRebind.
        close(true);
        return super.onUnbind(intent);
    }

    /**
     * Works only for clients in the same process, because getService returns the service object
     * itself.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Fetches the BluetoothManager once and caches it, but reads the adapter again on every call;
     * returns false if either cannot be obtained.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // Resetting both flags here means a stale isConnectingDevice from an earlier disconnect no
        // longer blocks connect().
        isConnectingDevice = false;
        isDiscoveringService = false;
        return true;
    }

    /**
     * 打开或关闭通知
     *
     * @param characteristic
     * @param enabled
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Check if characteristic is valid
        if (mBluetoothGatt == null || mBluetoothAdapter == null || characteristic == null) {
            // All three must be present; otherwise the call only logs and nothing is sent.
            Log.fe("notification parm is null");
            return;
        }
        // Set the Characteristic Notification
        boolean success = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (success) {
            // Characters 4 to 7 of the UUID string are the 16-bit short id of a base-UUID
            // characteristic, for example 0000abcd-0000-1000-8000-00805f9b34fb gives ABCD; it is
            // used only for the log.
            String shortCharacterUUID = characteristic.getUuid().toString().substring(4, 8)
                    .toUpperCase();
            Log.fi("notification " + enabled + " " + shortCharacterUUID);
            // Enable remote notification
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(GattClientController.CHAR_CLIENT_CONFIG);
            descriptor
                    .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor write is asynchronous; its outcome arrives in onDescriptorWrite and
            // is passed to every listener.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 读取特征值
     *
     * @param characteristic
     */
    public boolean ReadValue(BluetoothGattCharacteristic characteristic) {

        // Runs on the calling thread, unlike the writes; true means the read request was accepted,
        // and the value arrives later in onCharacteristicRead.
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            Log.i("Read characteristic: " + characteristic.getUuid().toString().substring(4, 8)
                    + ".");
            return mBluetoothGatt.readCharacteristic(characteristic);
        }
        Log.fe("Read Characteristic is null");
        return false;
    }

    /**
     * 往特征值写入值
     *
     * @param data 写入的值
     * @param characteristic 特征
     */
    public void WriteValue(final byte[] data,
                           final BluetoothGattCharacteristic characteristic, final WriteCallBack callback) {
        // Called from another thread, the method posts itself to mHandler and the repeated call
        // then takes this branch, so the GATT write always happens on the creation thread.
        if (isRunOnUIThread()) {
            if(mBluetoothGatt!=null){
                if(characteristic!=null){
                    characteristic.setValue(data);
                    // The write outcome reaches listeners through onCharacteristicWrite; the
                    // WriteCallBack is used only for the two early failures below.
                    mBluetoothGatt.writeCharacteristic(characteristic);
                }else{
                    Log.fe("characteristic is null");
                    if(callback!=null){
                        callback.onWrite(false, "characteristic is null");
                    }
                }
            }else{
                Log.fe("mBluetoothGatt is null");
                if(callback!=null){
                    callback.onWrite(false, "BluetoothGatt is null");
                }
            }
        } else {
            // Arguments are final so the posted Runnable can capture them unchanged for the
            // repeated call.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WriteValue(data,characteristic,callback);
                }
            });
        }
    }

    /**
     * 往特征值写入值
     *  @param value
     * @param formatType
     * @param offset
     * @param characteristic
     * @param callback
     * @see android.bluetooth.BluetoothGattCharacteristic#FORMAT_UINT8
     * @see android.bluetooth.BluetoothGattCharacteristic#FORMAT_UINT16
     * @see android.bluetooth.BluetoothGattCharacteristic#FORMAT_SINT8
     * @see android.bluetooth.BluetoothGattCharacteristic#FORMAT_SINT16
     */
    public void WriteValue(final int value,final int formatType,final int offset,
                           final BluetoothGattCharacteristic characteristic, final WriteCallBack callback) {
        if (isRunOnUIThread()) {
            if(mBluetoothGatt!=null){
                if(characteristic!=null){
                    // setValue packs the integer at offset using the given format in little-endian
                    // order; for example value 0x1234 with FORMAT_UINT16 at offset 0 becomes bytes
                    // 0x34, 0x12.
                    characteristic.setValue(value,formatType,offset);
                    mBluetoothGatt.writeCharacteristic(characteristic);
                    Log.w("WriteValue2 setValue done value:" + value);
                }else{
                    Log.fe("characteristic is null");
                    if(callback!=null){
                        callback.onWrite(false, "characteristic is null!");
                    }
                }
            }else{
                Log.fe("mBluetoothGatt is null");
                if(callback!=null){
                    callback.onWrite(false, "BluetoothGatt is null!");
                }
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WriteValue(value,formatType,offset,characteristic,callback);
                }
            });
        }
    }

    /**
     * 直接写入特征值的方式
     *
     * @param characteristic
     * @param callback
     */
    public void WriteValue( final BluetoothGattCharacteristic characteristic, final WriteCallBack callback) {
        // Sends whatever value the characteristic already holds, so the caller sets it first;
        // otherwise it follows the same thread and failure rules as the other overloads.
        if (isRunOnUIThread()) {
            if (mBluetoothGatt != null) {
                if (characteristic != null) {
                    mBluetoothGatt.writeCharacteristic(characteristic);
                } else {
                    Log.fe("characteristic is null");
                    if (callback != null) {
                        callback.onWrite(false,"characteristic is null!");
                    }
                }
            } else {
                Log.fe("mBluetoothGatt is null");
                if(callback!=null){
                    callback.onWrite(false,"BluetoothGatt is null!");
                }
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WriteValue( characteristic, callback);
                }
            });
        }
    }

    /**
     * 获取已连接的设置
     *
     * @return
     */
    public List<BluetoothDevice> getConnectedDevices() {
        // Null, not an empty list, when initialize never obtained the manager; isDeviceConnected
        // treats both as not connected.
        if (mBluetoothManager == null) {
            return null;
        }
        // Asks the system for devices connected under the GATT_SERVER profile; isDeviceConnected
        // searches this list.
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    }

    /**
     * 判断当前装置是否已连接
     *
     * @return
     */
    public boolean isDeviceConnected(ConnectedDeviceEntity device) {
        List<BluetoothDevice> cDevices = getConnectedDevices();
        // Any missing input or an empty system list means not connected.
        if (device == null || cDevices == null || cDevices.isEmpty()) {
            return false;
        }
        final int size = cDevices.size();
        for (int i = 0; i < size; i++) {
            BluetoothDevice d = cDevices.get(i);
            // Exact string comparison of addresses, so "AA:BB:CC:DD:EE:FF" matches only an
            // identical string, not a lower-case form.
            if (device.getmAddress().equals(d.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnectedDevice() {
        if (mBluetoothGatt == null) {
            return false;
        }
        // Looks up the entity that connect() stored for the current GATT; false when there is no
        // GATT or no mapped entity.
        ConnectedDeviceEntity device = Engine.getInstance().getDeviceFromDeviceMap(mBluetoothGatt);
        if (device == null) {
            return false;
        }
        return isDeviceConnected(device);
    }

    /*
     * 读取设备相关版本号信息
	 */
    public synchronized void readDeviceVerison() {

        // Same thread handling as WriteValue; the posted Runnable calls this method again on the
        // creation thread.
        if (isRunOnUIThread()) {
            if (isServiceRunning && mBluetoothGatt != null) {
                BluetoothGattService deviceInfo = mBluetoothGatt
                        .getService(GattProfileUUID.SERV_DEVINFO_UUID);
                if (deviceInfo != null) {
                    BluetoothGattCharacteristic firwardRevCharc = deviceInfo
                            .getCharacteristic(GattProfileUUID.CHAR_FIRMWARE_REV_UUID);
                    if (firwardRevCharc != null) {
                        // Only queues the read; the firmware revision reaches listeners through
                        // onCharacteristicRead.
                        ReadValue(firwardRevCharc);
                    } else {
                        Log.fe("Error:read device version failed, characteristic is null.");
                    }
                } else {
                    Log.fe("Error: read device version failed, device info service is null.");
                }
            } else {
                // Reached both when the service is not running and when there is no GATT.
                Log.fe("Error: read device version failed, BluetoothGatt is null.");

            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    readDeviceVerison();
                }
            });
        }
    }

    /**
     * 读取电量
     */
    public synchronized void readDevicePower() {
        // Posts itself to the creation thread in the same way as readDeviceVerison.
        if (isRunOnUIThread()) {
            if (isServiceRunning && mBluetoothGatt != null) {
                BluetoothGattService mBattService = mBluetoothGatt
                        .getService(GattProfileUUID.SERV_BATT_UUID);
                if (mBattService != null) {
                    BluetoothGattCharacteristic battLevelChar = mBattService
                            .getCharacteristic(GattProfileUUID.CHAR_BATT_LEVEL_UUID);
                    if (battLevelChar != null) {
                        Log.fi("readDevicePower " + battLevelChar.getUuid());
                        // Only queues the read; the battery level reaches listeners through
                        // onCharacteristicRead.
                        ReadValue(battLevelChar);
                    } else {
                        Log.fe("readDevicePower fail, characteristic null!");
                        // A missing battery-level characteristic closes the connection and
                        // notifies listeners, while a missing battery service below only logs.
                        close(true);
                    }
                } else {
                    Log.fe("readDevicePower fail, battery service null!");
                }
            } else {
                // Also reached when the service is not running; close returns at once if there is
                // no GATT.
                close(true);
                Log.fe("readDevicePower fail, mBluetoothGatt null!");
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    readDevicePower();
                }
            });
        }
    }

    /**
     * 读取rssi
     */
    public synchronized void readDeviceRssi() {
        // Not re-posted to the creation thread; the value arrives in onReadRemoteRssi.
        if (isServiceRunning && mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * The one callback passed to connectGatt. Its methods may run on a thread other than the
     * creation thread, and each resolves the ConnectedDeviceEntity from Engine's map before
     * notifying listeners in registration order; the entity is null when the gatt is not in the
     * map.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * It will be triggered twice in below cases: 1st, connection
         * established . 2nd, connection broke
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newStates) {
            // status reports whether the operation succeeded, and newStates gives the resulting
            // connection state, which matters only on success.
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            // Resolved before the error branch removes the gatt from the map, so error listeners
            // still receive the entity.
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (isSuccess) {
                if (newStates == BluetoothProfile.STATE_CONNECTED) {
                    Log.fi("Connected to GATT server.");
                    // Clearing the flag lets a later connect() call proceed.
                    isConnectingDevice = false;
                    if (!mServiceCallbacks.isEmpty()) {
                        final int size = mServiceCallbacks.size();
                        for (int i = 0; i < size; i++) {
                            IServiceCallback bc = mServiceCallbacks.get(i);
                            // Listeners hear about the connection before the RSSI read and service
                            // discovery start.
                            bc.onBLEDeviceConnected(currentDevice, gatt);
                        }
                    }
                    // Read device RSSI
                    readDeviceRssi();
                    // Attempts to discover services after successful connection.
                    boolean erst = gatt.discoverServices();
                    // discoverServices returns whether discovery started, so the flag stays false
                    // if it could not start.
                    isDiscoveringService = erst;
                    Log.fi("Discovering service : " + erst);
                } else if (newStates == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.fw("Disconnected from GATT server.");
                    // After a disconnect the flag is true, so connect() refuses until close(),
                    // initialize() or an error callback clears it; BoundReceiver also checks for
                    // this state.
                    isConnectingDevice = true;
                    isDiscoveringService = false;
                    if (!mServiceCallbacks.isEmpty()) {
                        final int size = mServiceCallbacks.size();
                        for (int i = 0; i < size; i++) {
                            IServiceCallback bc = mServiceCallbacks.get(i);
                            bc.onBLEDeviceDisConnected(currentDevice, gatt);
                        }
                    }
                } else if (newStates == BluetoothProfile.STATE_CONNECTING) {
                    isConnectingDevice = true;
                    Log.fi("Connecting....");
                }
            } else { // 连接出错时
                Log.fe("Error:Connected to GATT server error. NewStates:" + newStates + " Status:"
                        + status);

                isConnectingDevice = false;
                isDiscoveringService = false;
                // On error this gatt is removed from the map, disconnected and closed under the
                // Engine lock, the same lock that connect and close use around map changes.
                if (gatt != null) {
                    synchronized (Engine.getInstance()) { // 关闭链接
                        Engine.getInstance().removeGattFromDeviceMap(gatt);
                        gatt.disconnect();
                        gatt.close();
                        gatt = null;
                    }
                }
                if (!mServiceCallbacks.isEmpty()) {
                    final int size = mServiceCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        IServiceCallback bc = mServiceCallbacks.get(i);
                        // The third argument is true here and false when close() sends the same
                        // notification, which lets listeners tell the two apart.
                        bc.onBLEDeviceConnecError(currentDevice, true, true);
                    }
                }
            }
        }

        /*
         * 服务发现回调
		 */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            // Cleared whatever the status, so isDiscoveringService reports false once any result
            // has arrived.
            isDiscoveringService = false;
            if (isSuccess) {
                // A null list is handled as no services found, the same as a failed discovery.
                if (gatt.getServices() != null) {
                    if (!mServiceCallbacks.isEmpty()) {
                        final int size = mServiceCallbacks.size();
                        for (int i = 0; i < size; i++) {
                            IServiceCallback bc = mServiceCallbacks.get(i);
                            bc.onBLEServiceFound(currentDevice , gatt, gatt.getServices());
                        }
                    }
                } else {
                    Log.fi("No services found.");
                    if (!mServiceCallbacks.isEmpty()) {
                        final int size = mServiceCallbacks.size();
                        for (int i = 0; i < size; i++) {
                            IServiceCallback bc = mServiceCallbacks.get(i);
                            bc.onNoBLEServiceFound();
                        }
                    }
                }
            } else {
                Log.fe("Error: find service error. Status:" + status);
                if (!mServiceCallbacks.isEmpty()) {
                    final int size = mServiceCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        IServiceCallback bc = mServiceCallbacks.get(i);
                        bc.onNoBLEServiceFound();
                    }
                }
            }
        }

        /**
         * 读取特性值回调
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (!mServiceCallbacks.isEmpty()) {
                final int size = mServiceCallbacks.size();
                for (int i = 0; i < size; i++) {
                    IServiceCallback bc = mServiceCallbacks.get(i);
                    // isSuccess is true only for GATT_SUCCESS; the value read is held in the
                    // characteristic passed on.
                    bc.onCharacteristicRead(currentDevice , gatt, characteristic, isSuccess);
                }
            }
        }

        /**
         * 特性值改变回调
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // No status comes with a notification; these arrive after setNotification has enabled
            // them on both sides.
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (!mServiceCallbacks.isEmpty()) {
                final int size = mServiceCallbacks.size();
                for (int i = 0; i < size; i++) {
                    IServiceCallback bc = mServiceCallbacks.get(i);
                    bc.onCharacteristicChanged(currentDevice , gatt, characteristic);
                }
            }
        }

        /*
         * 特征值写入回调
		 */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (!mServiceCallbacks.isEmpty()) {
                final int size = mServiceCallbacks.size();
                for (int i = 0; i < size; i++) {
                    IServiceCallback bc = mServiceCallbacks.get(i);
                    // Reports the result of the writeCharacteristic calls in WriteValue; the
                    // WriteCallBack is not called here.
                    bc.onCharacteristicWrite(currentDevice , gatt, characteristic, isSuccess);
                }
            }
        }

        /*
         * 描述符读取回调
		 */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status) {
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (!mServiceCallbacks.isEmpty()) {
                final int size = mServiceCallbacks.size();
                for (int i = 0; i < size; i++) {
                    IServiceCallback bc = mServiceCallbacks.get(i);
                    bc.onDescriptorRead(currentDevice , gatt, bd, isSuccess);
                }
            }
        }

        /*
         * 描述符写入回调
		 */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status) {
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (!mServiceCallbacks.isEmpty()) {
                final int size = mServiceCallbacks.size();
                for (int i = 0; i < size; i++) {
                    IServiceCallback bc = mServiceCallbacks.get(i);
                    // Reports the descriptor write that setNotification issues to switch
                    // notifications on or off.
                    bc.onDescriptorWrite(currentDevice , gatt, bd, isSuccess);
                }
            }
        }

        /*
         * （获取远程设备的信号强度）回调
		 */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (!mServiceCallbacks.isEmpty()) {
                final int size = mServiceCallbacks.size();
                for (int i = 0; i < size; i++) {
                    IServiceCallback bc = mServiceCallbacks.get(i);
                    // rssi is the signal strength in dBm requested by readDeviceRssi, including
                    // the read started right after connecting.
                    bc.onReadRemoteRssi(currentDevice , gatt, rssi, isSuccess);
                }
            }
        }

        /**
         * 读取可靠性写入返回的回调
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
            Log.w(isSuccess ? "success" : "failed");
            ConnectedDeviceEntity currentDevice = Engine.getInstance()
                    .getDeviceFromDeviceMap(gatt);
            if (!mServiceCallbacks.isEmpty()) {
                final int size = mServiceCallbacks.size();
                for (int i = 0; i < size; i++) {
                    IServiceCallback bc = mServiceCallbacks.get(i);
                    bc.onReliableWriteCompleted(currentDevice, gatt, isSuccess);
                }
            }
        }

    };

    /**
     * 连接对应的brea设备
     *
     * @param device
     * @return 如果已发起连接，返回true，否则返回false。
     */
    public synchronized boolean connect(final ConnectedDeviceEntity device) {
        // Fails without side effects when there is no adapter, no entity or an empty address.
        if (mBluetoothAdapter == null || device == null || TextUtils.isEmpty(device.getmAddress())) {
            Log.fe("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // The flag is set from the start of connect() until connected, and also after a
        // disconnect.
        if (isConnectingDevice) {
            Log.fw("is connecting,cound't reconnet");
            return false;
        }

        // To connect to a GATT server, get the Bluetooth device by address and then call Connect(),
        // passing in false
        // for auto connection and a callback for GATT events.
        // The connection result is reported asynchronously through the BluetoothGattCallback
        // #onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int) callback.
        // Typically, the remote LE GATT server’s service records are already cached on the Android
        // device,
        // in which case onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int) might
        // be
        // invoked within this method call.

        mBluetoothAdapter.cancelDiscovery();
        // getRemoteDevice throws IllegalArgumentException for a malformed address; the name, type,
        // UUIDs and bond state are copied into the entity before connecting.
        final BluetoothDevice d = mBluetoothAdapter.getRemoteDevice(device.getmAddress());
        device.setmName(d.getName());
        device.setmType(d.getType());
        device.setUuids(d.getUuids());
        device.setmBondState(d.getBondState());
        // A previous GATT is unmapped and closed here without notifying listeners, unlike close().
        if (mBluetoothGatt != null) {
            synchronized (Engine.getInstance()) {
                Engine.getInstance().removeGattFromDeviceMap(mBluetoothGatt);
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        // The bond state is only logged; connecting does not depend on it.
        boolean isPair = d.getBondState() == BluetoothDevice.BOND_BONDED;

        Log.fi("Connecting...");
        Log.fi("Name: " + d.getName());
        Log.fi("Prebond state: " + isPair);
        Log.fi("Type: " + d.getType());

        // Set before connectGatt because the state callback may arrive during that call and must
        // be able to clear it.
        isConnectingDevice = true;
        isDiscoveringService = false;
        synchronized (Engine.getInstance()) {
            // autoConnect is false, so the system makes a direct connection attempt to this
            // device.
            mBluetoothGatt = d.connectGatt(this, false, mGattCallback);
            // This entry is what lets every GATT callback turn the gatt back into this entity.
            Engine.getInstance().addGattToDeviceMap(mBluetoothGatt, device);

        }
        // True only means an attempt was started; the outcome arrives through
        // onConnectionStateChange.
        return true;

    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the BluetoothGattCallback
     * #onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int) callback.
     */
    public void disconnect() {
        // Keeps mBluetoothGatt, unlike close(), so connect() or close() must follow to release it.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.fe("disconnect fail, BluetoothAdapter not initialized");
            return;
        }
        Log.fi("disconnect an existing connection or cancel a pending connection");
        mBluetoothGatt.disconnect();
    }

    /**
     * 关闭连接，并通知各回调连接已断开。
     */
    public synchronized void close(boolean showToast) {
        // Returns without notifying anyone when there is no GATT, so calls from both onUnbind and
        // onDestroy notify listeners only once per connection.
        if (mBluetoothGatt == null) {
            return;
        }
        Log.w("close device");
        isConnectingDevice = false;
        isDiscoveringService = false;
        // Resolved before the gatt leaves the map so listeners still get the entity.
        ConnectedDeviceEntity currentDevice = Engine.getInstance().getDeviceFromDeviceMap(
                mBluetoothGatt);
        synchronized (Engine.getInstance()) { // 关闭链接
            Log.i("close mBluetoothGatt");
            Engine.getInstance().removeGattFromDeviceMap(mBluetoothGatt);
            // Must run before mBluetoothGatt is closed and nulled, because refreshDeviceCache
            // works on that field.
            refreshDeviceCache();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (!mServiceCallbacks.isEmpty()) {
            final int size = mServiceCallbacks.size();
            for (int i = 0; i < size; i++) {
                IServiceCallback bc = mServiceCallbacks.get(i);
                // showToast is passed through unchanged, and the third argument is false.
                bc.onBLEDeviceConnecError(currentDevice, showToast, false);
            }
        }
    }

    /**
     * 已经发现服务列表
     *
     * @return
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        // Holds the services found by the last discovery, so callers should wait for
        // onBLEServiceFound.
        return mBluetoothGatt.getServices();
    }

    /**
     * Obtained once by initialize and reused.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single active connection: replaced by connect(), set to null by close().
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * 刷新BluetoothGatt缓存
     *
     * @return
     */
    public boolean refreshDeviceCache() {
        if (mBluetoothGatt != null) {
            try {
                // Looks up the non-public refresh method of BluetoothGatt by name; any reflection
                // failure is caught and the method returns false.
                Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    // The reflected call returns an Object, which is cast to Boolean and unboxed.
                    boolean refreshed = (Boolean) refresh.invoke(mBluetoothGatt);
                    Log.e("refresh gatt.");
                    return refreshed;
                }

            } catch (Exception e) {
                Log.e("An exception occured while refreshing device");
            }
        }
        return false;
    }

    boolean isRunOnUIThread() {
        // True only on the thread that ran onCreate, whose id was stored in mUIThreadId.
        if (mUIThreadId == Thread.currentThread().getId()) {
            return true;
        }
        return false;
    }

    /**
     * Watches bond-state broadcasts for the device set through setTargetDevice.
     */
    private class BoundReceiver extends BroadcastReceiver {
        private ConnectedDeviceEntity mTargetDevice;

        /**
         * 设置绑定目标设备
         *
         * @param targetDeviceInfo
         */
        public void setTargetDevice(ConnectedDeviceEntity targetDeviceInfo) {
            mTargetDevice = targetDeviceInfo;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final Bundle b = intent.getExtras();
            final Object[] keyArry = b.keySet().toArray();
            BluetoothDevice device = null;
            // Only bond-state changes are handled; other actions are ignored.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int states = device.getBondState();
                switch (states) {
                    case BluetoothDevice.BOND_BONDED:
                        // All conditions must hold: no open GATT, the connecting flag set, a
                        // target set and an address equal to the bonded device's address; only
                        // then is the target passed to connect().
                        final boolean needReConn = mBluetoothGatt == null && isConnectingDevice
                                && mTargetDevice != null && device != null
                                && mTargetDevice.getmAddress().equals(device.getAddress());
                        Log.i("完成配对" + " needReConn:" + needReConn);
                        if (needReConn) {
                            connect(mTargetDevice);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.f("正在配对......");
                        break;
                    // BOND_NONE only logs and falls through to default without other action.
                    case BluetoothDevice.BOND_NONE:
                        Log.d("取消配对");
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The single binder that onBind returns to every client.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * True while an attempt is pending and also after a disconnect, until close(), initialize() or
     * an error callback clears it.
     */
    public boolean isConnectingDevice() {
        return isConnectingDevice;
    }

    public boolean isDiscoveringService(){
        return isDiscoveringService;
    }


    public void addCallback(IServiceCallback bc) {
        // A listener already in the list, judged by equals, is not added again; listeners are
        // notified in the order they were added.
        if (!mServiceCallbacks.contains(bc)) {
            Log.e("add callback");
            mServiceCallbacks.add(bc);
        }
    }

    public void removeCallback(IServiceCallback bc) {
        // Removes the listener so later GATT events no longer reach it.
        if (mServiceCallbacks.contains(bc)) {
            Log.e("remove callback");
            mServiceCallbacks.remove(bc);
        }
    }

    /**
     * The WriteValue methods call onWrite only with success false, when the GATT or the
     * characteristic is missing.
     */
    public interface WriteCallBack {
        void onWrite(boolean success, String err);
    }
}
