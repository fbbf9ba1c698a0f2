/*
 * Holds proxy settings that Java code fills through setters and that the getters marked
 * @CalledByNative expose. Every field starts as an empty string, so a getter returns "" until its
 * setter runs.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ClientSocks5Info {
    private String type = "";
    private String socks5Addr = "";
    private String userName = "";
    private String password = "";
    @CalledByNative
    @Keep
    public String getType() {
        return type;
    }

    /**
     * Stores one of only two values: "nrtc_proxy" becomes "socks10" and any other string becomes
     * "socks5". A null argument throws NullPointerException, since equals is called on it.
     */
    public void setType(String type) {
        if (type.equals("nrtc_proxy")){
            this.type = "socks10";
        } else {
            this.type = "socks5";
        }
    }

    @CalledByNative
    @Keep
    public String getSocks5Addr() {
        return socks5Addr;
    }

    public void setSocks5Addr(String socks5Addr) {
        this.socks5Addr = socks5Addr;
    }

    @CalledByNative
    @Keep
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @CalledByNative
    @Keep
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "ClientSocks5Info{" +
                "type='" + type + '\'' +
                ", socks5Addr='" + socks5Addr + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
