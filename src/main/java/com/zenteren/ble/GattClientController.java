/*
 * Names the GATT services and characteristics this BLE client talks to, and records which of them
 * a connected device offers. Short 16-bit ids become 128-bit UUIDs by joining a prefix, the id and
 * a postfix. parseService walks the discovered service list, stores the beacon, update and battery
 * services in static fields, and rewrites the prefix and postfix from what it found. Those fields
 * are shared by every caller, and getInstance hands out one object whose getters read them, so the
 * getters return null until parseService has run on a discovered service list.
 */
package com.zenteren.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dalbelor.util.Log;

import java.util.List;
import java.util.UUID;

public class GattClientController {
	//mBeaconService uuid前后缀
	public static String Beacon_Service_Uuid_Prefix = "0000";
	/**
	 * Not final: parseService replaces both halves with the base of the discovered service.
	 */
	public static String Beacon_Service_Uuid_Postfix = "-0000-1000-8000-00805F9B34FB";
	//更新服务uuid前后缀
	public static String Update_Service_Uuid_Prefix = "F000";
	public static String Update_Service_Uuid_Postfix = "-0451-4000-B000-000000000000";

	/**
	 * Joins the three parts without checking the id. With the starting values, "FFF1" becomes
	 * "0000FFF1-0000-1000-8000-00805F9B34FB", which UUID.fromString parses regardless of letter
	 * case.
	 */
	public static final String UUIDTO128(String str) {
		return Beacon_Service_Uuid_Prefix + str + Beacon_Service_Uuid_Postfix;
	}

	/**
	 * Same scheme for the update service: "FFC1" gives "F000FFC1-0451-4000-B000-000000000000"
	 * until parseService swaps the base.
	 */
	public static final String UpdateUUIDTO128(String str) {
		return Update_Service_Uuid_Prefix + str + Update_Service_Uuid_Postfix;
	}

	/**
	 * These constants are computed once, at class initialization, from the prefix and postfix
	 * declared above. That textual order matters because the non-final strings must already be
	 * set, and later rewrites by parseService do not change these values.
	 */
	public final static UUID TARGET_SERVICE = UUID.fromString(UUIDTO128("fff0"));
	//NFC相关
	public final static UUID CHAR_URL = UUID.fromString(UUIDTO128("FFAA"));
	public final static UUID CHAR_UID = UUID.fromString(UUIDTO128("FFAB"));
	//BLE参数相关
	public final static UUID CHAR_UUID1 = UUID.fromString(UUIDTO128("FFF1"));
	public final static UUID CHAR_MAJOR1 = UUID.fromString(UUIDTO128("FFF2"));
	public final static UUID CHAR_MINOR1 = UUID.fromString(UUIDTO128("FFF3"));
	public final static UUID CHAR_MPOWER = UUID.fromString(UUIDTO128("FFF4"));

	public final static UUID CHAR_DEVICENAME = UUID.fromString(UUIDTO128("FFF5"));
	public final static UUID CHAR_SEND_POWER = UUID.fromString(UUIDTO128("FFF6"));
	public final static UUID CHAR_DEVICE_PWD = UUID.fromString(UUIDTO128("FFF7"));
	public final static UUID CHAR_RATE = UUID.fromString(UUIDTO128("FFF8"));
	public final static UUID CHAR_RESET = UUID.fromString(UUIDTO128("FFF9"));

	public final static UUID CHAR_UUID2 = UUID.fromString(UUIDTO128("FFFA"));
	public final static UUID CHAR_ADVERST_DURATION = UUID.fromString(UUIDTO128("FFFB"));
	public final static UUID CHAR_UUID_INTERVAL = UUID.fromString(UUIDTO128("FFFC"));
	public final static UUID CHAR_MAJOR2_MINOR2 = UUID.fromString(UUIDTO128("FFFD"));
	public final static UUID CHAR_COMPANYID = UUID.fromString(UUIDTO128("FFFE"));
	public final static UUID CHAR_DEPOLY = UUID.fromString(UUIDTO128("FFFF"));

	// OAD相关
	public final static UUID OAD_SERVICE = UUID.fromString(UpdateUUIDTO128("ffc0"));
	public final static UUID OAD_IDENTIFY_CHAR = UUID.fromString(UpdateUUIDTO128("FFC1"));
	public final static UUID OAD_BLOCK_CHAR = UUID.fromString(UpdateUUIDTO128("FFC2"));
	public final static UUID OAD_COUNT_CHAR = UUID.fromString(UpdateUUIDTO128("FFC3"));

	//Nordic OAD相关
	public final static UUID DFU_SERVICE  = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	public final static UUID DFU_CONTROL_CHAR_UUID  = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	public final static UUID DFU_PACKET_CHAR_UUID  = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
	public final static UUID DFU_STATUS_REPORT_CHAR_UUID  = UUID.fromString("00001533-1212-efde-1523-785feabcd123");
	/** Client Characteristic Configuration Descriptor **/
	public final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	//TEPS OAD相关
	public final static UUID TEPS_SERVICE                 = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	public final static UUID TEPS_CONTROL_CHAR            = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
	public final static UUID TEPS_DATA_CHAR               = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
	public final static UUID TEPS_DATA_DES                = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * TEPS_DATA_DES, CHAR_CLIENT_CONFIG and CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID all hold
	 * the same 0x2902 descriptor UUID.
	 */
	public final static UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static GattClientController sInstance = null;
	/**
	 * Filled only by parseService and never cleared, so a service list that lacks one of these
	 * services leaves the earlier entry in place.
	 */
	private static BluetoothGattService mBeaconService;
	private static BluetoothGattService mBatteryService;
	private static BluetoothGattService mUpdateService;

	public synchronized static GattClientController getInstance() {
		if (sInstance == null) {
			sInstance = new GattClientController();
		}
		return sInstance;
	}

	public BluetoothGattService getmBeaconService() {
		return mBeaconService;
	}

	public BluetoothGattService getmBatteryService() {
		return mBatteryService;
	}

	public BluetoothGattService getmUpdateService() {
		return mUpdateService;
	}

	/**
	 * Returns without touching any field when BluetoothLeService has no instance. Services are
	 * tested in the order beacon, OAD, DFU, battery, so one service lands in at most one field,
	 * and a later match for the same field overwrites an earlier one.
	 */
	public static void parseService(List<BluetoothGattService> gattServices) {
		if(BluetoothLeService.getInstance() == null){
			Log.fe("service have not start!!!");
			return ;
		}
		

		for (BluetoothGattService gattService : gattServices) {
			//按uuid第5-8位识别beacon服务
			Log.i("Compare service: " + gattService.getUuid().toString());
			// Compares characters 4 to 7 of the UUID string with those of TARGET_SERVICE, that is
			// "fff0", ignoring case, so the rest of the UUID may differ.
			if (gattService.getUuid().toString().substring(4, 8).equalsIgnoreCase(TARGET_SERVICE.toString().substring(4, 8))) {
				Log.fw("Find beacon service." + gattService.getUuid().toString().substring(4, 8));
				mBeaconService = gattService;
				// The prefix and suffix are rewritten from the found service, so later UUIDTO128
				// calls follow the device's base. For a service
				// "0000fff0-0000-1000-8000-00805f9b34fb", substring(8, 36) keeps "-0000-...",
				// leaving out the short id.
				Beacon_Service_Uuid_Prefix = gattService.getUuid().toString().substring(0, 4);
				Beacon_Service_Uuid_Postfix = gattService.getUuid().toString().substring(8, 36);
				Log.fw("UUID After:" + TARGET_SERVICE );
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

				if (gattCharacteristics != null) {
					for (BluetoothGattCharacteristic c : gattCharacteristics) {
						Log.i("beacon char " + c.getUuid());
					}
				}
			} else if (gattService.getUuid().toString().contains(OAD_SERVICE
					.toString().substring(4, 9))) {
				// OAD_SERVICE's substring(4, 9) is "ffc0-", and contains matches it anywhere in
				// the UUID string, not only at position 4.
				mUpdateService = gattService;
				Update_Service_Uuid_Prefix = gattService.getUuid().toString().substring(0, 4);
				Update_Service_Uuid_Postfix = gattService.getUuid().toString().substring(8, 36);
				Log.fw("Find OAD service :" + OAD_SERVICE + ".");
			} else if (gattService.getUuid().toString().contains(DFU_SERVICE
					.toString().substring(4, 9))) {
				// DFU_SERVICE yields "1530-". It shares mUpdateService with OAD, and the base
				// becomes "0000" and "-1212-efde-1523-785feabcd123", so UpdateUUIDTO128("FFC1")
				// would then give "0000FFC1-1212-efde-1523-785feabcd123".
				mUpdateService = gattService;
				Update_Service_Uuid_Prefix = gattService.getUuid().toString().substring(0, 4);
				Update_Service_Uuid_Postfix = gattService.getUuid().toString().substring(8, 36);
				Log.fw("Find DFU service: " + DFU_SERVICE + ".");
			}else if (gattService.getUuid().equals(GattProfileUUID.SERV_BATT_UUID)) {
				mBatteryService = gattService;
			}
		}
	}

	public static void parseCharcteristic(BluetoothGattService service) {

	}

}
