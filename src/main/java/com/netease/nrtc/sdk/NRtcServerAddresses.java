package com.netease.nrtc.sdk;

/**
 * Servers of a private deployment; a null field keeps the default.
 */
public class NRtcServerAddresses {
    public String channelServer;
    public String netDetectServer;
    public String statisticsServer;
    public String functionServer;
    public String roomServer;
    public String compatServer;
    public String nosLbsServer;
    public String nosDefaultUploadSever;
    public String nosTokenServer;
    public String reLoginConfigServer;
    public String eventReportServer;
}
