/*
 * Mutable holder for one live-stream task's settings: task id, push address, layout mode and
 * parameters, server-record flag and main picture account. It is filled through setters, read back
 * through getters, and passed in a list to createRoom.
 */
package com.netease.nimlib.sdk.avchat.model;

/**
 * 创建直播流任务参数
 */
public class AVChatLiveTaskConfig {

    /**
     * 直播流任务id
     */
    private String taskId;

    /**
     * 直播流推流地址
     */
    private String pushUrl;

    /**
     * 布局模式 默认是0
     */
    private int layoutMode = 0;

    /**
     * 布局参数
     */
    private String layoutPara;

    /**
     * 是否服务器录制
     */
    private boolean serverRecord;

    /**
     * 主画面账号
     */
    private String mainPictureAccount;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    /**
     * Returns 0 until setLayoutMode is called. The string fields stay null until set, and
     * serverRecord starts false.
     */
    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * Stores any int as given, with no range check here.
     */
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public String getLayoutPara() {
        return layoutPara;
    }

    public void setLayoutPara(String layoutPara) {
        this.layoutPara = layoutPara;
    }

    public boolean isServerRecord() {
        return serverRecord;
    }

    public void setServerRecord(boolean serverRecord) {
        this.serverRecord = serverRecord;
    }

    public String getMainPictureAccount() {
        return mainPictureAccount;
    }

    public void setMainPictureAccount(String mainPictureAccount) {
        this.mainPictureAccount = mainPictureAccount;
    }

}
