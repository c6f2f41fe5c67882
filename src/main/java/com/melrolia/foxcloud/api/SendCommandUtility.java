package com.melrolia.foxcloud.api;

/**
 * The addresses the API calls go to: the SAS server, to which the "foxcloud" paths are relative,
 * and the OAuth server. The code names no host, so both start from the settings (system
 * properties) foxcloud.sas and foxcloud.oauth; FoxCloudClient.setSASAddress and setOAuthAddress
 * replace them.
 */
public class SendCommandUtility {
	/**
	 * Null when the property is unset. These are static, so a set call changes the address for
	 * every later call in the process.
	 */
	private static String sServerAddress = System.getProperty("foxcloud.sas");
	private static String sOAuthAddress = System.getProperty("foxcloud.oauth");

	public static void setServerAddress(String address) {
		sServerAddress = address;
	}

	public static String getServerAddress() {
		return sServerAddress;
	}

	public static void setOAuthAddress(String address) {
		sOAuthAddress = address;
	}

	public static String getOAuthAddress() {
		return sOAuthAddress;
	}
}
