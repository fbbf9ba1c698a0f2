package com.netease.nimlib.session;

/**
 * A message as the message store hands it out; MessageImpl is its implementation.
 */
public interface MessageRecord {
}
