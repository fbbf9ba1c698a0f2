package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatLiveTaskConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

/**
 * 音视频通话服务接口
 */
public interface AVChatService {

    /**
     * 呼叫
     *
     * @param members    对方帐号
     * @param callType   通话类型
     * @param notifyOpt  通知选项
     * @param accessToken token
     */
    AbortableFuture<AVChatDataImpl> call(String members,
                                           AVChatType callType,
                                           AVChatNotifyOption notifyOpt,
                                           String accessToken);

    /**
     * 控制指令
     *
     * @param channelId   通道标识
     * @param controlType 指令
     */
    InvocationFuture<Void> sendControlCommand(long channelId, byte controlType);

    /**
     * 接听
     *
     * @param aVChatData 通话信息
     */
    InvocationFuture<Void> accept(AVChatDataImpl aVChatData, String accessToken);

    /**
     * 停止或离开
     *
     * @param channelId 通道标识
     */
    InvocationFuture<Void> hangUp(long channelId);

    /**
     * 拒绝
     *
     * @param aVChatData 通话信息
     */
    InvocationFuture<Void> reject(AVChatDataImpl aVChatData, String accessToken);

    /**
     * 加入房间
     */
    AbortableFuture<AVChatDataImpl> joinChannelByName(String channelName, boolean record, String extra);

    /**
     * 创建房间
     */
    InvocationFuture<AVChatChannelInfoImpl> createChannelByName(String channelName, boolean record, String extra, List<AVChatLiveTaskConfig> liveConfigs);

    /**
     * 保持呼叫通知，通知在线的IOS设备
     */
    InvocationFuture<AVChatUidList> sendKeepCallingNotifyToIOS(AVChatDataImpl data);

    /**
     * 用户account和uid的映射关系查询
     */
    void queryUserAccountUidMapping(String querys, List<Long> uids);

    /**
     * 上传诊断结果
     */
    void uploadNetDetectResult(String result);
}
