/*
 * Static entry points that build video capturers. The camera variants ask the engine's
 * VideoCapturerFactory for a capturer and wrap the result in CameraCapturerAdapter, so callers see
 * an AVChatCameraCapturer. The screen and file variants construct the SDK's own capturer classes
 * directly.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nimlib.avchat.CameraCapturerAdapter;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;

/**
 * @discussion 创建VideoCapturer的工厂类。
 */
public class AVChatVideoCapturerFactory {

    /**
     * 建议使用 {@link #createCameraPolicyCapturer(boolean)} 方法创建采集器
     */
    @Deprecated
    public static AVChatCameraCapturer createCameraCapturer(boolean useFrontCamera) {
        // Uses the engine's plain camera capturer rather than the policy-based one below.
        return new CameraCapturerAdapter(VideoCapturerFactory.createCameraCapturer(useFrontCamera));
    }

    /**
     * 推荐使用，基于系统Camera接口版本自适应创建CameraCapturer
     * @param useFrontCamera 是否使用前置摄像头
     * @return 基于平台能力最优的实现选择
     */
    public static AVChatCameraCapturer createCameraPolicyCapturer(boolean useFrontCamera) {
        return new CameraCapturerAdapter(VideoCapturerFactory.createCameraPolicyCapturer(useFrontCamera));
    }

    /**
     * 使用系统Camera1接口实现的CameraCapturer
     * @param useFrontCamera 是否使用前置摄像头
     * @return 基于Camera1接口的采集器
     */
    public static AVChatCameraCapturer createCamera1Capturer(boolean useFrontCamera, boolean extendApp) {
        // extendApp goes to the engine unchanged; its effect is decided there, as in the Camera2
        // variant.
        return new CameraCapturerAdapter(VideoCapturerFactory.createCamera1Capturer(useFrontCamera,extendApp));
    }
    /**
     * 使用系统Camera2接口实现的CameraCapturer
     * @param useFrontCamera 是否使用前置摄像头
     * @return 基于Camera2接口的采集器
     */
    public static AVChatCameraCapturer createCamera2Capturer(boolean useFrontCamera, boolean extendApp) {
        return new CameraCapturerAdapter(VideoCapturerFactory.createCamera2Capturer(useFrontCamera,extendApp));
    }

    /**
     * Both arguments are handed to AVChatScreenCapturer as given, with no check made here.
     */
    public static AVChatScreenCapturer createScreenVideoCapturer(Intent mediaProjectionData, MediaProjection.Callback projectionCallback) {
        return new AVChatScreenCapturer(mediaProjectionData, projectionCallback);
    }

    /**
     * 文件视频采集器
     * @param filePath 自定义文件的路径，需要可读
     * @return 从文件中读取视频帧的采集器
     */
    public static AVChatFileVideoCapturer createFileVideoCapturer(String filePath) throws Exception {
        // Any exception from the AVChatFileVideoCapturer constructor propagates to the caller,
        // since nothing is caught here.
        return new AVChatFileVideoCapturer(filePath);
    }
}
