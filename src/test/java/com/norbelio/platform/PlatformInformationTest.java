/*
 * Feeds PlatformInformation a sample microedition.platform string and checks the parsed device
 * name, software version, key=value fields and S60 detection.
 */
package com.norbelio.platform;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformInformationTest {
    @Test
    public void parsesNameVersionAndFields() {
        System.setProperty("microedition.platform", "Nokia6630/2.39.15/sw_platform=S60;sw_platform_version=2.8;java");
        PlatformInformation info = new PlatformInformation();
        assertEquals("Nokia6630", info.get(PlatformInformation.platformInformationKey_deviceName));
        assertEquals("2.39.15", info.get(PlatformInformation.platformInformationKey_softwareVersion));
        assertEquals("2.8", PlatformInformation_S60.getSoftwarePlatformVersion(info));
        // The last field has no '=', yet get("java") is expected to return "java".
        assertEquals("java", info.get("java"));
        assertTrue(PlatformInformation_S60.isS60(info));
    }
}
