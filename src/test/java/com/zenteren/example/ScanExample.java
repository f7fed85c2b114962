/*
 * Runs ScanActivity under Robolectric with BeaconStandIn.Gatt as the GATT shadow, lets two beacons
 * advertise, then takes the Activity through to destruction.
 */
package com.zenteren.example;

import android.os.Looper;

import com.zenteren.ibeacon.BeaconStandIn;
import com.zenteren.ibeacon.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Runs the README's example under Robolectric, with the beacon stand-in advertising two beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconStandIn.Gatt.class)
public class ScanExample {

	@Test
	public void run() {
		Host.prepare();
		ActivityController<ScanActivity> app = Robolectric.buildActivity(ScanActivity.class).setup();
		// Idling the main looper runs work posted during setup before the beacons advertise.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		BeaconStandIn.normal("C8:FD:19:00:00:01", "Lobby").advertise(-55, Host.iBeaconRecord("n51", 10001, 1, 24, 90));
		BeaconStandIn.normal("C8:FD:19:00:00:02", "Exit").advertise(-67, Host.iBeaconRecord("n51", 10001, 2, 21, 64));
		// Idling again lets work posted by the two advertisements run before teardown.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// destroy runs onDestroy, which pauses the scan and unbinds.
		app.pause().stop().destroy();
	}
}
