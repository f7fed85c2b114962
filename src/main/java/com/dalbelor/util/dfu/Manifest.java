package com.dalbelor.util.dfu;

/**
 * The .bin and .dat file names that a DFU package's manifest.json gives for each image; null where
 * the package holds no such image.
 */
public class Manifest {
	/**
	 * Package-private fields, filled in while ArchiveInputStream reads manifest.json.
	 */
	String applicationBin;
	String applicationDat;
	String softdeviceBin;
	String softdeviceDat;
	String bootloaderBin;
	String bootloaderDat;
}
