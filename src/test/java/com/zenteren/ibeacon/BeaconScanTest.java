package com.zenteren.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconStandIn.Gatt.class)
public class BeaconScanTest {

	@Test
	public void bindActivityPage() {
		Host host = new Host();
		assertEquals(BeaconController.RES_SUCCESS, host.controller.bindActiviyPage(host.activity));
		assertEquals(BeaconController.ERR_BIND_ACTIVITY_ERR, host.controller.bindActiviyPage(host.activity));
		host.controller.unbindActiviyPage();

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(BeaconController.ERR_NOT_SUPPORT_BLE, host.controller.bindActiviyPage(host.activity));
	}

	@Test
	public void scanReportsIBeaconsThatPassTheFilters() {
		Host host = new Host();
		host.controller.bindActiviyPage(host.activity);
		BeaconStandIn beacon = BeaconStandIn.normal("C8:FD:19:00:00:01", "WGX iBEACON");
		host.controller.startScanDevice(BeaconController.PROTOCOL_IBEACON);
		Host.idle();

		beacon.advertise(-60, Host.iBeaconRecord("n51", 10001, 0x0203, 25, 87));
		beacon.advertise(-60, Host.iBeaconRecord("xyz", 1, 1, 1, 1));
		host.controller.setScanFilterRssi(-70);
		beacon.advertise(-80, Host.iBeaconRecord("n51", 1, 1, 1, 1));
		Host.idle();

		List<Object> seen = host.got(BeaconController.OP_GET_DEVICE_SCAN_DATA);
		assertEquals(1, seen.size());
		ScanDataEntiy d = (ScanDataEntiy) seen.get(0);
		assertEquals("C8:FD:19:00:00:01", d.getAddress());
		assertEquals("WGX iBEACON", d.getName());
		assertEquals(-60, d.getRssi());
		assertEquals("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf", d.getUuid());
		assertEquals(10001, d.getMajor());
		assertEquals(0x0203, d.getMinor());
		assertEquals(-2, d.getAccY());
		assertEquals(25.0, d.getTemprature(), 0.001);
		assertEquals(87, d.getBattery());
		assertTrue(host.events.size() == 1);
	}
}
