/*
 * Serializable value holder that exposes one millisecond time tag through the AVChatChannelInfo
 * interface; the tag stays 0 until setTimetagMs is called.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;

import java.io.Serializable;

public class AVChatChannelInfoImpl implements AVChatChannelInfo, Serializable {

	private long timetagMs;

	@Override
	public long getTimetagMs() {
		return timetagMs;
	}

	public void setTimetagMs(long timetagMs) {
		this.timetagMs = timetagMs;
	}
}
