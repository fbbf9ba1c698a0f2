/*
 * Holds engine settings that can only be built through the nested Builder. Callers chain osType,
 * lowEnergy and optional server addresses on the builder, then call build, which copies the three
 * fields into a new object that exposes only getters.
 */
package com.netease.nimlib.sdk.avchat.model;

/*
 * 音视频引擎配置
 */
public class AVChatEngineConfig {

    /**
     * 系统类型
     */
    private int osType;
    /**
     * 是否低功耗模式
     */
    private boolean lowEnergy;
    /**
     * 自定义服务器地址
     */
    private AVChatServerAddresses serverAddresses;

    /**
     * Private so that instances come only from Builder.build, and the built object has no setters.
     */
    private AVChatEngineConfig() {
    }

    public int getOsType() {
        return osType;
    }

    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public AVChatServerAddresses getServerAddresses() {
        return serverAddresses;
    }

    public static class Builder {
        /**
         * 默认系统类型
         */
        private int osType = 1;
        /**
         * 默认关闭低功耗模式
         */
        private boolean lowEnergy = false;
        /**
         * 自定义服务器地址
         */
        private AVChatServerAddresses serverAddresses;

        public Builder osType(int osType) {
            this.osType = osType;
            return this;
        }

        public Builder lowEnergy(boolean lowEnergy) {
            this.lowEnergy = lowEnergy;
            return this;
        }

        /**
         * 自定义服务器地址,不需要就不用设置
         */
        public Builder serverAddresses(AVChatServerAddresses serverAddresses) {
            // If this is never called, the field stays null and build passes that null through.
            this.serverAddresses = serverAddresses;
            return this;
        }

        /**
         * Each call creates a fresh config, so later builder changes leave earlier configs
         * unchanged, though serverAddresses is shared by reference.
         */
        public AVChatEngineConfig build() {
            AVChatEngineConfig config = new AVChatEngineConfig();
            config.osType = this.osType;
            config.lowEnergy = this.lowEnergy;
            config.serverAddresses = this.serverAddresses;
            return config;
        }
    }
}
