/*
 * Static factory methods build camera, file and screen video capturers. Each camera method first
 * records front or back camera with NetDetectMonitor and then constructs either a CameraCapturer
 * or a CameraPolicyCapturer. The file and screen methods call their constructors directly and
 * record nothing.
 */
package com.netease.nrtc.sdk.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.monitor.NetDetectMonitor;
import com.netease.nrtc.video.capturer.camera.impl.CameraPolicyCapturer;
import com.netease.nrtc.video.capturer.camera.impl.CameraCapturer;

import java.io.IOException;

public class VideoCapturerFactory {

    /**
     * 创建一个摄像头采集输入源
     *
     * @param useFrontCamera 是否开启前置摄像头
     * @return 摄像头输入源
     */
    @Deprecated
    public static CameraVideoCapturer createCameraCapturer(boolean useFrontCamera) {
        // 上报记录摄像头方向
        NetDetectMonitor.recordCapture(useFrontCamera ? NetDetectMonitor.FRONT_CAMERA
                : NetDetectMonitor.BACK_CAMERA);
        // Uses the two-argument CameraCapturer constructor with false and no explicit camera Type,
        // unlike the Camera1 and Camera2 factories below.
        return new CameraCapturer(useFrontCamera, false);
    }

    /**
     * 创建一个摄像头采集输入源
     *
     * @param useFrontCamera 是否开启前置摄像头
     * @return 摄像头输入源
     */
    public static CameraVideoCapturer createCameraPolicyCapturer(boolean useFrontCamera){
        // 上报记录摄像头方向
        NetDetectMonitor.recordCapture(useFrontCamera ? NetDetectMonitor.FRONT_CAMERA
                : NetDetectMonitor.BACK_CAMERA);
        // CameraPolicyCapturer receives only the facing flag; there is no policy or camera type
        // argument.
        return new CameraPolicyCapturer(useFrontCamera);
    }


    /**
     * 创建一个摄像头采集输入源
     *
     * @param useFrontCamera 是否开启前置摄像头
     * @param policy         是否开启策略，true（使用策略），false（不使用策略）
     * @return 摄像头输入源
     */
    public static CameraVideoCapturer createCamera1Capturer(boolean useFrontCamera,
                                                            boolean policy) {
        // 上报记录摄像头方向
        NetDetectMonitor.recordCapture(useFrontCamera ? NetDetectMonitor.FRONT_CAMERA
                : NetDetectMonitor.BACK_CAMERA);

        // Identical to createCamera2Capturer apart from passing Type.CAMERA1; the policy flag goes
        // to the constructor unchanged.
        return new CameraCapturer(useFrontCamera, IVideoCapturer.Type.CAMERA1, policy);
    }

    /**
     * 创建一个摄像头采集输入源
     *
     * @param useFrontCamera 是否开启前置摄像头
     * @param policy         是否开启策略，true（使用策略），false（不使用策略）
     * @return 摄像头输入源
     */
    public static CameraVideoCapturer createCamera2Capturer(boolean useFrontCamera,
                                                            boolean policy) {
        // 上报记录摄像头方向
        NetDetectMonitor.recordCapture(useFrontCamera ? NetDetectMonitor.FRONT_CAMERA
                : NetDetectMonitor.BACK_CAMERA);

        // Same recording step as the other camera factories, then constructs the capturer with
        // Type.CAMERA2 and the caller's policy flag.
        return new CameraCapturer(useFrontCamera, IVideoCapturer.Type.CAMERA2, policy);
    }

    /**
     * 创建一个视频文件输入源，视频文件的格式可参考 {@link FileVideoCapturer}
     *
     * @param inputFile 输入源文件路径
     * @return 视频文件输入源
     * @throws IOException IO异常
     */
    public static FileVideoCapturer createFileVideoCapturer(String inputFile) throws IOException {
        // Any IOException from the constructor, for example when the file cannot be opened,
        // propagates to the caller.
        return new FileVideoCapturer(inputFile);
    }

    public static ScreenVideoCapturer createScreenVideoCapturer(Intent data, MediaProjection.Callback cb) {
        // Passes the projection Intent and callback straight through to ScreenVideoCapturer, with
        // no validation and no monitor record.
        return new ScreenVideoCapturer(data, cb);
    }

}
