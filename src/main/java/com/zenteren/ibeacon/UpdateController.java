/*
 * Runs the app self-update flow. check stores the caller's Activity, tests the network, registers
 * one broadcast receiver and passes the installed package info to FTPUtil's update check. update
 * asks FTPUtil to download. Broadcasts with the ACTION_APP_UPDATE_* actions are mapped by the
 * receiver to op codes and handed to callBackFuntion, which runs the matching UpdateStateListener
 * method on the Activity's UI thread. The Activity, listener, registration flag and Wi-Fi-only
 * setting are static, shared by the one instance getInstance creates.
 */
package com.zenteren.ibeacon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalbelor.util.FTPUtil;
import com.dalbelor.util.Log;

public class UpdateController {
	/**
	 * 事件：whether need to update
	 */
	public static final String  ACTION_APP_UPDATE_CHECK="com.zenteren.ibeacon.ACTION_APP_UPDATE_CHECK";  
	/**
	 * 事件：Download started
	 */
	public static final String ACTION_APP_UPDATE_NET_START="com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_START"; 
	
	/**
	 * 事件：Server exception
	 */
	public static final String ACTION_APP_UPDATE_NET_ERROR_SERVER="com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_ERROR_SERVER"; 
	
	/**
	 * 事件：Downloadin progress
	 */
	public static final String ACTION_APP_UPDATE_PERCENT="com.zenteren.ibeacon.ACTION_APP_UPDATE_PERCENT"; 

	/**
	 *  事件：Downloaded,wait for install
	 */
	public static final String ACTION_APP_UPDATE_INSTALL="com.zenteren.ibeacon.ACTION_APP_UPDATE_INSTALL"; 
	
	// 上传崩溃log
	public static final String ACTION_UPLOAD_LOG = "com.zenteren.ibeacon.ACTION_UPLOAD_LOG";
	// 上传意见反馈信息
	public static final String ACTION_UPLOAD_ADVICE = "com.zenteren.ibeacon.ACTION_UPLOAD_ADVICE";
	/**
	 * int percent
	 */
	public static final String EXTRA_UPDATE_PERCENT="com.zenteren.ibeacon.EXTRA_UPDATE_PERCENT"; 
	/**
	 * String filePath
	 */
	public static final String EXTRA_FILE_PATH="com.zenteren.ibeacon.EXTRA_FILE_PATH"; 
	/**
	 * String version
	 */
	public static final String EXTRA_APP_UPDATE_CHECK_RESULT="com.zenteren.ibeacon.EXTRA_APP_UPDATE_CHECK_RESULT"; 
	
	/**
	 * Set once the receiver is registered and never cleared here, so registration happens at most
	 * once.
	 */
	private static boolean isRegisterBroadcastReceiver = false;
	private static UpdateStateListener mUpdateStateListener;
	private static UpdateController mUpdateController;

	/**
	 * 网络错误
	 */
	public static final int Op_Update_Net_Error = 0;
	/**
	 * 服务器错误
	 */
	public static final int Op_Update_Server_Error = 1;
	/**
	 * 检查更新
	 */
	public static final int Op_Update_Check = 2;
	
	/**
	 * 开始更新
	 */
	public static final int Op_Update_Start = 3;	
	/**
	 * 更新具体情况
	 */
	public static final int Op_Update_ing = 4;	
	/**
	 * 安装更新
	 */
	public static final int Op_Update_Install = 5;	
	
	/**
	 * 是否只在wifi状态下才提醒更新，默认值是否
	 */
	private static boolean isUpdateOnlyWifi = false;
	
	/**
	 * Replaced on each check call; callbacks use the latest Activity's UI thread.
	 */
	private static Activity mActivity;
	/**
	 * Creates the instance on first call and returns that same one afterwards.
	 */
	public static UpdateController getInstance(){
		if(mUpdateController==null){
			mUpdateController = new UpdateController();
		}
		return mUpdateController;
	}
	
	public void setUpdateStateListener(UpdateStateListener mUpdateStateListener) {
		UpdateController.mUpdateStateListener = mUpdateStateListener;
	}
	
	private void callBackFuntion(final int opCode,final int percent,final String info){
		// Events are dropped, with just a log line, until check has set an Activity and a listener
		// has been set.
		if(mActivity == null){
			Log.fi("mActivity is null");
			return;
		}
		if(mUpdateStateListener == null){
			Log.fi("mUpdateStateListener is null");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (opCode) {
					case Op_Update_Net_Error:
					case Op_Update_Server_Error:
						// Both error kinds go to onUpdateError, told apart by the op code, with no
						// message.
						mUpdateStateListener.onUpdateError(opCode, null);
						break;
					case Op_Update_Check:
						mUpdateStateListener.onUpdateCheck(info);
						break;
					case Op_Update_Start:
						mUpdateStateListener.onUpdateStart(info);
						break;
					case Op_Update_ing:
						mUpdateStateListener.onUpdating(percent);
						break;
					case Op_Update_Install:
						mUpdateStateListener.onUpdateInstall();
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 设置是否只在wifi状态下才提醒更新
	 */
	public void setUpdateOnlyWifi(boolean isOnlyWifi) {
		// Takes effect at the next check, through isNetworkConnected.
		isUpdateOnlyWifi = isOnlyWifi;
	}
	
	public void check(Activity activity){
		// Stored first because isNetworkConnected, registerBroadcastReceiver and getPackageInfo
		// all read mActivity.
		mActivity = activity;
		if(isNetworkConnected()){
			registerBroadcastReceiver();
			// Registering before the request means any check-result broadcast sent in reply is
			// already caught.
			FTPUtil.getInstance().AppUpdateCheck(getPackageInfo());
		}else{
			// With no usable network the receiver is not registered, and the listener gets
			// onUpdateError with Op_Update_Net_Error.
			callBackFuntion(Op_Update_Net_Error,0,null);
		}
	}
	public void update(){
		// Does not register the receiver itself, so start, progress and install broadcasts reach
		// the listener only if an earlier check registered it.
		FTPUtil.getInstance().downLoadApk();
	}

	protected void registerBroadcastReceiver() {  
		// The static flag prevents registering twice. The receiver is on the application, so it
		// outlives the Activity given and serves every later one.
		if(!isRegisterBroadcastReceiver){
			IntentFilter intentFilter = new IntentFilter();  
			// ACTION_UPLOAD_LOG and ACTION_UPLOAD_ADVICE are not added, so this receiver never
			// sees them.
			intentFilter.addAction(ACTION_APP_UPDATE_CHECK);  
			intentFilter.addAction(ACTION_APP_UPDATE_NET_START);  
			intentFilter.addAction(ACTION_APP_UPDATE_NET_ERROR_SERVER);  
			intentFilter.addAction(ACTION_APP_UPDATE_PERCENT);  
			intentFilter.addAction(ACTION_APP_UPDATE_INSTALL);  
			BeaconController.registerAppReceiver(mActivity, mUpdateReceiver, intentFilter);
	        isRegisterBroadcastReceiver = true;
		}
    } 
	
	/**
	 * Percent and start broadcasts without extras are dropped, but a check broadcast without
	 * extras still reports a null result.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_APP_UPDATE_PERCENT.equals(action)) {
				Log.w("ACTION_APP_UPDATE_PERCENT");
				Bundle mBundle = intent.getExtras(); 
				if(mBundle!=null){
					// A bundle lacking this extra yields 0.
					int updatePercent = mBundle.getInt(EXTRA_UPDATE_PERCENT);
					Log.w("send "+updatePercent);
					callBackFuntion(Op_Update_ing,updatePercent,null);
				}
			}else if (ACTION_APP_UPDATE_NET_START.equals(action)) {
				Bundle mBundle = intent.getExtras(); 
				if(mBundle!=null){
					callBackFuntion(Op_Update_Start,0,mBundle.getString(EXTRA_FILE_PATH));
				}
			}else if(ACTION_APP_UPDATE_INSTALL.equals(action)){
				callBackFuntion(Op_Update_Install,0,null);
			}else if(ACTION_APP_UPDATE_CHECK.equals(action)){
				Bundle mBundle = intent.getExtras(); 
				String result = null;
				if(mBundle!=null){
					result = mBundle.getString(EXTRA_APP_UPDATE_CHECK_RESULT);
					callBackFuntion(Op_Update_Check,0,result);
				}else{
					callBackFuntion(Op_Update_Check,0,null);
					Log.fe("bundle is null");
				}
				Log.i("ACTION_APP_UPDATE_CHECK result "+result);
			}else if(ACTION_APP_UPDATE_NET_ERROR_SERVER.equals(action)){
				callBackFuntion(Op_Update_Server_Error,0,null);
			}
		}
	};
	
	
	/**
	 * With flags 0 only basic fields such as versionCode and versionName are filled; signatures is
	 * not requested, so it logs as null.
	 */
	private PackageInfo getPackageInfo(){
		PackageInfo info=null;
		PackageManager manager = mActivity.getPackageManager();
		try {
			info = manager.getPackageInfo(mActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        Log.i("package versionCode: "+info.versionCode);
        Log.i("versionName:"+info.versionName);
        Log.i("packageName:"+info.packageName);
        Log.i("signatures:"+info.signatures);
        return info;
	}
	
	// whether a network connection is available or being established, and Wi-Fi when only Wi-Fi is allowed
	private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With isUpdateOnlyWifi true and the phone on mobile data, this returns false and check
        // reports a network error.
        if(ni == null || !ni.isConnectedOrConnecting()
        		|| (isUpdateOnlyWifi && ni.getType() != ConnectivityManager.TYPE_WIFI)){
        	return false;
        }
        return true;
    }
	
}
