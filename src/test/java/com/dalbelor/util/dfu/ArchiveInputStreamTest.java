/*
 * Builds DFU zips in memory and checks which images ArchiveInputStream picks, their sizes and the
 * order it streams them. One package names an application and a softdevice in its manifest and is
 * opened for all types and for the application alone; another has no manifest and relies on the
 * default application names.
 */
package com.dalbelor.util.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchiveInputStreamTest {

	/** A DFU package of name / content pairs. */
	public static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry((String) entries[i]));
			Object content = entries[i + 1];
			zos.write(content instanceof String ? ((String) content).getBytes() : (byte[]) content);
		}
		zos.close();
		return out.toByteArray();
	}

	/**
	 * Reads one byte at a time through read(), so the single-byte path and its -1 end are
	 * exercised.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void streamsTheImagesThatTheManifestNames() throws IOException {
		// No bootloader section, and sd.dat is named but absent from the zip.
		byte[] zip = zip("manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"},"
				+ "\"softdevice\":{\"bin_file\":\"sd.bin\",\"dat_file\":\"sd.dat\"}}}",
				"app.bin", new byte[] {1, 2, 3}, "app.dat", new byte[] {9, 9}, "sd.bin", new byte[] {7, 7, 7, 7});

		ArchiveInputStream all = new ArchiveInputStream(new ByteArrayInputStream(zip), 4096, 0);
		assertEquals(4, all.softDeviceImageSize());
		assertEquals(0, all.bootloaderImageSize());
		assertEquals(3, all.applicationImageSize());
		assertArrayEquals(new byte[] {9, 9}, all.getApplicationInit());
		// Softdevice bytes come first, then the application's; the .dat is not streamed.
		assertArrayEquals(new byte[] {7, 7, 7, 7, 1, 2, 3}, readAll(all));

		ArchiveInputStream app = new ArchiveInputStream(new ByteArrayInputStream(zip), 4096, ArchiveInputStream.TYPE_APPLICATION);
		assertEquals(0, app.softDeviceImageSize());
		// With only TYPE_APPLICATION the softdevice is skipped even though the zip holds it.
		assertArrayEquals(new byte[] {1, 2, 3}, readAll(app));
	}

	@Test
	public void withoutManifestTakesTheApplicationFiles() throws IOException {
		ArchiveInputStream ais = new ArchiveInputStream(new ByteArrayInputStream(
				zip("application.bin", new byte[] {5, 6})), 4096, 0);
		assertEquals(2, ais.applicationImageSize());
		// No application.dat in the zip, so there is no init packet.
		assertNull(ais.getApplicationInit());
		byte[] buffer = new byte[20];
		// The buffer read returns the 2 bytes left, then -1.
		assertEquals(2, ais.read(buffer));
		assertEquals(-1, ais.read(buffer));
	}
}
