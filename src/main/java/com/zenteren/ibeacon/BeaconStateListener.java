/*
 * Receives per-operation callbacks: completion, an error message, or a returned object.
 */
package com.zenteren.ibeacon;

public interface BeaconStateListener {

	void onOperate(int Op);
	
	void onOperateError(int Op,String errorMsg);
	
	void onGetObject(int op,Object obj);
}
