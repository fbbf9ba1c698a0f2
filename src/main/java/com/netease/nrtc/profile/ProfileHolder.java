/*
 * Picks the profiling backend once per process: a native backend in development builds and a no-op
 * one otherwise. The native backend forwards section begin and end calls, durations, start and
 * stop to ProfilesNative. It also passes native code a ProfilesPlatformNative wrapping its own
 * ProfileData, so the values written through getWriter are the ones native code reads back. The
 * no-op backend ignores every call except init and returns null section ids.
 */
package com.netease.nrtc.profile;

import com.netease.nrtc.utility.DeviceEnvUtil;

public class ProfileHolder {

    public interface ProfileBackend {
        void init(boolean traceCpu);
        ProfileWriter getWriter();
        String beginSection(String section, String name, String args, int flag);
        String beginSectionMultiThread(String section, String name, String args, int flag);
        void beginSectionWithId(String section, String name, String args, String id, int flag);
        void endSection(String id);
        void endSectionWithId(String section, String name, String args, String id);
        void recordDuration(String section, String name, String args, int duration);
        void start();
        void stop();

        boolean isNoOp();
    }

    /**
     * volatile makes the double-checked locking in getBackend work, so no thread sees a partly
     * built backend.
     */
    private static volatile ProfileBackend backend;

    public static ProfileBackend getBackend() {
        if (backend == null) {
            synchronized (ProfileHolder.class) {
                if (backend == null) {
                    // Checked only when the backend is first created; the result is then fixed for
                    // the process.
                    if (DeviceEnvUtil.isDevBuild()) {
                        backend = new NativeProfileBackend();
                    } else {
                        backend = new NoOpProfileBackend();
                    }
                }
            }
        }

        return backend;
    }

    /**
     * In the native backend this returns the same ProfileData that native code reads; otherwise it
     * returns the no-op backend's DefaultProfileWriter.
     */
    public static ProfileWriter getWriter() {
        return getBackend().getWriter();

    }


    private static class NativeProfileBackend implements ProfileBackend {
        /**
         * Created once in the constructor; since the backend is a single instance, there is one
         * ProfileData per process.
         */
        private ProfileData data;

        private NativeProfileBackend() {
            data = new ProfileData();
        }

        @Override
        public void init(boolean isRelease) {
            // Passes the negation of the argument as the first native flag, so true here sends
            // false, together with a reader over this backend's ProfileData.
            ProfilesNative.nativeInit(!isRelease, new ProfilesPlatformNative(data));
        }

        @Override
        public String beginSection(String section, String name, String args, int flag) {
            // Returns the id assigned by native code, which endSection takes to close the section.
            return ProfilesNative.nativeBegin(section, name, args, flag);
        }

        @Override
        public void endSection(String id) {
            ProfilesNative.nativeEnd(id);
        }

        @Override
        public void recordDuration(String section, String name, String args, int duration) {
            ProfilesNative.nativeDuration(section, name, args, duration);
        }

        @Override
        public void beginSectionWithId(String section, String name, String args, String id, int color) {
            ProfilesNative.nativeBeginWithId(section, name, args, id, color);
        }

        @Override
        public void endSectionWithId(String section, String name, String args, String id) {
            ProfilesNative.nativeEndWithId(section, name, args, id);
        }

        @Override
        public void start() {
            ProfilesNative.nativeStart();
        }

        @Override
        public void stop() {
            ProfilesNative.nativeStop();
        }

        @Override
        public ProfileWriter getWriter() {
            return data;
        }

        @Override
        public boolean isNoOp() {
            return false;
        }

        @Override
        public String beginSectionMultiThread(String section, String name, String args, int flag) {
            return ProfilesNative.nativeBeginMultiThread(section, name, args, flag);
        }
    }

    private static class NoOpProfileBackend implements ProfileBackend {
        private ProfileWriter writer = new DefaultProfileWriter();

        @Override
        public void init(boolean isRelease) {
            // Native init still runs here, always with true and no platform reader.
            ProfilesNative.nativeInit(true, null);
        }

        @Override
        public String beginSection(String section, String name, String args, int flag) {
            // Returns null instead of an id; this backend's endSection ignores whatever it is
            // given.
            return null;
        }

        @Override
        public void endSection(String id) {

        }

        @Override
        public void recordDuration(String section, String name, String args, int duration) {

        }

        @Override
        public void beginSectionWithId(String section, String name, String args, String id, int color) {

        }

        @Override
        public void endSectionWithId(String section, String name, String args, String id) {

        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public ProfileWriter getWriter() {
            return writer;
        }

        @Override
        public boolean isNoOp() {
            return true;
        }

        @Override
        public String beginSectionMultiThread(String section, String name, String args, int flag) {
            return null;
        }

    }
}
