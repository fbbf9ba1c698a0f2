/*
 * JNI entry points of the native profiler. nativeInit hands it a ProfileReader and a CPU-trace
 * flag, and nativeStart and nativeStop bracket profiling. Sections open through the begin calls
 * and close through nativeEnd with the id string a begin returned, or through the explicit-id
 * begin and end pair.
 */
package com.netease.nrtc.profile;

/**
 * The native profiler in nrtc_sdk. Section ids come back as strings.
 */
class ProfilesNative {
    static native void nativeInit(boolean traceCpu, ProfileReader reader);

    static native String nativeBegin(String section, String name, String args, int flag);

    static native String nativeBeginMultiThread(String section, String name, String args, int flag);

    static native void nativeBeginWithId(String section, String name, String args, String id, int color);

    static native void nativeEnd(String id);

    static native void nativeEndWithId(String section, String name, String args, String id);

    static native void nativeDuration(String section, String name, String args, int duration);

    static native void nativeStart();

    static native void nativeStop();
}
