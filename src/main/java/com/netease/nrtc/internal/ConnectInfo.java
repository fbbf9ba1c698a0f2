/*
 * Carries the parameters of a connection with the other side. The static create method, marked
 * @CalledByNative, passes all ten values unchanged to the full constructor. Java code can then
 * change most values through setters and read some back. clientId, voipMode and otherOsType have
 * no setter. Those three and otherScreenResolution have no getter, so outside the class they only
 * show up in toString.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ConnectInfo {
    private long clientId;
    private long voipMode;
    private long videoResolution;
    private long videoParameter;
    private long audioParameter;
    private long myProtocolVersion;
    private long otherProtocolVersion;
    private int otherNetType;
    private int otherScreenResolution;
    private int otherOsType;

    /**
     * Assigns each argument to the field of the same name. create passes its arguments in this
     * same order. Since seven parameters are long and three are int, reordering one list without
     * the other would swap values without a compile error.
     */
    public ConnectInfo(long clientId, long voipMode, long videoResolution, long videoParameter, long audioParameter, long myProtocolVersion, long otherProtocolVersion, int otherNetType, int otherScreenResolution, int otherOsType) {
        this.clientId = clientId;
        this.voipMode = voipMode;
        this.videoResolution = videoResolution;
        this.videoParameter = videoParameter;
        this.audioParameter = audioParameter;
        this.myProtocolVersion = myProtocolVersion;
        this.otherProtocolVersion = otherProtocolVersion;
        this.otherNetType = otherNetType;
        this.otherScreenResolution = otherScreenResolution;
        this.otherOsType = otherOsType;
    }

    /**
     * Leaves every numeric field at zero until the setters run.
     */
    public ConnectInfo(){
    }

    public void setVideoResolution(long videoResolution) {
        this.videoResolution = videoResolution;
    }

    public void setVideoParameter(long videoParameter){
        this.videoParameter = videoParameter;
    }
    public void setAudioParameter(long audioParameter){
        this.audioParameter = audioParameter;
    }
    public void setMyProtocolVersion(long myProtocolVersion){
        this.myProtocolVersion = myProtocolVersion;
    }

    public void setOtherProtocolVersion(long otherProtocolVersion){
        this.otherProtocolVersion = otherProtocolVersion;
    }

    public void setOtherNetType(int otherNetType) {
        this.otherNetType = otherNetType;
    }

    public void setOtherScreenResolution(int otherScreenResolution)
    {
        this.otherScreenResolution = otherScreenResolution;
    }


    public long getVideoResolution(){
        return videoResolution;
    }

    public long getVideoParameter() {
        return videoParameter;
    }

    public long getAudioParameter() {
        return audioParameter;
    }

    public long getMyProtocolVersion() {
        return myProtocolVersion;
    }

    public long getOtherProtocolVersion() {
        return otherProtocolVersion;
    }

    public int getOtherNetType() { return otherNetType; }

    @CalledByNative
    @Keep
    public static ConnectInfo create(long clientId, long voipMode, long videoResolution, long videoParameter,
                                     long audioParameter, long myProtocolVersion, long otherProtocolVersion,
                                     int otherNetType, int otherScreenResolution, int otherOsType) {
        return new ConnectInfo(clientId, voipMode, videoResolution, videoParameter, audioParameter,
                myProtocolVersion, otherProtocolVersion, otherNetType, otherScreenResolution, otherOsType);
    }

    /**
     * Prints all ten fields, including the ones that have no getter.
     */
    @Override
    public String toString() {
        return "ConnectInfo{" +
                "clientId=" + clientId +
                ", voipMode=" + voipMode +
                ", videoResolution=" + videoResolution +
                ", videoParameter=" + videoParameter +
                ", audioParameter=" + audioParameter +
                ", myProtocolVersion=" + myProtocolVersion +
                ", otherProtocolVersion=" + otherProtocolVersion +
                ", otherNetType=" + otherNetType +
                ", otherScreenResolution=" + otherScreenResolution +
                ", otherOsType=" + otherOsType +
                '}';
    }
}
