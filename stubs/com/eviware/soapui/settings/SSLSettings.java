package com.eviware.soapui.settings;

/**
 * Stand-in for the host program's SSL setting keys.
 */
public interface SSLSettings
{
	String KEYSTORE = "SSLSettings@keyStore";
	String KEYSTORE_PASSWORD = "SSLSettings@keyStorePassword";
}
