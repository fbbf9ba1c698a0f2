/*
 * Serializable wrapper around a list of uid strings. hasUids is true only for a non-null,
 * non-empty list, and getUids returns the list as stored.
 */
package com.netease.nimlib.avchat;

import java.io.Serializable;
import java.util.List;

public class AVChatUidList implements Serializable {
	private List<String> uids;

	public AVChatUidList(List<String> uids) {
		this.uids = uids;
	}

	public boolean hasUids() {
		return this.uids != null && this.uids.size() > 0;
	}

	public List<String> getUids() {
		return this.uids;
	}

}
