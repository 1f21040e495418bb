/*
 * Splits the "microedition.platform" system property into key/value pairs once, at construction,
 * and keeps them in a StringKeyList. Text before the first "/" goes under deviceName, and text up
 * to the next "/" goes under softwareVersion. The rest is split on ";", with each field stored as
 * name=value. Reading goes through get, size and getKeyAt, which all delegate to the list.
 */
package com.norbelio.platform;

public class PlatformInformation {
	public static final String platformInformationKey_deviceName			= "deviceName";
	public static final String platformInformationKey_softwareVersion		= "softwareVersion";
	
	/**
	 * Read once per instance; analyzePlatform parses only this copy.
	 */
	public final String platformString = System.getProperty("microedition.platform");
	public StringKeyList platformInformationKeyList = new StringKeyList();
	
	public PlatformInformation() {
		analyzePlatform();
	}
	
	private void analyzePlatform() {
		int startIndex = 0;
		int endIndex = 0;
		
		String deviceName = "";
		String softwareVersion = "";
		String parameterName = "";
		String parameterData = "";
		
		////////////////////////////////////////////////
		// part for device name.
		if (startIndex < platformString.length()) {
			deviceName = "";
			
			endIndex = platformString.indexOf("/");
			if (endIndex != -1) {
				deviceName = platformString.substring(startIndex, endIndex);
			} else {
				endIndex = platformString.length();
				deviceName = platformString.substring(startIndex, endIndex);
			}
			
			platformInformationKeyList.add(platformInformationKey_deviceName, deviceName);
			// Skip past the "/". With no slash, endIndex is the length, so startIndex passes the
			// end and the later sections do not run.
			startIndex = endIndex;
			startIndex++;
		}
		
		////////////////////////////////////////////////
		// part for software version.
		if (startIndex < platformString.length()) {
			softwareVersion = "";
			
			// Searches from startIndex so the device-name slash is not found again. Example
			// "DEV/1.0;x=y" has no second slash, so softwareVersion becomes "1.0;x=y".
			endIndex = platformString.indexOf("/", startIndex);
			if (endIndex != -1) {
				softwareVersion = platformString.substring(startIndex, endIndex);
			} else {
				endIndex = platformString.length();
				softwareVersion = platformString.substring(startIndex, endIndex);
			}
			
			platformInformationKeyList.add(platformInformationKey_softwareVersion, softwareVersion);
			startIndex = endIndex;
			startIndex++;
		}
		
		////////////////////////////////////////////////
		// part for other parameter.
		if (startIndex < platformString.length()) {
		
			while (startIndex < platformString.length()) {
				// A missing ";" makes the last field run to the end of the string. Example
				// "DEV/1.0/a=b;c" yields a->b and c->c.
				endIndex = platformString.indexOf(";", startIndex);
				if (endIndex == -1) {
					endIndex = platformString.length();
				}
				
				String field = platformString.substring(startIndex, endIndex);

				int equalSignIndex = field.indexOf("=");
				if (equalSignIndex != -1) {
					parameterName = field.substring(0, equalSignIndex);
					parameterData = field.substring(equalSignIndex+1, field.length());

					platformInformationKeyList.add(parameterName, parameterData);

				} else {
					// A field without "=" is stored with itself as both key and content. An empty
					// field from ";;" is stored under the empty key.
					platformInformationKeyList.add(field, field);
				}
				
				startIndex = endIndex;
				startIndex++;
			}
		}
	}
	
	public String get(String key) {
		return platformInformationKeyList.get(key);
	}
	
	public int size() {
		return platformInformationKeyList.size();
	}
	
	public String getKeyAt(int index) {
		return platformInformationKeyList.getKeyAt(index);
	}
}
