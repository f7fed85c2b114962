/*
 * Checks the scan side of BeaconController: that binding to an activity fails when it is already
 * bound or when the phone lacks BLE, and what a running scan reports. Test records are fed to the
 * controller through BeaconStandIn.advertise, which calls the registered LeScanCallbacks directly.
 * Results are read back from Host.events and Host.got. Host.idle must run after startScanDevice so
 * the scan is running before anything is advertised.
 */
package com.zenteren.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The Gatt shadow puts BeaconStandIn behind every BluetoothGatt that the controller opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconStandIn.Gatt.class)
public class BeaconScanTest {

	@Test
	public void bindActivityPage() {
		Host host = new Host();
		// The second bind on the same activity is refused with ERR_BIND_ACTIVITY_ERR.
		assertEquals(BeaconController.RES_SUCCESS, host.controller.bindActiviyPage(host.activity));
		assertEquals(BeaconController.ERR_BIND_ACTIVITY_ERR, host.controller.bindActiviyPage(host.activity));
		// Unbinding first means the next bind is refused only because the BLE feature is turned
		// off.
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
		// Lets the scan start on the main looper, so a scan callback is registered before the
		// beacon advertises.
		Host.idle();

		// Of the three records, only this one passes: the second carries the check code "xyz", and
		// the third, at -80, falls below the -70 RSSI filter set just before it.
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
		// The UUID is the hex of record bytes 9..24, which iBeaconRecord fills with 0xA0..0xAF.
		assertEquals("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf", d.getUuid());
		assertEquals(10001, d.getMajor());
		assertEquals(0x0203, d.getMinor());
		// AccY is record byte 36, which iBeaconRecord sets to -2. Temperature 25 comes from bytes
		// 38..39, and battery 87 from byte 40.
		assertEquals(-2, d.getAccY());
		assertEquals(25.0, d.getTemprature(), 0.001);
		assertEquals(87, d.getBattery());
		// The single scan report is the only listener event, so the two filtered records caused no
		// events either.
		assertEquals(1, host.events.size());
	}

	/** An Eddystone frame (0x00 UID, 0x10 URL) followed by the chip's check code. */
	private static byte[] eddystoneRecord(int frameType, byte... data) {
		// The record is zero-padded to 62 bytes. The service-data length byte counts its type
		// byte, the two UUID bytes, the frame type, 0xEE and the data, which gives 5 +
		// data.length. The manufacturer field after the data has length 4: its 0xFF type byte plus
		// three check-code bytes.
		byte[] r = new byte[62];
		byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, (byte) (5 + data.length), 0x16,
				(byte) 0xAA, (byte) 0xFE, (byte) frameType, (byte) 0xEE};
		System.arraycopy(head, 0, r, 0, head.length);
		System.arraycopy(data, 0, r, 13, data.length);
		r[13 + data.length] = 0x04;
		r[14 + data.length] = (byte) 0xFF;
		System.arraycopy("n51".getBytes(), 0, r, 15 + data.length, 3);
		return r;
	}

	@Test
	public void scanReportsEddystoneUidAndUrl() {
		Host host = new Host();
		host.controller.bindActiviyPage(host.activity);
		BeaconStandIn beacon = BeaconStandIn.normal("C8:FD:19:00:00:03", "Eddy");
		host.controller.startScanDevice(BeaconController.PROTOCOL_EDDYSTONE_UID);
		Host.idle();
		// Bytes 0..15 hold 0x10..0x1F, and the 17th byte stays zero.
		byte[] uid = new byte[17];
		for (int i = 0; i < 16; i++) {
			uid[i] = (byte) (0x10 + i);
		}
		beacon.advertise(-60, eddystoneRecord(0x00, uid));
		// The protocol is switched while the scan is running, with no restart.
		host.controller.setProtocolType(BeaconController.PROTOCOL_EDDYSTONE_URL);
		beacon.advertise(-60, eddystoneRecord(0x10, (byte) 0x03, (byte) 'g', (byte) 'o', (byte) 'o', (byte) '.', (byte) 'g', (byte) 'l', (byte) 0x00, (byte) 'a'));
		beacon.advertise(-60, eddystoneRecord(0x10, (byte) 0x00, (byte) 'z', (byte) 'e', (byte) 'n', (byte) 0x07));
		Host.idle();

		List<Object> seen = host.got(BeaconController.OP_GET_DEVICE_SCAN_DATA);
		// For a UID frame, getEddystoneUrl holds the hex of the 16 UID bytes.
		assertEquals("101112131415161718191a1b1c1d1e1f", ((ScanDataEntiy) seen.get(0)).getEddystoneUrl());
		assertEquals("https://goo.gl.com/a", ((ScanDataEntiy) seen.get(1)).getEddystoneUrl());
		assertEquals("http://www.zen.com", ((ScanDataEntiy) seen.get(2)).getEddystoneUrl());
	}
}
