/*
 * Holds a Manifest that only subclasses or package classes can set.
 */
package com.dalbelor.util.dfu;

public class ManifestFile {
	protected Manifest manifest;

	public Manifest getManifest() {
		return manifest;
	}
}
