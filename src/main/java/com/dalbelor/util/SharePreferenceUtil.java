/*
 * Keeps the chip type, per-address selection flags and the RSSI and UUID filters in one private
 * preferences file named after the app package, and apply saves each change in the background.
 */
package com.dalbelor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {

	private SharedPreferences.Editor editor;
	private SharedPreferences sp;
	
	public SharePreferenceUtil(Context context) {
		sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// This one editor is created once and reused by every setter.
		editor = sp.edit();
	}

	public void setChipType(String type) {
		editor.putString("chipType", type);
		editor.apply();
	}
	public String getChipType() {
		return sp.getString("chipType", "");
	}
	/**
	 * The address itself is the key, so it shares one namespace with "chipType", "rssi" and
	 * "uuid".
	 */
	public void setSelected(String address, boolean state) {
		editor.putBoolean(address, state);
		editor.apply();		
	}
	public boolean isSelected(String address) {
		return sp.getBoolean(address, false);
	}
	public void setFilterRssi(int rssi) {
		editor.putInt("rssi", rssi);
		editor.apply();
	}
	public int getFilterRssi() {
		return sp.getInt("rssi", 0);
	}
	public void setFilterUuid(String uuid) {
		editor.putString("uuid", uuid);
		editor.apply();
		
	}
	public String getFilterUuid() {
		return sp.getString("uuid", "");
	}
	public void removeKey(String address) {
		editor.remove(address);
		editor.apply();
	}
	
}
