package com.netease.nrtc.video.codec;

import com.netease.yunxin.base.annotation.Keep;

/**
 * The MediaCodec decoder the native decoder chose; it reads these settings to configure the codec.
 * profile is null unless the config names one.
 */
@Keep
public class VideoHardwareDecoder {
    final String codecName;
    final VideoCodecType codecType;
    final int colorFormat;
    final Integer profile;
    final long nativeContext;
    final long nativeObserver;

    VideoHardwareDecoder(String codecName, VideoCodecType codecType, int colorFormat, Integer profile,
                         long nativeContext, long nativeObserver) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.colorFormat = colorFormat;
        this.profile = profile;
        this.nativeContext = nativeContext;
        this.nativeObserver = nativeObserver;
    }
}
