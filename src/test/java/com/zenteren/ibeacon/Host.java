package com.zenteren.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalbelor.util.FTPUtil;
import com.zenteren.ble.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host app's part in the tests: an Activity with BLE, the BluetoothLeService that Android
 * would create on bindService, and a listener that records what the SDK reports.
 */
public class Host implements BeaconStateListener {
	/**
	 * events and objects are parallel: objects.get(i) belongs to events.get(i), and got relies on
	 * that; clear both together.
	 */
	public final List<String> events = new ArrayList<String>();
	public final List<Object> objects = new ArrayList<Object>();
	public final Activity activity;
	public final BeaconController controller;

	public Host() {
		// Must run before getInstance so the controller is a fresh one.
		prepare();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller = BeaconController.getInstance();
		controller.setBeaconStateListener(this);
	}

	/** A phone with BLE whose bindService hands out a BluetoothLeService, and new SDK singletons. */
	public static void prepare() {
		// the SDK's singletons live as long as the test JVM: start each test from new ones
		ReflectionHelpers.setStaticField(BeaconController.class, "mBeaconController", null);
		ReflectionHelpers.setStaticField(FTPUtil.class, "ftpUtilInstance", null);
		ReflectionHelpers.setStaticField(UpdateController.class, "isRegisterBroadcastReceiver", false);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// bindService on the application hands out this service's binder, as Android would.
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class),
				service.onBind(null));
	}

	/** An iBeacon advertisement with the NRF51822 check code, acceleration, temperature and battery. */
	public static byte[] iBeaconRecord(String checkCode, int major, int minor, int temperature, int battery) {
		// 62 bytes; everything after byte 40 stays zero.
		byte[] r = new byte[62];
		// 0x1A is 26 bytes: type 0xFF, four header bytes, 16 UUID bytes, major, minor and the
		// power byte.
		byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
		System.arraycopy(head, 0, r, 0, head.length);
		for (int i = 0; i < 16; i++) {
			r[9 + i] = (byte) (0xA0 + i);
		}
		r[25] = (byte) (major >> 8);
		r[26] = (byte) major;
		r[27] = (byte) (minor >> 8);
		r[28] = (byte) minor;
		// The signed measured-power byte at offset 29 ends the first AD structure.
		r[29] = (byte) 0xC5;
		// 0x0A is 10 bytes: type 0x16, check code 3, acceleration 3, temperature 2, battery 1.
		r[30] = 0x0A;
		r[31] = 0x16;
		// Only the first three bytes of checkCode are used; a shorter string throws.
		System.arraycopy(checkCode.getBytes(), 0, r, 32, 3);
		r[35] = 1;
		r[36] = -2;
		r[37] = 3;
		// Temperature is big-endian in bytes 38..39, so 25 becomes 0x00 0x19.
		r[38] = (byte) (temperature >> 8);
		r[39] = (byte) temperature;
		r[40] = (byte) battery;
		return r;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean waitFor(String event) throws InterruptedException {
		return waitFor(event, 1);
	}

	/** Runs the main looper until the listener has seen the event that often, or ten seconds pass. */
	public boolean waitFor(String event, int times) throws InterruptedException {
		// 1000 rounds of 10 ms give the ten seconds; work on other threads posts back, so each
		// round idles the looper again.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (Collections.frequency(events, event) >= times) {
				return true;
			}
			Thread.sleep(10);
		}
		// A timeout returns false instead of throwing; callers assert on it.
		return false;
	}

	/** The objects reported with that op, in order. */
	public List<Object> got(int op) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).equals("obj " + op)) {
				list.add(objects.get(i));
			}
		}
		return list;
	}

	public void onOperate(int op) {
		events.add("op " + op);
		objects.add(null);
	}

	public void onOperateError(int op, String errorMsg) {
		events.add("err " + op + " " + errorMsg);
		objects.add(errorMsg);
	}

	public void onGetObject(int op, Object obj) {
		events.add("obj " + op);
		objects.add(obj);
	}
}
