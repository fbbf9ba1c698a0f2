/*
 * Collects the settings the native side reads, each in a field with a default. Java code fills the
 * fields through setters. The getters, each marked @CalledByNative, are the side native code
 * reads. Most setters store their argument as given, but log level, VoIP mode, network type, OS
 * type and audio sample rate are stored as different codes than the caller passed, so a getter can
 * return something other than what its setter received. Only those five setters check their input,
 * and each turns an unrecognized value into a fixed code. toString builds a one-line description
 * of most fields.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.util.List;

@Keep
public class NEMediaEngineConfig {

    /**
     * Default base name for the log file; setLogFileName stores any value it is given, null
     * included.
     */
    private String logFileName = "nrtc_engine";
    /**
     * String fields start as empty strings rather than null, so their getters return non-null
     * values until a setter passes null.
     */
    private String logPath = "";
    private String encryptToken = "";
    private long clientId = 0;
    private long channelId = 0;
    private int encryptType = 0;
    private int clientType = 2;
    /**
     * checkProxy, videoLoopback, audioLoopback and publishFallbackOption have no initializer, so
     * they start as false or 0.
     */
    private boolean checkProxy;
    /**
     * Holds the code produced by setLogLevel, not the caller's value; the default 6 is also what
     * setLogLevel stores for any input it does not recognize.
     */
    private int logLevel = 6;
    private boolean punching = true;
    private int audioParameter = 4;
    private int videoResolution = 0;
    private int videoParameter = 5;
    /**
     * Only 1 or 2 are ever stored here: setVoipMode maps false to 1 and true to 2, so the default
     * matches false.
     */
    private int voipMode = 1;
    private boolean audience = false;
    /**
     * Stores the code returned by NetCodeConverter.toEngineNetType, so it stays 0 unless the
     * caller passes one of 20, 30, 40 or 50.
     */
    private int netType = 0;
    private int ispType = 0;
    /**
     * Only 1 or 6 are stored: setOsType keeps 6 and turns every other input into 1.
     */
    private int osType = 1;
    private int screenResolution = 0;
    private boolean supportAudioRecord = false;
    private boolean supportVideoRecord = false;
    private boolean singleRecordInMeeting = false;
    private int recordType = 0;
    private boolean hostSpeaker = false;
    private boolean meetingMode = false;
    private boolean doubleTunnelKey = true;
    private String proxyIp = "";
    private String turnIp = "";
    private boolean useSocks5Proxy = false;
    /**
     * Starts as a fresh ClientSocks5Info so getSocks5Info is non-null by default; setSocks5Info
     * stores whatever reference it is given, null included.
     */
    private ClientSocks5Info socks5Info = new ClientSocks5Info();
    private boolean supportBypassRtmp = false;
    private boolean supportBypassRtmpRecord = false;
    private String bypassRtmpUrl = "";
    private boolean bypassIsHost = false;
    private int participantMode = 0;
    private String layoutString = "";
    private int appType = 0;
    private int audioJitterBufferType = 2;
    private boolean logCallback = false;
    /**
     * Holds 3 or 8 only; the default 3 is what setAudioSampleRate(true) stores.
     */
    private int audioSampleRate = 3;
    private boolean newQos = true;
    private boolean lowEnergy = false;
    private boolean lowMemory = false;
    /**
     * The stuck thresholds are plain ints passed through unchanged; no setter checks their sign or
     * their relative order.
     */
    private int audioStuck20msThreshold = 80;
    private int audioStuck60msThreshold = 120;
    private int videoStuckThreshold = 400;
    private int avSyncMode = 1;
    private boolean videoLoopback;
    private boolean audioLoopback;

    private int publishFallbackOption;
    /**
     * Starts null. setReproxyAddrs keeps the caller's list reference and getReproxyAddrs returns
     * that same reference, so changes made to the list after the call show through.
     */
    private List<String> reproxyAddrs;

    @CalledByNative
    @Keep
    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    @CalledByNative
    @Keep
    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    @CalledByNative
    @Keep
    public String getEncryptToken() {
        return encryptToken;
    }

    public void setEncryptToken(String encryptToken) {
        this.encryptToken = encryptToken;
    }

    @CalledByNative
    @Keep
    public boolean isCheckProxy() {
        return checkProxy;
    }

    public void setCheckProxy(boolean checkProxy) {
        this.checkProxy = checkProxy;
    }

    @CalledByNative
    @Keep
    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    @CalledByNative
    @Keep
    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    @CalledByNative
    @Keep
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    @CalledByNative
    @Keep
    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    /**
     * Returns the converted code, e.g. 8 after setLogLevel(1), not the level the caller passed.
     */
    @CalledByNative
    @Keep
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Translates the caller's level into another code: 1 becomes 8, 2 and 4 both become 7, 6
     * becomes 5, 7 becomes 4, and anything else (0, 3, 5, negatives) becomes 6. The mapping is not
     * its own inverse, so feeding getLogLevel() back in changes the value: a stored 5 passed in
     * again becomes 6.
     */
    public void setLogLevel(int logLevel) {
        switch (logLevel) {
            case 1:
                this.logLevel = 8;
                break;
            case 2:
            case 4:
                this.logLevel = 7;
                break;
            case 6:
                this.logLevel = 5;
                break;
            case 7:
                this.logLevel = 4;
                break;
            default:
                this.logLevel = 6;
                break;
        }
    }

    @CalledByNative
    @Keep
    public boolean isPunching() {
        return punching;
    }

    public void setPunching(boolean punching) {
        this.punching = punching;
    }

    @CalledByNative
    @Keep
    public int getAudioParameter() {
        return audioParameter;
    }

    public void setAudioParameter(int audioParameter) {
        this.audioParameter = audioParameter;
    }

    @CalledByNative
    @Keep
    public int getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    @CalledByNative
    @Keep
    public int getVideoParameter() {
        return videoParameter;
    }

    public void setVideoParameter(int videoParameter) {
        this.videoParameter = videoParameter;
    }

    @CalledByNative
    @Keep
    public int getVoipMode() {
        return voipMode;
    }

    /**
     * Takes a boolean but stores an int code, so getVoipMode returns 1 or 2 rather than a flag.
     */
    public void setVoipMode(boolean voipMode) {
        this.voipMode = voipMode ? 2 : 1;
    }

    @CalledByNative
    @Keep
    public boolean isAudience() {
        return audience;
    }

    public void setAudience(boolean audience) {
        this.audience = audience;
    }

    /**
     * Returns the converted code, e.g. 2 after setNetType(20); NetCodeConverter.toAppNetType maps
     * 2 back to 20.
     */
    @CalledByNative
    @Keep
    public int getNetType() {
        return netType;
    }

    /**
     * Converts through NetCodeConverter: setNetType(30) stores 12, while setNetType(12) stores 0
     * because the converter only maps the app-side codes.
     */
    public void setNetType(int netType) {
        this.netType = NetCodeConverter.toEngineNetType(netType);
    }

    @CalledByNative
    @Keep
    public int getIspType() {
        return ispType;
    }

    public void setIspType(int ispType) {
        this.ispType = ispType;
    }

    @CalledByNative
    @Keep
    public int getOsType() {
        return osType;
    }

    /**
     * Example: setOsType(6) stores 6; setOsType(2) or setOsType(0) stores 1.
     */
    public void setOsType(int osType) {
        if (osType != 6) {
            this.osType = 1;
        } else {
            this.osType = 6;
        }
    }

    @CalledByNative
    @Keep
    public int getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(int screenResolution) {
        this.screenResolution = screenResolution;
    }

    @CalledByNative
    @Keep
    public boolean isSupportAudioRecord() {
        return supportAudioRecord;
    }

    public void setSupportAudioRecord(boolean supportAudioRecord) {
        this.supportAudioRecord = supportAudioRecord;
    }

    @CalledByNative
    @Keep
    public boolean isSupportVideoRecord() {
        return supportVideoRecord;
    }

    public void setSupportVideoRecord(boolean supportVideoRecord) {
        this.supportVideoRecord = supportVideoRecord;
    }

    @CalledByNative
    @Keep
    public boolean isSingleRecordInMeeting() {
        return singleRecordInMeeting;
    }

    @CalledByNative
    @Keep
    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    @CalledByNative
    @Keep
    public boolean isHostSpeaker() {
        return hostSpeaker;
    }

    public void setHostSpeaker(boolean hostSpeaker) {
        this.hostSpeaker = hostSpeaker;
    }

    @CalledByNative
    @Keep
    public boolean isMeetingMode() {
        return meetingMode;
    }

    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }

    @CalledByNative
    @Keep
    public boolean isDoubleTunnelKey() {
        return doubleTunnelKey;
    }

    public void setDoubleTunnelKey(boolean doubleTunnelKey) {
        this.doubleTunnelKey = doubleTunnelKey;
    }

    @CalledByNative
    @Keep
    public String getProxyIp() {
        return proxyIp;
    }

    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    @CalledByNative
    @Keep
    public String getTurnIp() {
        return turnIp;
    }

    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    @CalledByNative
    @Keep
    public boolean isUseSocks5Proxy() {
        return useSocks5Proxy;
    }

    public void setUseSocks5Proxy(boolean useSocks5Proxy) {
        this.useSocks5Proxy = useSocks5Proxy;
    }

    /**
     * Returns the held reference itself, not a copy.
     */
    @CalledByNative
    @Keep
    public ClientSocks5Info getSocks5Info() {
        return socks5Info;
    }

    public void setSocks5Info(ClientSocks5Info socks5Info) {
        this.socks5Info = socks5Info;
    }

    @CalledByNative
    @Keep
    public boolean isSupportBypassRtmp() {
        return supportBypassRtmp;
    }

    public void setSupportBypassRtmp(boolean supportBypassRtmp) {
        this.supportBypassRtmp = supportBypassRtmp;
    }

    @CalledByNative
    @Keep
    public boolean isSupportBypassRtmpRecord() {
        return supportBypassRtmpRecord;
    }

    public void setSupportBypassRtmpRecord(boolean supportBypassRtmpRecord) {
        this.supportBypassRtmpRecord = supportBypassRtmpRecord;
    }

    @CalledByNative
    @Keep
    public String getBypassRtmpUrl() {
        return bypassRtmpUrl;
    }

    public void setBypassRtmpUrl(String bypassRtmpUrl) {
        this.bypassRtmpUrl = bypassRtmpUrl;
    }

    @CalledByNative
    @Keep
    public boolean isBypassIsHost() {
        return bypassIsHost;
    }

    public void setBypassIsHost(boolean bypassIsHost) {
        this.bypassIsHost = bypassIsHost;
    }

    @CalledByNative
    @Keep
    public int getParticipantMode() {
        return participantMode;
    }

    public void setParticipantMode(int participantMode) {
        this.participantMode = participantMode;
    }

    @CalledByNative
    @Keep
    public String getLayoutString() {
        return layoutString;
    }

    public void setLayoutString(String layoutString) {
        this.layoutString = layoutString;
    }

    @CalledByNative
    @Keep
    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    @CalledByNative
    @Keep
    public int getAudioJitterBufferType() {
        return audioJitterBufferType;
    }

    public void setAudioJitterBufferType(int audioJitterBufferType) {
        this.audioJitterBufferType = audioJitterBufferType;
    }

    @CalledByNative
    @Keep
    public boolean isLogCallback() {
        return logCallback;
    }

    public void setLogCallback(boolean logCallback) {
        this.logCallback = logCallback;
    }

    @CalledByNative
    @Keep
    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    /**
     * The boolean picks between two codes: true stores 3 (the default) and false stores 8.
     */
    public void setAudioSampleRate(boolean lowFidelity) {
        this.audioSampleRate = lowFidelity ? 3 : 8;
    }

    @CalledByNative
    @Keep
    public boolean isNewQos() {
        return newQos;
    }

    public void setNewQos(boolean newQos) {
        this.newQos = newQos;
    }

    @CalledByNative
    @Keep
    public boolean isLowMemory() {
        return lowMemory;
    }

    public void setLowMemory(boolean lowMemory) {
        this.lowMemory = lowMemory;
    }

    @CalledByNative
    @Keep
    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public void setLowEnergy(boolean lowEnergy) {
        this.lowEnergy = lowEnergy;
    }

    @CalledByNative
    @Keep
    public int getAudioStuck20msThreshold() {
        return audioStuck20msThreshold;
    }

    public void setAudioStuck20msThreshold(int audioStuck20msThreshold) {
        this.audioStuck20msThreshold = audioStuck20msThreshold;
    }

    @CalledByNative
    @Keep
    public int getAudioStuck60msThreshold() {
        return audioStuck60msThreshold;
    }

    public void setAudioStuck60msThreshold(int audioStuck60msThreshold) {
        this.audioStuck60msThreshold = audioStuck60msThreshold;
    }

    @CalledByNative
    @Keep
    public int getVideoStuckThreshold() {
        return videoStuckThreshold;
    }

    public void setVideoStuckThreshold(int videoStuckThreshold) {
        this.videoStuckThreshold = videoStuckThreshold;
    }

    @CalledByNative
    @Keep
    public int getAvSyncMode() {
        return avSyncMode;
    }

    public void setAvSyncMode(int avSyncMode) {
        this.avSyncMode = avSyncMode;
    }

    @CalledByNative
    @Keep
    public boolean isVideoLoopback() {
        return videoLoopback;
    }

    public void setVideoLoopback(boolean videoLoopback) {
        this.videoLoopback = videoLoopback;
    }

    @CalledByNative
    @Keep
    public boolean isAudioLoopback() {
        return audioLoopback;
    }

    public void setAudioLoopback(boolean audioLoopback) {
        this.audioLoopback = audioLoopback;
    }

    @CalledByNative
    @Keep
    public int getPublishFallbackOption() {
        return publishFallbackOption;
    }

    public void setPublishFallbackOption(int publishFallbackOption) {
        this.publishFallbackOption = publishFallbackOption;
    }

    @CalledByNative
    @Keep
    public List<String> getReproxyAddrs() {
        return reproxyAddrs;
    }

    public void setReproxyAddrs(List<String> reproxyAddrs) {
        this.reproxyAddrs = reproxyAddrs;
    }

    @Override
    public String toString() {
        // Fields are concatenated by hand, so a field added to the class appears here only when a
        // line is added for it.
        return "NEMediaEngineConfig{"
                + "logFileName='" + logFileName + '\''
                + ", logPath='" + logPath + '\''
                + ", encryptToken='" + encryptToken + '\''
                + ", clientId=" + clientId
                + ", channelId=" + channelId
                + ", encryptType=" + encryptType
                + ", clientType=" + clientType
                + ", checkProxy=" + checkProxy
                + ", logLevel=" + logLevel
                + ", punching=" + punching
                + ", audioParameter=" + audioParameter
                + ", videoResolution=" + videoResolution
                + ", videoParameter=" + videoParameter
                + ", voipMode=" + voipMode
                + ", isAudience=" + audience
                + ", netType=" + netType
                + ", ispType=" + ispType
                + ", osType=" + osType
                + ", screenResolution=" + screenResolution
                + ", supportAudioRecord=" + supportAudioRecord
                + ", supportVideoRecord=" + supportVideoRecord
                + ", singleRecordInMeeting=" + singleRecordInMeeting
                + ", recordType=" + recordType
                + ", isHostSpeaker=" + hostSpeaker
                + ", meetingMode=" + meetingMode
                + ", doubleTunnelKey=" + doubleTunnelKey
                + ", proxyIp='" + proxyIp + '\''
                + ", turnIp='" + turnIp + '\''
                + ", useSocks5Proxy=" + useSocks5Proxy
                + ", socks5Info=" + socks5Info
                + ", supportBypassRtmp=" + supportBypassRtmp
                + ", supportBypassRtmpRecord=" + supportBypassRtmpRecord
                + ", bypassRtmpUrl='" + bypassRtmpUrl + '\''
                + ", bypassIsHost=" + bypassIsHost
                + ", participantMode=" + participantMode
                + ", layoutString='" + layoutString + '\''
                + ", appType=" + appType
                + ", audioJitterBufferType=" + audioJitterBufferType
                + ", logCallback=" + logCallback
                + ", audioSampleRate=" + audioSampleRate
                + ", isNewQos=" + newQos
                + ", isLowMemory=" + lowMemory
                + ", isLowEnergy=" + lowEnergy
                + ", audioStuck20msThreshold=" + audioStuck20msThreshold
                + ", audioStuck60msThreshold=" + audioStuck60msThreshold
                + ", videoStuckThreshold=" + videoStuckThreshold
                + ", isVideoLoopback=" + videoLoopback
                + ", isAudioLoopback=" + audioLoopback
                + '}';
    }
}
