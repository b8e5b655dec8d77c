/*
 * Holds the build version string that TransitDataReceiver logs at startup.
 */
package com.welrozo.services;

public class VersionInfo {
    private String versioninfo="8.92.2.0 - 03 OCTOBER 2020";

    public String getVersioninfo() {
        return versioninfo;
    }

    public void setVersioninfo(String versioninfo) {
        this.versioninfo = versioninfo;
    }

}
