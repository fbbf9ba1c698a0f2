package com.netease.nrtc.engine.rawapi;

/**
 * A plain holder filled by RtcPrivatizationConfig. Any field may be null when its key is absent
 * from server.conf or the JSON could not be parsed.
 */
public class RtcServerAddresses {
    // channel server
    public String channelServer;
    // network detect server
    public String netDetectServer;
    // kibana server
    public String statisticsServer;
    // func server
    public String functionServer;
    // room server
    public String roomServer;
    // compat server
    public String compatServer;

    // nos lbs server address
    public String nosLbsServer;

    // nos default upload server
    public String nosDefaultUploadSever;

    // nos token server address
    public String nosTokenServer;

    // relogin config server address
    public String reLoginConfigServer;

    // nrtc event report url
    public String eventReportServer;

    @Override
    public String toString() {
        // Null fields print as 'null' in quotes, the same as the literal string "null".
        return "RtcServerAddresses{" +
                "channelServer='" + channelServer + '\'' +
                ", netDetectServer='" + netDetectServer + '\'' +
                ", statisticsServer='" + statisticsServer + '\'' +
                ", functionServer='" + functionServer + '\'' +
                ", roomServer='" + roomServer + '\'' +
                ", compatServer='" + compatServer + '\'' +
                ", nosLbsServer='" + nosLbsServer + '\'' +
                ", nosDefaultUploadSever='" + nosDefaultUploadSever + '\'' +
                ", nosTokenServer='" + nosTokenServer + '\'' +
                ", reLoginConfigServer='" + reLoginConfigServer + '\'' +
                ", eventReportServer='" + eventReportServer + '\'' +
                '}';
    }
}
