/*
 * Checks that AudioDeviceParameters turns OpenSL ES off when the loaded config sets
 * opensl_es_blacklisted to true. It reads the result from the parameters' string form, for an
 * empty config and for a config with that flag.
 */
package com.netease.nrtc.voice.device;

import static org.junit.Assert.assertTrue;

import com.netease.nrtc.config.ConfigManager;
import com.netease.nrtc.engine.impl.EngineConfig2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceParametersTest {
    @After
    public void tearDown() {
        // The config is reset to empty after each test so the flag does not carry into later
        // tests.
        ConfigManager.load("{}");
    }

    @Test
    public void usesOpenSlesUnlessTheDeviceIsBlacklistedForIt() {
        // The parameters read the application context, so it is set before any of them is built.
        EngineConfig2.appContext = RuntimeEnvironment.getApplication();
        ConfigManager.load("{}");
        assertTrue(new AudioDeviceParameters(0).toString().contains("opensles:true"));
        ConfigManager.load("{\"opensl_es_blacklisted\": true}");
        assertTrue(new AudioDeviceParameters(0).toString().contains("opensles:false"));
    }
}
