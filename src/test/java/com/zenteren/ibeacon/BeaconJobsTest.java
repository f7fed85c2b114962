/*
 * Drives BeaconController against a BeaconStandIn peripheral under Robolectric and checks both
 * sides: the events and values the Host records, and the bytes each characteristic receives.
 * Connection tests scan, connect and then act on the open link. Job tests start doWriteConfig,
 * resetBeaconConfig or modifyDevicePwd first and only then let the beacon advertise, so the job
 * finds it by its scan; the main looper is idled between steps so that posted work runs.
 */
package com.zenteren.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelor.util.FormatUtil;
import com.dalbelor.util.TimeUtil;
import com.zenteren.ble.ConnectedDeviceEntity;
import com.zenteren.ble.GattClientController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconStandIn.Gatt.class)
public class BeaconJobsTest {
	/**
	 * The address used both by the advertising beacon and by the connect call.
	 */
	static final String ADDRESS = "C8:FD:19:00:00:01";

	/**
	 * Each test gets a fresh Host and beacon, since JUnit builds a new instance per test method.
	 */
	private final Host host = new Host();
	private final BeaconStandIn beacon = BeaconStandIn.normal(ADDRESS, "WGX iBEACON");

	/** Scans, then connects in scan mode as an app does after picking a beacon. */
	static void connectInScanMode(Host host, BeaconStandIn beacon) {
		// Binding comes first, then the scan, and the looper is idled so the scan is running
		// before the beacon advertises.
		host.controller.bindActiviyPage(host.activity);
		host.controller.startScanDevice(BeaconController.PROTOCOL_IBEACON);
		Host.idle();
		beacon.advertise(-60, Host.iBeaconRecord("n51", 1, 2, 25, 87));
		host.controller.connect(new ConnectedDeviceEntity(beacon.device.getAddress()));
		Host.idle();
	}

	/** Starts a job that finds the beacon by its scan, as doWriteConfig and its kin do. */
	private void nearBeacon() {
		Host.idle();
		// Advertises at -40, stronger than the -60 the scan-mode helper uses.
		beacon.advertise(-40, Host.iBeaconRecord("n51", 1, 2, 25, 87));
		Host.idle();
	}

	@Test
	public void connectReadsVersionAndDisconnects() {
		connectInScanMode(host, beacon);
		assertTrue(host.events.contains("op " + BeaconController.OP_DEVICE_CONNECTED));
		assertEquals(Arrays.asList((Object) "V2.1.0"), host.got(BeaconController.OP_GET_DEVICE_VERSION));
		// The RSSI reported after connecting is -40, not the -60 that was advertised.
		assertEquals(Arrays.asList((Object) (-40)), host.got(BeaconController.OP_GET_DEVICE_RSSI));
		// the affixes taken from the found beacon service still build whole UUIDs
		assertEquals(GattClientController.CHAR_UUID1, UUID.fromString(GattClientController.UUIDTO128("FFF1")));
		host.controller.disconnect();
		Host.idle();
		// Disconnecting leaves OP_DEVICE_DISCONNECTED as the last event.
		assertEquals("op " + BeaconController.OP_DEVICE_DISCONNECTED, host.events.get(host.events.size() - 1));
	}

	@Test
	public void writeConfigWritesEveryFieldInTurn() {
		// The test starts no scan of its own before the job.
		host.controller.bindActiviyPage(host.activity);
		BeaconConfig config = new BeaconConfig();
		config.setmCurrentUUID1("0102030405060708090a0b0c0d0e0f10");
		config.setmMajor1(1234);
		config.setmMinor1(5678);
		config.setmDeviceName("Lobby");
		config.setmDeviceNewPwd("222222");
		host.controller.doWriteConfig(config);
		nearBeacon();

		assertEquals("op " + BeaconController.OP_BEACON_WRITE_START, host.events.get(0));
		// 87 is the last argument of the advertised record, reported once as the power.
		assertEquals(Arrays.asList((Object) 87), host.got(BeaconController.OP_GET_DEVICE_POWER));
		assertTrue(host.got(BeaconController.OP_GET_DEVICE_RSSI).contains(-40));
		assertEquals("op " + BeaconController.OP_BEACON_WRITE_SUCCESS, host.events.get(host.events.size() - 1));
		// Eleven writes in this order, opening and closing on the password characteristic.
		assertEquals(Arrays.asList(GattClientController.CHAR_DEVICE_PWD, GattClientController.CHAR_UUID1,
				GattClientController.CHAR_MAJOR1, GattClientController.CHAR_MINOR1, GattClientController.CHAR_MPOWER,
				GattClientController.CHAR_DEVICENAME, GattClientController.CHAR_SEND_POWER, GattClientController.CHAR_RATE,
				GattClientController.CHAR_COMPANYID, GattClientController.CHAR_DEPOLY, GattClientController.CHAR_DEVICE_PWD),
				beacon.writtenTo);
		// The first password write is this fixed four-byte value.
		assertEquals("aa140611", FormatUtil.bytesToHexString(beacon.written.get(0)));
		assertEquals("0102030405060708090a0b0c0d0e0f10", FormatUtil.bytesToHexString(beacon.written.get(1)));
		// 1234 is 0x04D2 and 5678 is 0x162E, each written high byte first.
		assertArrayEquals(new byte[] {0x04, (byte) 0xD2}, beacon.written.get(2));
		assertArrayEquals(new byte[] {0x16, 0x2E}, beacon.written.get(3));
		assertEquals("Lobby", new String(beacon.written.get(5)));
		// The eleventh write is 0xAC followed by the new password's digits read as hex.
		assertEquals("ac222222", FormatUtil.bytesToHexString(beacon.written.get(10)));
		// a new config's send power on a CC2541 is its 0dbm too
		assertEquals("0dbm", new BeaconConfig().getSendPower(BeaconController.CHIP_CC2541));
	}

	@Test
	public void eddystoneWriteAfterAScanThenScanAgain() {
		host.controller.bindActiviyPage(host.activity);
		// This test scans in Eddystone URL mode before the job starts.
		host.controller.startScanDevice(BeaconController.PROTOCOL_EDDYSTONE_URL);
		Host.idle();
		BeaconConfig config = new BeaconConfig();
		config.setmEddystoneUrl("0367656e2e636f6d");
		config.setmEddystoneUid("00112233445566778899aabb");
		host.controller.doWriteConfig(config);
		nearBeacon();
		assertEquals("op " + BeaconController.OP_BEACON_WRITE_SUCCESS, host.events.get(host.events.size() - 1));
		// The URL's 8 bytes are written left-padded with zero bytes to 12.
		assertEquals("000000000367656e2e636f6d",
				FormatUtil.bytesToHexString(beacon.writesTo(GattClientController.CHAR_URL).get(0)));
		// In this mode no iBeacon UUID is written.
		assertTrue(beacon.writesTo(GattClientController.CHAR_UUID1).isEmpty());

		// after a write, a scan takes weak beacons again
		host.controller.startScanDevice(BeaconController.PROTOCOL_IBEACON);
		Host.idle();
		beacon.advertise(-60, Host.iBeaconRecord("n51", 1, 2, 25, 87));
		// Exactly one scan-data event has been recorded across the whole test.
		assertEquals(1, host.got(BeaconController.OP_GET_DEVICE_SCAN_DATA).size());
	}

	@Test
	public void writeConfigWithWrongPasswordFails() {
		// Gives the beacon a password that the job's check is expected to fail on.
		beacon.password = new byte[] {0x12, 0x34, 0x56};
		host.controller.bindActiviyPage(host.activity);
		host.controller.doWriteConfig(new BeaconConfig());
		nearBeacon();
		assertEquals("err " + BeaconController.OP_BEACON_WRITE_ERROR + " Beacon pwd is error",
				host.events.get(host.events.size() - 1));
		// Only the first password write reached the beacon; the job stopped there.
		assertEquals(1, beacon.written.size());
	}

	@Test
	public void resetSendsTheResetCommand() {
		host.controller.bindActiviyPage(host.activity);
		host.controller.resetBeaconConfig(new BeaconConfig());
		nearBeacon();
		// The reset characteristic receives the single byte 0xA6.
		assertArrayEquals(new byte[] {(byte) 0xA6}, beacon.writesTo(GattClientController.CHAR_RESET).get(0));
		assertEquals("op " + BeaconController.OP_BEACON_RESET_SUCCESS, host.events.get(host.events.size() - 1));
	}

	@Test
	public void modifyPasswordWritesTheNewOne() {
		host.controller.bindActiviyPage(host.activity);
		BeaconConfig config = new BeaconConfig();
		config.setmDeviceNewPwd("654321");
		host.controller.modifyDevicePwd(config);
		nearBeacon();
		// Index 1, since the first write to this characteristic comes before the new password.
		assertEquals("ac654321", FormatUtil.bytesToHexString(beacon.writesTo(GattClientController.CHAR_DEVICE_PWD).get(1)));
		assertEquals("op " + BeaconController.OP_BEACON_WRITE_SUCCESS, host.events.get(host.events.size() - 1));
	}

	@Test
	public void temperatureIsReportedAndCalibrated() {
		connectInScanMode(host, beacon);
		host.controller.readTempEnable(true);
		Host.idle();
		// A notification on the temperature data characteristic, after reporting was enabled
		// above.
		beacon.notify(GattClientController.TEPS_DATA_CHAR, new byte[] {0x19, 0x40});
		Host.idle();
		// The raw notification bytes are passed on unchanged.
		assertArrayEquals(new byte[] {0x19, 0x40}, (byte[]) host.got(BeaconController.OP_GET_DEVICE_TEMPERATRUE).get(0));

		host.controller.caliTemperature((byte) 5);
		Host.idle();
		UUID control = GattClientController.TEPS_CONTROL_CHAR;
		// The calibration offset 5 appears as the last byte, after 0x02 0x01.
		assertArrayEquals(new byte[] {0x02, 0x01, 0x05}, beacon.writesTo(control).get(0));
		assertEquals("op " + BeaconController.OP_BEACON_WRITE_SUCCESS, host.events.get(host.events.size() - 1));

		host.controller.caliCurrentTime();
		Host.idle();
		byte[] time = TimeUtil.getTimeByte();
		// Only the first five bytes, command through hour, are compared, since minute and second
		// can move between the write and this call.
		assertArrayEquals(Arrays.copyOf(time, 5), Arrays.copyOf(beacon.writesTo(control).get(1), 5));
		// Two write-success events in all, one for each calibration.
		assertEquals(2, host.events.stream().filter(("op " + BeaconController.OP_BEACON_WRITE_SUCCESS)::equals).count());
	}
}
