/*
 * Registers itself as the BeaconController listener, binds to the controller and starts an iBeacon
 * scan only when binding succeeds, printing each scanned beacon's fields and every other event;
 * when destroyed it pauses the scan and unbinds.
 */
package com.zenteren.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenteren.ibeacon.BeaconController;
import com.zenteren.ibeacon.BeaconStateListener;
import com.zenteren.ibeacon.ScanDataEntiy;

/** The README's example: an app's Activity that scans for iBeacons and prints each one. */
public class ScanActivity extends Activity implements BeaconStateListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BeaconController controller = BeaconController.getInstance();
		// The listener is set first, so it is in place before binding and scanning begin.
		controller.setBeaconStateListener(this);
		if (controller.bindActiviyPage(this) == BeaconController.RES_SUCCESS) {
			controller.startScanDevice(BeaconController.PROTOCOL_IBEACON);
		}
	}

	@Override
	protected void onDestroy() {
		BeaconController.getInstance().pauseScanDevice();
		// The scan is paused before unbinding, and super.onDestroy runs last.
		BeaconController.getInstance().unbindActiviyPage();
		super.onDestroy();
	}

	public void onGetObject(int op, Object obj) {
		if (op == BeaconController.OP_GET_DEVICE_SCAN_DATA) {
			// The object is cast to ScanDataEntiy only for this op; other ops are ignored here.
			ScanDataEntiy d = (ScanDataEntiy) obj;
			System.out.println(d.getAddress() + " " + d.getName() + " rssi " + d.getRssi() + " uuid " + d.getUuid()
					+ " major " + d.getMajor() + " minor " + d.getMinor() + " temperature " + d.getTemprature()
					+ " battery " + d.getBattery());
		}
	}

	public void onOperate(int op) {
		System.out.println("operate " + op);
	}

	public void onOperateError(int op, String errorMsg) {
		System.out.println("error " + op + ": " + errorMsg);
	}
}
