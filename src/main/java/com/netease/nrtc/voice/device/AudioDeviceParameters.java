/*
 * Works out the audio device settings the native engine needs and hands them over once for each
 * instance. Static state, guarded by the class lock, holds default sample rates set by the app and
 * stereo flags. The constructor runs initAudioParameters to fill the instance fields from those
 * defaults, system properties, AudioTrack/AudioRecord minimum sizes and ConfigManager keys, then
 * passes them with the core handle to nativeCacheAudioParameters. The other private query methods
 * each answer one setting, such as effect support, gain modes, audio source or suppression levels,
 * from AudioEffectsPolicy, AudioModeInfo or ConfigManager, with a fixed default when no config key
 * is present.
 */
package com.netease.nrtc.voice.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigManager;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.DeviceLevelUtil;
import com.netease.nrtc.voice.device.mode.AudioModeInfo;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;

@Keep
public class AudioDeviceParameters {

    private static final String TAG = "AudioDeviceParameters";

    /**
     * Every sample rate chosen in this class is checked against this list; a rate outside it is
     * rejected by the setters or replaced by the default in the getters.
     */
    private static final int[] SUPPORTED_SAMPLE_RATES = new int[] {
            8000, 16000, 32000, 44100, 48000
    };

    /**
     * Fallback rates, used when the system rate is unavailable or unsupported; shared by all
     * instances and read under the class lock.
     */
    private static int defaultInputSampleRate = 16000;
    private static int defaultOutputSampleRate = 16000;

    /**
     * Set only by the setters; once true, the sample rate getters return the default directly
     * instead of querying the system, except on an emulator.
     */
    private static boolean inputSampleRateOverridden = false;
    private static boolean outputSampleRateOverridden = false;
    private static boolean outputStereoEnabled = false;
    private static boolean inputStereoEnabled = false;

    private static boolean openSlesBlacklisted = false;
    private static boolean openSlesBlacklistChecked = false;

    /**
     * An unsupported rate such as 22050 is logged and ignored, leaving both the previous default
     * and the override flag unchanged; a supported rate like 48000 becomes the default and marks
     * it as overridden.
     */
    public static synchronized void setDefaultInputSampleRate(int sampleRateHz) {
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, sampleRateHz)) {
            Log.e(TAG, "set default input sample rate error:(sample rate unsupported!!)");
            return;
        }
        inputSampleRateOverridden = true;
        defaultInputSampleRate = sampleRateHz;
    }

    private static synchronized boolean isDefaultInputSampleRateOverridden() {
        return inputSampleRateOverridden;
    }

    public static synchronized int getDefaultInputSampleRate() {
        return defaultInputSampleRate;
    }

    public static synchronized void setDefaultOutputSampleRate(int sampleRateHz) {
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, sampleRateHz)) {
            Log.e(TAG, "set default output sample rate error:(sample rate unsupported!!)");
            return;
        }
        outputSampleRateOverridden = true;
        defaultOutputSampleRate = sampleRateHz;
    }

    private static synchronized boolean isDefaultOutputSampleRateOverridden() {
        return outputSampleRateOverridden;
    }

    public static synchronized int getDefaultOutputSampleRate() {
        return defaultOutputSampleRate;
    }

    private static boolean isAudioLowLatencyUsageBlocked() {
        return ConfigManager.getBoolean(ConfigKey.OPENSL_ES_BLACKLISTED, false);
    }

    private static synchronized boolean isOutputStereoEnabled() {
        return outputStereoEnabled;
    }

    /**
     * Input is stereo either through the static flag or when INPUT_CHANNEL_MODE is 2; the config
     * default of 1 keeps it mono.
     */
    private static synchronized boolean isInputStereoEnabled() {
        return inputStereoEnabled
                || ConfigManager.get(ConfigKey.INPUT_CHANNEL_MODE, Integer.valueOf(1)).intValue() == 2;
    }

    private final Context context;
    private final AudioManager audioManager;

    private int sampleRateOutput;

    private int sampleRateInput;

    private boolean lowLatencyOutput;

    private boolean lowLatencyInput;

    private boolean proAudio;

    private int channelsOutput;

    private int channelsInput;

    private int bufferSizeOutput;

    private int bufferSizeInput;

    private boolean openSlesEnabled;

    private int aecMode;

    private int channelMode;

    @Keep
    public AudioDeviceParameters(long hrtcCoreHandle) {
        Trace.i(TAG, "ctor");
        context = EngineConfig2.appContext;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Fields must be filled before the native call below, which would otherwise receive zero
        // and false for every setting.
        initAudioParameters();
        nativeCacheAudioParameters(sampleRateOutput, sampleRateInput, channelsOutput, channelsInput,
                lowLatencyOutput, lowLatencyInput, proAudio, bufferSizeOutput, bufferSizeInput,
                openSlesEnabled, aecMode, channelMode, hrtcCoreHandle);
        Trace.i(TAG, toString());
    }

    private boolean isOpenSlesBlacklisted() {
        // Uses the static cached result when openSlesBlacklistChecked is set; otherwise it reads
        // OPENSL_ES_BLACKLISTED from ConfigManager, default false, on every call.
        final boolean blacklisted = openSlesBlacklistChecked ? openSlesBlacklisted : isAudioLowLatencyUsageBlocked();
        if (blacklisted) {
            Trace.e(TAG, Build.MODEL + " is blacklisted for OpenSL ES usage!");
        }
        return blacklisted;
    }

    private void initAudioParameters() {
        // Channel counts and sample rates come first because the buffer-size helpers below take
        // them as arguments.
        channelsOutput = isOutputStereoEnabled() ? 2 : 1;
        channelsInput = isInputStereoEnabled() ? 2 : 1;
        sampleRateOutput = getOutputSampleRate();
        sampleRateInput = getInputSampleRate();
        lowLatencyOutput = hasLowLatencyOutput();
        lowLatencyInput = hasLowLatencyInput();
        proAudio = hasProAudio();
        // The low-latency path uses the system frames-per-buffer value; otherwise the size is the
        // platform minimum converted from bytes to frames.
        bufferSizeOutput = lowLatencyOutput
                ? getOutputFramesPerBuffer()
                : getOutputBufferSize(sampleRateOutput, channelsOutput);
        bufferSizeInput = lowLatencyInput
                ? getInputFramesPerBuffer()
                : getInputBufferSize(sampleRateInput, channelsInput);
        // OpenSL ES is used unless the device is blacklisted for it.
        openSlesEnabled = !isOpenSlesBlacklisted();
        aecMode = getAecModeConfig();
        channelMode = getChannelModeConfig();
    }


    private boolean hasLowLatencyOutput() {
        return AudioDeviceInfo2.hasLowLatencyOutput(context);
    }

    private boolean hasLowLatencyInput() {
        return AudioDeviceInfo2.hasLowLatencyInput(context);
    }

    @SuppressLint("InlinedApi")
    private boolean hasProAudio() {
        return AudioDeviceInfo2.hasProAudio(context);
    }

    // get system audio sample rate
    private int getOutputSampleRate() {
        // The emulator check comes before the override, so on an emulator the result is 8000 even
        // after setDefaultOutputSampleRate.
        if (Compatibility.runningOnEmulator()) {
            Trace.i(TAG, "Running emulator, overriding output sample rate to 8 kHz.");
            return 8000;
        }
        if (isDefaultOutputSampleRateOverridden()) {
            Trace.d(TAG, "Default output sample rate is overridden to "
                    + getDefaultOutputSampleRate() + " Hz");
            return getDefaultOutputSampleRate();
        }
        int sampleRateHz;
        // On API 17 and up the system output rate is used; older releases use the default. A
        // device that reports 96000 fails the check below and gets the default, 16000 unless it
        // was overridden.
        if (Compatibility.runningOnJellyBeanMR1OrHigher()) {
            sampleRateHz = getNativeOutputSampleRate();
        } else {
            sampleRateHz = getDefaultOutputSampleRate();
        }
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, sampleRateHz)) {
            Trace.e(TAG, "Output sample rate is " + sampleRateHz + " Hz, Unsupported!!!");
            sampleRateHz = getDefaultOutputSampleRate();
        }
        Trace.d(TAG, "Output sample rate is set to " + sampleRateHz + " Hz");
        return sampleRateHz;
    }

    private int getInputSampleRate() {
        if (Compatibility.runningOnEmulator()) {
            Trace.i(TAG, "Running emulator, overriding input sample rate to 8 kHz.");
            return 8000;
        }
        if (isDefaultInputSampleRateOverridden()) {
            Trace.d(TAG, "Default input sample rate is overridden to "
                    + getDefaultInputSampleRate() + " Hz");
            return getDefaultInputSampleRate();
        }

        int sampleRateHz;
        if (Compatibility.runningOnJellyBeanMR1OrHigher()) {
            // Input also reads the system output sample rate property, so on API 17 and up input
            // and output start from the same native rate.
            sampleRateHz = getNativeOutputSampleRate();
        } else {
            sampleRateHz = getDefaultInputSampleRate();
        }
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, sampleRateHz)) {
            Trace.e(TAG, "Input sample rate is " + sampleRateHz + " Hz, Unsupported!!!");
            sampleRateHz = getDefaultInputSampleRate();
        }
        Trace.d(TAG, "Input sample rate is set to " + sampleRateHz + " Hz");
        return sampleRateHz;
    }

    @TargetApi(17)
    private int getNativeOutputSampleRate() {
        String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // A missing property yields the output default; a present value is parsed as a decimal
        // integer.
        return (sampleRateString == null) ? getDefaultOutputSampleRate() : Integer.parseInt(sampleRateString);
    }

    @TargetApi(17)
    private int getOutputFramesPerBuffer() {
        // The assertion requires the low-latency path. Below API 17, or when the property is
        // missing, 256 frames is returned.
        Checker.assertTrue(hasLowLatencyOutput());
        if (!Compatibility.runningOnJellyBeanMR1OrHigher()) {
            return 256;
        }
        String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        return framesPerBuffer == null ? 256 : Integer.parseInt(framesPerBuffer);
    }

    private int getOutputBufferSize(int sr, int nbChannels) {
        return computeMinOutputBufferSize(sr, nbChannels);
    }

    private static int computeMinOutputBufferSize(int sampleRate, int channelCount) {
        // The byte count from getMinBufferSize is divided by channelCount * 2 to give frames; for
        // example, 3840 bytes in stereo becomes 3840 / 4 = 960.
        int channelConfig = (channelCount == 1) ? (4) : (12);
        return AudioTrack.getMinBufferSize(sampleRate, channelConfig, 2) /
                (channelCount * 2);
    }

    private int getInputFramesPerBuffer() {
        Checker.assertTrue(hasLowLatencyInput());
        // Input reuses the output frames-per-buffer value; no separate input property is read.
        return getOutputFramesPerBuffer();
    }

    private int getInputBufferSize(int sr, int nbChannels) {
        return computeMinInputBufferSize(sr, nbChannels);
    }

    private static int computeMinInputBufferSize(int sampleRate, int channelCount) {
        // Uses the same bytes-to-frames division as the output case, with AudioRecord's minimum.
        int channelConfig = (channelCount == 1) ? (16) : (12);
        return AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, 2) / (channelCount * 2);
    }

    @Keep
    private boolean isSoftwareAutomaticGainControlSupported() {
        // Each effect check needs the effect switched on in AudioEffectsPolicy and also the
        // matching software or hardware path allowed.
        return AudioEffectsPolicy.isAgcEnabled() && AudioEffectsPolicy.canUseSoftwareAgc();
    }

    @Keep
    private boolean isSoftwareAcousticEchoCancelerSupported() {
        return AudioEffectsPolicy.isAecEnabled() && AudioEffectsPolicy.canUseSoftwareAec();
    }

    @Keep
    private boolean isSoftwareNoiseSuppressorSupported() {
        return AudioEffectsPolicy.isNsEnabled() && AudioEffectsPolicy.canUseSoftwareNs();
    }

    @Keep
    private boolean isHardwareAutomaticGainControlSupported() {
        return AudioEffectsPolicy.isAgcEnabled() && AudioEffectsPolicy.canUseHardwareAgc();
    }

    @Keep
    private boolean isHardwareAcousticEchoCancelerSupported() {
        return AudioEffectsPolicy.isAecEnabled() && AudioEffectsPolicy.canUseHardwareAec();
    }

    @Keep
    private boolean isHardwareNoiseSuppressorSupported() {
        return AudioEffectsPolicy.isNsEnabled() && AudioEffectsPolicy.canUseHardwareNs();
    }

    @Keep
    private boolean isFarAutomaticGainControlSupported() {
        // An explicit far-end AGC setting takes priority; otherwise the compatibility answer from
        // AudioEffectsPolicy is returned.
        if (AudioEffectsPolicy.isFarAgcOverridden()) {
            return AudioEffectsPolicy.isFarAgcEnabled();
        } else {
            return AudioEffectsPolicy.isFarGainControlCompat();
        }
    }

    @Keep
    private int automaticGainControlMode() {
        int mode = AudioEffectsPolicy.getAgcMode();
        // A mode of -1 is replaced by the compatibility mode; any other value is returned as is.
        if (mode == -1) {
            mode = AudioEffectsPolicy.getAgcModeCompat();
        }
        return mode;
    }
    @Keep
    private int automaticGainControlFarMode() {
        int mode = AudioEffectsPolicy.getFarAgcMode();
        if (mode == -1) {
            mode = AudioEffectsPolicy.getFarAgcModeCompat();
        }
        return mode;
    }

    @Keep
    private int recordAudioSource(boolean playbackEnabled) {
        return AudioModeInfo.getAudioSource();
    }

    @Keep
    private int playoutStreamType() {
        return AudioModeInfo.getStreamType();
    }

    @Keep
    private boolean isHowlingSuppressSupported() {
        return AudioEffectsPolicy.isSoftwareFallback();
    }

    @Keep
    private boolean isAecSupported() {
        // The fallback mask starts at 2, drops to 1 for audioProfile 256 or a device level below
        // 2, and is set back to 2 when audioScenario is 1; AEC_SUPPORT_FLAGS replaces it when
        // configured. Only bit 2 decides the result, so with profile 256, scenario 0 and no config
        // the mask is 1 and the result is false, while scenario 1 gives 2 and true.
        int defaultValue = 2;
        if (EngineConfig2.audioProfile == 256 || DeviceLevelUtil.getDeviceLevel() < 2) {
            defaultValue = 1;
        }
        int currentValue = defaultValue;
        if (EngineConfig2.audioScenario == 1) {
            currentValue = 2;
        }
        int mask = ConfigManager.getInt(ConfigKey.AEC_SUPPORT_FLAGS, currentValue);
        return (mask & 2) != 0;
    }

    @Keep
    private int aecSuppressionLevel() {
        // The absent-key branch and the getInt default agree, so this getter and the ones below
        // return their fixed default when nothing is configured.
        if (ConfigManager.contains(ConfigKey.AEC_SUPPRESSION_LEVEL))
            return ConfigManager.getInt(ConfigKey.AEC_SUPPRESSION_LEVEL, 2);
        return 2;
    }

    @Keep
    private int nsLevel() {
        if (ConfigManager.contains(ConfigKey.NS_LEVEL))
            return ConfigManager.getInt(ConfigKey.NS_LEVEL, 2);
        return 2;
    }

    @Keep
    private float aecNonlinearLevel() {
        if (ConfigManager.contains(ConfigKey.AEC_NONLINEAR_LEVEL))
            return ConfigManager.getFloat(ConfigKey.AEC_NONLINEAR_LEVEL, 2.0f);
        return 2.0f;
    }

    @Keep
    private float apmFixGain1() {
        if (ConfigManager.contains(ConfigKey.APM_FIX_GAIN_1))
            return ConfigManager.getFloat(ConfigKey.APM_FIX_GAIN_1, 1.0f);
        return 1.0f;
    }

    @Keep
    private float apmFixGain2() {
        if (ConfigManager.contains(ConfigKey.APM_FIX_GAIN_2))
            return ConfigManager.getFloat(ConfigKey.APM_FIX_GAIN_2, 1.0f);
        return 1.0f;
    }
    @Keep
    private int aecFilterLen() {
        if (ConfigManager.contains(ConfigKey.AEC_FILTER_LEN))
            return ConfigManager.getInt(ConfigKey.AEC_FILTER_LEN, 12);
        return 12;
    }

    @Keep
    private int aecModeType() {
        if (ConfigManager.contains(ConfigKey.AEC_MODE_TYPE))
            return ConfigManager.getInt(ConfigKey.AEC_MODE_TYPE, 0);
        return 0;
    }

    private int getAecModeConfig() {
        if (ConfigManager.contains(ConfigKey.AEC_MODE))
            return ConfigManager.getInt(ConfigKey.AEC_MODE, 0);
        return 0;
    }

    /**
     * CHANNEL_MODE defaults to 2 and is passed only to native code and toString; it does not
     * affect the local channel counts.
     */
    private int getChannelModeConfig() {
        if (ConfigManager.contains(ConfigKey.CHANNEL_MODE))
            return ConfigManager.getInt(ConfigKey.CHANNEL_MODE, 2);
        return 2;
    }

    @Override
    public String toString() {
        return "lowLatencyO:" + lowLatencyOutput +
                ", lowLatencyI:" + lowLatencyInput +
                ", proAudio:" + proAudio +
                ", sampleRateO:" + sampleRateOutput +
                ", sampleRateI:" + sampleRateInput +
                ", channelsO:" + channelsOutput +
                ", channelsI:" + channelsInput +
                ", bufferSizeO:" + bufferSizeOutput +
                ", bufferSizeI:" + bufferSizeInput +
                ", opensles:" + openSlesEnabled +
                ", channelMode:" + channelMode;
    }

    /**
     * The name and parameter list are bound to a JNI implementation, so changing either breaks the
     * native link.
     */
    private native void nativeCacheAudioParameters(int sampleRateO, int sampleRateI, int channelsO, int channelsI,
                                                   boolean lowLatencyO, boolean lowLatencyI, boolean proAudio, int bufferSizeO,
                                                   int bufferSizeI, boolean openSLES, int aecMode, int channelMode, long handle);
}
