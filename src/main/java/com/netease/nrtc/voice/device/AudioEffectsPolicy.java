/*
 * Decides, per audio effect (echo cancellation, noise suppression, gain control), whether the
 * platform's hardware effect and the software algorithm may be used, and stores caller overrides
 * for these choices. All state is static and shared across the process. The setters record user
 * switches and modes, and the canUse methods combine API level, the descriptors from
 * AudioEffect.queryEffects, per-device blacklist keys and flag bits read from ConfigManager. Each
 * canUseSoftware method first evaluates its canUseHardware counterpart, because which flag rule
 * applies depends on that answer. Platform descriptors are cached after the first successful query
 * and reused by later checks.
 */
package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigManager;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Compatibility;

import java.util.UUID;

public class AudioEffectsPolicy {

    /**
     * Implementation UUIDs matched against platform descriptors. A descriptor with both the
     * matching effect type and one of these UUIDs makes the corresponding canUseHardware method
     * return false.
     */
    private static final UUID aecUuid = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
    private static final UUID nsUuid = UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");
    private static final UUID agcUuid = UUID.fromString("aa8130e0-66fc-11e0-bad0-0002a5d5c51b");

    private static final String TAG = "AudioEffectsPolicy";

    /**
     * Result of the first successful AudioEffect.queryEffects call, reused by every later
     * descriptor check; null until then.
     */
    private static AudioEffect.Descriptor[] descriptorCache = null;
    /**
     * User switches that default to true. The isXEnabled getters return them and log only when one
     * has been turned off.
     */
    private static boolean aecEnabled = true;
    private static boolean nsEnabled = true;
    private static boolean agcEnabled = true;
    // Far AGC
    private static boolean farAgcEnabled = false;
    // Far AGC 用户未覆盖
    private static boolean farAgcOverridden = false;
    // AGC mode
    private static int agcMode = -1;
    // Far AGC mode
    private static int farAgcMode = -1;


    /**
     * Controls the state of the build-in HW AEC or SW AEC in Java and overrides the default
     * behavior.
     *
     * @param enable set to true to enable HW/SW AEC and false to disable.
     */
    public static synchronized void setAecEnabled(boolean enable) {
        aecEnabled = enable;
    }

    /**
     * Controls the state of the build-in HW NS or SW NS in Java and overrides the default
     * behavior.
     *
     * @param enable set to true to enable HW/SW NS and false to disable.
     */
    public static synchronized void setNsEnabled(boolean enable) {
        nsEnabled = enable;
    }

    /**
     * Controls the state of the built-in AGC and overrides the default behavior.
     */
    public static synchronized void setAgcEnabled(boolean enable) {
        agcEnabled = enable;
    }

    public static synchronized boolean isAecEnabled() {
        if (!aecEnabled) {
            Trace.d(TAG, "Overriding default behavior; now disable AEC!");
        }
        return aecEnabled;
    }

    public static synchronized void setFarAgcEnabled(boolean enable) {
        // Marks far AGC as user-chosen, so isFarAgcOverridden can tell an explicit false apart
        // from the untouched default of false.
        farAgcOverridden = true;
        farAgcEnabled = enable;
        Trace.i(TAG, "user override far agc  , enable = " + enable);
    }

    public static synchronized void setAgcMode(int mode) {
        // agcMode starts at -1 and only this setter changes it, so it stays -1 until a caller sets
        // a mode; farAgcMode follows the same rule.
        agcMode = mode;
        Trace.i(TAG, "user override agc mode , mode = " + mode);
    }

    public static synchronized void setFarAgcMode(int mode) {
        farAgcMode = mode;
        Trace.i(TAG, "user override far agc mode , mode = " + mode);
    }


    public static synchronized boolean isNsEnabled() {
        if (!nsEnabled) {
            Trace.d(TAG, "Overriding default behavior; now disable NS!");
        }
        return nsEnabled;
    }

    public static synchronized boolean isAgcEnabled() {
        if (!agcEnabled) {
            Trace.d(TAG, "Overriding default behavior; now disable AGC!");
        }
        return agcEnabled;
    }

    synchronized static boolean isFarAgcEnabled() {
        return farAgcEnabled;
    }

    synchronized static boolean isFarAgcOverridden() {
        return farAgcOverridden;
    }

    public static int getAgcMode() {
        return agcMode;
    }

    public static int getFarAgcMode() {
        return farAgcMode;
    }

    // software effect switches
    private static boolean softwareFallback = false;
    /**
     * Set through the setSoftware methods. When one is true, the matching canUseHardware method
     * returns false, and the isSoftware getter logs the override each time it is read.
     */
    private static boolean softwareAec = false;
    private static boolean softwareNs = false;
    private static boolean softwareAgc = false;

    // 是否下发软件回声消除开关
    public static synchronized boolean isSoftwareFallback() {
        return softwareFallback;
    }

    // 下发软件agc算法
    public static synchronized void setSoftwareAgc(boolean softAgc) {
        softwareAgc = softAgc;
    }


    // 下发软件aec算法
    public static synchronized void setSoftwareAec(boolean softAec) {
        softwareAec = softAec;
    }

    // 下发软件ns算法
    public static synchronized void setSoftwareNs(boolean softNs) {
        softwareNs = softNs;
    }

    public static synchronized boolean isSoftwareAec() {
        if (softwareAec) {
            Trace.i(TAG, "Overriding default behavior; now using Software AEC!");
        }
        return softwareAec;
    }

    public static synchronized boolean isSoftwareNs() {
        if (softwareNs) {
            Trace.i(TAG, "Overriding default behavior; now using Software NS!");
        }
        return softwareNs;
    }

    public static synchronized boolean isSoftwareAgc() {
        if (softwareAgc) {
            Trace.i(TAG, "Overriding default behavior; now using Software AGC!");
        }
        return softwareAgc;
    }


    /**
     * 检查HW AEC是否可用，需要满足以下条件:
     * <p>
     * 1. 运行在 API 18+ 之上;
     * <p>
     * 2. 平台提供AEC算法的HW支持;
     */
    public static boolean isHardwareAecSupported() {
        // The API level check runs first, so short-circuit evaluation keeps the
        // JELLY_BEAN_MR2-targeted descriptor query from running on older platforms. This only
        // checks that some effect of the type exists, not which implementation it is.
        return Compatibility.runningOnJellyBeanMR2OrHigher() && isAecEffectSupported();
    }

    /**
     * 检查HW NS是否可用，需要满足以下条件
     * <p>
     * 1. 运行在 API 18+ 之上;
     * <p>
     * 2. 平台提供NS算法的HW支持;
     */
    public static boolean isHardwareNsSupported() {
        return Compatibility.runningOnJellyBeanMR2OrHigher() && isNsEffectSupported();
    }

    /**
     * 检查HW AGC是否可用，需要满足以下条件:
     * <p>
     * 1. 运行在 API 18+ 之上;
     * <p>
     * 2. 平台提供AGC算法的HW支持;
     */
    public static boolean isHardwareAgcSupported() {
        return Compatibility.runningOnJellyBeanMR2OrHigher() && isAgcEffectSupported();
    }


    //---------------------------------------HW方案设备黑名单-----------------------------------


    private static boolean isAecBlacklisted() {
        boolean aecBlackList = false;
        // A missing key leaves the result false. A true value logs the device model and makes
        // canUseHardwareAec return false.
        if (ConfigManager.contains(ConfigKey.AEC_BLACKLIST)) {
            aecBlackList = ConfigManager.getBoolean(ConfigKey.AEC_BLACKLIST, false);
        }
        if (aecBlackList) {
            Trace.e(TAG, Build.MODEL + " is blacklisted for HW AEC usage!");
        }
        return aecBlackList;
    }

    private static boolean isNsBlacklisted() {
        boolean nsBlackList = false;
        // Same rule as the AEC blacklist, read from ConfigKey.NS_BLACKLIST.
        if (ConfigManager.contains(ConfigKey.NS_BLACKLIST)) {
            nsBlackList = ConfigManager.getBoolean(ConfigKey.NS_BLACKLIST, false);
        }
        if (nsBlackList) {
            Trace.e(TAG, Build.MODEL + " is blacklisted for HW NS usage!");
        }
        return nsBlackList;
    }


    private static boolean isAgcBlacklisted() {
        boolean agcBlackList = false;
        // Same rule as the AEC blacklist, read from ConfigKey.AGC_BLACKLIST.
        if (ConfigManager.contains(ConfigKey.AGC_BLACKLIST)) {
            agcBlackList = ConfigManager.getBoolean(ConfigKey.AGC_BLACKLIST, false);
        }
        if (agcBlackList) {
            Trace.e(TAG, Build.MODEL + " is blacklisted for HW AGC usage!");
        }
        return agcBlackList;
    }


    //---------------------------------------HW方案设备黑名单---------------------------------结束


    //---------------------------------------已知实现UUID黑名单-----------------------------------
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasAgcDescriptor() {
        // Unlike hasEffectOfType, this needs both the AGC type and the agcUuid implementation, and
        // a match disables hardware AGC rather than enabling it.
        AudioEffect.Descriptor[] descs = queryDescriptors();
        for (AudioEffect.Descriptor d : descs) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AGC) && d.uuid.equals(agcUuid)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasAecDescriptor() {
        AudioEffect.Descriptor[] descs = queryDescriptors();
        for (AudioEffect.Descriptor d : descs) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AEC) && d.uuid.equals(aecUuid)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasNsDescriptor() {
        AudioEffect.Descriptor[] descs = queryDescriptors();
        for (AudioEffect.Descriptor d : descs) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_NS) && d.uuid.equals(nsUuid)) {
                return true;
            }
        }
        return false;
    }
    //---------------------------------------已知实现UUID黑名单--------------------------------------结束

    //---------------------------------------是否启用HW方案---------------------------------------

    private static boolean isHwAgcConfigOff() {
        // Hardware is off when bit 4 is clear. AGC defaults to 0 when unset, so hardware AGC stays
        // off unless the config sets bit 4, while AEC and NS default to 4 and stay on. Example:
        // flag 6 gives 6 & 4 = 4, so not off; flag 3 gives 3 & 4 = 0, so off.
        int flag = ConfigManager.getInt(ConfigKey.AGC_FLAGS, 0);
        return flag == 0 || (flag & 4) == 0;
    }

    private static boolean isHwAecConfigOff() {
        int flag = ConfigManager.getInt(ConfigKey.AEC_FLAGS, 4);
        return flag == 0 || (flag & 4) == 0;
    }

    private static boolean isHwNsConfigOff() {
        int flag = ConfigManager.getInt(ConfigKey.NS_FLAGS, 4);
        return flag == 0 || (flag & 4) == 0;
    }

    //---------------------------------------是否启用HW方案-------------------------------------结束


    //---------------------------------------是否启动软方案---------------------------------------
    // default flags = 1
    private static boolean isSwAgcFlagOff() {
        // Software rule used while hardware is usable: AGC stays off unless bit 1 is set, and the
        // default of 1 keeps it on.
        int flag = ConfigManager.getInt(ConfigKey.AGC_FLAGS, 1);
        return flag == 0 || (flag & 1) == 0;
    }

    // default flags = 3
    private static boolean isSwAecFlagOff() {
        // AEC accepts bit 1 or bit 2. Flag 2 gives 2 & 3 = 2, so not off. Flag 4 gives 4 & 3 = 0,
        // so software AEC is off while hardware AEC is in use.
        int flag = ConfigManager.getInt(ConfigKey.AEC_FLAGS, 3);
        return flag == 0 || (flag & 3) == 0;
    }

    // default flags = 1
    private static boolean isSwNsFlagOff() {
        int flag = ConfigManager.getInt(ConfigKey.NS_FLAGS, 1);
        return flag == 0 || (flag & 1) == 0;
    }

    private static boolean isSwAgcZeroOff() {
        // Rule used when hardware is not usable: software stays on for any non-zero flag,
        // including the defaults of 5, 7 and 5, and is off only for an explicit 0.
        return ConfigManager.getInt(ConfigKey.AGC_FLAGS, 5) == 0;
    }

    private static boolean isSwAecZeroOff() {
        return ConfigManager.getInt(ConfigKey.AEC_FLAGS, 7) == 0;
    }

    private static boolean isSwNsZeroOff() {
        return ConfigManager.getInt(ConfigKey.NS_FLAGS, 5) == 0;
    }

    //---------------------------------------是否启动软方案-----------------------------------结束

    //---------------------------------------是否适配GainControl---------------------------------

    public static boolean isFarGainControlCompat() {
        // A missing key reads as 0, so compat far gain control is off unless the config holds a
        // non-zero value.
        int far_agc_compat = ConfigManager.getInt(ConfigKey.FAR_GAIN_COMPAT, 0);
        Trace.i(TAG, "Far Gain Control By Compat , Type = " + far_agc_compat);
        return far_agc_compat != 0;
    }


    /**
     * 特殊机型  AGC mode 方案
     */

    public static int getAgcModeCompat() {
        // Returns 2 when the config has no entry. The value is logged and passed through without a
        // range check.
        int agc = ConfigManager.getInt(ConfigKey.AGC_MODE_COMPAT, 2);
        Trace.i(TAG, "Automatic Gain Control Mode By Compat , Mode = " + agc);
        return agc;
    }

    /**
     * 特殊机型 Far AGC mode 方案
     */

    public static int getFarAgcModeCompat() {
        int far_agc = ConfigManager.getInt(ConfigKey.FAR_AGC_MODE_COMPAT, 2);
        Trace.i(TAG, "Automatic Gain Control  Far Mode By Compat , Mode = " + far_agc);
        return far_agc;
    }

    //---------------------------------------是否适配GainControl------------------------------结束

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isAecEffectSupported() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AEC);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isNsEffectSupported() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_NS);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isAgcEffectSupported() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AGC);
    }




    //---------------------------------------总开关-------------------------------------------------

    /**
     * 是否可以使用硬件AEC
     **/
    public static boolean canUseHardwareAec() {
        // All five conditions must hold: platform support, no software override, no blacklist
        // entry, no matching implementation descriptor, and bit 4 present in the config.
        // Evaluation stops at the first false condition, so later checks and their logs may not
        // run.
        boolean canUseHW = isHardwareAecSupported() && !isSoftwareAec() && !isAecBlacklisted() && !hasAecDescriptor() && !isHwAecConfigOff();
        Trace.d(TAG, "canUseHardwareAcousticEchoCanceler: " + canUseHW);
        return canUseHW;
    }

    /**
     * 是否可以使用硬件AGC
     **/
    public static boolean canUseHardwareAgc() {
        boolean canUseHW = isHardwareAgcSupported() && !isSoftwareAgc() && !isAgcBlacklisted() && !hasAgcDescriptor() && !isHwAgcConfigOff();
        Trace.d(TAG, "canUseHardwareAutomaticGainControl: " + canUseHW);
        return canUseHW;
    }

    /**
     * 是否可以使用硬件NS
     **/

    public static boolean canUseHardwareNs() {
        boolean canUseHW = isHardwareNsSupported() && !isSoftwareNs() && !isNsBlacklisted() && !hasNsDescriptor() && !isHwNsConfigOff();
        Trace.d(TAG, "canUseHardwareNoiseSuppressor: " + canUseHW);
        return canUseHW;
    }


    /**
     * 是否可以使用软件AEC
     **/
    static boolean canUseSoftwareAec() {
        // The hardware answer chooses the flag rule. Example with AEC_FLAGS = 4: if hardware AEC
        // is usable, 4 & 3 = 0, so software AEC is off; if it is not usable, 4 is non-zero, so
        // software AEC is on.
        boolean canUseSW = !(canUseHardwareAec() ? isSwAecFlagOff() : isSwAecZeroOff());
        Trace.d(TAG, "canUseSoftwareAcousticEchoCanceler: " + canUseSW);
        return canUseSW;
    }

    /**
     * 是否可以使用软件AGC
     **/
    static boolean canUseSoftwareAgc() {
        // Same scheme for AGC: with hardware usable, bit 1 decides; otherwise only a flag of 0
        // turns software AGC off.
        boolean canUseSW = !(canUseHardwareAgc() ? isSwAgcFlagOff() : isSwAgcZeroOff());
        Trace.d(TAG, "canUseSoftwareAutomaticGainControl: " + canUseSW);
        return canUseSW;
    }

    /**
     * 是否可以使用软件NS
     **/
    static boolean canUseSoftwareNs() {
        boolean canUseSW = !(canUseHardwareNs() ? isSwNsFlagOff() : isSwNsZeroOff());
        Trace.d(TAG, "canUseSoftwareNoiseSuppressor: " + canUseSW);
        return canUseSW;
    }


    private static AudioEffect.Descriptor[] queryDescriptors() {
        // Only a non-null result is cached, so a null from the platform is returned as it is and
        // the query repeats on the next call.
        if (descriptorCache != null) {
            return descriptorCache;
        }
        descriptorCache = AudioEffect.queryEffects();
        return descriptorCache;
    }

    private static boolean hasEffectOfType(UUID type) {
        AudioEffect.Descriptor[] d = queryDescriptors();
        // An empty descriptor list counts as no support, so the method returns false before the
        // loop.
        if (ArrayUtils.isEmpty(d)) {
            return false;
        }
        for (AudioEffect.Descriptor desc : d) {
            if (desc.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

}
