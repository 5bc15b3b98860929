/*
 * A plain holder for the user's key, type, current and previous position, and the current task's
 * id, type and status; CoreService fills and clears these as pushes arrive, as PushTest shows.
 */
package com.symeza.symeza.cn_ls_10136;

/**
 * The logged-in user, held in SymeZaUtil.userModel.
 */
public class UserModel {

	private String key;
	// 2 is the driver
	private int userType;
	private double myLatitude;
	private double myLongitude;
	/**
	 * PushTest expects a successful location update to copy myLatitude and myLongitude into these
	 * two fields.
	 */
	private double myOldLatitude;
	private double myOldLongitude;
	/**
	 * The task fields are strings; PushTest expects TASK_FINISHED to set type "1" and status "5".
	 */
	private String v2TaskID;
	private String v2TaskType;
	private String v2TaskStatus;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public double getMyLatitude() {
		return myLatitude;
	}

	public void setMyLatitude(double myLatitude) {
		this.myLatitude = myLatitude;
	}

	public double getMyLongitude() {
		return myLongitude;
	}

	public void setMyLongitude(double myLongitude) {
		this.myLongitude = myLongitude;
	}

	public double getMyOldLatitude() {
		return myOldLatitude;
	}

	public void setMyOldLatitude(double myOldLatitude) {
		this.myOldLatitude = myOldLatitude;
	}

	public double getMyOldLongitude() {
		return myOldLongitude;
	}

	public void setMyOldLongitude(double myOldLongitude) {
		this.myOldLongitude = myOldLongitude;
	}

	public String getV2TaskID() {
		return v2TaskID;
	}

	public void setV2TaskID(String v2TaskID) {
		this.v2TaskID = v2TaskID;
	}

	public String getV2TaskType() {
		return v2TaskType;
	}

	public void setV2TaskType(String v2TaskType) {
		this.v2TaskType = v2TaskType;
	}

	public String getV2TaskStatus() {
		return v2TaskStatus;
	}

	public void setV2TaskStatus(String v2TaskStatus) {
		this.v2TaskStatus = v2TaskStatus;
	}

	/**
	 * Clears only the three task fields; the key, user type and positions stay.
	 */
	public void clearV2Status() {
		v2TaskID = null;
		v2TaskType = null;
		v2TaskStatus = null;
	}
}
