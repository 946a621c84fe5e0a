package com.telrinia.sdk.eztoken;

import android.os.Parcel;
import android.os.Parcelable;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.OtpConfig;

import java.io.Serializable;

/**
 * <p>
 * An account holding the service details and the token device
 * (the token keys) of one registered service.
 *
 */

public class EzAccount implements Parcelable, Serializable, Comparable<EzAccount> {
	
	/**
	 * A fixed UID keeps stored serialized accounts readable after the class changes.
	 */
	private static final long serialVersionUID = -8477303303612347921L;

	// Service name
	private String serviceName;

	// Service GID specific to the service name
	private String serviceGID;
	
	// Account serial number
	private String accountSN;
	
	// User id
	private String uID;
	
	// OTP suite string
	private String suiteString;
	
	// When was this object created - used for sorting
	private long timeCreated;
	
	private boolean isEventBased;
	
	// SDK version
	private String version;
	
	// Token device 
	private byte[] accountDevice;
	
	// Token device length
	private int byteLength;
	
	/**
	 * The read order must match writeToParcel field by field; any reordering breaks unparcelling.
	 */
	EzAccount(Parcel in) {
		version = in.readString();
		serviceName = in.readString();
		serviceGID = in.readString();
		accountSN = in.readString();
		uID = in.readString();
		suiteString = in.readString();
		timeCreated = in.readLong();
		// The flag travels as the text "true" or "false"; any other text reads back as false.
		isEventBased = Boolean.valueOf(in.readString());
		byteLength = in.readInt();
		// The length is written before the bytes so the array can be sized before readByteArray
		// fills it.
		accountDevice = new byte[byteLength];
		in.readByteArray(accountDevice);
	}
	
	public static final Parcelable.Creator<EzAccount> CREATOR
	= new Parcelable.Creator<EzAccount>() {
		public EzAccount createFromParcel(Parcel in) {
			return new EzAccount(in);
		}

		public EzAccount[] newArray(int size) {
			return new EzAccount[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The version written is always the constant, not the version field, so a parcelled
		// account always reads back with this value.
		out.writeString("1.5.9.13");
		out.writeString(serviceName);
		out.writeString(serviceGID);
		out.writeString(accountSN);
		out.writeString(uID);
		out.writeString(suiteString);
		out.writeLong(timeCreated);
		out.writeString(String.valueOf(isEventBased));
		// Throws NullPointerException if no token device was set, since the constructor leaves it
		// null.
		out.writeInt(accountDevice.length);
		out.writeByteArray(accountDevice);		
	}
	
	protected EzAccount(String accountSn) {
		this.accountSN = accountSn;
		this.timeCreated = System.currentTimeMillis();
		this.version = "1.5.9.13";
		this.suiteString = null;
		this.uID = null;
		this.serviceName = null;
		this.serviceGID = null;
		// A length of -1 marks that no token device has been set yet.
		this.byteLength = -1;
		this.accountDevice = null;
		this.isEventBased = false;
	}
	
	protected void setTimeCreated(long timeCreated) {
		this.timeCreated = timeCreated;
	}
	
	protected void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	protected void setServiceGID(String serviceGID) {
		this.serviceGID = serviceGID;
	}

	/**
	 * The array is stored as given, so later changes by the caller show through this account.
	 */
	protected void setAccountTokenDevice(byte[] accountDevice) {
		this.accountDevice = accountDevice;
		this.byteLength = accountDevice.length;
	}

	protected void setSuiteString(String otpSuiteString) {
		this.suiteString = otpSuiteString;
	}
	
	protected String getSuiteString() {
		return suiteString;
	}
		
	/**
	 * Returns the Service name added to this account
	 * @return service name
	 */	
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Returns the Service GID added to this account
	 * @return service GID
	 */
	public String getServiceGID() {
		return serviceGID;
	}
	
	/**
	 * Returns the SDK account serial number.
	 * @return the accountSN used internally.
	 */	
	public String getAccountSerialNumber() {
		return accountSN;
	}
	
	/**
	 * Returns the Token device 
	 * @return tokenDevice
	 */	
	protected byte[] getAccountTokenDevice() {
		return accountDevice;
	}
	
	public String getUID() {
		return uID;
	}
	
	protected void setUID(String uID) {
		this.uID = uID;
	}
	
	/**
	 * Returns if the service has ability to generate event based OTPs
	 * @return true if event based OTP is supported
	 */
	public boolean isEventBased() {
		// Without a suite string the account counts as time based, and the stored flag is left
		// unchanged.
		if(suiteString == null || suiteString.length() == 0 ) {
			return false;
		}
		isEventBased = false;
		try {
			// A suite the parser rejects leaves the flag false.
			isEventBased = OtpConfig.parseAlgo(suiteString).equals("HOTP");
		} catch (ConfigException e1) {
			e1.printStackTrace();
		}
		return isEventBased;
	}

	@Override
	public int compareTo(EzAccount another) {
		// Accounts sort oldest first by creation time; equal times compare as equal.
		if(this.timeCreated == another.timeCreated)
			return 0;
		else if(this.timeCreated > another.timeCreated)
			return 1;
		else
			return -1;
	}	
}
