/*
 * Checks that CallParamBuilder and InviteParamBuilder pass every value they were given to the
 * param they build. It also checks that build throws IllegalArgumentException when a required
 * constructor argument is null or empty. Finally it checks that SignallingPushConfig turns its
 * payload map into a JSON string when it is constructed.
 */
package com.netease.nimlib.sdk.avsignalling.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.nimlib.avsignalling.param.CallParam;
import com.netease.nimlib.avsignalling.param.InviteParam;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.model.SignallingPushConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParamBuilderTest {
    @Test
    public void callParamCarriesWhatWasSet() {
        SignallingPushConfig push = new SignallingPushConfig(true, "title", "content");
        // The three constructor arguments are the channel type, the account and the request id.
        // Every other value comes through a chained setter before build.
        CallParam param = new CallParamBuilder(ChannelType.VIDEO, "bob", "r1").channelName("room").channelExt("ext")
                .selfUid(7).offlineEnabled(true).customInfo("hi").pushConfig(push).build();
        assertEquals(ChannelType.VIDEO, param.getChannelType());
        assertEquals("bob", param.getAccountId());
        assertEquals("r1", param.getRequestId());
        assertEquals("room", param.getChannelName());
        assertEquals("ext", param.getChannelExt());
        assertEquals(7, param.getSelfUid());
        assertTrue(param.isOfflineEnable());
        assertEquals("hi", param.getCustomInfo());
        // assertSame, not assertEquals, because the param holds the very config object that was
        // passed in.
        assertSame(push, param.getPushConfig());
    }

    @Test
    public void inviteParamCarriesWhatWasSet() {
        SignallingPushConfig push = new SignallingPushConfig(false, null, null);
        InviteParam param = new InviteParamBuilder("c1", "bob", "r2").customInfo("hi").offlineEnabled(true)
                .pushConfig(push).build();
        assertEquals("c1", param.getChannelId());
        assertEquals("bob", param.getAccountId());
        assertEquals("r2", param.getRequestId());
        assertEquals("hi", param.getCustomInfo());
        assertTrue(param.isOfflineEnabled());
        assertSame(push, param.getPushConfig());
    }

    @Test
    public void buildRefusesAMissingRequiredArgument() {
        // Each try reaches fail() only if build returns instead of throwing. Both a null channel
        // type and an empty request id are refused.
        try {
            new CallParamBuilder(null, "bob", "r1").build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            new InviteParamBuilder("c1", "bob", "").build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pushConfigKeepsThePayloadAsJson() throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("sound", "ring");
        payload.put("badge", 2);
        payload.put("extra", Collections.singletonMap("k", "v"));
        // The payload string is read here, before the map changes again, so the put below shows
        // whether the JSON was fixed at construction or at read time.
        String text = new SignallingPushConfig(true, "t", "c", payload).getPushPayload();
        payload.put("later", "ignored");
        JSONObject json = new JSONObject(text);
        // Three keys, because the later "later" entry is absent, so the string was fixed when the
        // config was built. The nested map also comes out as a JSON object.
        assertEquals(3, json.length());
        assertEquals("ring", json.getString("sound"));
        assertEquals(2, json.getInt("badge"));
        assertEquals("v", json.getJSONObject("extra").getString("k"));
        // A null payload map gives a null payload string, not an empty JSON object.
        assertNull(new SignallingPushConfig(true, "t", "c", null).getPushPayload());
    }
}
