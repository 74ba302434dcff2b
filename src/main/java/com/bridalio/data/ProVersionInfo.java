/*
 * Plain bean that is filled through its setters and read through its getters. No field is checked
 * or derived, so any value the caller never sets stays 0 or null.
 */
package com.bridalio.data;

/**
 * The pro-version order as the sales server reports it: dates, how and what was bought, the
 * number of activated devices and the customer type (3 = this device only).
 */
public class ProVersionInfo {
	/**
	 * Stored as given; nothing here compares it to a limit or counts devices itself.
	 */
	private int activeDevice;
	private int customerType;
	/**
	 * The dates stay the text the caller passed in; they are never parsed here, so any format is
	 * kept as is.
	 */
	private String expiredDate;
	private String purchaseDate;
	private String purchaseInfo;
	private String purchaseMethod;

	public int getActiveDevice() {
		return activeDevice;
	}

	public int getCustomerType() {
		return customerType;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public String getPurchaseDate() {
		return purchaseDate;
	}

	public String getPurchaseInfo() {
		return purchaseInfo;
	}

	public String getPurchaseMethod() {
		return purchaseMethod;
	}

	public void setActiveDevice(int activeDevice) {
		this.activeDevice = activeDevice;
	}

	public void setCustomerType(int customerType) {
		this.customerType = customerType;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public void setPurchaseInfo(String purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
	}

	public void setPurchaseMethod(String purchaseMethod) {
		this.purchaseMethod = purchaseMethod;
	}
}
