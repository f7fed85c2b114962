/*
 * Drives the firmware jobs against scripted beacons: the OAD flash check, an OAD image update from
 * a local file, and a zip-packaged DFU update that first switches the beacon into a DFU
 * bootloader. The oadTarget and dfuTarget responders answer each write the way the target would,
 * and the tests read BeaconStandIn's write log and Host's events. assertOadUpdate and the two
 * responders are static so that ServerJobsTest can reuse them for the update from the server.
 * JUnit builds a new instance for each test, so each test starts with a new Host, new SDK
 * singletons and its own beacon.
 */
package com.zenteren.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelor.util.FormatUtil;
import com.dalbelor.util.dfu.ArchiveInputStreamTest;
import com.zenteren.ble.GattClientController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconStandIn.Gatt.class)
public class FirmwareJobsTest {
	static final UUID IDENTIFY = GattClientController.OAD_IDENTIFY_CHAR;
	static final UUID BLOCK = GattClientController.OAD_BLOCK_CHAR;
	static final UUID CONTROL = GattClientController.DFU_CONTROL_CHAR_UUID;
	static final UUID PACKET = GattClientController.DFU_PACKET_CHAR_UUID;

	private final Host host = new Host();
	private final BeaconStandIn beacon = BeaconStandIn.normal("C8:FD:19:00:00:0E", "WGX iBEACON");

	/** The beacon's OAD target: answers the check with flashState, then asks for every block. */
	static BeaconStandIn.Responder oadTarget(final byte flashState) {
		return new BeaconStandIn.Responder() {
			int blocks;

			public void onWrite(BeaconStandIn b, UUID c, byte[] v) {
				// A 0x02 check write carries a length byte and then that many password bytes. A
				// match answers flashState; anything else answers the passcode error.
				if (c.equals(IDENTIFY) && v[0] == 0x02) {
					boolean ok = Arrays.equals(Arrays.copyOfRange(v, 2, 2 + v[1]), b.password);
					b.notify(IDENTIFY, new byte[] {ok ? flashState : OadImage.OAD_ERROR_CHECK_PASSCODE_ERROR});
				} else if (c.equals(IDENTIFY) && v[0] == 0x03) {
					// Bytes 7..8 are read little-endian and divided by 4. A field of 16 gives 4
					// blocks, which matches the four 16-byte blocks assertOadUpdate expects for
					// the 64-byte image.
					blocks = ((v[7] & 0xff) | (v[8] & 0xff) << 8) / 4;
					b.notify(BLOCK, new byte[] {0, 0});
				} else if (c.equals(BLOCK) && (v[0] & v[1]) != (byte) 0xFF) {
					// With 4 blocks, writes 0..2 ask for the next block, and write 3 gives next =
					// 4, which reports OAD_ERROR_SUCCESS on IDENTIFY.
					int next = ((v[0] & 0xff) | (v[1] & 0xff) << 8) + 1;
					b.notify(next < blocks ? BLOCK : IDENTIFY,
							next < blocks ? new byte[] {(byte) next, (byte) (next >> 8)} : new byte[] {OadImage.OAD_ERROR_SUCCESS});
				}
			}
		};
	}

	@Test
	public void oadFlashCheck() {
		BeaconJobsTest.connectInScanMode(host, beacon);
		beacon.responder = oadTarget(OadImage.OAD_ERROR_CHECK_FLASH_OK);
		host.controller.oadFlashCheck(true, "140611");
		Host.idle();
		// "140611" goes out as the bytes 0x14 0x06 0x11 behind 0x02 and length 3. Only the first
		// five bytes are compared.
		assertArrayEquals(new byte[] {0x02, 0x03, 0x14, 0x06, 0x11}, Arrays.copyOf(beacon.writesTo(IDENTIFY).get(0), 5));
		assertEquals(IDENTIFY, UUID.fromString(GattClientController.UpdateUUIDTO128("FFC1")));
		beacon.responder = oadTarget(OadImage.OAD_ERROR_CHECK_FLASH_ERROR);
		host.controller.oadFlashCheck(true, "140611");
		Host.idle();
		// The OK and flash-error answers are reported as true, then false.
		assertEquals(Arrays.asList((Object) true, false), host.got(BeaconController.OP_GET_OAD_FLASH_TEST));
		host.controller.oadFlashCheck(true, "111111");
		Host.idle();
		// "111111" fails the responder's password match, so its passcode error ends the run with
		// OP_OAD_ERROR.
		assertTrue(host.events.get(host.events.size() - 1).startsWith("err " + BeaconController.OP_OAD_ERROR + " Password error"));
	}

	@Test
	public void imageCrcIsCrc16Ccitt() {
		OadImage image = new OadImage("140611");
		short crc = 0;
		for (byte b : "123456789".getBytes()) {
			crc = image.crc16(crc, b);
		}
		// the image CRC closes with two zero bytes, which gives CRC-16/XMODEM's check value
		assertEquals((short) 0x31C3, image.crc16(image.crc16(crc, (byte) 0), (byte) 0));
	}

	/** A stack image: 4096 bytes that the target skips, then 64 bytes of image. */
	static byte[] oadImageBytes() {
		// Filling with i * 7 makes the bytes differ by offset, so a block taken from the wrong
		// place fails the comparison.
		byte[] image = new byte[4096 + 64];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		return image;
	}

	static File oadImage(File dir) throws IOException {
		File file = new File(dir, "stack.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(oadImageBytes());
		out.close();
		return file;
	}

	/** Checks the whole OAD update of the 64-byte image in oadImage. */
	static void assertOadUpdate(Host host, BeaconStandIn beacon) {
		assertEquals(Arrays.asList((Object) "stack.bin"), host.got(BeaconController.OP_GET_OAD_FILE_NAME));
		assertEquals(Arrays.asList((Object) 64), host.got(BeaconController.OP_GET_OAD_FILE_SIZE));
		byte[] buffer = oadImageBytes();
		byte[] header = new OadImage(buffer, 64, OadImage.OAD_IMG_TYPE_STACK).getHeadRequest();
		List<byte[]> identify = beacon.writesTo(IDENTIFY);
		assertEquals(0x02, identify.get(0)[0]);
		// The second IDENTIFY write must be exactly the header OadImage builds for the 64 image
		// bytes that follow the 4096 skipped bytes.
		assertArrayEquals(header, identify.get(1));
		List<byte[]> blocks = beacon.writesTo(BLOCK);
		// Four data blocks followed by the 0xFFFF end marker.
		assertEquals(5, blocks.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(i, blocks.get(i)[0]);
			// Block i is its index in byte 0, then 16 image bytes taken from offset 4096 + 16 * i.
			assertArrayEquals(Arrays.copyOfRange(buffer, 4096 + 16 * i, 4112 + 16 * i), Arrays.copyOfRange(blocks.get(i), 2, 18));
		}
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, Arrays.copyOf(blocks.get(4), 2));
		int init = host.events.indexOf("op " + BeaconController.OP_OAD_INIT_DEVICE);
		int crc = host.events.indexOf("op " + BeaconController.OP_OAD_CRC_CHECK);
		// Device init must be reported before the CRC check.
		assertTrue(init >= 0 && crc > init);
		// 0 before the first block, then 25 more for each of the four blocks.
		assertEquals(Arrays.asList((Object) 0, 25, 50, 75, 100), host.got(BeaconController.OP_GET_UPDATE_SENE_PERCENTAGE));
	}

	@Test
	public void oadUpdateFromAFile() throws IOException {
		BeaconJobsTest.connectInScanMode(host, beacon);
		beacon.responder = oadTarget(OadImage.OAD_ERROR_CHECK_FLASH_OK);
		File image = oadImage(host.activity.getFilesDir());
		host.controller.oadLocalStart(image.getPath(), "140611", OadImage.OAD_IMG_TYPE_STACK);
		Host.idle();
		assertOadUpdate(host, beacon);

		// A path that does not exist ends with the load error as the last event.
		host.controller.oadLocalStart("/no/such/image.bin", "140611", OadImage.OAD_IMG_TYPE_STACK);
		Host.idle();
		assertEquals("err " + BeaconController.OP_OAD_ERROR + " OAD image load error.", host.events.get(host.events.size() - 1));
	}

	/** The DFU bootloader: acknowledges start, every tenth packet, the whole image and validation. */
	static BeaconStandIn.Responder dfuTarget(final int imageSize) {
		return new BeaconStandIn.Responder() {
			boolean receiving;
			int packets;
			int received;

			public void onWrite(BeaconStandIn b, UUID c, byte[] v) {
				if (c.equals(CONTROL) && (v[0] == 0x01 || v[0] == 0x04)) {
					b.notify(CONTROL, new byte[] {0x10, v[0], 0x01});
				} else if (c.equals(CONTROL) && v[0] == 0x03) {
					receiving = true;
				} else if (c.equals(PACKET) && receiving) {
					received += v.length;
					if (received == imageSize) {
						b.notify(CONTROL, new byte[] {0x10, 0x03, 0x01});
					} else if (++packets % 10 == 0) {
						b.notify(CONTROL, new byte[] {0x11, (byte) received, (byte) (received >> 8), 0, 0});
					}
				}
			}
		};
	}

	@Test
	public void dfuUpdate() throws IOException {
		byte[] bin = new byte[240];
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) i;
		}
		byte[] dat = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
		File zip = new File(host.activity.getFilesDir(), "app_dfu.zip");
		FileOutputStream out = new FileOutputStream(zip);
		out.write(ArchiveInputStreamTest.zip("manifest.json",
				"{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}",
				"app.bin", bin, "app.dat", dat));
		out.close();
		// The bootloader is built before the job starts, so it is already registered when the
		// controller connects to its address.
		BeaconStandIn bootloader = BeaconStandIn.dfu("C8:FD:19:00:00:0F");
		bootloader.responder = dfuTarget(bin.length);

		BeaconJobsTest.connectInScanMode(host, beacon);
		host.controller.dfuStart(zip.getPath(), "140611");
		Host.idle();
		// The first write to the beacon is the password write, 0xAA followed by the three password
		// bytes, which unlocks it.
		assertEquals("aa140611", FormatUtil.bytesToHexString(beacon.written.get(0)));
		// After unlocking, the beacon is sent a single 0xB1 byte on CHAR_RESET.
		assertArrayEquals(new byte[] {(byte) 0xB1}, beacon.writesTo(GattClientController.CHAR_RESET).get(0));
		assertTrue(host.events.contains("op " + BeaconController.OP_DFU_ENABLE_OK));
		// A flags-only record is enough for the running scan to find the bootloader and connect to
		// it.
		bootloader.advertise(-60, new byte[] {0x02, 0x01, 0x06});
		Host.idle();

		assertEquals(CONTROL, UUID.fromString(GattClientController.UpdateUUIDTO128("1531")));
		List<byte[]> packets = bootloader.writesTo(PACKET);
		// The first packet holds three little-endian 32-bit sizes, and only the third, 240, is
		// non-zero. The init data follows as the second packet.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, (byte) 240, 0, 0, 0}, packets.get(0));
		assertArrayEquals(dat, packets.get(1));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The remaining packets, joined in order, must rebuild all 240 bytes of app.bin.
		for (byte[] p : packets.subList(2, packets.size())) {
			sent.write(p);
		}
		assertArrayEquals(bin, sent.toByteArray());
		List<byte[]> control = bootloader.writesTo(CONTROL);
		// dfuTarget acknowledges the 0x04 write; the closing 0x05 write gets no answer.
		assertArrayEquals(new byte[] {0x04}, control.get(control.size() - 2));
		assertArrayEquals(new byte[] {0x05}, control.get(control.size() - 1));
		List<Object> percent = host.got(BeaconController.OP_GET_UPDATE_SENE_PERCENTAGE);
		assertEquals(13, percent.size());
		assertEquals(100, percent.get(12));
		// Progress rises, and the last of its 13 reports is 100.
		assertTrue((Integer) percent.get(0) < (Integer) percent.get(11));
	}

	@Test
	public void dfuWithoutItsFileFails() {
		BeaconStandIn bootloader = BeaconStandIn.dfu("C8:FD:19:00:00:0F");
		bootloader.responder = dfuTarget(240);
		BeaconJobsTest.connectInScanMode(host, beacon);
		// The file is missing, and the error only comes once the bootloader has been found and
		// connected.
		host.controller.dfuStart(new File(host.activity.getFilesDir(), "none.zip").getPath(), "140611");
		Host.idle();
		bootloader.advertise(-60, new byte[] {0x02, 0x01, 0x06});
		Host.idle();
		assertEquals("err " + BeaconController.OP_DFU_ERROR + " DFU file load error.", host.events.get(host.events.size() - 1));
	}

	@Test
	public void dfuWithWrongPasswordFails() {
		BeaconJobsTest.connectInScanMode(host, beacon);
		// "999999" is not the beacon's password, so the job stops before any DFU file is read.
		host.controller.dfuLocalStart("app_dfu.zip", "999999", (byte) 0);
		Host.idle();
		assertEquals("err " + BeaconController.OP_DFU_ERROR + " DFU Password Wrong", host.events.get(host.events.size() - 1));
	}
}
