package standin;

import com.netease.nrtc.profile.ProfileReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the profiler of nrtc_sdk in dev builds (Robolectric shadow of ProfilesNative): it
 * keeps the reader it is started with, through which the profiler samples the device and session
 * figures that the SDK writes.
 */
@Implements(className = "com.netease.nrtc.profile.ProfilesNative", isInAndroidSdk = false)
public class ShadowProfilesNative {
    private static ProfileReader reader;

    @Implementation
    protected static void nativeInit(boolean traceCpu, ProfileReader profileReader) {
        reader = profileReader;
    }

    /** What the profiler reads now; null until a dev build started it. */
    public static ProfileReader reader() {
        return reader;
    }
}
