package com.netease.nimlib.sdk.avsignalling;

import com.netease.nimlib.apt.annotation.NIMService;
import com.netease.nimlib.service.ServiceInterface;

/**
 * 音视频信令服务
 */
@ServiceInterface
@NIMService("音视频信令服务")
public interface SignallingService {
}
