/*
 * Runs one shared controller that drives BLE beacons through a bound BluetoothLeService. It scans
 * and reports adverts, writes a chain of beacon settings, resets parameters, changes the password,
 * calibrates temperature and time, and uploads firmware either block by block (OAD) or as DFU
 * packets. Each public entry point stores what it needs, sets mBindMode through bindBleService,
 * and so starts a scan once the service is connected. The scan callback then either reports
 * adverts or connects to the first accepted device. From there the GATT callbacks branch on
 * mBindMode, and each completed read, write or notification sends the next step. Every result
 * reaches the BeaconStateListener on the UI thread through callBackFunction. destroyService
 * unbinds and restores most settings to their defaults. bindActiviyPage must succeed first with an
 * Activity context, because it creates the Handler and the callbacks cast that context to
 * Activity.
 */
package com.zenteren.ibeacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.zenteren.ble.BluetoothLeService;
import com.zenteren.ble.ConnectedDeviceEntity;
import com.zenteren.ble.GattClientController;
import com.zenteren.ble.GattProfileUUID;
import com.zenteren.ble.IServiceCallback;
import com.dalbelor.util.FTPUtil;
import com.dalbelor.util.FileUtil;
import com.dalbelor.util.FormatUtil;
import com.dalbelor.util.Log;
import com.dalbelor.util.TimeOutDetector;
import com.dalbelor.util.TimeUtil;
import com.dalbelor.util.dfu.ArchiveInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Receives three kinds of callback from the service layer: GATT events through IServiceCallback,
 * write-mode expiry through TimeOutDetector, and per-write results through WriteCallBack for
 * writes that pass this as their callback.
 */
public class BeaconController implements IServiceCallback ,TimeOutDetector.ITimeOutListener,BluetoothLeService.WriteCallBack{
	/**
	 * Return codes of bindActiviyPage; it returns the first failing check, in the order of these
	 * values.
	 */
	public static final int RES_SUCCESS = 0;
	public static final int ERR_NOT_SUPPORT_BT = 1;
	public static final int ERR_NOT_SUPPORT_BLE = 2;
	public static final int ERR_BLE_NOT_OPNE = 3;
	public static final int ERR_BIND_ACTIVITY_ERR = 4;

	/**
	 * Chip types pick the default scan check code, the temperature byte order in adverts, the
	 * calibration payload length and whether the tx power index is shifted by one before writing.
	 */
	public static final int CHIP_CC2541 = 0;
	public static final int CHIP_CC2640 = 1;
	public static final int CHIP_NRF51822 = 2;

	/**
	 * Protocol types choose which advert fields buildAdvDevice decodes and which characteristic
	 * the write chain writes first. PROTOCOL_ALL matches none of those branches, so adverts keep
	 * only address, name and RSSI.
	 */
	public static final int PROTOCOL_ALL = 0;
	public static final int PROTOCOL_IBEACON = 1;
	public static final int PROTOCOL_EDDYSTONE_URL = 2;
	public static final int PROTOCOL_EDDYSTONE_UID = 3;

	/**
	 * Check codes are searched for in the lowercased scan record while the check-code filter is
	 * on; setChipType installs one of them.
	 */
	private static final String FILTER_CC2541 = "sqc";
	private static final String FILTER_Nrf51822 = "n51";
	private static final String FILTER_CC2640 = "c64";
	
	/**
	 * Broadcast actions that registerBroadcastReceiver listens for; mBluetoothReceiver acts on the
	 * three OAD ones only while isOadStart is set.
	 */
	public static final String ACTION_OAD_NET_START = "com.zenteren.ibeacon.ACTION_OAD_NET_START";
	public static final String ACTION_OAD_NET_ERROR_SERVER = "com.zenteren.ibeacon.ACTION_OAD_NET_ERROR_SERVER";
	public static final String ACTION_OAD_FILE_NOT＿FOUND = "com.zenteren.ibeacon.ACTION_OAD_FILE_NOT＿FOUND";

	private static BeaconController mBeaconController;
	private BeaconController() {
		
	}
	/**
	 * Creates the single instance on its first call and returns that same object afterwards, so
	 * every setting and connection state below is shared by all callers.
	 */
	public static BeaconController getInstance() {
		if (mBeaconController == null) {
			mBeaconController = new BeaconController();
		}
		return mBeaconController;
	}
	
	private BeaconStateListener mBeaconStateListener;
	public void setBeaconStateListener(BeaconStateListener l) {
		mBeaconStateListener = l;
	}
	public void setProtocolType(int protocol) {
		mBleProtocolType = protocol;
	}
	public void setmWriteTimeOut(int mWriteTimeOut) {
		this.mWriteTimeOut = mWriteTimeOut;
	}
	/**
	 * Also overwrites mScanFilterCheckCode, so a custom code set earlier is lost. Call
	 * setScanFilterCheckCode after this to keep one. An unknown type changes the chip type but
	 * leaves the code unchanged.
	 */
	public void setChipType(int type) {
		mBleChipType = type;
		if (mBleChipType == CHIP_CC2541) {
			mScanFilterCheckCode = FILTER_CC2541;
		} else if (mBleChipType == CHIP_NRF51822) {
			mScanFilterCheckCode = FILTER_Nrf51822;
		} else if (mBleChipType == CHIP_CC2640){
			mScanFilterCheckCode = FILTER_CC2640;
		}
	}
	public void scanFilterEnable(boolean enable) {
		isScanFilter = enable;
	}
	public void scanFilterRssiEnable(boolean enable) {
		isScanFilterRssi = enable;
	}
	/**
	 * The default of -200 lets almost any advert through. bindServiceInit raises it to -50 for the
	 * write modes, and destroyService puts -200 back.
	 */
	public void setScanFilterRssi(int rssi) {
		mScanFilterRssi = rssi;
	}
	public void scanFilterCheckCodeEnable(boolean enable) {
		isScanFilterCheckCode = enable;
	}
	public void setScanFilterCheckCode(String checkcode) {
		mScanFilterCheckCode = checkcode;
	}
	public void scanFilterUUIDEnable(boolean enable) {
		isScanFilterUUID = enable;
	}
	public void setScanFilterUUID(String uuid) {
		mScanFilterUUID = uuid;
	}
	/**
	 * Sets a static flag on Log, so it affects logging everywhere in the process, not just in this
	 * controller.
	 */
	public void setDebugPrint(boolean isDebug) {
		Log.LOG_FLAG = isDebug;
	}
	public int getProtocolType () {
		return mBleProtocolType;
	}
	public int getChipType () {
		return mBleChipType;
	}
	public ConnectedDeviceEntity getConnectedDevice() {
		return mConnectedDevice;
	}

	/**
	 * Checks adapter presence, BLE support and adapter state, in that order. When the adapter is
	 * off it calls enable() and carries on if that returns true, even though the adapter may still
	 * be turning on. On a failure mIsBindActivity stays false, so the call can be repeated;
	 * mBeaconContext, mHandler and a fresh BeaconConfig are assigned before the checks run. A
	 * second call after success returns ERR_BIND_ACTIVITY_ERR.
	 */
	public int bindActiviyPage(Context context) {
		if (!mIsBindActivity) {
			mBeaconContext = context;
			mHandler = new Handler();
			mBeaconConfig = new BeaconConfig();
			Log.i("bindActiviyPage ");
			if (BluetoothAdapter.getDefaultAdapter() == null) {
				Log.fe("Don't support bluetooth");
				return ERR_NOT_SUPPORT_BT;
			}
			if (!mBeaconContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
				Log.fe("Don't support ble");
				return ERR_NOT_SUPPORT_BLE;
			}
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !BluetoothAdapter.getDefaultAdapter().enable()) {
				Log.fe("Bluetooth don't open");
				return ERR_BLE_NOT_OPNE;
			}
			registerBroadcastReceiver();
			mIsBindActivity = true;
			return RES_SUCCESS;
		}
		Log.fe("could't bindActiviyPage again");
		return ERR_BIND_ACTIVITY_ERR;
	}

	/**
	 * Clears the context, after which callBackFunction drops every event and bindBleService
	 * refuses to run. A bound BLE service is not unbound here; destroyService does that.
	 */
	public void unbindActiviyPage() {
		if (mIsBindActivity) {
			mIsBindActivity = false;
			unregisterBluetoothReceiver();
			mBeaconContext = null;
		}
	}

	/**
	 * Starts the write-mode sequence: scan for a strong nearby signal, connect, read power, verify
	 * the password, read UUID1, then the chain of writes driven by onCharacteristicWrite.
	 */
	public void doWriteConfig(BeaconConfig config) {
		mBeaconConfig = config;
		bindBleService(BIND_WRITE_MODE);
	}

	public void resetBeaconConfig(BeaconConfig config) {
		mBeaconConfig = config;
		bindBleService(BIND_RESET_MODE);
	}

	public void modifyDevicePwd(BeaconConfig config) {
		mBeaconConfig = config;
		bindBleService(BIND_CHANGE_PWD_MODE);
	}

	/**
	 * Sets the protocol before scanning because buildAdvDevice decodes each advert according to
	 * it.
	 */
	public void startScanDevice(int protocol) {
		mBleProtocolType = protocol;
		bindBleService(BIND_SCAN_MODE);
	}

	public void startScanDevice() {
		bindBleService(BIND_SCAN_MODE);
	}

	/**
	 * Stops the scan only; the service binding and mBindMode stay as they are.
	 */
	public void pauseScanDevice() {
		scanLeDevice(false);
	}

	/**
	 * Needs mBluetoothLeService to be set, which happens only in onServiceConnected. The saved
	 * address is what filterDevice compares against in DFU update mode.
	 */
	public void connect(ConnectedDeviceEntity device) {
		scanLeDevice(false);
		mPreSavedDeviceAddress = device.getmAddress();
		Log.i("mPreSavedDeviceAddress:" + mPreSavedDeviceAddress);
		mBluetoothLeService.connect(device);
	}

	public void disconnect() {
		mBluetoothLeService.disconnect();
	}
	
	//Fields
	private Context mBeaconContext;
	/**
	 * Supplies the values for the write chain and the password; bindActiviyPage replaces it with a
	 * new empty BeaconConfig.
	 */
	private BeaconConfig mBeaconConfig;
	private TimeOutDetector mTimeOutDetector;
	/**
	 * These services are looked up again on each service discovery and stay null when the device
	 * lacks them; much of the code below dereferences them without a check.
	 */
	private BluetoothGattService mBeaconService;
	private BluetoothGattService mBatteryService;
	private BluetoothGattService mTempService;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mOadService;
	private BluetoothGattCharacteristic mCharIdentify;
	private BluetoothGattCharacteristic mCharBlock;
	private String mDeviceVersion;
	private OadImage mOadImage = null;
	private Handler mHandler;
	private String mPassWord = BeaconConfig.DEFAULT_DEVICE_PWD;
	/**
	 * mFileBuffer holds the whole OAD image file. mOadBuffer is one block packet: a two-byte block
	 * index followed by OAD_BLOCK_SIZE bytes of image.
	 */
	private final byte[] mFileBuffer = new byte[OadImage.FILE_BUFFER_SIZE]; 
	private final byte[] mOadBuffer = new byte[OadImage.OAD_BUFFER_SIZE];
	private byte mImageType = OadImage.OAD_IMG_TYPE_APP;
	private boolean isOadStart;
	/**
	 * Retry budget for onBLEDeviceConnecError. Only dfuStart resets it to 3; destroyService leaves
	 * it alone, so retries used by one operation reduce those left for the next.
	 */
	private int reConnectCount = 3;
	private String errStr;
	
	private BluetoothGattService mDfuService;
	private BluetoothGattCharacteristic mCharControl;
	private BluetoothGattCharacteristic mCharPacket;
	private String mFilePath ;
	/**
	 * mIs and mAis refer to the same ArchiveInputStream, which supplies the application image for
	 * the data packets. mIinitIs holds the archive's init packet bytes.
	 */
	private InputStream mIs;
	private ArchiveInputStream mAis;
	private InputStream mIinitIs;
	/**
	 * Each step flag is set when that step's command is written and is cleared in
	 * onCharacteristicWrite when its completion sends the next command. isdfuSetp2 is instead
	 * cleared by the control-point response, and isdfuSetp7 by the end of the image.
	 */
	private boolean isdfuSetp1;
	private boolean isdfuSetp2;
	private boolean isdfuSetp3;
	private boolean isdfuSetp4;
	private boolean isdfuSetp5;
	private boolean isdfuSetp6;
	private boolean isdfuSetp7;
	private boolean isdfuSuccess;
	/**
	 * Counts packets sent since the last receipt notification; onCharacteristicWrite stops sending
	 * at 10, matching the receipt interval requested in dfuSendRspCountCmd.
	 */
	private int mSendPacktNum = 0;
	private int mAppImageSize;
	private int mSendImageBytes;
	private String mPreSavedDeviceAddress;
	/**
	 * Lets exactly one of two paths finish DFU enabling: the reset-characteristic write callback
	 * or the DUF_WRITE_CMD_PERIOD fallback timer.
	 */
	private boolean isDfuWriteEnableCmdRsp = false;
	
	/**
	 * These defaults are restored by beaconControllerDefault; mBleProtocolType is not restored
	 * there.
	 */
	private int mWriteTimeOut = 30;
	private boolean isScanFilter = true;
	private boolean isScanFilterRssi = true;
	private boolean isScanFilterCheckCode = true;
	private boolean isScanFilterUUID = false;
	private int  mScanFilterRssi = -200;
	private String mScanFilterCheckCode = FILTER_Nrf51822;
	private String mScanFilterUUID = "";

	private int mBleChipType = CHIP_NRF51822;
	private int mBleProtocolType = PROTOCOL_IBEACON;

	
	boolean mIsBindBleService = false;
	boolean mIsBindActivity = false;
	/**
	 * Set true before the password write that checks access, so that write's completion reads
	 * UUID1. When false, a password write completion is the final step of the write chain.
	 */
	private boolean mIsCheckPWD = false;

	private boolean mIsScanning = false;

	/**
	 * Every callback branches on this value. oadFlashCheck also stores OP_GET_OAD_FLASH_TEST here,
	 * and onCharacteristicChanged tests for that value.
	 */
	private int  mBindMode = BIND_MODE_NONE;
	private static final int  BIND_MODE_NONE = 1000;
	private static final int  BIND_WRITE_MODE = 1001;
	private static final int  BIND_RESET_MODE = 1002;
	private static final int  BIND_CHANGE_PWD_MODE = 1003;
	private static final int  BIND_SCAN_MODE = 1004;
	private static final int  BIND_TEMP_UPDATE_MODE = 1005;
	private static final int  BIND_OAD_UPDATE_MODE = 1006;
	private static final int  BIND_DFU_ENABLE_MODE =  1007;
	private static final int  BIND_DFU_UPDATE_MODE =  1008;

	private static final int BEACON_DEPLOY_MODE_CMD   = 0X70;
	/**
	 * Single command bytes written as a uint8 to the reset characteristic, for the parameter reset
	 * and for entering DFU mode.
	 */
	private static final int BEACON_RESET_PARM_CMD    = 0XA6;
	private static final int BEACON_DFU_START_CMD    = 0XB1;	

	private static final int BEACON_PASSCODE_WITTE_CMD   = 0XAA;
	private static final int BEACON_PASSCODE_MODIFY_CMD  = 0XAC;

	private static final int BEACON_IBEACON_CMD        = 0XA1;
	private static final int BEACON_EDDYSTONE_URL_CMD  = 0XA2;
	private static final int BEACON_EDDYSTONE_UID_CMD  = 0XA3;
	private static final int BEACON_EDDYSTONE_TLM_NUM  = 0XA4;


	/**
	 * SCAN_PERIOD bounds scans in every mode except BIND_SCAN_MODE; DUF_WRITE_CMD_PERIOD is how
	 * long DFU enabling waits for the reset write to complete before going ahead anyway.
	 */
	private static final long SCAN_PERIOD = 10000;
	private static final long DUF_WRITE_CMD_PERIOD = 5000;

	/**
	 * callBackFunction routes these codes to three listener methods: plain events to onOperate,
	 * failures to onOperateError with a String, and data to onGetObject.
	 */
	public static final int OP_BEACON_RESET_SUCCESS = 0;
	public static final int OP_BEACON_WRITE_SUCCESS = 1;
	public static final int OP_BEACON_WRITE_START = 2;
	public static final int OP_BEACON_WRITE_ERROR = 3;
	public static final int OP_GET_DEVICE_RSSI = 4;
	public static final int OP_GET_DEVICE_POWER = 5;
	public static final int OP_GET_DEVICE_VERSION = 6;
	public static final int OP_GET_DEVICE_TEMPERATRUE = 7;
	public static final int OP_GET_DEVICE_SCAN_DATA = 8;
	public static final int OP_DEVICE_CONNECTED = 9;
	public static final int OP_DEVICE_CONNECTED_ERROR = 10;
	public static final int OP_DEVICE_DISCONNECTED = 11;
	public static final int OP_NOT_FIND_SERVICE = 12;
	public static final int OP_OAD_ERROR = 13;
	public static final int OP_OAD_INIT_DEVICE = 14;
	public static final int OP_OAD_CRC_CHECK = 15;
	public static final int OP_GET_UPDATE_SENE_PERCENTAGE = 16;
	public static final int OP_GET_OAD_FLASH_TEST = 17;
	public static final int OP_GET_OAD_FILE_NAME = 18;
	public static final int OP_GET_OAD_FILE_SIZE = 19;
	public static final int OP_GET_LOGUPLOAD_STATE = 20;
	public static final int OP_DFU_ERROR = 21;
	public static final int OP_DFU_ENABLE_OK = 22;
	public static final int OP_SCAN_TIMEOUT = 23;

	/* BLE dfu opcodes */
	public static final int BLE_DFU_START_PROCEDURE                     = 1;
	/**
	 * Each control-point write starts with one of these opcodes. A control notification beginning
	 * with 0x10 echoes the opcode at offset 1 and a BLE_DFU_RESP_VAL_ status at offset 2, and only
	 * BLE_DFU_RESP_VAL_SUCCESS lets the sequence go on.
	 */
	public static final int BLE_DFU_INIT_PROCEDURE                      = 2;
	public static final int BLE_DFU_RECEIVE_APP_PROCEDURE               = 3;
	public static final int BLE_DFU_VALIDATE_PROCEDURE                  = 4;
	public static final int BLE_DFU_PKT_RCPT_REQ_PROCEDURE              = 8;

	/* BLE_DFU_RESP_VAL_CODE */
	public static final int BLE_DFU_RESP_VAL_SUCCESS                    = 1;
	public static final int BLE_DFU_RESP_VAL_INVALID_STATE              = 2;
	public static final int BLE_DFU_RESP_VAL_NOT_SUPPORTED              = 3;
	public static final int BLE_DFU_RESP_VAL_DATA_SIZE                  = 4;
	public static final int BLE_DFU_RESP_VAL_CRC_ERROR                  = 5;
	public static final int BLE_DFU_RESP_VAL_OPER_FAILED                = 6;


	/**
	 * Switching to BIND_TEMP_UPDATE_MODE makes onCharacteristicChanged report every notification
	 * as raw temperature bytes.
	 */
	public void readTempEnable(boolean enable) {
		if (mTempService != null) {
			mBindMode = BIND_TEMP_UPDATE_MODE;
			BluetoothGattCharacteristic temp = mTempService.getCharacteristic(GattClientController.TEPS_DATA_CHAR);
			mBluetoothLeService.setNotification(temp, enable);
		} else {
			Log.fe("mTempService = null");
		}
	}

	/**
	 * Leaves mBindMode as it is, so onCharacteristicWrite reports the result only if temperature
	 * mode is already active; a failure passed to onWrite still ends the connection.
	 */
	public void caliCurrentTime() {
		if (mTempService == null) {
			Log.fe("Temperature service is null");
			callBackFunction(OP_BEACON_WRITE_ERROR,"No Temperature service.");
			return;
		}
		BluetoothGattCharacteristic temp = mTempService.getCharacteristic(GattClientController.TEPS_CONTROL_CHAR);
		mBluetoothLeService.WriteValue(TimeUtil.getTimeByte(),temp,this);
	}

	/**
	 * The payload differs by chip: two bytes {0x02, value} for CHIP_CC2541, three bytes {0x02,
	 * 0x01, value} for every other chip.
	 */
	public void caliTemperature(byte value) {
		if (mBleChipType == CHIP_CC2541) {
			byte[] bTemp = {0x02,value};
			caliTemperature(bTemp);
		} else {
			byte[] bTemp = {0x02,0x01,value};
			caliTemperature(bTemp);
		}
	}

	public void uploadLog() {
		FTPUtil.getInstance().uploadFile();
	}

	public void clearLog() {
		FileUtil.deleteLog(null);
	}

	/**
	 * With enable set, it turns on identify notifications and writes the password check request.
	 * The reply arrives in onCharacteristicChanged under OP_GET_OAD_FLASH_TEST, and a flash-OK
	 * reply calls this again with false to turn notifications off.
	 */
	public void oadFlashCheck(boolean enable,String pwd) {
		if (mOadService == null) {
			callBackFunction(OP_OAD_ERROR,"NO OAD service.");
			Log.fe("Update service is null");
			return;
		}
		mCharIdentify = mOadService.getCharacteristic(GattClientController.OAD_IDENTIFY_CHAR);

		if (mCharIdentify == null) {
			callBackFunction(OP_OAD_ERROR,"NO OAD characteristic.");
			Log.fi("Update characteristic is null");
			return;
		}
		if (enable) {
			mPassWord = pwd;

			mCharIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);		
			mBluetoothLeService.setNotification(mCharIdentify, true);
			mBindMode = OP_GET_OAD_FLASH_TEST;
			OadImage image = new OadImage(mPassWord);
			mBluetoothLeService.WriteValue(image.getOADCheckRequest(), mCharIdentify,this);
		} else {
			mBluetoothLeService.setNotification(mCharIdentify, false);
		}
	}

	/**
	 * Only starts the download. The firmware path comes back as an ACTION_OAD_NET_START broadcast,
	 * which mBluetoothReceiver turns into OADStart while isOadStart is still set.
	 */
	public void oadNetStart(String pwd,byte Type) {
		mPassWord = pwd;
		mImageType = Type;
		isOadStart = true;
		
		FTPUtil.getInstance().downLoadFirmware();
	}

	public void oadLocalStart(String filepath,String pwd,byte Type) {
		mPassWord = pwd;
		mImageType = Type;
		isOadStart = true;
		OADStart(filepath);
	}

	/**
	 * Clearing isOadStart makes onCharacteristicChanged ignore any further OAD notifications. The
	 * log tells completion (every block sent) from cancellation.
	 */
	public void oadStop() {
		mBluetoothLeService.setNotification(mCharBlock, false);
		mBluetoothLeService.setNotification(mCharIdentify, false);
		isOadStart = false;
		if (mOadImage == null) {
			Log.fw("Programming cancelled\n");
		} else if (mOadImage.iBlocks == mOadImage.nBlocks) {
			Log.fi("Programming complete!\n");
		} else {
			Log.fw("Programming cancelled\n");
		}
	}

	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Formats bytes as uppercase hex pairs joined by dashes. For example {0xAB, 0x01} needs 2*3-1
	 * = 5 chars: j=0 writes 'A','B','-' and j=1 writes '0','1', giving "AB-01". A null or empty
	 * array gives "".
	 */
	private  String parse(final byte[] scanRecord) {
		if(scanRecord == null) {
			return "";
		}
		int substringLength = scanRecord.length;
		if(substringLength == 0) {
			return "";
		}
		final char[] hexChars = new char[substringLength * 3 - 1];
		for (int j = 0; j < substringLength; j++) {
			final int v = scanRecord[j] & 0xFF;
			hexChars[j * 3] = HEX_ARRAY[v >>> 4];
			hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
			if (j != substringLength - 1) {
				hexChars[j * 3 + 2] = '-';
			}
		}
		return new String(hexChars);
	}

	/**
	 * First DFU command, sent from onDescriptorWrite once control notifications are on. The step
	 * flag is set before the write so that its completion sends the start packet.
	 */
	private void dfuSendStartControl() {
		final byte[] START_BLE_DFU_PROCEDURE = new byte[] {BLE_DFU_START_PROCEDURE, 0x04};
		isdfuSetp1 = true;
		mBluetoothLeService.WriteValue(START_BLE_DFU_PROCEDURE, mCharControl,null);
		Log.i("write start code: 0x01 0x04");
	}	

	/**
	 * Opens the firmware archive and writes the 12-byte start packet of three little-endian uint32
	 * sizes: softdevice at 0, bootloader at 4, application at 8. For an application of 20000 bytes
	 * (0x4E20), bytes 8 to 11 are 0x20 0x4E 0x00 0x00. The next step comes from the 0x10 response
	 * to the start opcode, not from this write's completion. On an open failure it stops DFU and
	 * reports OP_DFU_ERROR.
	 */
	private void dfuSendStartPacket() {
		byte[] imageSizeArray = null;
		isdfuSetp2 = true;
		try {
			final int mbrSizeInt = 4096;
			mIs = openInputStream(mFilePath, "application/zip", mbrSizeInt, 0);
		} catch (IOException e) {
			e.printStackTrace();
			dfuStop();
			callBackFunction(OP_DFU_ERROR,"DFU file load error.");
			return;
		}
		mAis = (ArchiveInputStream) mIs;
		// mIinitIs is created only when the archive contains init data; otherwise it keeps its
		// previous value.
		if (mAis.getApplicationInit() != null)
			mIinitIs = new ByteArrayInputStream(mAis.getApplicationInit());
		final int softDeviceImageSize = mAis.softDeviceImageSize();
		final int bootloaderImageSize = mAis.bootloaderImageSize();
		mAppImageSize = mAis.applicationImageSize();
		Log.i("image size:"+mAppImageSize+" "+softDeviceImageSize+" "+bootloaderImageSize);
		imageSizeArray = new byte[12];
		// Setting the no-response write type on mCharPacket here also applies to every init and
		// data packet written on it later.
		mCharPacket.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		mCharPacket.setValue(imageSizeArray);
		mCharPacket.setValue(softDeviceImageSize, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		mCharPacket.setValue(bootloaderImageSize, BluetoothGattCharacteristic.FORMAT_UINT32, 4);
		mCharPacket.setValue(mAppImageSize, BluetoothGattCharacteristic.FORMAT_UINT32, 8);
		mBluetoothLeService.WriteValue(mCharPacket,null);
	}

	/**
	 * Announces the init packet. Its write completion, seen with isdfuSetp3, makes
	 * onCharacteristicWrite send the init data.
	 */
	private void dfuSendInitControl() {
		isdfuSetp3 = true;
		final byte[] INITIALIZE_PROCEDURE;
		INITIALIZE_PROCEDURE = new byte[] {BLE_DFU_INIT_PROCEDURE, 0x00};
		mBluetoothLeService.WriteValue(INITIALIZE_PROCEDURE, mCharControl,null);
		Log.i("write init code: 0x02 0x00");
	}

	/**
	 * Queues the whole init packet as 20-byte writes, with the last one trimmed to the bytes read.
	 * A 34-byte init packet goes out as 20 then 14 bytes. The first write completion seen while
	 * isdfuSetp4 is set then sends the init-complete command.
	 */
	private void dfuSendInitPacket() {
		isdfuSetp4 = true;
		final int PACKET_SIZE = 20;
		try {
			final byte[] buffer = new byte[PACKET_SIZE];
			int size;
			while ((size = mIinitIs.read(buffer, 0, buffer.length)) != -1) {
				mCharPacket.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				mCharPacket.setValue(Arrays.copyOf(buffer, size));
				Log.i("Sending init packet (Value = " +  parse(buffer) + ")");
				mBluetoothLeService.WriteValue(mCharPacket,null);
			}
		} catch (IOException e) {
			Log.e("Error while reading Init packet file");
		}
	}	

	/**
	 * Completes the init procedure; its completion leads to the packet receipt request.
	 */
	private void dfuSendInitControlFinish() {
		isdfuSetp5 = true;
		byte[] INITIALIZE_PROCEDURE_COMPLETE;
		INITIALIZE_PROCEDURE_COMPLETE = new byte[] {BLE_DFU_INIT_PROCEDURE, 0x01};
		mBluetoothLeService.WriteValue(INITIALIZE_PROCEDURE_COMPLETE, mCharControl,null);
		Log.i("write init code: 0x02 0x01");
	}	

	/**
	 * Asks for a receipt notification after every 10 packets; the count is the little-endian
	 * uint16 0x0A 0x00.
	 */
	private void dfuSendRspCountCmd() {
		isdfuSetp6 = true;
		final byte[] PACKET_RECEIPT_REQUEST = new byte[] {BLE_DFU_PKT_RCPT_REQ_PROCEDURE, 0X0A, 0x00};
		mBluetoothLeService.WriteValue(PACKET_RECEIPT_REQUEST, mCharControl,null);
		Log.i("write recv rsp code: 0x08,10,0x00");
	}

	/**
	 * After this, every write completion with isdfuSetp7 set sends another data packet, up to
	 * mSendPacktNum's limit.
	 */
	private void dfuSendEnterReciveCmd() {
		isdfuSetp7 = true;
		final byte[] RECEIVE_FIRMWARE_PROCEDURE = new byte[] {BLE_DFU_RECEIVE_APP_PROCEDURE};
		mBluetoothLeService.WriteValue(RECEIVE_FIRMWARE_PROCEDURE, mCharControl,null);
		Log.i("write start recv code:0x03");
	}	

	/**
	 * Sends the next image chunk of up to 20 bytes. A chunk shorter than 20 bytes means the image
	 * has ended and clears isdfuSetp7 so no more packets are sent. The device's RECEIVE_APP
	 * response then leads to validation.
	 */
	private void dfuSendDataPacket() {
		final int PACKET_SIZE = 20;
		final byte[] buffer = new byte[PACKET_SIZE];
		try {
			int size  = mIs.read(buffer);
			if (size == -1) {
				// the image ended with a full packet
				isdfuSetp7 = false;
				return;
			}
			byte [] tempBuffer = new byte[size];
			System.arraycopy(buffer, 0 ,tempBuffer, 0, size);
			mSendImageBytes += size;
			Log.i("send "+mSendImageBytes +"bytes");
			mCharPacket.setValue(tempBuffer);
			mBluetoothLeService.WriteValue(mCharPacket,null);
			// Subtracting one keeps the packet progress below 100. With a 1000-byte image, 500
			// bytes sent gives (50000-1)/1000 = 49 and 1000 bytes gives 99. The 100 is reported
			// only after validation succeeds.
			final int progress = (mSendImageBytes * 100 -1) / mAppImageSize;
			callBackFunction(OP_GET_UPDATE_SENE_PERCENTAGE,progress);
			if (size != buffer.length) {
				isdfuSetp7 = false;
			}		
		} catch (IOException e) {
			isdfuSetp7 = false;
			e.printStackTrace();
		}
	}

	/**
	 * Sent when the device answers the RECEIVE_APP opcode with success; the device's reply to this
	 * leads to the reset command.
	 */
	private void dfuSendValidateImageCmd() {
		final byte[] VALIDATE_FIRMWARE_PROCEDURE = new byte[] {BLE_DFU_VALIDATE_PROCEDURE};
		mBluetoothLeService.WriteValue(VALIDATE_FIRMWARE_PROCEDURE, mCharControl,null);
		Log.i("validate code:0x04");
	}	

	/**
	 * Sent after validation succeeds. Because isdfuSuccess is set by then, this write's completion
	 * calls dfuStop.
	 */
	private void dfuSendActiveResetCmd() {
		final byte[] RESET_PERPARE = new byte[] {0x05};
		mBluetoothLeService.WriteValue(RESET_PERPARE, mCharControl,null);		
		Log.i("Reset code:0x05");
	}

	/**
	 * Looks up both DFU characteristics and enables control notifications. The descriptor write
	 * completion reaches onDescriptorWrite, which starts the procedure with dfuSendStartControl.
	 */
	private void dfuSendNotioncation() {
		mCharControl = mDfuService.getCharacteristic(GattClientController.DFU_CONTROL_CHAR_UUID);
		mCharPacket = mDfuService.getCharacteristic(GattClientController.DFU_PACKET_CHAR_UUID);		
		mBluetoothLeService.setNotification(mCharControl, true); 
	}

	/**
	 * Without a known DFU service it rebinds in DFU update mode, whose scan accepts only the
	 * device's DFU-mode address. With one, it goes straight to enabling notifications on the
	 * current connection.
	 */
	public void dfuReStart() {
		if (mDfuService == null) {
			mBindMode = BIND_DFU_UPDATE_MODE;
			bindBleService(BIND_DFU_UPDATE_MODE);
		}else {
			dfuSendNotioncation();
		}
	}
	
	/**
	 * Needs a connection that found mBeaconService and a non-null mBeaconConfig, since
	 * writePassword uses both. Its path is: password write, UUID1 read, then the DFU command in
	 * onCharacteristicRead. If a DFU service is already known, it reports success at once and
	 * restarts the transfer.
	 */
	public void dfuEnable(String pwd) {
		if (mDfuService == null) {
			mBindMode = BIND_DFU_ENABLE_MODE;
			mBeaconConfig.setmDevicePwd(pwd);
			writePassword();
		} else {
			Log.i("current is in dfu mode");
			callBackFunction(OP_DFU_ENABLE_OK, null);
			dfuReStart();
		}
	}

	/**
	 * Clears every step flag and counter and restores three reconnect attempts before enabling
	 * DFU, so a new run does not continue from an old one.
	 */
	public void dfuStart(String filepath,String pwd ) {
	    mFilePath = filepath;
	    isdfuSetp1 = false;
	    isdfuSetp2 = false;
	    isdfuSetp3 = false;
	    isdfuSetp4 = false;
	    isdfuSetp5 = false;
	    isdfuSetp6 = false;
	    isdfuSetp7 = false;
	    isdfuSuccess = false;
	    isDfuWriteEnableCmdRsp = false;
	    mSendPacktNum = 0;
	    mSendImageBytes = 0;
	    mAppImageSize = 0;
	    reConnectCount = 3;
	    dfuEnable(pwd);
	}

	/**
	 * Drops the DFU characteristics and the file path, closes the streams and unbinds through
	 * destroyService, which also returns mBindMode to none.
	 */
	public void dfuStop() {
        mDfuService = null;
        mCharControl = null;
        mCharPacket = null;
        mFilePath = null;
        try {
			if (mIs != null) mIs.close();
			if (mAis != null) mAis.close();
			if (mIinitIs != null) mIinitIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        destroyService();
	}

	/**
	 * Wraps the file stream in ArchiveInputStream with the given MBR size and type value; the
	 * mimeType argument is not used.
	 */
	private InputStream openInputStream(final String path, final String mimeType, final int mbrSize, int types) throws IOException {
		final InputStream is = new FileInputStream(path);
		return new ArchiveInputStream(is, mbrSize, types);
	}	

	/**
	 * Also sets the OAD password, image type and isOadStart before running the DFU path.
	 */
	public void dfuLocalStart(String filepath,String pwd,byte Type) {
		mPassWord = pwd;
		mImageType = Type;
		isOadStart = true;
		dfuStart(filepath, pwd);
	}

	/**
	 * Restores filters, password, timeout, chip type and mode to their field defaults and clears
	 * the bind address. Unregistering the timeout listener keeps a pending operation timeout from
	 * firing after teardown.
	 */
	private void beaconControllerDefault() {
		mBleChipType = CHIP_NRF51822;
	    mBindMode = BIND_MODE_NONE;
		mPassWord = BeaconConfig.DEFAULT_DEVICE_PWD;
		mWriteTimeOut = 30;
		isScanFilter = true;
		isScanFilterRssi = true;
		mScanFilterRssi = -200;
		isScanFilterCheckCode = true;
		isScanFilterUUID = false;
		mScanFilterCheckCode = FILTER_Nrf51822;
		mScanFilterUUID = "";

		mIsCheckPWD = false;
		mBindBleAddress = null;
		if (mTimeOutDetector != null) {
			mTimeOutDetector.unregisterTimeOutListener(this);
		}
	}

	/**
	 * Unbinding happens only while a binding is recorded; otherwise it just logs. The RSSI polling
	 * check reads mBindMode before beaconControllerDefault resets it, so this order must stay.
	 * Callers that need the mode afterwards must save it before calling.
	 */
	public void destroyService() {
		if (!mIsBindBleService || BluetoothLeService.getInstance() == null ||  mServiceConnection == null) {
			Log.fe("Service have unbinded["+ mIsBindBleService +"], can't reunbind again, mServiceConnection null : " + (mServiceConnection == null));
		} else {
			mBluetoothLeService.removeCallback(this);
			if (mBeaconContext != null) {
				mBeaconContext.getApplicationContext().unbindService(mServiceConnection);
			} else {
				Log.fe("mBeaconContext = null");
			}
			mIsBindBleService = false;
			mServiceConnection = null;
            scanLeDevice(false);
		}
		if (mBindMode == BIND_WRITE_MODE || mBindMode == BIND_RESET_MODE || mBindMode == BIND_CHANGE_PWD_MODE) {
			if (mReadRssiRunnable != null) {
				Log.i("removeCallbacks:mReadRssiRunnable");
				mHandler.removeCallbacks(mReadRssiRunnable);
			}
		}
		beaconControllerDefault();
	}

	/**
	 * Drops the event silently when there is no context or listener. Otherwise it casts the
	 * context to Activity and posts to the UI thread. Error codes cast data to String, and any
	 * code not listed is ignored.
	 */
	private void callBackFunction (final int opCode,final Object data) {
		if (mBeaconContext == null) {
			Log.fe("mBeaconContext is null");
			return;
		}
		if (mBeaconStateListener == null) {
			Log.fe("mBeaconStateListener is null");
			return;
		}
		Activity activity = (Activity) mBeaconContext;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				switch (opCode) {
				case OP_BEACON_RESET_SUCCESS:
				case OP_BEACON_WRITE_SUCCESS:
				case OP_BEACON_WRITE_START:
				case OP_DEVICE_CONNECTED:
				case OP_DEVICE_DISCONNECTED:
				case OP_NOT_FIND_SERVICE:
				case OP_OAD_INIT_DEVICE:
				case OP_OAD_CRC_CHECK:
				case OP_DFU_ENABLE_OK:
					mBeaconStateListener.onOperate(opCode);
					break;
				case OP_OAD_ERROR:	
				case OP_SCAN_TIMEOUT:
				case OP_BEACON_WRITE_ERROR:
				case OP_DEVICE_CONNECTED_ERROR:
				case OP_DFU_ERROR:				
					mBeaconStateListener.onOperateError(opCode,(String)data);
					break;
				case OP_GET_DEVICE_RSSI:
				case OP_GET_DEVICE_POWER:
				case OP_GET_DEVICE_VERSION:
				case OP_GET_DEVICE_TEMPERATRUE:
				case OP_GET_DEVICE_SCAN_DATA:
				case OP_GET_UPDATE_SENE_PERCENTAGE:
				case OP_GET_OAD_FLASH_TEST:
				case OP_GET_OAD_FILE_NAME:
				case OP_GET_OAD_FILE_SIZE:
				case OP_GET_LOGUPLOAD_STATE:	
					mBeaconStateListener.onGetObject(opCode,data);
					break;
				}
			}
		});
	}

	/**
	 * The write modes raise the RSSI filter to -50 so that only a close device is picked. A beacon
	 * heard at -60 is skipped here but would pass the scan-mode default of -200. These modes also
	 * report OP_BEACON_WRITE_START.
	 */
	private void bindServiceInit(int mode) {
		mBindMode = mode;
		switch (mBindMode) {
		case BIND_WRITE_MODE:
		case BIND_RESET_MODE:
		case BIND_CHANGE_PWD_MODE:
			isScanFilterRssi = true;
			mScanFilterRssi = -50;
			callBackFunction(OP_BEACON_WRITE_START,null);
			break;
		default:
			break;
		}
	}
	/**
	 * When set, filterDevice accepts only this address. onBLEDeviceConnecError sets it after
	 * destroyService has cleared it, so a retry reconnects to the same device.
	 */
	private String mBindBleAddress;
	private void bindBleService(String address,int mode) {
		mBindBleAddress = address;
		bindBleService(mode);
	}
	/**
	 * If Bluetooth is off it returns with no listener callback. If a binding exists it applies the
	 * new mode before rescanning, because scanLeDevice decides on a timeout from mBindMode.
	 * Otherwise it binds, and scanning starts in onServiceConnected. A failed bindService leaves
	 * the mode unchanged.
	 */
	private void bindBleService(int mode) {
		if (mBeaconConfig == null || mBeaconContext == null) {
			Log.fe("Error: Context or parm is null.");
			destroyService();
			callBackFunction(OP_BEACON_WRITE_ERROR,"Context or parm is null");
			return;
		}
		if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Log.fe("Error:Bluetooth did't open.");
			return;
		}
		if (mIsBindBleService || mServiceConnection != null) {
			bindServiceInit(mode);
			scanLeDevice(true);
			Log.fw("Service have binded, continue to scan");
		} else {
			Intent gattServiceIntent = new Intent(mBeaconContext, BluetoothLeService.class);
			mServiceConnection = new BLEServiceConnection();
			mIsBindBleService = mBeaconContext.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			if (mIsBindBleService) {
				bindServiceInit(mode);
			}
			Log.fi("Bind BluetoothLeService " + (mIsBindBleService ? "success." : "fail."));
		}
	}

	/**
	 * Decodes fixed offsets of the raw scan record. For PROTOCOL_IBEACON: UUID from bytes 9 to 24,
	 * big-endian major at 25 and minor at 27, acceleration at 35 to 37, temperature at 38 to 39
	 * and battery at 40. Major bytes 0x01 0x02 give 258.
	 */
	private ScanDataEntiy buildAdvDevice(BluetoothDevice device,int rssi,byte[] scanRecord) {
		final int MAJOR_OFFSET = 25;
		final int MINOR_OFFSET = MAJOR_OFFSET + 2;
		final int ACC_OFFET        = MINOR_OFFSET + 8;
		final int TEMP_OFFET = ACC_OFFET + 3;
		final int BATT_OFFET = TEMP_OFFET + 2;
		ScanDataEntiy advDevice = new ScanDataEntiy();
		advDevice.setAddress(device.getAddress());
		advDevice.setName(device.getName());
		advDevice.setRssi(rssi);
		if (mBleProtocolType == PROTOCOL_IBEACON) {
			final int UUID_OFFSET = 9;
			StringBuffer uuid = new StringBuffer();
			for (int i = UUID_OFFSET;i < UUID_OFFSET + 16;i++) {
				uuid.append(FormatUtil.toHexString(scanRecord[i]));
			}
			int major = (scanRecord[MAJOR_OFFSET] & 0xff)<<8 | (scanRecord[MAJOR_OFFSET + 1] & 0xff);
			int minor = (scanRecord[MINOR_OFFSET] & 0xff)<<8 | (scanRecord[MINOR_OFFSET + 1] & 0xff);
			advDevice.setUuid(uuid.toString());
			advDevice.setMajor(major);
			advDevice.setMinor(minor);
			advDevice.setAccX(scanRecord[ACC_OFFET]);
			advDevice.setAccY(scanRecord[ACC_OFFET + 1]);
			advDevice.setAccZ(scanRecord[ACC_OFFET + 2]);
			// On CHIP_CC2640 the temperature is little-endian with a signed high byte, scaled by
			// 0.0625: bytes 0x90 0x01 give 400 * 0.0625 = 25.0. Other chips store the raw
			// big-endian value.
			if (mBleChipType == CHIP_CC2640) {
				advDevice.setTemprature((scanRecord[TEMP_OFFET+1]<<8 | (scanRecord[TEMP_OFFET] & 0xff)) * 0.0625);
			} else {
				advDevice.setTemprature(scanRecord[TEMP_OFFET]<<8 | (scanRecord[TEMP_OFFET+1]&0xff));
			}
			advDevice.setBattery(scanRecord[BATT_OFFET]);
		}else {
			if (mBleProtocolType == PROTOCOL_EDDYSTONE_URL) {
				StringBuffer url = new StringBuffer();
				final int URL_OFFSET = 13;
				int urlLen = scanRecord[7] - 5;
				byte[] bytes = new byte[urlLen];
				for (int i = 0;i < urlLen;i++) {
					bytes[i] = scanRecord[URL_OFFSET + i];
				}
				// Eddystone-URL: a scheme byte, then the URL with expansion codes
				final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
				final String[] CODES = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
						".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};
				url.append(SCHEMES[bytes[0] & 0x03]);
				for (int i = 1;i < urlLen;i++) {
					url.append((bytes[i] & 0xff) < CODES.length ? CODES[bytes[i]] : String.valueOf((char) bytes[i]));
				}
				advDevice.setEddystoneUrl(url.toString());
			} else if (mBleProtocolType == PROTOCOL_EDDYSTONE_UID){
				// The 16 UID bytes from offset 13 are stored as hex through setEddystoneUrl, so
				// both Eddystone modes fill the same field.
				StringBuffer uid = new StringBuffer();
				final int UID_OFFSET = 13;
				for (int i = UID_OFFSET; i < UID_OFFSET + 16;i++) {
					uid.append(FormatUtil.toHexString(scanRecord[i]));
				}
				advDevice.setEddystoneUrl(uid.toString());
			}
		}
		return advDevice;
	}
	
	/**
	 * Returns true to drop the advert. In DFU update mode only the address check applies, and the
	 * RSSI, bind address and check-code tests are skipped. That check runs only while isScanFilter
	 * is on.
	 */
	private boolean filterDevice(BluetoothDevice device,int rssi,byte[] scanRecord) {
		Log.w("device:" +device.getAddress() + " rssi:" + rssi);
		Log.w("type:" +device.getType()+ " bondstate:" + device.getBondState()+ " uuids:" + device.getUuids() + " btclass:" + device.getBluetoothClass());
		Log.w("name:" + device.getName());
		boolean filter = false;
		if (isScanFilter) 
		{
			if (mBindMode == BIND_DFU_UPDATE_MODE) {
				// in dfu mode the device is expected with the last address digit incremented
				final String subAddress = mPreSavedDeviceAddress.substring(0, mPreSavedDeviceAddress.length()-1);
				final char ch = mPreSavedDeviceAddress.charAt(mPreSavedDeviceAddress.length()-1);
				final char nextch = FormatUtil.nextHexChar(ch);
				boolean ret = !device.getAddress().equals(subAddress + nextch);				
				Log.w("Wait address:" + subAddress + nextch + " filter "+device.getAddress() +":" + ret);
				return ret;
			}
			// The three tests below all run without returning early, so a dropped device logs
			// every reason that applies.
			if (isScanFilterRssi && rssi < mScanFilterRssi) {
				Log.w("Scanrssi " + rssi + " < " + mScanFilterRssi + ", ignore it");
				filter = true;
			}
			if (mBindBleAddress != null && !device.getAddress().equals(mBindBleAddress)) {
				filter = true;
				Log.w("Wait address:" + mBindBleAddress + " filter:"+filter);
			}
			
	        // The record bytes are decoded as text and lowercased before the search, so a check
	        // code with uppercase letters can never match.
	        final String srecord =	new String(scanRecord);
			if (isScanFilterCheckCode && !srecord.toLowerCase().contains(mScanFilterCheckCode)) {
					Log.w("ScanRecord not contain checkcode:"+mScanFilterCheckCode + ", ignore it");
					filter = true;
			}
		} else {
			Log.w("Scan filter switch clolsed!");
		}
		return filter;
	}

    /**
     * In scan mode every accepted advert is reported, and the same device may be reported many
     * times. In the other modes the first accepted device stops the scan and is connected.
     * Write-type modes also start the operation timeout and report the advert's RSSI.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {		
	        if (filterDevice(device, rssi, scanRecord)) {
	        	return;
			}
	        if (mBluetoothLeService != null) 
			{
				if (mBindMode == BIND_SCAN_MODE) {
					ScanDataEntiy mAdvDevice = buildAdvDevice(device, rssi, scanRecord);
					// The UUID filter compares the hex string built in buildAdvDevice, ignoring
					// case, and applies only to PROTOCOL_IBEACON.
					if (mBleProtocolType == PROTOCOL_IBEACON && isScanFilterUUID && !mScanFilterUUID.equalsIgnoreCase(mAdvDevice.getUuid())) {
						Log.i("UUID filter");
						return;
					}
					callBackFunction(OP_GET_DEVICE_SCAN_DATA,mAdvDevice);
				} else {
					if (mBindMode == BIND_DFU_UPDATE_MODE) {
						Log.fi("Find access device in dfu update mode,start to reconnect it.");
						scanLeDevice(false);
						mBluetoothLeService.connect(new ConnectedDeviceEntity(device.getAddress()));
					} else {
				         Log.fi("Find access device in write mode,start to connect it.");
						scanLeDevice(false);
						mTimeOutDetector = new TimeOutDetector();
						mTimeOutDetector.registerTimeOutListener(BeaconController.this, mWriteTimeOut);
						callBackFunction(OP_GET_DEVICE_RSSI,rssi);
						mBluetoothLeService.connect(new ConnectedDeviceEntity(device.getAddress()));				
					}
				}
			}else {
				Log.fe("service have not start!!!");
			}
		}
	};

	private Runnable mScanRunnable;
	/**
	 * On connection it initializes the singleton service and, if that works, stores it, subscribes
	 * this controller and starts scanning. If initialization fails, no listener is told and no
	 * scan starts.
	 */
	private class BLEServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			if (BluetoothLeService.getInstance().initialize()) {
				Log.fi("BluetoothLeService init success.");
				mBluetoothLeService = BluetoothLeService.getInstance();
				mBluetoothLeService.addCallback(BeaconController.this);
				scanLeDevice(true);			
			} else {
				Log.fe("Error: BluetoothLeService initialize fail.");
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.fw("BluetoothLeService disconnected.");
		}

	};	
	
	/**
	 * mIsScanning makes repeated starts and stops do nothing. Every mode except BIND_SCAN_MODE
	 * posts a SCAN_PERIOD timeout that, if still scanning, stops, reports OP_SCAN_TIMEOUT and
	 * tears down. Scan mode runs until paused, connected or destroyed.
	 */
	private void scanLeDevice(boolean enable) {
		if(enable && !mIsScanning) {
			if (mBindMode != BIND_SCAN_MODE) {
				mScanRunnable = new Runnable() {
					public void run() {
						if (mIsScanning) {
							Log.fe("Error: Scan time out,no device found,exit.");
							scanLeDevice(false);	
							if (mBindMode == BIND_DFU_UPDATE_MODE) {
								callBackFunction(OP_SCAN_TIMEOUT," Device no dfu service");
							} else {
								callBackFunction(OP_SCAN_TIMEOUT," No device found");
							}
							destroyService();
						}
					}
				};
				mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
			}
			mIsScanning = true;
			if (BluetoothAdapter.getDefaultAdapter() != null) {
				Log.fi("Scaning device...");
				BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
			}
		}else if(!enable && mIsScanning) {
			mIsScanning = false;
			mHandler.removeCallbacks(mScanRunnable);
			if (BluetoothAdapter.getDefaultAdapter() != null) {
				BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
			}
			Log.fi("Stop scan device.");
		}else {
			Log.i("could't repeat scan operate");
		}
	}
	private BLEServiceConnection mServiceConnection;

	private void OADStart(final String imagePath) {
		OADStart(imagePath,false);
	}

	/**
	 * flag true reads the image from the app's assets instead of the file system. Both OAD
	 * notifications must be on before the check request, because the device's replies on identify
	 * and block drive everything after it.
	 */
	private void OADStart(final String imagePath, boolean flag) {
		if (mOadService == null) {
			callBackFunction(OP_OAD_ERROR,"NO OAD service");
			Log.fe("Update service is null");
			return;
		}
		mCharIdentify = mOadService.getCharacteristic(GattClientController.OAD_IDENTIFY_CHAR);
		mCharBlock = mOadService.getCharacteristic(GattClientController.OAD_BLOCK_CHAR);

		if (mCharIdentify == null || mCharBlock == null) {
			callBackFunction(OP_OAD_ERROR,"NO OAD characteristic.");
			Log.fe("Error: OAD characteristic is null");
			return;
		}
		mBluetoothLeService.setNotification(mCharIdentify, true);
		mBluetoothLeService.setNotification(mCharBlock, true);

		if (OADLoadFile(imagePath,flag)) {
			Log.fi("OAD Check Request ");
			mBindMode = BIND_OAD_UPDATE_MODE;
			OadImage image = new OadImage(mPassWord);
			mBluetoothLeService.WriteValue(image.getOADCheckRequest(), mCharIdentify,this);
		} else {
			Log.fi("Error: OAD image load error");
			callBackFunction(OP_OAD_ERROR,"OAD image load error.");
		}
	}

	/**
	 * Reads the file with one read call into mFileBuffer, at most its length. The length used for
	 * blocks is then fixed for app images, or the bytes read minus OAD_IMG_APP_OFFSET for other
	 * types. It reports file name and size before building mOadImage; an IOException returns
	 * false.
	 */
	private boolean OADLoadFile(final String str,boolean flag) {
		try {
			InputStream inputStream;
			if (flag) {
				inputStream = mBeaconContext.getAssets().open(str);
			} else {
				final File f = new File(str);
				inputStream = new FileInputStream(f); // NB: throws
				// FileNotFoundException

			}
			int fileLen = inputStream.read(mFileBuffer, 0, mFileBuffer.length);
			// app images have a fixed length, other images skip the first 4096 bytes of the file
			if (mImageType == OadImage.OAD_IMG_TYPE_APP.byteValue()) {
				fileLen = OadImage.OAD_IMG_APP_LEN;
			} else {
				fileLen = fileLen - OadImage.OAD_IMG_APP_OFFSET;
			}
			callBackFunction(OP_GET_OAD_FILE_NAME,new File(str).getName());
			callBackFunction(OP_GET_OAD_FILE_SIZE,fileLen);
			inputStream.close();

			mOadImage = new OadImage(mFileBuffer, fileLen,mImageType);
			Log.fi("Programming image : " + str);
			Log.fi("File size : " + fileLen + " bytes ("
					+ (fileLen / OadImage.OAD_BLOCK_SIZE) + ") blocks");
			Log.fi("Ready to program device!");
			return true;
		} catch (IOException e) {
			Log.i("IOException:"+e.toString());
			return false;
		}
	}

	/**
	 * Runs for each block-characteristic notification. It writes the block index low byte first,
	 * then one block copied from mFileBuffer after OAD_IMG_APP_OFFSET. Progress is computed before
	 * the increment: with 400 blocks, block 100 reports 25 and the last reports 99. A notification
	 * after the last block reports an overflow error.
	 */
	private void OADSendBlock() {
		if (mOadImage.iBlocks < mOadImage.nBlocks) {
			Log.i("iBlocks="+mOadImage.iBlocks);
			if (mOadImage.iBlocks == 0) {
				callBackFunction(OP_OAD_INIT_DEVICE,null);
			}
			mOadBuffer[0] = FormatUtil.loUint16(mOadImage.iBlocks);
			mOadBuffer[1] = FormatUtil.hiUint16(mOadImage.iBlocks);

			System.arraycopy(mFileBuffer, (mOadImage.iBytes + OadImage.OAD_IMG_APP_OFFSET),
					mOadBuffer, 2, OadImage.OAD_BLOCK_SIZE);
			mCharBlock.setValue(mOadBuffer);
			mBluetoothLeService.WriteValue(mCharBlock,this);
			final int progress = (mOadImage.iBlocks * 100) / mOadImage.nBlocks;
			callBackFunction(OP_GET_UPDATE_SENE_PERCENTAGE,progress);
			mOadImage.iBlocks++;
			mOadImage.iBytes += OadImage.OAD_BLOCK_SIZE;
			if (mOadImage.iBlocks == mOadImage.nBlocks) {
				Log.fi("Programming finished at block "
						+ (mOadImage.iBlocks + 1));
				callBackFunction(OP_OAD_CRC_CHECK, null);
			}
		} else {
			callBackFunction(OP_OAD_ERROR,"Block overflow error");
			Log.fe("Error: Programming error at block "
					+ (mOadImage.iBlocks + 1));
		}
	}

	/**
	 * Sends block index bytes 0xFF 0xFF followed by whatever image bytes remain in mOadBuffer from
	 * the last block; it runs after the device reports OAD_ERROR_SUCCESS.
	 */
	private void OADTargetReset() {
		mOadBuffer[0] = (byte) 0xFF;
		mOadBuffer[1] = (byte) 0xFF;

		mCharBlock.setValue(mOadBuffer);
		mBluetoothLeService.WriteValue(mCharBlock,this);
	}

	/**
	 * Switching to temperature mode lets onCharacteristicWrite report this write's result, and
	 * keeps later notifications being read as temperature.
	 */
	private void caliTemperature(byte[] value) {
		if (mTempService == null) {
			Log.fe("Temperature service is null");
			callBackFunction(OP_BEACON_WRITE_ERROR,"NO Temperature service.");
			return;
		}
		mBindMode = BIND_TEMP_UPDATE_MODE;
		BluetoothGattCharacteristic temp = mTempService.getCharacteristic(GattClientController.TEPS_CONTROL_CHAR);
		mBluetoothLeService.WriteValue(value,temp,this);
		Log.fw("Write Temperature:"+ value[0]);
	}

	/**
	 * The UUID1 read after a password write checks the password: onCharacteristicRead treats a
	 * null or all-zero value as a wrong password.
	 */
	private void readOpenProfile() {
		BluetoothGattCharacteristic uuid1 = mBeaconService.getCharacteristic(GattClientController.CHAR_UUID1);
		mBluetoothLeService.ReadValue(uuid1);
		Log.fi("start read uuid");
	}	
	/**
	 * Prefixes the hex password with "aa", the value of BEACON_PASSCODE_WITTE_CMD. Needs
	 * mBeaconService and a non-null mBeaconConfig.
	 */
	private void writePassword() {
		BluetoothGattCharacteristic devicepwd = mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICE_PWD);
		byte[] bytes = FormatUtil.hexString2ByteArray("aa" + mBeaconConfig.getmDevicePwd());
		mBluetoothLeService.WriteValue(bytes,devicepwd,this);
		Log.fi("write PWD:aa" + mBeaconConfig.getmDevicePwd());
	}
	/**
	 * The null write callback means only onCharacteristicWrite in BIND_DFU_ENABLE_MODE, or the
	 * fallback timer, acts on this write.
	 */
	private void dfuWriteEnableCmd() {
		BluetoothGattCharacteristic reset = mBeaconService.getCharacteristic(GattClientController.CHAR_RESET);
		mBluetoothLeService.WriteValue(BEACON_DFU_START_CMD,BluetoothGattCharacteristic.FORMAT_UINT8,0x00,reset,null);
		Log.fi("@@@write reset:"+BEACON_DFU_START_CMD);
	}	
	
	/**
	 * Caches every known service on each discovery, replacing earlier ones, then continues per
	 * mode. Write-type modes read battery power, which leads on to the password step. Scan mode
	 * reports the connection and reads the version. OAD mode waits for an oad start call, and DFU
	 * update mode enables DFU notifications.
	 */
	@Override
	public void onBLEServiceFound(ConnectedDeviceEntity device, BluetoothGatt gatt,List<BluetoothGattService> bluetoothGattServices) {
		Log.i("onBLEServiceFound");
		if (mServiceConnection == null || gatt == null) {
			Log.fe("Error: ServiceConnection or gatt is null.");
			return;
		} else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()){
			Log.fe("Error: BluetoothAdapter have disabled");
			destroyService();
			return;
		}

		GattClientController.parseService(gatt.getServices());

		for (BluetoothGattService s : gatt.getServices()) {
			GattClientController.parseCharcteristic(s);
		}

		mConnectedDevice = device;
		mBatteryService = gatt.getService(GattProfileUUID.SERV_BATT_UUID);
		mBeaconService = gatt.getService(GattClientController.TARGET_SERVICE);
		mTempService = gatt.getService(GattClientController.TEPS_SERVICE);
		mDfuService = gatt.getService(GattClientController.DFU_SERVICE);
		mOadService = gatt.getService(GattClientController.OAD_SERVICE);
		switch (mBindMode) 
		{
		case BIND_WRITE_MODE:
		case BIND_RESET_MODE:
		case BIND_CHANGE_PWD_MODE:
			if (mBeaconService != null) {
				Log.fi("Connected in write mode,read device power.");
				mBluetoothLeService.readDevicePower();
			}else {
				Log.fe("Error: Beacon service is null.");
				destroyService();
				callBackFunction(OP_BEACON_WRITE_ERROR,"Beacon service is null");
			}
			break;
		case BIND_SCAN_MODE:
			callBackFunction(OP_DEVICE_CONNECTED,null);
			mBluetoothLeService.readDeviceVerison();
			Log.fi("Connected in scan mode, mDfuService= " + mDfuService);
			break;
		case BIND_OAD_UPDATE_MODE:	
		    Log.fi("Connected in scan mode,read device version.");
			break;
		case BIND_DFU_UPDATE_MODE:
			Log.fi("Connected in dfu mode, mDfuService= " + mDfuService);
			if (mDfuService != null) {
				dfuSendNotioncation();
			} else {
				destroyService();
				callBackFunction(OP_DFU_ERROR,"Device error,try again");
			}
			break;
		default:
			break;
		}		
	}

	private Runnable mReadRssiRunnable;
	/**
	 * Reposts itself every 1000 ms. Each run requests an RSSI read, which onReadRemoteRssi
	 * forwards. Only destroyService in a write-type mode cancels the most recently posted
	 * runnable.
	 */
	private synchronized void readRssi () {
		mReadRssiRunnable = new Runnable() {

			@Override
			public void run() {
				Log.i("readRssi");
				mBluetoothLeService.readDeviceRssi();
				readRssi();
			}
		};
		mHandler.postDelayed(mReadRssiRunnable, 1000);
	}
	
	private ConnectedDeviceEntity mConnectedDevice; 
	/**
	 * RSSI polling starts on connection only in the write-type modes, and runs until
	 * destroyService cancels it.
	 */
	@Override
	public void onBLEDeviceConnected(ConnectedDeviceEntity device, BluetoothGatt gatt) {
		mConnectedDevice = device;
		if (mBindMode == BIND_WRITE_MODE || mBindMode == BIND_RESET_MODE || mBindMode == BIND_CHANGE_PWD_MODE) {
			readRssi();
		}
	}

	@Override
	public void onBLEDeviceDisConnected(ConnectedDeviceEntity device, BluetoothGatt gatt) {
		callBackFunction(OP_DEVICE_DISCONNECTED,null);
	}

	/**
	 * Failure reports name the characteristic by chars 4 to 7 of its UUID string, so
	 * "0000abcd-0000-..." is reported as "abcd". Any mode other than the write modes is reported
	 * as an OAD error.
	 */
	@Override
	public void onCharacteristicRead(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean status) {
		if (!status) {
			Log.fe("Error: Read characteristic failed.");
			// destroyService resets the bind mode
			int bMode = mBindMode;
			destroyService();
			if (bMode == BIND_WRITE_MODE || bMode == BIND_RESET_MODE ||bMode == BIND_CHANGE_PWD_MODE) {
				callBackFunction(OP_BEACON_WRITE_ERROR, "Read " + characteristic.getUuid().toString().substring(4, 8) + " failed");
			}else {
				callBackFunction(OP_OAD_ERROR, "Read " + characteristic.getUuid().toString().substring(4, 8) + " failed");
			}
			return;
		}
		Log.fe("on characteristic ");
		if (mBindMode == BIND_WRITE_MODE || mBindMode == BIND_RESET_MODE || mBindMode == BIND_CHANGE_PWD_MODE) 
		{
			if (mBeaconService == null || mBatteryService == null) {
				Log.fe("Error: Beacon service or batter service did't discover!");
				destroyService();
				callBackFunction(OP_BEACON_WRITE_ERROR,"Services is null");
				return;
			}
			// The battery or password read reports its first byte as power, then writes the
			// password with mIsCheckPWD set. That write's completion leads back here with the
			// UUID1 read.
			if (characteristic == mBatteryService.getCharacteristic(GattProfileUUID.CHAR_BATT_LEVEL_UUID) || characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICE_PWD)) 
			{
				int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				callBackFunction(OP_GET_DEVICE_POWER,value);
				writePassword();
				mIsCheckPWD = true;
			} else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_UUID1)) {
				byte[] uuid = characteristic.getValue();
				Log.fi(String.format("step3@@Get uuid:%s", FormatUtil.bytesToHexString(uuid)));
				if (uuid == null || FormatUtil.isZero(uuid)) {
					Log.fe("pwd error!!!");
					destroyService();
					callBackFunction(OP_BEACON_WRITE_ERROR,"Beacon pwd is error");
					return;
				}
				// Write mode writes the protocol's first field, and onCharacteristicWrite
				// continues the chain from there. Reset mode writes the reset command. Password
				// mode writes "ac" (BEACON_PASSCODE_MODIFY_CMD) plus the new password.
				if (mBindMode == BIND_WRITE_MODE) {
					BluetoothGattCharacteristic writeBgc = null;
					byte[] bytes = null;
					String strDate = null;
					// For PROTOCOL_ALL none of these branches runs, so the characteristic and data
					// stay null.
					if (mBleProtocolType == PROTOCOL_IBEACON) {
						writeBgc = mBeaconService.getCharacteristic(GattClientController.CHAR_UUID1);
						strDate =  FormatUtil.addPre0ForHexString(mBeaconConfig.getmCurrentUUID1(),24);
					}else if (mBleProtocolType == PROTOCOL_EDDYSTONE_URL) {
						writeBgc = mBeaconService.getCharacteristic(GattClientController.CHAR_URL);
						strDate =  FormatUtil.addPre0ForHexString(mBeaconConfig.getmEddystoneUrl(),24);
					}else if (mBleProtocolType == PROTOCOL_EDDYSTONE_UID) {
						writeBgc = mBeaconService.getCharacteristic(GattClientController.CHAR_UID);
						strDate =  FormatUtil.addPre0ForHexString(mBeaconConfig.getmEddystoneUid(),24);
					}
					bytes = FormatUtil.hexString2ByteArray(strDate);
					mBluetoothLeService.WriteValue(bytes,writeBgc,this);
					Log.fi("@@@write first:"+ strDate);
				}
				else if (mBindMode == BIND_RESET_MODE) {
					BluetoothGattCharacteristic reset =
							mBeaconService.getCharacteristic(GattClientController.CHAR_RESET);
					mBluetoothLeService.WriteValue(BEACON_RESET_PARM_CMD,
							BluetoothGattCharacteristic.FORMAT_UINT8, 0x00,reset,null);
					Log.fi("@@@write reset:"+BEACON_RESET_PARM_CMD);
				}
				else if (mBindMode == BIND_CHANGE_PWD_MODE) {
					BluetoothGattCharacteristic devicepwd = 
							mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICE_PWD);
					byte[] bytes = FormatUtil.hexString2ByteArray("ac"+
							mBeaconConfig.getmDeviceNewPwd());
					mBluetoothLeService.WriteValue(bytes,devicepwd,this);
					Log.fi("@@@write new pwd:"+mBeaconConfig.getmDeviceNewPwd());
				}
				else {
					Log.fe("Connection mode error");
				}
			} else {
				destroyService();
				callBackFunction(OP_BEACON_WRITE_ERROR,"Beacon char uuid error");
			}
		}else if (mBindMode == BIND_SCAN_MODE) {
			// In scan mode any successful read is taken as the version string read started in
			// onBLEServiceFound.
			mDeviceVersion = characteristic.getStringValue(0);
			callBackFunction(OP_GET_DEVICE_VERSION,mDeviceVersion);
			Log.i("mDeviceVersion="+mDeviceVersion);
		}else if(mBindMode == BIND_DFU_ENABLE_MODE) {
			BluetoothGattCharacteristic uuid = mBeaconService.getCharacteristic(GattClientController.CHAR_UUID1);
			if (characteristic == uuid) {
				byte[] data = characteristic.getValue();
                Log.fi(String.format("Get uuid:%s",FormatUtil.bytesToHexString(data)));
				// Unlike the write modes, a wrong DFU password reports an error but keeps the
				// connection.
				if (data == null || FormatUtil.isZero(data)) {
					callBackFunction(OP_DFU_ERROR, "DFU Password Wrong");
					return;
				}
				dfuWriteEnableCmd();
				// Fallback when the enable write does not complete within DUF_WRITE_CMD_PERIOD.
				// Once the timer has run, the flag stops the write callback from repeating the
				// same teardown and restart.
				mHandler.postDelayed(new Runnable() {
				public void run() {
					if (!isDfuWriteEnableCmdRsp) {
						Log.i("write enable dfu cmd timeout, dfuReStart");
						isDfuWriteEnableCmdRsp = true;		
						destroyService();
						Log.i("trigger dfu mode success!");
						callBackFunction(OP_DFU_ENABLE_OK,null);
						dfuReStart();
					}				
				}
		      }, DUF_WRITE_CMD_PERIOD);
			}			
		}
	}

	/**
	 * Device notifications continue whichever upload or monitoring flow mBindMode selects.
	 */
	@Override
	public void onCharacteristicChanged(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (mBindMode == BIND_TEMP_UPDATE_MODE) {
			byte[] temperature = characteristic.getValue();
			callBackFunction(OP_GET_DEVICE_TEMPERATRUE,temperature);
		} else if (mBindMode == OP_GET_OAD_FLASH_TEST) {
			byte[] value = characteristic.getValue();
			String uuid1 = characteristic.getUuid().toString();
			String uuid2 = mCharIdentify.getUuid().toString();
			Log.i("uuid1="+uuid1);
			Log.i("uuid2="+uuid2);
			if (uuid1.equals(uuid2)) 
			{
				// The first byte of an identify notification is the device's status code; only
				// notifications from the identify characteristic are read.
				if (value[0] == OadImage.OAD_ERROR_CHECK_FLASH_OK) {
					Log.fi("Device flash OK.");
					oadFlashCheck(false,mPassWord);
					callBackFunction(OP_GET_OAD_FLASH_TEST,true);
				} else if (value[0] == OadImage.OAD_ERROR_CHECK_FLASH_ERROR) {
					Log.fi("Device flash error.");
					callBackFunction(OP_GET_OAD_FLASH_TEST,false);
				} else if (value[0] == OadImage.OAD_ERROR_CHECK_PASSCODE_ERROR) {
					Log.fe("Password error.");
					callBackFunction(OP_OAD_ERROR,"Password error. Please input the right password");
				} else {
					Log.fi("Unknow error." );
					callBackFunction(OP_GET_OAD_FLASH_TEST,"Device Unknow error.");
				}
			}

		} else if (mBindMode == BIND_OAD_UPDATE_MODE) {
			byte[] value = characteristic.getValue();
			String uuid1 = characteristic.getUuid().toString();
			String uuid2 = mCharBlock.getUuid().toString();
			String uuid3 = mCharIdentify.getUuid().toString();
			Log.i("uuid1="+characteristic.getUuid());
			Log.i("uuid2="+mCharBlock.getUuid().toString());

			Log.i("uuid3="+mCharIdentify.getUuid().toString());
			// After oadStop clears isOadStart, late notifications are ignored instead of sending
			// more blocks.
			if (!isOadStart) {
				return;
			}
			if (uuid1.equals(uuid3)) 
			{
				// Flash OK answers the check request and is followed by the image header. Success
				// after the last block triggers the target reset and a final 100% report. Every
				// other code ends with an OAD error.
				if (value[0] == OadImage.OAD_ERROR_CHECK_FLASH_OK) {
					Log.fe("Device flash OK.");
					mBluetoothLeService.WriteValue(mOadImage.getHeadRequest(), mCharIdentify,this);
				}  else if (value[0] == OadImage.OAD_ERROR_CHECK_PASSCODE_ERROR) {
					Log.fe("Password error.");
					callBackFunction(OP_OAD_ERROR,"Password error. Please input the right password");
				}  else if (value[0] == OadImage.OAD_ERROR_CHECK_FLASH_ERROR) {
					Log.fe("Device flash error.Please reset the devcie.");
					callBackFunction(OP_OAD_ERROR,"Device flash error. Please reset the devcie.");
				} else if (value[0] == OadImage.OAD_ERROR_SUCCESS) {
					OADTargetReset();
					callBackFunction(OP_GET_UPDATE_SENE_PERCENTAGE,100);
				} else if (value[0] == OadImage.OAD_ERROR_IMG_LENGTH) {
					Log.fe("OAD image length too long.Please select an image with its len less than 57344 bytes(56K)).");
					callBackFunction(OP_OAD_ERROR,"OAD image length too long. Please select an image with its len less than 57344 bytes(56K)) ");
				} else if (value[0] == OadImage.OAD_ERROR_IMG_VERSION) {
					Log.fe("OAD image version too low.Please select an image with hige version.");
					callBackFunction(OP_OAD_ERROR,"OAD image version too low. Please select an image with hige version.");
				} else if (value[0] == OadImage.OAD_ERROR_BLOCK) {
					Log.fe("Block overflow error.Please upload again.");
					callBackFunction(OP_OAD_ERROR,"Block overflow error. Please upload again.");
				} else if (value[0] == OadImage.OAD_ERROR_CHECK_CRC) {
					Log.fe("Image crc error.Please upload again.");
					callBackFunction(OP_OAD_ERROR,"Image crc error. Please upload again.");
				} else if (value[0] == OadImage.OAD_ERROR_SAVE_HEAD) {
					Log.fe("Save image header error.Please upload again.");
					callBackFunction(OP_OAD_ERROR,"Save image header error. Please upload again.");
				} else {
					Log.fe("Reject image:unknown error");
					callBackFunction(OP_OAD_ERROR,"Device error. Please reset the devcie.");
				}
			} else if (uuid1.equals(uuid2)) {
				Log.i("programBlock");
				OADSendBlock();
			} else {
				callBackFunction(OP_OAD_ERROR,"OAD uuid error");
				Log.fe("uuid error");
			}
		} else if (mBindMode == BIND_DFU_UPDATE_MODE) {
			int respeonCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			Log.i("responecode: "+respeonCode);
			// A 0x11 notification is a packet receipt, acted on only while data is still being
			// sent. The packet sent here counts as number 1 of the next batch. From there, write
			// completions send 9 more before mSendPacktNum passes 10 and the code waits for the
			// next receipt.
			if (respeonCode == 0x11 && isdfuSetp7) {
				int val= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
				Log.i("recvied "+ val);
				mSendPacktNum = 1;
				dfuSendDataPacket();
			} else if (respeonCode == 0x10) {
				int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
				int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
				Log.i("opCode: "+opCode +" status: "+status);
				// Any status but success stops the sequence; the connection is left open and the
				// error reported.
				if (status != BLE_DFU_RESP_VAL_SUCCESS) {
					callBackFunction(OP_DFU_ERROR," devcie error");
					return;
				}
				// Responses move the sequence on: start leads to the init command, receive-app to
				// validate, and validate to the activate-reset command and a 100% report.
				if (opCode ==BLE_DFU_START_PROCEDURE) {
					dfuSendInitControl();
					isdfuSetp2 = false;
				} else if (opCode ==BLE_DFU_RECEIVE_APP_PROCEDURE) {
					dfuSendValidateImageCmd();
				} else if (opCode ==BLE_DFU_VALIDATE_PROCEDURE) {
					isdfuSuccess = true;
					dfuSendActiveResetCmd();
					callBackFunction(OP_GET_UPDATE_SENE_PERCENTAGE,100);
				}
			}
		}
	}

	/**
	 * Most steps are chained from here: each successful write sends the next one, chosen by which
	 * characteristic just completed and compared by identity with mBeaconService's objects.
	 */
	@Override
	public void onCharacteristicWrite(ConnectedDeviceEntity device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,boolean status) {
		switch (mBindMode) 
		{
		case BIND_WRITE_MODE:
		case BIND_RESET_MODE:
		case BIND_CHANGE_PWD_MODE:
			if (status) 
			{
				BluetoothGattCharacteristic bgc = null;
				// The write chain: protocol field, then major, minor, measured power, name, tx
				// power, rate, company id, deploy and the new password. That last password write
				// ends the chain with success.
				if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_UUID1)
						|| characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_URL)
						|| characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_UID)) 
				{
					bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_MAJOR1);
					byte[] major = FormatUtil.short2Byte((short) mBeaconConfig.getmMajor1());
					mBluetoothLeService.WriteValue(major,bgc,this);
					Log.fi("@@@write major1:"+mBeaconConfig.getmMajor1());				
				} else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_MAJOR1)) 
				{
					bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_MINOR1);
					byte[] minor = FormatUtil.short2Byte((short) mBeaconConfig.getmMinor1());
					mBluetoothLeService.WriteValue(minor,bgc,this);
					Log.fi("@@@write minor1:"+mBeaconConfig.getmMinor1());
				}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_MINOR1)) 
				{
					bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_MPOWER);				
					// Measured power is a hex string cut to one byte: "C5" parses to 197 and is
					// cast to -59.
					final byte  rssi =(byte) Short.parseShort(mBeaconConfig.getmMPower(), 16);
					mBluetoothLeService.WriteValue(rssi,BluetoothGattCharacteristic.FORMAT_UINT8, 0,bgc,this);
					Log.fi("@@@write cali rssi:"+rssi);
				}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_MPOWER)) 
				{
					bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICENAME);
					mBluetoothLeService.WriteValue(mBeaconConfig.getmDeviceName().getBytes(),bgc,this);
					Log.fi("@@@write name:"+ mBeaconConfig.getmDeviceName());
				}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICENAME)) {
				    // All chips except CHIP_CC2640 write the index plus one, so index 0 is written
				    // as 1; CHIP_CC2640 writes 0.
				    int txPowerIndex = mBeaconConfig.getmSendPowerIndex();
					if (mBleChipType != CHIP_CC2640) {
						txPowerIndex ++;
					}
					bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_SEND_POWER);
					mBluetoothLeService.WriteValue(txPowerIndex
							,BluetoothGattCharacteristic.FORMAT_UINT8, 0,bgc,this);
					Log.fi("@@@write tx power:"+ txPowerIndex);
				}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_SEND_POWER)) {
					bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_RATE);
					// The rate index is written plus one, so index 2 is written as 3.
					mBluetoothLeService.WriteValue((mBeaconConfig.getmRateIndex() + 1) ,BluetoothGattCharacteristic.FORMAT_UINT8, 0,bgc,this);
					Log.fi("@@@write tx rate:"+(mBeaconConfig.getmRateIndex() + 1));
			}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_RATE)) {
					bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_COMPANYID);
					final byte[] CompanyId = FormatUtil.hexString2ByteArray(mBeaconConfig.getmDeviceCompanyId());
					mBluetoothLeService.WriteValue(CompanyId,bgc,this);
					Log.i("@@@write companyId :"+ mBeaconConfig.getmDeviceCompanyId());
			}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_COMPANYID)) {
				bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_DEPOLY);
				// The deploy value is parsed as hex, so "70" is written as 112.
				int deploy = Integer.parseInt(mBeaconConfig.getmDeviceDeploy(),16);
				mBluetoothLeService.WriteValue(deploy,BluetoothGattCharacteristic.FORMAT_UINT8, 0,bgc,this);
				Log.fi("@@@write deploy:"+ mBeaconConfig.getmDeviceDeploy());
			}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_DEPOLY)) {
				bgc = mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICE_PWD);
				final byte[] bytes = FormatUtil.hexString2ByteArray( "ac"+
						mBeaconConfig.getmDeviceNewPwd());
				mBluetoothLeService.WriteValue(bytes,bgc,this);
				Log.fi("@@@write new pwd:"+mBeaconConfig.getmDeviceNewPwd());
			} else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICE_PWD) ) {
				// The same characteristic completes twice in a write run. With mIsCheckPWD set it
				// was the access check, which leads to the UUID1 read. Otherwise it was the new
				// password, which ends the operation.
				if (mIsCheckPWD) {
					mIsCheckPWD = false;
					readOpenProfile();
					Log.fi("step2@@start uuid");
				} else {
					destroyService();
					callBackFunction(OP_BEACON_WRITE_SUCCESS,null);
				}
			} else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_RESET)) {
				// Reset mode ends here; the reset write passed a null write callback, but this
				// GATT completion still arrives.
				destroyService();
				callBackFunction(OP_BEACON_RESET_SUCCESS,null);
			}

			}else {
				// A failed write ends the operation and reports which characteristic failed, by
				// chars 4 to 7 of its UUID.
				final String name = characteristic.getUuid().toString().substring(4, 8);
				errStr = name + " write error!";
				Log.fe(name + " write error!");
				destroyService();
				callBackFunction(OP_BEACON_WRITE_ERROR,errStr);
			}
			break;
		// Only the temperature control characteristic is reported; this also covers
		// caliCurrentTime's write when the mode is already set.
		case BIND_TEMP_UPDATE_MODE:
			if (characteristic == mTempService.getCharacteristic(GattClientController.TEPS_CONTROL_CHAR)) {
				if (status) {
					callBackFunction(OP_BEACON_WRITE_SUCCESS,null);
				} else {
					callBackFunction(OP_BEACON_WRITE_ERROR,"Cali temperature error");
				}
			}
			break;
		case BIND_DFU_ENABLE_MODE:
			if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_DEVICE_PWD)) {
				// The password write's status is not checked; the UUID1 read that follows decides
				// whether the password was accepted.
				readOpenProfile();
			}else if (characteristic == mBeaconService.getCharacteristic(GattClientController.CHAR_RESET)) {
				if (status) {
					// The flag keeps the fallback timer from later repeating this teardown and
					// restart.
					if (!isDfuWriteEnableCmdRsp) {
						isDfuWriteEnableCmdRsp = true;		
						destroyService();
						Log.i("trigger dfu mode success!");
						callBackFunction(OP_DFU_ENABLE_OK,null);
						dfuReStart();
					}		
				} else{
					Log.i("trigger dfu mode failed!");	
					callBackFunction(OP_DFU_ERROR,"trigger dfu mode failed");	
				} 
			}
			break;
		case BIND_DFU_UPDATE_MODE:
			if (status) 
			{
				// The step flags are checked in order, so each write completion moves the transfer
				// on by one step. Step 2 does not appear because the device's response to the
				// start opcode drives it.
				if (isdfuSetp1) {
					isdfuSetp1 = false;
					dfuSendStartPacket();
				} else if (isdfuSetp3) {
					isdfuSetp3 = false;
					dfuSendInitPacket();
				} else if (isdfuSetp4) {
					isdfuSetp4 = false;
					dfuSendInitControlFinish();
				} else if (isdfuSetp5) {
					isdfuSetp5 = false;
					dfuSendRspCountCmd();
				} else if (isdfuSetp6) {
					isdfuSetp6 = false;
					dfuSendEnterReciveCmd();
				} else if (isdfuSetp7) {
					// The post-increment lets ten completions send packets and then waits for a
					// receipt notification to reset the count.
					if (mSendPacktNum++ < 10) {
						dfuSendDataPacket();
					} else {
						Log.i("sendPacketNum:"+mSendPacktNum+",wait respone");
					}
				} else if (isdfuSuccess) {
					dfuStop();
				}
			}else {
				Log.i("write error");
				dfuStop();
				callBackFunction(OP_DFU_ERROR," Write Error");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDescriptorRead(ConnectedDeviceEntity device,
			BluetoothGatt gatt, BluetoothGattDescriptor bd, boolean status) {
	}

	/**
	 * In DFU update mode the completion of the notification descriptor write from
	 * dfuSendNotioncation starts the procedure; status is ignored.
	 */
	@Override
	public void onDescriptorWrite(ConnectedDeviceEntity device,
			BluetoothGatt gatt, BluetoothGattDescriptor bd, boolean status) {
		if (mBindMode == BIND_DFU_UPDATE_MODE) {
			dfuSendStartControl();
		}
	}
	
	/**
	 * Scan mode reports OP_NOT_FIND_SERVICE and every other mode a write error, then the binding
	 * is torn down.
	 */
	@Override
	public void onNoBLEServiceFound() {
		if (mBindMode != BIND_SCAN_MODE) {
			callBackFunction(OP_BEACON_WRITE_ERROR," no service found");
		}else {
			callBackFunction(OP_NOT_FIND_SERVICE," no service found");
		}
		destroyService();
	}

	/**
	 * The mode is saved first so that it can be reused after destroyService. DFU mode retries with
	 * dfuReStart; other modes rebind to the same address. With the budget at 3, three errors retry
	 * and the fourth reports an error.
	 */
	@Override
	public void onBLEDeviceConnecError(ConnectedDeviceEntity device,boolean credibleFlag, boolean isLost) {
		String error;
		int bMode = mBindMode;
		if (mBindMode == BIND_DFU_UPDATE_MODE) {
			destroyService();
			 error = " Device Error";
			 if (reConnectCount != 0) {
				 reConnectCount --;
				 dfuReStart();				 
			 } else {
				 callBackFunction(OP_DFU_ERROR,error);
			 }
		} else {
			 error = " Connect Error";
			destroyService();
			if (reConnectCount != 0) {
				 reConnectCount --;
				 bindBleService(device.getmAddress(),bMode);
			} else {
				if (bMode == BIND_SCAN_MODE) {
					callBackFunction(OP_DEVICE_CONNECTED_ERROR,error);
				} else {				
					 callBackFunction(OP_BEACON_WRITE_ERROR,error);
				}
			}
		}
		Log.e(error + " in mode:"+bMode +( reConnectCount == 0 ? " destroyService" : " reconnecting..."));
	}	
	
	/**
	 * Every RSSI reading is forwarded; the status flag is not checked.
	 */
	@Override
	public void onReadRemoteRssi(ConnectedDeviceEntity device,
			BluetoothGatt gatt, int rssi, boolean status) {
		callBackFunction(OP_GET_DEVICE_RSSI,rssi);
	}

	@Override
	public void onReliableWriteCompleted(ConnectedDeviceEntity device,
			BluetoothGatt gatt, boolean status) {
	}

	/**
	 * Does nothing without a context or if already registered, so repeated calls register once.
	 */
	protected void registerBroadcastReceiver() {
		if (mBeaconContext == null) {
			return;
		}
		if (isRegisterBroadcastReceiver ) {
			return;
		}
		IntentFilter intent = new IntentFilter();
		intent.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		intent.addAction(ACTION_OAD_NET_START);
		intent.addAction(ACTION_OAD_NET_ERROR_SERVER);
		intent.addAction(ACTION_OAD_FILE_NOT＿FOUND);
		intent.addAction("com.zenteren.ibeacon.ACTION_UPLOAD_LOG");
		registerAppReceiver(mBeaconContext,mBluetoothReceiver,intent);
		isRegisterBroadcastReceiver = true;
	}

	/**
	 * Registers the receiver on the application so that only this app's broadcasts reach it: not
	 * exported from API 33, below that only for holders of the app's signature permission (see the manifest).
	 */
	static void registerAppReceiver(Context context,BroadcastReceiver receiver,IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.getApplicationContext().registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.getApplicationContext().registerReceiver(receiver,filter,
					context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",null);
		}
	}

	private boolean isRegisterBroadcastReceiver;
	/**
	 * Needs mBeaconContext to be non-null and the receiver to be registered; unbindActiviyPage
	 * calls it only while bound.
	 */
	protected void unregisterBluetoothReceiver() {
		mBeaconContext.getApplicationContext().unregisterReceiver(mBluetoothReceiver);
		isRegisterBroadcastReceiver = false;
	}
	
	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Adapter state changes are only logged; the controller does not react to
				// Bluetooth being turned off here.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF);
				Log.i("Bluetooth State : " + state);
			} else if(ACTION_OAD_NET_START.equals(action)) {
				if (isOadStart) {
					String oadFilepath = intent.getStringExtra("com.zenteren.ibeacon.EXTRA_FILE_PATH");
					if (oadFilepath != null) {
						OADStart(oadFilepath);
				    } else {
				    	callBackFunction(OP_OAD_ERROR,"Cound't locate the image path.");
				    }					
				}
			} else if(ACTION_OAD_FILE_NOT＿FOUND.equals(action)) {
				if (isOadStart) {
					callBackFunction(OP_OAD_ERROR,"NO OAD Image find in the remote server.You can upload the log to solve the problem.");
				}
			} else if(ACTION_OAD_NET_ERROR_SERVER.equals(action)) {
				if (isOadStart) {
					callBackFunction(OP_OAD_ERROR,"Cound't reach the remote server.");
				}
			} else if("com.zenteren.ibeacon.ACTION_UPLOAD_LOG".equals(action)) {
				Bundle bundle = intent.getExtras();
				 if (bundle != null) {
					 // getInt returns 0 when the key is missing, so a bundle without the result
					 // reports 0.
					 Integer ret = bundle.getInt("com.zenteren.ibeacon.ACTION_UPLOAD_LOG");
					 callBackFunction(OP_GET_LOGUPLOAD_STATE,ret); 
				 }
				
			}

		}
	};

	/**
	 * Needs a bound context; after unbindActiviyPage this dereferences null.
	 */
	public void broadcast(Intent intent) {
		Log.w(intent + "");
		mBeaconContext.sendBroadcast(intent);
	}

	/**
	 * Fires when the timer started on a write-mode connect runs out. It tears down first, then
	 * reports a write error or, in scan mode, a connection error.
	 */
	@Override
	public void onTimeOut() 
	{
		if (mBindMode != BIND_SCAN_MODE) {
			destroyService();
			callBackFunction(OP_BEACON_WRITE_ERROR,"operate timeout");
		} else {
			destroyService();
			callBackFunction(OP_DEVICE_CONNECTED_ERROR,"operate timeout");
		}
	}
	
	/**
	 * Only a failed write acts: it tears the operation down and reports the reason as a write
	 * error. Successful writes go on through onCharacteristicWrite.
	 */
	@Override
	public void onWrite(boolean result, String reason) {
		Log.i(result + " " + reason);
		if (!result) {
			destroyService();
			callBackFunction(OP_BEACON_WRITE_ERROR,reason);
		}
	}
	
	@Override
	protected void finalize() {
		Log.e("finalize");
	}
}
