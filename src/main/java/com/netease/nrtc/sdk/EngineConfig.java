/*
 * Holds immutable engine settings (OS type, low-energy flag, server addresses) that can only be
 * built through the nested Builder.
 */
package com.netease.nrtc.sdk;

/**
 * NRTC引擎配置，包括低功耗模式、操作系统类型以及服务器地址
 */

public class EngineConfig {

    // 操作系统类型
    private int osType;

    // 是否开启低功耗模式
    private boolean lowEnergy;

    // 服务器地址
    private NRtcServerAddresses serverAddresses;

    /**
     * Private, so an instance comes only from Builder.build.
     */
    private EngineConfig() {

    }

    public int getOsType() {
        return osType;
    }

    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public NRtcServerAddresses getServerAddresses() {
        return serverAddresses;
    }

    public static class Builder {
        /**
         * Defaults used when a setter is not called: osType 1, low energy off, server addresses
         * null.
         */
        private int osType = 1;
        private boolean lowEnergy = false;
        private NRtcServerAddresses serverAddresses;

        public Builder osType(int osType) {
            this.osType = osType;
            return this;
        }

        public Builder lowEnergy(boolean lowEnergy) {
            this.lowEnergy = lowEnergy;
            return this;
        }

        public Builder serverAddresses(NRtcServerAddresses serverAddresses) {
            this.serverAddresses = serverAddresses;
            return this;
        }

        /**
         * Copies the builder's current values into a new instance on every call, so later setter
         * calls on the same builder do not change configs already built.
         */
        public EngineConfig build() {
            EngineConfig config = new EngineConfig();
            config.osType = this.osType;
            config.lowEnergy = this.lowEnergy;
            config.serverAddresses = this.serverAddresses;

            return config;
        }

    }
}
