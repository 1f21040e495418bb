/*
 * Static helpers that read S60-related keys from a PlatformInformation. Each returns false or null
 * when given null, and each lookup returns null when its key was not parsed.
 */
package com.norbelio.platform;

public class PlatformInformation_S60 {
	public static final String platformInformationKey_softwarePlatform		= "sw_platform";
	public static final String platformInformationKey_softwarePlatformVersion= "sw_platform_version";
	public static final String platformInformationKey_javaBulidVersion		= "java_build_version";
	
	private static final String softwarePlatform_s60 = "S60";
	
	public static final boolean isS60(PlatformInformation platformInformation) {
		boolean output = false;
		
		// state error.
		if (platformInformation == null) {
			return output;
		}
		
		String softwarePlatform = platformInformation.get(platformInformationKey_softwarePlatform);
		if (softwarePlatform == null) {
			return output;
		}
		
		// Both sides are lowercased, so "s60" and "S60" both count as S60.
		if (softwarePlatform.toLowerCase().equals(softwarePlatform_s60.toLowerCase())) {
			output = true;
			
		} else {
			output = false;
		}
		
		return output;
	}
	
	public static final String getSoftwarePlatformVersion(PlatformInformation platformInformation) {
		String output = null;
		
		// state error.
		if (platformInformation == null) {
			return output;
		}
		
		output = platformInformation.get(platformInformationKey_softwarePlatformVersion);
		
		return output;
	}
	
	public static final String getJavaBulidVersion(PlatformInformation platformInformation) {
		String output = null;
		
		// state error.
		if (platformInformation == null) {
			return output;
		}
		
		output = platformInformation.get(platformInformationKey_javaBulidVersion);
		
		return output;
	}
	
	/**
	 * Holds no state; every member is static.
	 */
	public PlatformInformation_S60() {
		
	}
}
