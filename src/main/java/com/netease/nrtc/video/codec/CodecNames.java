/*
 * Maps codec names to integer codec type ids and back, and pairs a type id with an encoder mode in
 * CodecDescriptor. The names "openh264", "ffmpeg", "hw_h264", "i420" and "x264" map to 1, 2, 4, 3
 * and 5. CodecDescriptor equality and hash use both the type and the mode, so two descriptors with
 * the same type but different modes are not equal.
 */
package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.encoder.CodecManager;

public class CodecNames {
    /**
     * An unrecognized name yields -1. A null name throws NullPointerException, because a switch on
     * a String calls hashCode on it.
     */
    public static int codecTypeFromName(String name) {
        int codecType = -1;
        switch (name) {
            case "openh264":
                codecType = 1;
                break;
            case "ffmpeg":
                codecType = 2;
                break;
            case "hw_h264":
                codecType = 4;
                break;
            case "i420":
                codecType = 3;
                break;
            case "x264":
                codecType = 5;
                break;
            default:
                break;
        }
        return codecType;
    }

    /**
     * Reverses codecTypeFromName for ids 1 to 5. Any other id, including the -1 that
     * codecTypeFromName returns for an unknown name, gives "unknown".
     */
    public static String nameFromCodecType(int codecType) {
        String codecName = "unknown";
        switch (codecType) {
            case 1:
                codecName = "openh264";
                break;
            case 2:
                codecName = "ffmpeg";
                break;
            case 4:
                codecName = "hw_h264";
                break;
            case 3:
                codecName = "i420";
                break;
            case 5:
                codecName = "x264";
                break;
            default:
                break;
        }
        return codecName;
    }


    public static class CodecDescriptor {
        private final int codecType;
        private final CodecManager.EncoderMode encoderMode;

        public CodecDescriptor(int codecType, CodecManager.EncoderMode encoderMode) {
            this.codecType = codecType;
            this.encoderMode = encoderMode;
        }

        /**
         * Derives the mode from the type: new CodecDescriptor(4) gets HW_H264_BUF, and every other
         * type gets HW_H264_DISABLE. HW_H264_TEX can only be set through the two-argument
         * constructor.
         */
        public CodecDescriptor(int codecType) {
            this(codecType, modeForCodecType(codecType));
        }

        private static CodecManager.EncoderMode modeForCodecType(int codecType) {
            return codecType != 4 ? CodecManager.EncoderMode.HW_H264_DISABLE : CodecManager.EncoderMode.HW_H264_BUF;
        }

        public int getCodecType() {
            return codecType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                CodecNames.CodecDescriptor that = (CodecNames.CodecDescriptor)o;
                if (this.codecType != that.codecType) {
                    return false;
                } else {
                    return this.encoderMode == that.encoderMode;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = this.codecType;
            // A null mode contributes 0, which matches equals, where two null modes compare equal
            // through ==.
            result = 31 * result + (this.encoderMode != null ? this.encoderMode.hashCode() : 0);
            return result;
        }

        public boolean usesTexture() {
            return this.encoderMode == CodecManager.EncoderMode.HW_H264_TEX;
        }

        /**
         * True for both hardware modes, and false for HW_H264_DISABLE or a null mode.
         */
        public boolean usesTextureOrBuffer() {
            return this.encoderMode == CodecManager.EncoderMode.HW_H264_TEX || this.encoderMode == CodecManager.EncoderMode.HW_H264_BUF;
        }

        public boolean matchesCodecType(int codecType) {
            return this.codecType == codecType;
        }

        public String getCodecName() {
            return nameFromCodecType(this.codecType);
        }
    }
}
