/*
 * Picks a hardware video decoder for a codec type and wraps it in a VideoHardwareDecoder for a
 * native caller. createDecoder calls findDecoder, which needs KitKat or higher. It first tries a
 * decoder named in ConfigManager, then checks a per-model blacklist, then scans the system codec
 * list. A scanned codec must support the MIME type, offer a color format from
 * supportedColorFormats and come from an allowed vendor. The static disabledMimeTypes set is
 * changed by the enable and disable methods and read only by isH264DecodingEnabled.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigManager;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 获取机器硬解码支持的各种信息。
 */
@Keep
public class VideoHardwareDecoderHelper extends MediaCodecHelper {
    /**
     * 已关闭硬解的MIME类型
     */
    private static Set<String> disabledMimeTypes = new HashSet<>();

    /**
     * Adding the MIME type again changes nothing, since it is kept in a set, and the matching
     * enable call removes it in one step.
     */
    public static void disableH264Decoding() {
        Trace.i("VideoHardwareDecoderHelper", "HW H264 decoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    public static void enableH264Decoding() {
        Trace.i("VideoHardwareDecoderHelper", "HW H264 decoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    public static boolean hasH264Decoder() {
        // Passes forceSurface false, so a configured decoder counts only if its color format is
        // also in supportedColorFormats.
        return (findDecoder(VideoCodecType.H264, false) != null);
    }

    /**
     * Both checks must pass: H264 must not be disabled, and a decoder must be found by a full
     * findDecoder lookup.
     */
    public static boolean isH264DecodingEnabled() {
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && hasH264Decoder();
    }

    @Keep
    public static VideoHardwareDecoder createDecoder(String type, boolean forceSurface, long nativeContext, long nativeObserver) {
        // Enum valueOf throws for a string that matches no constant name, so type must be an exact
        // constant such as "H264".
        VideoCodecType codecType = VideoCodecType.valueOf(type);
        final DecoderConfig config = findDecoder(codecType, forceSurface);
        // The caller gets null when no hardware decoder fits, and no decoder object is built.
        if (config == null) {
            return null;
        }
        return new VideoHardwareDecoder(config.name, codecType, config.colorFormat, config.profile, nativeContext, nativeObserver);
    }

    /**
     * 列出厂商的硬解码器名称
     */
    public static List<String> listVendorDecoderNames() {
        MediaCodecInfo[] codecInfos = getCodecInfos2();
        // A missing codec list returns null, not an empty list, so callers must handle both.
        if (codecInfos == null) {
            Trace.i("VideoHardwareDecoderHelper", "Cannot retrieve codec info.");
            return null;
        }

        List<String> names = new ArrayList<>();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo == null) {
                continue;
            }
            if (isEncoderInfo(codecInfo)) {
                continue;
            }
            // The prefixes are case-sensitive, so MTK matches only the uppercase "OMX.MTK.VIDEO"
            // form. This list differs from the one in isVendorAllowed.
            if (codecInfo.getName().startsWith("OMX.qcom.video") ||
                codecInfo.getName().startsWith("OMX.hisi.video") ||
                codecInfo.getName().startsWith("OMX.sprd.video") ||
                codecInfo.getName().startsWith("OMX.Exynos.video") || codecInfo.getName().startsWith("OMX.MTK.VIDEO")) {
                names.add(codecInfo.getName());
            }
        }
        return names;
    }

    /**
     * 获取硬解码器
     *
     * @param codecType    解码器类型
     * @param forceSurface 是否需要使用surface
     *
     * @return DecoderConfig
     */
    private static DecoderConfig findDecoder(VideoCodecType codecType, boolean forceSurface) {
        // Below KitKat, every lookup returns null, so hardware decoding is never offered.
        if (!Compatibility.runningOnKitkatOrHigher()) {
            return null;
        }
        // 首先查找配置指定的解码器
        DecoderConfig config = findCompatDecoder(codecType, forceSurface);
        // A configured decoder wins before the blacklist and vendor checks run, so it is used even
        // on a blacklisted model.
        if (config != null) {
            Trace.i("VideoHardwareDecoderHelper", "Found compat decoder " + config.name + ". Color: 0x" + Integer.toHexString(config.colorFormat) + ". Surface: " + forceSurface);
            return config;
        }

        // 检查是否在黑名单中
        if (isBlacklisted(codecType)) {
            Trace.i("VideoHardwareDecoderHelper", "Model: " + Build.MODEL + " has black listed hw decoder.");
            return null;
        }

        // 然后查找系统能够提供的兼容解码器
        MediaCodecInfo[] codecInfos = getCodecInfos2();
        if (codecInfos == null) {
            Trace.i("VideoHardwareDecoderHelper", "Cannot retrieve codec info.");
            return null;
        }
        // Codecs are tried in list order, and the first one that passes findSupportedDecoder is
        // returned.
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo == null) {
                continue;
            }
            if (isEncoderInfo(codecInfo)) {
                continue;
            }

            // 检查解码能力
            config = findSupportedDecoder(codecInfo, codecType);
            if (config != null) {
                Trace.i("VideoHardwareDecoderHelper", "Found target decoder " + config.name + ". Color: 0x" + Integer.toHexString(config.colorFormat));
                return config;
            }
        }
        return null;
    }

    /**
     * 查找配置指定的兼容解码器。
     *
     * @param codecType    解码器类型
     * @param forceSurface 是否需要使用surface
     *
     * @return DecoderConfig
     */
    private static DecoderConfig findCompatDecoder(VideoCodecType codecType, boolean forceSurface) {
        String hardwareDecoder = null;
        // -1 means no configured color format. For H265 and other types, profile stays null.
        int colorFormat = -1;
        Integer profile = null;
        switch (codecType) {
        case H264:
            hardwareDecoder = (String) ConfigManager.get(ConfigKey.DECODER_NAME_H264);
            colorFormat = ConfigManager.getInt(ConfigKey.DECODER_COLOR_FORMAT_H264, -1);
            profile = (Integer) ConfigManager.get(ConfigKey.DECODER_PROFILE_H264);
            break;
        case H265:
            hardwareDecoder = (String) ConfigManager.get(ConfigKey.DECODER_NAME_H265);
            colorFormat = ConfigManager.getInt(ConfigKey.DECODER_COLOR_FORMAT_H265, -1);
            break;
        default:
            break;
        }
        // With a surface, the color format is not checked, so -1 can pass through. Without a
        // surface, the configured format must appear in supportedColorFormats.
        if (forceSurface) {
            if (StringUtils.isNotEmpty(hardwareDecoder)) {
                return new DecoderConfig(hardwareDecoder, colorFormat, profile);
            }
        } else {
            if (StringUtils.isNotEmpty(hardwareDecoder) && ArrayUtils.contains(supportedColorFormats, colorFormat)) {
                return new DecoderConfig(hardwareDecoder, colorFormat, profile);
            }
        }
        return null;
    }

    /**
     * Only H264 can be blacklisted, through a config flag that defaults to false. H265 and other
     * types are never blacklisted.
     */
    private static boolean isBlacklisted(VideoCodecType codecType) {
        switch (codecType) {
        case H264:
            return ConfigManager.getBoolean(ConfigKey.DECODER_BLACKLIST_H264, false);
        case H265:
            return false;
        }
        return false;
    }

    private static boolean isEncoderInfo(MediaCodecInfo codecInfo) {
        return codecInfo != null && codecInfo.isEncoder();
    }

    // 获取编解码信息
    private static DecoderConfig findSupportedDecoder(MediaCodecInfo codecInfo, VideoCodecType codecType) {
        // The checks run from cheapest to most involved: MIME support, then color format, then
        // vendor name.
        if (!supportsCodecType(codecInfo, codecType)) {
            return null;
        }
        Integer colorFormat = null;
        // Any exception from querying capabilities is logged and leaves colorFormat null, so the
        // codec is skipped and not fatal.
        try {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(codecType.mimeType());
            colorFormat = findColorFormat(MediaCodecHelper.supportedColorFormats, capabilities);
        } catch (Exception e) {
            Trace.w("VideoHardwareDecoderHelper", "isSupportedCodec failed:" + e);
        }
        if (colorFormat == null) {
            return null;
        }
        if (!isVendorAllowed(codecInfo, codecType)) {
            return null;
        }
        // Scanned decoders carry no profile. Only a configured H264 decoder sets one.
        return new DecoderConfig(codecInfo.getName(), colorFormat, null);
    }

    /**
     * 只允许特定厂商的解码器
     */
    private static boolean isVendorAllowed(MediaCodecInfo codecInfo, VideoCodecType codecType) {
        final String name = codecInfo.getName();
        switch (codecType) {
        case H264:
            // H264 accepts four vendor prefixes and H265 two. Any other codec type is rejected.
            return name.startsWith("OMX.qcom.")
                || name.startsWith("OMX.Exynos.")
                || name.startsWith("OMX.sprd.")
                || name.startsWith("OMX.hisi.");
        case H265:
            return name.startsWith("OMX.qcom.")
                || name.startsWith("OMX.hisi.");
        default:
            return false;
        }
    }

    /**
     * Holds the chosen decoder name, color format and optional profile, which createDecoder passes
     * to VideoHardwareDecoder.
     */
    static class DecoderConfig {
        final String name;
        final int colorFormat;
        final Integer profile;

        DecoderConfig(String name, int colorFormat, Integer profile) {
            this.name = name;
            this.colorFormat = colorFormat;
            this.profile = profile;
        }
    }
}
