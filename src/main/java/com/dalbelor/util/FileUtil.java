package com.dalbelor.util;

import android.os.Build;
import android.os.Environment;

import com.zenteren.ibeacon.BeaconController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {

	/**
	 * Returns the "zenteren" folder under external storage, creating it if absent; mkdir makes
	 * only this one level and its result is not checked.
	 */
	public static File getWgxFolder() {
		File dir = new File(Environment.getExternalStorageDirectory(), "zenteren");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * With a null name this returns the base folder itself; otherwise one subfolder, created if
	 * absent.
	 */
	public static File getWgxFolder(String dirName) {
		File dir = FileUtil.getWgxFolder();
		if (dirName != null) {
			dir = new File(dir, dirName);
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		return dir;
	}

	/**
	 * Appends to a per-day file whose name starts with the chip type and ends with the device
	 * maker; an unknown chip type gives just date plus ".log".
	 */
	public static void save(String logInfo) {

		File dir = FileUtil.getWgxFolder("log");
		String appName = "";
		if (BeaconController.getInstance().getChipType() == BeaconController.CHIP_CC2541) {
			appName = "CC2541" + TimeUtil.getCurrentDate() + Build.MANUFACTURER + ".log";
		} else if (BeaconController.getInstance().getChipType() == BeaconController.CHIP_NRF51822) {
			appName = "NRF51822" + TimeUtil.getCurrentDate() + Build.MANUFACTURER +".log";
		} else if (BeaconController.getInstance().getChipType() == BeaconController.CHIP_CC2640) {
			appName = "CC2640" + TimeUtil.getCurrentDate() + Build.MANUFACTURER +".log";
		} else {
			appName = TimeUtil.getCurrentDate() + ".log";
		}
		File file = new File(dir, appName);		
		Writer writer = null;
		try {
			// Opening in append mode keeps earlier entries of the same day; failures are only
			// printed, never thrown to the caller.
			writer = new OutputStreamWriter(new FileOutputStream(file, true));
			writer.write(logInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * A null argument means the whole "zenteren" folder; each subfolder is emptied recursively
	 * before the folder itself is deleted, since delete fails on a non-empty directory.
	 */
	public static void deleteLog(File file) {
		File dir = null ;
		if (file == null) {
			dir = new File(Environment.getExternalStorageDirectory(), "zenteren");
		} else {
			dir = file;
		}
		Log.i("dir " + dir.getName());
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}
		for (File file2 : dir.listFiles()) {
			Log.i("file " + file2.getName());
			if (file2.isFile()) {
				file2.delete();
			} else if (file2.isDirectory()) {
				deleteLog(file2);
			}
		}
		dir.delete();
	}
}
