package com.netease.nimlib.sdk.avchat.model;

/**
 * 服务器地址
 */
public class AVChatServerAddresses {
    /**
     * 兼容性配置服务器地址
     */
    public String compatServer;

    /**
     * 创建房间-地址
     */
    public String roomServer;

    /**
     * 功能服务器-地址
     */
    public String functionServer;

    /**
     * 网络检测-地址
     */
    public String netDetectServer;


    /**
     * 音视频统计
     */
    public String statisticsServer;

    /**
     * 音视频事件上报
     */
    public String eventReportServer;

    /**
     * 存储上传token 地址
     */
    public String nosTokenServer;

    /**
     * 存储上传token lbs 地址
     */
    public String nosLbsServer;

    /**
     * 存储上传默认地址
     */
    public String nosDefaultUploadSever;

    /**
     * 重新登陆配置地址
     */
    public String reLoginConfigServer;

}
