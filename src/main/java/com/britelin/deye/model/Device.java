/*
 * An immutable pair of a serial number and an activation code, set by the constructor and only
 * read through the getters.
 */
package com.britelin.deye.model;

/**
 * A device to activate, as HttpClient.activateDevice sends it.
 */
public class Device {
	private String serialNumber;
	private String activationCode;

	public Device(String serialNumber, String activationCode) {
		this.serialNumber = serialNumber;
		this.activationCode = activationCode;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getActivationCode() {
		return activationCode;
	}
}
