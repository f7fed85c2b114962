/*
 * Round-trips packets through Algorithm.decode: encode builds a 22-byte packet from known fields,
 * and the tests check that decode accepts it, leaves those fields in Algorithm's static outputs,
 * and rejects a bad checksum, a null buffer or a short one.
 */
package com.dalbelor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlgorithmTest {

	/** The packet that decode turns back into these fields: checksum, both shuffles, XOR chain. */
	static byte[] encode(byte key, int x, int y, int z, int battery, int txPower, byte[] uuid, int checksumError) {
		// Plain layout: key, the bytes 0x34 0x12, two checksum bytes low first, 12 UUID bytes,
		// then x, y, z, battery and txPower.
		byte[] plain = new byte[22];
		plain[0] = key;
		plain[1] = 0x34;
		plain[2] = 0x12;
		System.arraycopy(uuid, 0, plain, 5, 12);
		plain[17] = (byte) x;
		plain[18] = (byte) y;
		plain[19] = (byte) z;
		plain[20] = (byte) battery;
		plain[21] = (byte) txPower;
		int hash = (plain[17] & 0x2fd) + plain[18] * 5 + plain[19] * 7 + plain[20] * 11 + plain[21] * 13
				+ Algorithm.BASE + 0x1234;
		for (byte b : uuid) {
			hash += b;
		}
		// Any nonzero checksumError shifts the stored sum, so decode must refuse the packet.
		int check = (((hash & 0xffff) ^ Algorithm.SEED) + checksumError) & 0xffff;
		plain[3] = (byte) check;
		plain[4] = (byte) (check >> 8);

		// The key picks the rows: its upper nibble selects the highShuffle row and its two lowest
		// bits the lowShuffle row, so key 0x31 gives rows 3 and 1. Byte 0 stays out of both
		// shuffles.
		int high = ((key >> 4) & 0xf) * Algorithm.COUNT;
		int low = (key & 0x3) * Algorithm.COUNT;
		byte[] middle = new byte[22];
		byte[] packet = new byte[22];
		for (int i = 0; i < Algorithm.COUNT; i++) {
			middle[Algorithm.highShuffle[high + i] + 1] = plain[i + 1];
		}
		for (int i = 0; i < Algorithm.COUNT; i++) {
			packet[Algorithm.lowShuffle[low + i] + 1] = middle[i + 1];
		}
		packet[0] = key;
		// Each byte is XORed with the previous unencoded byte, starting from 21, so byte 0 goes
		// out as key ^ 21.
		byte previous = 21;
		for (int i = 0; i < 22; i++) {
			byte b = packet[i];
			packet[i] = (byte) (b ^ previous);
			previous = b;
		}
		return packet;
	}

	@Test
	public void decodesAPacketAndChecksItsSum() {
		byte[] uuid = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -12};
		assertTrue(Algorithm.decode(encode((byte) 0x31, 12, -34, 56, 87, -8, uuid, 0)));
		// decode reports through static fields, so these read what the call above left.
		assertEquals(12, Algorithm.x_out);
		assertEquals(-34, Algorithm.y_out);
		assertEquals(56, Algorithm.z_out);
		assertEquals(87, Algorithm.battery);
		assertEquals(-8, Algorithm.txPower);
		assertArrayEquals(uuid, Algorithm.uuid);

		// Key 0xF2 takes the highest upper-nibble row, 15, and low row 2.
		assertTrue(Algorithm.decode(encode((byte) 0xF2, 1, 2, 3, 4, 5, uuid, 0)));
		assertFalse(Algorithm.decode(encode((byte) 0x31, 12, -34, 56, 87, -8, uuid, 1)));
	}

	@Test
	public void rejectsMissingOrShortBuffers() {
		assertFalse(Algorithm.decode(null));
		// 21 bytes is one short of the 22 that encode produces.
		assertFalse(Algorithm.decode(new byte[21]));
	}
}
