package standin;

import com.netease.nrtc.device.DeviceUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the CPU queries of nrtc_sdk: the core count is the JVM's.
 */
@Implements(value = DeviceUtils.class, isInAndroidSdk = false)
public class ShadowDeviceUtils {
    @Implementation
    protected static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
