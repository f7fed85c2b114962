/*
 * Unpacks a DFU zip fully into memory, picks its images by the file names in manifest.json, and
 * serves them as one byte stream. The constructor does all the work: it reads every entry into a
 * map by name, fills a Manifest from the JSON, or from fixed application names when there is no
 * manifest, selects images by the types mask and concatenates softdevice, bootloader and
 * application. The two read methods then walk that single array through a shared position, while
 * the size getters give each image's length within the stream.
 */
package com.dalbelor.util.dfu;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a Nordic DFU .zip package (.bin images) and streams its softdevice, bootloader and
 * application bytes, in that order.
 */
public class ArchiveInputStream extends InputStream {
	public static final int TYPE_SOFT_DEVICE = 0x01;
	public static final int TYPE_BOOTLOADER = 0x02;
	public static final int TYPE_APPLICATION = 0x04;

	/**
	 * Holds the Manifest that the constructor creates and then fills.
	 */
	private final ManifestFile manifestFile = new ManifestFile();
	private byte[] softDevice;
	private byte[] bootloader;
	private byte[] application;
	/**
	 * The application's init packet (.dat), kept apart from the streamed bytes.
	 */
	private byte[] applicationInit;
	/**
	 * Softdevice, bootloader and application bytes back to back, in that order; fixed once the
	 * constructor ends.
	 */
	private final byte[] data;
	/**
	 * Index of the next byte to serve, shared by both read methods.
	 */
	private int position;

	/**
	 * @param mbrSize the MBR size, which only a .hex softdevice image would need; .bin images are
	 *                taken as they are
	 * @param types   the TYPE_ flags of the images to send, 0 for all
	 */
	public ArchiveInputStream(InputStream stream, int mbrSize, int types) throws IOException {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream zis = new ZipInputStream(stream);
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Each entry is drained fully into memory; an entry name seen twice keeps the
				// later content.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = zis.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				entries.put(entry.getName(), out.toByteArray());
			}
		} finally {
			// Closing the ZipInputStream also closes the caller's stream.
			zis.close();
		}

		manifestFile.manifest = new Manifest();
		Manifest manifest = manifestFile.getManifest();
		byte[] json = entries.get("manifest.json");
		if (json != null) {
			try {
				// A missing top-level "manifest" object throws JSONException, reported as
				// IOException; a missing image section leaves that image's names null.
				JSONObject root = new JSONObject(new String(json, "UTF-8")).getJSONObject("manifest");
				JSONObject image = root.optJSONObject("application");
				if (image != null) {
					manifest.applicationBin = image.optString("bin_file", null);
					manifest.applicationDat = image.optString("dat_file", null);
				}
				image = root.optJSONObject("softdevice");
				if (image != null) {
					manifest.softdeviceBin = image.optString("bin_file", null);
					manifest.softdeviceDat = image.optString("dat_file", null);
				}
				image = root.optJSONObject("bootloader");
				if (image != null) {
					manifest.bootloaderBin = image.optString("bin_file", null);
					manifest.bootloaderDat = image.optString("dat_file", null);
				}
			} catch (JSONException e) {
				throw new IOException("manifest.json is not valid", e);
			}
		} else {
			// Without manifest.json only the application is looked for, under these fixed names.
			manifest.applicationBin = "application.bin";
			manifest.applicationDat = "application.dat";
		}

		// A types of 0 selects every image; otherwise each flag is tested alone, so 0x05 takes
		// softdevice and application. An image whose name is null or absent from the zip stays
		// null.
		if (types == 0 || (types & TYPE_SOFT_DEVICE) != 0) {
			softDevice = entries.get(manifest.softdeviceBin);
		}
		if (types == 0 || (types & TYPE_BOOTLOADER) != 0) {
			bootloader = entries.get(manifest.bootloaderBin);
		}
		if (types == 0 || (types & TYPE_APPLICATION) != 0) {
			application = entries.get(manifest.applicationBin);
			applicationInit = entries.get(manifest.applicationDat);
		}

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Null images are skipped, so a package with no bootloader streams softdevice bytes
		// straight into application bytes.
		for (byte[] image : new byte[][] {softDevice, bootloader, application}) {
			if (image != null) {
				all.write(image);
			}
		}
		data = all.toByteArray();
	}

	public int softDeviceImageSize() {
		return softDevice == null ? 0 : softDevice.length;
	}

	public int bootloaderImageSize() {
		return bootloader == null ? 0 : bootloader.length;
	}

	public int applicationImageSize() {
		return application == null ? 0 : application.length;
	}

	public byte[] getApplicationInit() {
		return applicationInit;
	}

	@Override
	public int read() {
		// Masking with 0xff returns 0 to 255, so a 0xFF byte is not taken for the -1 end marker.
		return position < data.length ? data[position++] & 0xff : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		if (position >= data.length) {
			return -1;
		}
		// Copies at most what remains: with 3 bytes left and a 20-byte buffer it returns 3, then
		// -1 on the next call.
		int count = Math.min(length, data.length - position);
		System.arraycopy(data, position, buffer, offset, count);
		position += count;
		return count;
	}
}
