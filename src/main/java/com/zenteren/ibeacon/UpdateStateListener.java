/*
 * Callbacks for the app update flow, which UpdateController invokes on the UI thread.
 */
package com.zenteren.ibeacon;

public interface UpdateStateListener {

	void onUpdateCheck(String version);
	
	void onUpdateStart(String filePath);

	void onUpdating(int percent);

	void onUpdateInstall();
	
	void onUpdateError(int errorType, String errorMessage);
	
}
