/*
 * Holds one beacon's settings as a serializable object. These are two UUID/major/minor sets,
 * measured power, name, transmit-power and rate indexes, advertising timing, passwords, deploy
 * state, company ID and Eddystone fields. The constructor calls resetConfig. It restores the
 * defaults of every field except the Eddystone ones and reseeds the two static UUID history lists
 * that the UUID setters feed. Power and rate are stored as indexes, and getSendPower,
 * getSendPowerArray and getRate turn them into strings from the static tables, with a chip type
 * choosing the power table.
 */
package com.zenteren.ibeacon;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Only instance fields are serialized. RATES and the UUID history lists are static, so they are
 * shared by every instance and are neither saved nor restored with an object.
 */
public class BeaconConfig implements Serializable{
	private static final long serialVersionUID = 7668442602794377257L;
	/**
	 * 2541发射功率
	 */
	public static final String[] SEND_POWERS_2541 = {"-23dbm","-6dbm", "0dbm"};
	/**
	 * 51822发射功率
	 */
	public static final String[] SEND_POWERS_51822 = {"-40dbm","-30dbm","-20dbm","-16dbm","-12dbm","-8dbm","-4dbm","0dbm", "4dbm"};
	/**
	 * 2640发射功率
	 */
	public static final String[] SEND_POWERS_2640 = {"-21dbm","-18dbm","-15dbm","-12dbm","-9dbm","-6dbm","-3dbm","0dbm", "1dbm","2dbm","3dbm","4dbm","5dbm"};
	/**
	 * 2541默认发射功率索引
	 */
	public final static int DEFAULT_SEND_POWER_2541 = 2;
	/**
	 * 51822默认发射功率索引
	 */
	public final static int DEFAULT_SEND_POWER_51822 = 7;
	
	/**
	 * 2640默认发射功率索引
	 */
	public final static int DEFAULT_SEND_POWER_2640 = 7;
	
	/**
	 * 默认设备UUID
	 */
	public final static String DEFAULT_UUID_VALUE = "fda50693a4e24fb1afcfc6eb07647825";
	/**
	 * 默认mPower
	 */
	public final static String DEFAULT_MPOWER = "C5";
	/**
	 * 默认设备名
	 */
	public final static String DEFAULT_DEVICE_NAME = "WGX iBEACON";
	
	/**
	 * 默认速率1Hz
	 */
	public final static int DEFAULT_RATE_INDEX = 9;
	
	/**
	 *     蓝牙基础协议中广播持续时间,0和1时0.625s,2,3时1.25s,4,5时1.875s,6,7时2.5s,8,9时3.125s,10,11时3.75,12,13时4.375s,14,15时5s, 默认取2个周期1.25s
	 */
	public final static int DEFAULT_ADVERST_DURATION = 2;
	
	/**
	 * 广播周期, 乘以1.25即为周期值
	 */
	public final static int DEFAULT_ADVERST_INTERVAL = 18;
	
	/**
	 * 默认密码
	 */
	public final static String DEFAULT_DEVICE_PWD = "140611";
	
	/**
	 * 默认部署状态
	 */
	public final static String DEFAULT_DEVICE_DEPLOY = "00";
	
	/**
	 * 默认厂商ID
	 */
	public final static String DEFAULT_DEVICE_COMPANYID = "004C";
	/**
	 * 0.1---10.0
	 */
	public final static String[] RATES ;
	
	/**
	 * History of distinct non-empty UUIDs given to setmCurrentUUID1, in first-set order. It is
	 * shared by all instances, and constructing or resetting any instance clears it.
	 */
	public static final ArrayList<String> UUID1CONFIGS = new ArrayList<String>();
	/**
	 * Same history, fed by setmCurrentUUID2.
	 */
	public static final ArrayList<String> UUID2CONFIGS = new ArrayList<String>();
	
	static{
		// Accumulating in float makes entries drift slightly from exact tenths. Formatting to one
		// decimal hides this, so index j reads (j+1)/10.
		float i = 0.1f;
		float length = 10.0f / 0.1f;
		DecimalFormat df=new DecimalFormat("0.0");
		RATES = new String[((int)length)];
		for (int j = 0; j < RATES.length; j++) {
			// After 9 additions i is about 1.0, so RATES[9], the DEFAULT_RATE_INDEX entry, reads
			// "1.0".
			RATES[j] = df.format(i);
			i+=0.1f;
		}
	}
	
	public BeaconConfig(){
		// Field initializers already set the same defaults, but this call also clears and reseeds
		// the shared UUID lists.
		resetConfig();
	}
	
	public void resetConfig(){
		// Clearing before the two UUID setters leaves each list holding just DEFAULT_UUID_VALUE.
		UUID1CONFIGS.clear();
		UUID2CONFIGS.clear();
		setmCurrentUUID1(DEFAULT_UUID_VALUE);
		mMajor1 = 0;
		mMinor1 = 0;
		setmCurrentUUID2(DEFAULT_UUID_VALUE);
		mMajor2 = 0;
		mMinor2 = 0;
		mMPower = DEFAULT_MPOWER;
		mDeviceName = DEFAULT_DEVICE_NAME;
		// The 51822 default index is used whatever the chip; index 7 is also 0dbm in the 2640
		// table.
		mSendPowerIndex = DEFAULT_SEND_POWER_51822;
		mRateIndex = DEFAULT_RATE_INDEX;
		mAdverstDuration = DEFAULT_ADVERST_DURATION;
		// The default interval 18 gives a period value of 18 × 1.25 = 22.5.
		mAdverstInterval = DEFAULT_ADVERST_INTERVAL;
		mDevicePwd = DEFAULT_DEVICE_PWD;
		// The new password equals the current one until setmDeviceNewPwd changes it.
		mDeviceNewPwd = DEFAULT_DEVICE_PWD;
		mDeviceCompanyId = DEFAULT_DEVICE_COMPANYID;
		// mEddystoneUrl and mEddystoneUid are not touched here and keep their last values.
		mDeviceDeploy = DEFAULT_DEVICE_DEPLOY;
	}
	
	/**
	 * UUID1
	 */
	private String mCurrentUUID1 = DEFAULT_UUID_VALUE;
	/**
	 * 主要ID1
	 */
	private int mMajor1;
	/**
	 * 次要ID1
	 */
	private int mMinor1;
	/**
	 * UUID2
	 */
	private String mCurrentUUID2 = DEFAULT_UUID_VALUE;
	/**
	 * 主要ID2
	 */
	private int mMajor2;
	/**
	 * 次要ID2
	 */
	private int mMinor2;

	/**
	 * mpower
	 */
	private String mMPower = DEFAULT_MPOWER;
	/**
	 * 设备名
	 */
	private String mDeviceName = DEFAULT_DEVICE_NAME;
	
	/**
	 * 发射功率
	 */
	private int mSendPowerIndex = DEFAULT_SEND_POWER_51822;
	
	/**
	 * 信号频率
	 */
	private int mRateIndex = DEFAULT_RATE_INDEX;
	/**
	 * 蓝牙基础协议中广播持续时间
	 */
	private int mAdverstDuration = DEFAULT_ADVERST_DURATION;
	/**
	 * 蓝牙基础协议中广播周期
	 */
	private int mAdverstInterval = DEFAULT_ADVERST_INTERVAL;
	
	/**
	 * 密码
	 */
	private String mDevicePwd = DEFAULT_DEVICE_PWD;
	
	/**
	 * 新密码
	 */
	private String mDeviceNewPwd = DEFAULT_DEVICE_PWD;
	
	/**
	 * 部署状态
	 */
	private String mDeviceDeploy = DEFAULT_DEVICE_DEPLOY;
	
	/**
	 * 厂商ID
	 */
	private String mDeviceCompanyId = DEFAULT_DEVICE_COMPANYID;
	
	private String mEddystoneUrl = DEFAULT_DEVICE_COMPANYID;
	
	private String mEddystoneUid = DEFAULT_DEVICE_COMPANYID;

	public String getmCurrentUUID1() {
		return mCurrentUUID1;
	}

	/**
	 * The field accepts any value, null or empty included. Only a non-empty UUID not yet listed is
	 * appended, and entries are never removed, so replaced UUIDs stay in the list.
	 */
	public void setmCurrentUUID1(String mCurrentUUID1) {
		this.mCurrentUUID1 = mCurrentUUID1;
		if(!TextUtils.isEmpty(mCurrentUUID1)){
			if(!UUID1CONFIGS.contains(mCurrentUUID1)){
				UUID1CONFIGS.add(mCurrentUUID1);
			}
		}
	}

	public String getmCurrentUUID2() {
		return mCurrentUUID2;
	}

	/**
	 * Same rule as setmCurrentUUID1, feeding UUID2CONFIGS.
	 */
	public void setmCurrentUUID2(String mCurrentUUID2) {
		this.mCurrentUUID2 = mCurrentUUID2;
		if(!TextUtils.isEmpty(mCurrentUUID2)){
			if(!UUID2CONFIGS.contains(mCurrentUUID2)){
				UUID2CONFIGS.add(mCurrentUUID2);
			}
		}
	}

	public int getmMajor1() {
		return mMajor1;
	}

	public void setmMajor1(int mMajor1) {
		this.mMajor1 = mMajor1;
	}

	public int getmMinor1() {
		return mMinor1;
	}

	public void setmMinor1(int mMinor1) {
		this.mMinor1 = mMinor1;
	}

	public int getmMajor2() {
		return mMajor2;
	}

	public void setmMajor2(int mMajor2) {
		this.mMajor2 = mMajor2;
	}

	public int getmMinor2() {
		return mMinor2;
	}

	public void setmMinor2(int mMinor2) {
		this.mMinor2 = mMinor2;
	}

	public String getmMPower() {
		return mMPower;
	}

	public void setmMPower(String mPower) {
		this.mMPower = mPower;
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public void setmDeviceName(String mDeviceName) {
		this.mDeviceName = mDeviceName;
	}

	public int getmSendPowerIndex() {
		return mSendPowerIndex;
	}

	/**
	 * No range check is made. getSendPower needs 0–8 for the 51822 table and 0–12 for the 2640
	 * table, or the array access throws.
	 */
	public void setmSendPowerIndex(int mSendPowerIndex) {
		this.mSendPowerIndex = mSendPowerIndex;
	}
	
	/**
	 * Type 0 selects the 2541 table, type 2 the 51822 table, and any other value the 2640 table.
	 * The 2541 table ends at 0dbm, so the default index 7 (0dbm) and any higher one give its last entry.
	 */
	public String getSendPower(int type){
		if(type == BeaconController.CHIP_CC2541){
			return SEND_POWERS_2541[Math.min(mSendPowerIndex, SEND_POWERS_2541.length - 1)];
		}else if(type == BeaconController.CHIP_NRF51822){
			return SEND_POWERS_51822[mSendPowerIndex];
		}else{
			return SEND_POWERS_2640[mSendPowerIndex];
		}
		
	}
	
	/**
	 * Returns the static table itself, so a caller writing into it changes what every later
	 * getSendPower returns.
	 */
	public String[] getSendPowerArray(int type){
		if(type == BeaconController.CHIP_CC2541){
			return SEND_POWERS_2541;
		}else if(type == BeaconController.CHIP_NRF51822){
			return SEND_POWERS_51822;
		}else{
			return SEND_POWERS_2640;
		}
	}

	public int getmRateIndex() {
		return mRateIndex;
	}
	
	/**
	 * mRateIndex must be a valid RATES index; setmRateIndex does not check it.
	 */
	public String getRate() {
		return RATES[mRateIndex];
	}

	public void setmRateIndex(int mRateIndex) {
		this.mRateIndex = mRateIndex;
	}

	public int getmAdverstDuration() {
		return mAdverstDuration;
	}

	public void setmAdverstDuration(int mAdverstDuration) {
		this.mAdverstDuration = mAdverstDuration;
	}

	public int getmAdverstInterval() {
		return mAdverstInterval;
	}

	public void setmAdverstInterval(int mAdverstInterval) {
		this.mAdverstInterval = mAdverstInterval;
	}

	public String getmDevicePwd() {
		return mDevicePwd;
	}
	
	public String getmDeviceNewPwd() {
		return mDeviceNewPwd;
	}
	
	public void setmDeviceNewPwd(String mDeviceNewPwd) {
		this.mDeviceNewPwd = mDeviceNewPwd;
	}

	public void setmDevicePwd(String mDevicePwd) {
		this.mDevicePwd = mDevicePwd;
	}

	public String getmDeviceDeploy() {
		return mDeviceDeploy;
	}

	public void setmDeviceDeploy(String mDeviceDeploy) {
		this.mDeviceDeploy = mDeviceDeploy;
	}
	
	public String getmDeviceCompanyId() {
		return mDeviceCompanyId;
	}
	
	public void setmDeviceCompanyId(String mDeviceCompanyId) {
		this.mDeviceCompanyId = mDeviceCompanyId;
	}
	public String getmEddystoneUrl() {
		return mEddystoneUrl;
	}
	
	public void setmEddystoneUrl(String mEddystoneUrl) {
		this.mEddystoneUrl = mEddystoneUrl;
	}
	
	public String getmEddystoneUid() {
		return mEddystoneUid;
	}
	
	public void setmEddystoneUid(String mEddystoneUid) {
		this.mEddystoneUid = mEddystoneUid;
	}
}
