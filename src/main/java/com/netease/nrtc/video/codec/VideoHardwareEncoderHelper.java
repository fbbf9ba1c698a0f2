/*
 * Selects an Android hardware video encoder and builds a VideoHardwareEncoder for native code.
 * findEncoder first uses an encoder name and formats supplied through config, then honors a config
 * blacklist, and then scans the platform codec list. The scan takes the first encoder that
 * supports the mime type, offers a usable buffer or surface color format, and carries an accepted
 * vendor name prefix. disabledMimeTypes is one static switch shared process-wide; disableH264 and
 * enableH264 change it. computeLevel maps resolution, frame rate and bitrate to an AVC level using
 * the encoderLimits table.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigManager;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Keep
public class VideoHardwareEncoderHelper extends MediaCodecHelper {

    /**
     * Only isH264Enabled reads this set, so hasH264Encoder and createEncoder still find an encoder
     * after disableH264.
     */
    private static Set<String> disabledMimeTypes = new HashSet<String>();

    public static void disableH264() {
        Trace.i("VideoHardwareEncoderHelper", "HW H264 encoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    public static void enableH264() {
        Trace.i("VideoHardwareEncoderHelper", "HW H264 encoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    /**
     * Runs the full lookup on every call, including the config reads and a codec-list scan.
     */
    public static boolean hasH264Encoder() {
        return findEncoder(VideoCodecType.H264) != null;
    }

    public static boolean isH264Enabled() {
        // The disabled check comes first, so while H264 is disabled the && short-circuits and no
        // codec scan runs.
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && hasH264Encoder();
    }

    /**
     * Lists encoder names that start with the listed vendor prefixes, with no mime-type or format
     * check. This prefix set differs from hasVendorPrefix: it adds OMX.MTK.VIDEO and needs
     * ".video" after the vendor part. Returns null only when the codec list itself is null.
     */
    public static List<String> listVendorEncoderNames() {
        MediaCodecInfo[] codecs = getCodecInfos2();
        if (codecs == null) {
            Trace.e("VideoHardwareEncoderHelper", "Cannot retrieve codec info.");
            return null;
        }
        List<String> hwEncoders = new ArrayList<String>();
        for (MediaCodecInfo info: codecs) {
            if (info == null) {
                continue;
            }
            if (!isEncoder(info)) {
                continue;
            }
            if (info.getName().startsWith("OMX.qcom.video")
                    || info.getName().startsWith("OMX.hisi.video")
                    || info.getName().startsWith("OMX.sprd.video")
                    || info.getName().startsWith("OMX.Exynos.video")
                    || info.getName().startsWith("OMX.MTK.VIDEO")) {
                hwEncoders.add(info.getName());
            }
        }
        return hwEncoders;
    }

    @Keep
    public static VideoHardwareEncoder createEncoder(String mimeType,
            boolean preferVendor,
            EglBase14.Context eglContext,
            long nativeVideoEncoder) {
        // Enum valueOf matches constant names, so the argument must be a constant name such as
        // "H264", not a mime string; any other value throws IllegalArgumentException.
        VideoCodecType codecType = VideoCodecType.valueOf(mimeType);
        EncoderInfo info = findEncoder(codecType);
        // For types other than H264 and H265, findEncoder always returns null, so this exit comes
        // before getFrameRate could throw.
        if (info == null) {
            return null;
        }
        VideoHardwareEncoder encoder = new VideoHardwareEncoder(
                info.name,
                codecType,
                info.surfaceFormat,
                info.colorFormat,
                null,
                getFrameRate(codecType),
                preferVendor && isVendorEncoder(info),
                nativeVideoEncoder,
                eglContext);
        return encoder;
    }

    private static EncoderInfo findEncoder(VideoCodecType codecType) {
        // Below KitKat nothing is returned, not even a config override.
        if (!Compatibility.runningOnKitkatOrHigher()) {
            return null;
        }
        // The config override is checked before the blacklist, so a configured encoder name is
        // still used on a blacklisted model.
        EncoderInfo compatEncoder = findCompatEncoder(codecType);
        if (compatEncoder != null) {
            Trace.i("VideoHardwareEncoderHelper", "Found compat encoder " + compatEncoder.toString());
            return compatEncoder;
        }
        if (isBlacklisted(codecType)) {
            Trace.i("VideoHardwareEncoderHelper", "Model: " + Build.MODEL + " has black listed hw encoder.");
            return null;
        }
        MediaCodecInfo[] codecs = getCodecInfos2();
        if (codecs == null) {
            Trace.i("VideoHardwareEncoderHelper", "Cannot retrieve codec info.");
            return null;
        }
        for (MediaCodecInfo info: codecs) {
            if (info == null) {
                continue;
            }
            if (!isEncoder(info)) {
                continue;
            }
            Trace.d("VideoHardwareEncoderHelper", "Found available encoder " + info.getName());
            EncoderInfo encoder = matchEncoder(info, codecType);
            if (encoder != null) {
                Trace.i("VideoHardwareEncoderHelper", "Found target encoder " + encoder.toString());
                return encoder;
            }
        }
        return null;
    }

    /**
     * Only H264 reads config; for other types name stays null and the method returns null. A
     * configured surface format is kept only if it is in surfaceColorFormats, and a color format
     * only if it is in preferredColorFormats; the default -1 matches neither. For example, a name
     * with color format COLOR_FormatYUV420SemiPlanar and surface format -1 gives EncoderInfo(name,
     * SemiPlanar, null).
     */
    private static EncoderInfo findCompatEncoder(VideoCodecType codecType) {
        String name = null;
        int surfaceFormat = -1;
        int colorFormat = -1;
        switch (codecType) {
            case H264:
                name = (String) ConfigManager.get(ConfigKey.HW_H264_ENCODER_NAME);
                colorFormat = ConfigManager.getInt(ConfigKey.HW_H264_COLOR_FORMAT, -1);
                surfaceFormat = ConfigManager.getInt(ConfigKey.HW_H264_SURFACE_FORMAT, -1);
                break;
        }
        if (StringUtils.isNotEmpty(name)) {
            Integer cf = null;
            Integer sf = null;
            if (ArrayUtils.contains(surfaceColorFormats, surfaceFormat)) {
                sf = surfaceFormat;
            }
            if (ArrayUtils.contains(preferredColorFormats, colorFormat)) {
                cf = colorFormat;
            }
            if (cf != null || sf != null) {
                return new EncoderInfo(name, cf, sf, Collections.EMPTY_MAP);
            }
        }
        return null;
    }

    /**
     * H265 and any other type are never blacklisted; H264 defaults to false when the key is
     * absent.
     */
    private static boolean isBlacklisted(VideoCodecType codecType) {
        switch (codecType) {
            case H264:
                return ConfigManager.getBoolean(ConfigKey.HW_H264_BLACKLISTED, false);
            case H265:
                return false;
            default:
                return false;
        }
    }

    private static boolean isEncoder(MediaCodecInfo codecInfo) {
        return codecInfo != null && codecInfo.isEncoder();
    }

    /**
     * Checks run in this order: mime support, then at least one of a buffer color format or the
     * Surface format, then the vendor name prefix.
     */
    private static EncoderInfo matchEncoder(MediaCodecInfo codecInfo, VideoCodecType codecType) {
        if (!supportsCodecType(codecInfo, codecType)) {
            return null;
        }
        Integer colorFormat = findColorFormat(preferredColorFormats, codecInfo.getCapabilitiesForType(codecType.mimeType()));
        Integer surfaceFormat = findColorFormat(surfaceColorFormats, codecInfo.getCapabilitiesForType(codecType.mimeType()));
        if (colorFormat == null && surfaceFormat == null) {
            return null;
        }
        // Encoders whose names lack these prefixes are never picked by the scan; only the config
        // override can name them.
        if (!hasVendorPrefix(codecInfo, codecType)) {
            return null;
        }
        return new EncoderInfo(codecInfo.getName(), colorFormat, surfaceFormat, Collections.EMPTY_MAP);
    }

    private static boolean hasVendorPrefix(MediaCodecInfo codecInfo, VideoCodecType codecType) {
        String name = codecInfo.getName();
        switch (codecType) {
            case H264:
                // H265 accepts a narrower prefix set than H264.
                return name.startsWith("OMX.qcom.") || name.startsWith("OMX.Exynos.") || name.startsWith("OMX.sprd.") || name.startsWith("OMX.hisi.");
            case H265:
                return name.startsWith("OMX.qcom.") || name.startsWith("OMX.hisi.");
            default:
                return false;
        }
    }

    /**
     * Each vendor has its own minimum API level: qcom and hisi need Lollipop, and Exynos needs
     * Marshmallow. sprd never qualifies, even though hasVendorPrefix accepts it for H264.
     */
    private static boolean isVendorEncoder(EncoderInfo info) {
        String name = info.name;
        if (Compatibility.runningOnLollipopOrHigher() && name.startsWith("OMX.qcom.")) {
            return true;
        } else if (Compatibility.runningOnMarshmallowOrHigher() && name.startsWith("OMX.Exynos.")) {
            return true;
        } else if (Compatibility.runningOnLollipopOrHigher()&& name.startsWith("OMX.hisi.")) {
            return true;
        }
        return false;
    }

    /**
     * Either format may be null, but the two shown builders never create one with both null.
     * params is always the empty map from the shown callers.
     */
    static class EncoderInfo {
        final String name;
        final Integer colorFormat;
        final Integer surfaceFormat;
        Map<String, Object> params;

        EncoderInfo(String name, Integer colorFormat, Integer surfaceFormat, Map<String, Object> params) {
            this.name = name;
            this.colorFormat = colorFormat;
            this.params = params;
            this.surfaceFormat = surfaceFormat;
        }

        @Override
        public String toString() {
            // A null format prints as "00" rather than as a hex value.
            String cf = colorFormat == null ? "00" : Integer.toHexString(colorFormat);
            String sf = surfaceFormat == null ? "00" : Integer.toHexString(surfaceFormat);
            String pm = params == null ? "{}" : params.toString();
            return "Name:" + name + ". Color: 0x" + cf + ". Surface: 0X" + sf + ". Params: " + pm;
        }
    }

    private static int getFrameRate(VideoCodecType codecType) {
        switch (codecType) {
            case H264:
                // Low-latency mode lowers the H264 rate from 20 to 5.
                return EngineConfig2.lowLatency ? 5 : 20;
            case H265:
                return 20;
            default:
                throw new IllegalArgumentException("Unsupported VideoCodecType " + codecType);
        }
    }

    /**
     * Scales the bitrate to table units, rounding up: divides by 1250 for High and
     * ConstrainedHigh, by 3000 for High10, and by 1000 otherwise. For example, Baseline at
     * 640x480, 30 fps and 1000000 gives bitrate 1000, 40*30=1200 macroblocks, 36000 per second and
     * a larger side of 40. The first row that fits is {40500, 1620, 113, 10000}, so the method
     * returns 256. Returns 0 when no row fits.
     */
    static int computeLevel(int width, int height, int frameRate, int bitrate, int profile) {
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                bitrate = divideRoundUp(bitrate, 1250);
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                bitrate = divideRoundUp(bitrate, 3000);
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
                bitrate = divideRoundUp(bitrate, 1250);
                break;
            default:
                bitrate = divideRoundUp(bitrate, 1000);
                break;
        }
        int numMacroBlock =
                divideRoundUp(width, 16)
                        * divideRoundUp(height, 16);
        int numMacroBlockPerSec = numMacroBlock * frameRate;
        // Despite its name, this holds the larger side measured in macroblocks, checked against
        // the table's max-side column.
        int minRatio = Math.max(
                divideRoundUp(width, 16),
                divideRoundUp(height, 16));
        // Rows grow in every limit, so the first row that fits is the lowest adequate level.
        for (int[] level: encoderLimits) {
            if (numMacroBlockPerSec <= level[Constants.kEncMbrsPerSec]
                    && numMacroBlock <= level[Constants.kEncMbrs]
                    && minRatio <= level[Constants.kEncMbrMinRatio]
                    && bitrate <= level[Constants.kEncBitrate]) {
                return level[Constants.kEncLevel];
            }
        }
        return 0;
    }

    /**
     * Returns the ceiling of n/d for every sign combination. For example, 481/16 gives 31, -7/-2
     * gives 4, and 7/-2 gives -3.
     */
    private static int divideRoundUp(int n, int d) {
        if (d < 0) {
            if (n < 0) {
                return (n + d + 1) / d;
            } else {
                return n / d;
            }
        } else {
            if (n >= 0) {
                return (n + d - 1) / d;
            } else {
                return n / d;
            }
        }
    }

    /**
     * Columns are read through Constants indexes. The last column holds power-of-two level values,
     * in the style of the CodecProfileLevel AVCLevel flags.
     */
    static int[][] encoderLimits = {
            // Macroblocks/s, macroblocks per frame, max side in macroblocks, bitrate, level
            { 1485, 99, 28, 64, 1 },
            { 1485, 99, 28, 128, 2 },
            { 3000, 396, 56, 192, 4 },
            { 6000, 396, 56, 384, 8 },
            { 11880, 396, 56, 768, 16 },
            { 11880, 396, 56, 2000, 32 },
            { 19800, 792, 79, 4000, 64 },
            { 20250, 1620, 113, 4000, 128 },
            { 40500, 1620, 113, 10000, 256 },
            { 108000, 3600, 169, 14000, 512 },
            { 216000, 5120, 202, 20000, 1024 },
            { 245760, 8192, 256, 20000, 2048 },
            { 245760, 8192, 256, 50000, 4096 },
            { 522240, 8704, 263, 50000, 8192 },
            { 589824, 22080, 420, 135000, 16384 },
            { 983040, 36864, 543, 240000, 32768 },
            { 2073600, 36864, 543, 240000, 65536 },
    };

    /**
     * Column positions within each encoderLimits row.
     */
    private static class Constants {
        static final int kEncLevel = 4;
        static final int kEncBitrate = 3;
        static final int kEncMbrMinRatio = 2;
        static final int kEncMbrsPerSec = 0;
        static final int kEncMbrs = 1;
    }
}
