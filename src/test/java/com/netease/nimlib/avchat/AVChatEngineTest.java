/*
 * Checks how the RTC engine lives across enableRtc calls. A second enableRtc form while one engine
 * is up keeps the parameters set on it, a fresh engine after disableRtc starts without them, and
 * with no engine setParameter throws.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.sdk.avchat.model.AVChatEngineConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;

import org.junit.Test;

public class AVChatEngineTest extends AVChatTestSupport {
    @Test
    public void enableRtcFormsCreateOneEngineThatKeepsItsParameters() throws Exception {
        assertTrue(manager.enableRtc(addresses()));
        manager.setParameter(AVChatParameters.KEY_VIDEO_QUALITY, 3);
        // This is the second form with the engine still up: the video quality of 3 set above
        // survives, read through both getters.
        assertTrue(manager.enableRtc(2, true, addresses()));
        assertEquals(Integer.valueOf(3), manager.getParameter(AVChatParameters.KEY_VIDEO_QUALITY));
        AVChatParameters parameters = new AVChatParameters();
        parameters.setRequestKey(AVChatParameters.KEY_VIDEO_QUALITY);
        assertEquals(3, manager.getParameters(parameters).getInteger(AVChatParameters.KEY_VIDEO_QUALITY));
        assertTrue(manager.disableRtc());

        assertTrue(manager.enableRtc(new AVChatEngineConfig.Builder().serverAddresses(addresses()).build()));
        assertEquals(null, manager.getParameter(AVChatParameters.KEY_VIDEO_QUALITY));
        assertTrue(manager.disableRtc());
        // After disableRtc there is no engine, and setParameter fails with NullPointerException.
        try {
            manager.setParameter(AVChatParameters.KEY_VIDEO_QUALITY, 3);
            throw new AssertionError("set without an engine");
        } catch (NullPointerException expected) {
            // no engine
        }
    }
}
