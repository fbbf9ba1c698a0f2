/*
 * Holds shared helpers for choosing an Android MediaCodec encoder: candidate color-format lists, a
 * lookup of the first preferred format a codec reports, a mime-type support check, and a codec
 * listing that works across API levels.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;

class MediaCodecHelper {

    // Standard YUV formats followed by vendor-specific ones
    static final int[] supportedColorFormats = new int[]{
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
		2141391872,
		2141391873,
		2141391874,
		2141391875,
		2141391876,
    };

    static final int[] preferredColorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			2141391872,
			2141391876,
    };

    static final int[] surfaceColorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
    };

    /**
     * The outer loop runs over preferred, so the caller's order sets the priority rather than the
     * codec's own order. For example, preferred {Planar, SemiPlanar} against a codec reporting
     * {SemiPlanar, Planar} returns Planar. Returns null when the two lists share no value.
     */
    static Integer findColorFormat(int[] preferred, MediaCodecInfo.CodecCapabilities capInfo) {
        for (int cf: preferred) {
            for (int c: capInfo.colorFormats) {
                if (c == cf) {
                    return c;
                }
            }
        }
        return null;
    }

    static boolean supportsCodecType(MediaCodecInfo codecInfo, VideoCodecType type) {
        String[] types = codecInfo.getSupportedTypes();
        for (String t: types) {
            if (type.mimeType().equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On Lollipop and later this uses the REGULAR_CODECS list; earlier releases read the legacy
     * static list one index at a time.
     */
    static MediaCodecInfo[] getCodecInfos2() {
        MediaCodecInfo[] codecs;
        if (Compatibility.runningOnLollipopOrHigher()) {
            codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } else {
            codecs = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                try {
                    codecs[i] = MediaCodecList.getCodecInfoAt(i);
                } catch (IllegalArgumentException e) {
                    Trace.e("MediaCodecHelper", "Cannot retrieve decoder codec info " + e);
                }
            }
        }
        return codecs;
    }
}
