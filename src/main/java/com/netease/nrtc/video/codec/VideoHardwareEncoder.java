package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.gl.EglBase14;
import com.netease.yunxin.base.annotation.Keep;

import java.util.Map;

/**
 * The MediaCodec encoder the native encoder chose; it reads these settings to configure the codec.
 * A null surfaceColorFormat means buffer input only, a null yuvColorFormat surface input only.
 */
@Keep
public class VideoHardwareEncoder {
    final String codecName;
    final VideoCodecType codecType;
    final Integer surfaceColorFormat;
    final Integer yuvColorFormat;
    final Map<String, String> params;
    final int keyFrameIntervalSec;
    final boolean vendorMode;
    final long nativeVideoEncoder;
    final EglBase14.Context sharedContext;

    VideoHardwareEncoder(String codecName, VideoCodecType codecType, Integer surfaceColorFormat,
                         Integer yuvColorFormat, Map<String, String> params, int keyFrameIntervalSec,
                         boolean vendorMode, long nativeVideoEncoder, EglBase14.Context sharedContext) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.surfaceColorFormat = surfaceColorFormat;
        this.yuvColorFormat = yuvColorFormat;
        this.params = params;
        this.keyFrameIntervalSec = keyFrameIntervalSec;
        this.vendorMode = vendorMode;
        this.nativeVideoEncoder = nativeVideoEncoder;
        this.sharedContext = sharedContext;
    }
}
