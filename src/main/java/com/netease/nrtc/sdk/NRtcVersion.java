/*
 * Holds the SDK's version code and name plus its build details, with no behavior.
 */
package com.netease.nrtc.sdk;

public class NRtcVersion {
    public int versionCode;
    public String versionName;
    public String buildRevision;
    public String buildDate;
    public String buildType;
    public String buildHost;
    public String serverEnv;
    public String buildBranch;
}
