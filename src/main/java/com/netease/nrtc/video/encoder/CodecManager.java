package com.netease.nrtc.video.encoder;

import android.content.Context;

import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.codec.CodecNames.CodecDescriptor;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;

/**
 * Chooses the encoder and decoder for a negotiated codec type. Codec types: 1 openh264, 2 ffmpeg
 * (decoder), 3 i420 (raw), 4 hw_h264, 5 x264. The same descriptor instance comes back for the same
 * choice, so callers may compare by reference. Hardware is used while it is switched on and the
 * device has a usable H264 codec; a failing hardware codec switches it off for the process.
 */
public class CodecManager {

    public enum EncoderMode {
        HW_H264_DISABLE,
        HW_H264_BUF,
        HW_H264_TEX
    }

    private static final CodecDescriptor OPENH264 = new CodecDescriptor(1);
    private static final CodecDescriptor FFMPEG = new CodecDescriptor(2);
    private static final CodecDescriptor I420 = new CodecDescriptor(3);
    private static final CodecDescriptor HW_H264_BUF = new CodecDescriptor(4, EncoderMode.HW_H264_BUF);
    private static final CodecDescriptor HW_H264_TEX = new CodecDescriptor(4, EncoderMode.HW_H264_TEX);
    private static final CodecDescriptor X264 = new CodecDescriptor(5);

    private static volatile boolean hardwareAccelerated = true;
    private static volatile boolean hardwareEncoderEnabled = true;
    private static volatile boolean hwDecodeEnabled = true;
    private static volatile boolean textureDecodeEnabled = false;

    /**
     * Encoder for one send profile. Raw i420 stays raw; otherwise the High profile gets the
     * hardware H264 encoder when allowed, and everything else software H264 (openh264 when asked
     * for by type 1, x264 otherwise).
     */
    public static CodecDescriptor selectCodec(Context context, int codecType, int width, int height,
                                              SenderManager.SendProfile profile, boolean highProfile) {
        if (codecType == 3) {
            return I420;
        }
        if (profile == SenderManager.SendProfile.High && hardwareAccelerated && hardwareEncoderEnabled
                && (codecType == 4 || codecType == 5) && VideoHardwareEncoderHelper.isH264Enabled()) {
            return HW_H264_BUF;
        }
        return codecType == 1 ? OPENH264 : X264;
    }

    /**
     * Decoder for a remote stream: raw i420 stays raw, H264 goes to the hardware decoder when
     * allowed (to a texture when texture decoding is on) and to ffmpeg otherwise.
     */
    public static CodecDescriptor selectCodec(int codecType, int width, int height) {
        if (codecType == 3) {
            return I420;
        }
        if (hwDecodeEnabled && VideoHardwareDecoderHelper.isH264DecodingEnabled()) {
            return textureDecodeEnabled ? HW_H264_TEX : HW_H264_BUF;
        }
        return FFMPEG;
    }

    public static boolean isHardwareCodec(int codecType) {
        return codecType == 4;
    }

    public static boolean isHardwareType(int codecType) {
        return isHardwareCodec(codecType);
    }

    public static void setHardwareAccelerated(boolean enabled) {
        hardwareAccelerated = enabled;
    }

    public static void setHardwareEncoderEnabled(boolean enabled) {
        hardwareEncoderEnabled = enabled;
    }

    public static void setHwDecodeEnabled(boolean enabled) {
        hwDecodeEnabled = enabled;
    }

    public static void setTextureDecodeEnabled(boolean enabled) {
        textureDecodeEnabled = enabled;
    }

    /**
     * Bit 0: hardware acceleration allowed; bit 1: hardware encoder allowed.
     */
    public static int getCodecFlags() {
        return (hardwareAccelerated ? 1 : 0) | (hardwareEncoderEnabled ? 2 : 0);
    }

    /**
     * 1 up to 176x144, 2 up to 320x240, 3 up to 640x480, 4 up to 1280x720, 5 above.
     */
    public static int getResolutionLevel(int width, int height) {
        int area = width * height;
        if (area <= 176 * 144) {
            return 1;
        } else if (area <= 320 * 240) {
            return 2;
        } else if (area <= 640 * 480) {
            return 3;
        } else if (area <= 1280 * 720) {
            return 4;
        }
        return 5;
    }

    /**
     * The codec types this side can encode, one bit per type (bit n for type n); the hardware
     * type only when withHardware is set and a hardware encoder is usable.
     */
    public static long getVideoParameter(boolean withHardware) {
        long types = (1L << 1) | (1L << 3) | (1L << 5);
        if (withHardware && hardwareAccelerated && hardwareEncoderEnabled && VideoHardwareEncoderHelper.isH264Enabled()) {
            types |= 1L << 4;
        }
        return types;
    }

    /**
     * The highest resolution level this side sends: 720p when only software encoders are in use,
     * above that with a hardware encoder.
     */
    public static long getVideoResolution(boolean withHardware) {
        return (getVideoParameter(withHardware) & (1L << 4)) != 0 ? 5 : 4;
    }
}
