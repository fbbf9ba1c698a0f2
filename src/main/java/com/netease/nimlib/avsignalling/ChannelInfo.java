/*
 * Copies channel keys 1 to 8 of one pushed property map into the base channel fields.
 */
package com.netease.nimlib.avsignalling;

import com.netease.nimlib.push.packet.property.PropertyMap;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelStatus;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

/**
 * A channel as a signalling push describes it.
 */
class ChannelInfo extends ChannelBaseInfo {
    ChannelInfo(PropertyMap item) {
        channelName = item.getString(SignallingNotify.CHANNEL_NAME);
        channelId = item.getString(SignallingNotify.CHANNEL_ID);
        // Type and status arrive as longs and are narrowed to int before lookup, so values outside
        // int range wrap around first.
        type = ChannelType.retrieve((int) item.getLong(SignallingNotify.CHANNEL_TYPE));
        channelExt = item.getString(SignallingNotify.CHANNEL_EXT);
        createTimestamp = item.getLong(SignallingNotify.CREATE_TIME);
        expireTimestamp = item.getLong(SignallingNotify.EXPIRE_TIME);
        creatorAccountId = item.getString(SignallingNotify.CREATOR);
        // The member list under key 9 is not read here.
        channelStatus = ChannelStatus.retrieve((int) item.getLong(SignallingNotify.CHANNEL_STATUS));
    }
}
