package com.netease.nimlib.chatroom.service;

import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.service.AbstractService;

/**
 * The SDK's ChatRoomServiceObserver, registered by the chat room plugin.
 */
public class ChatRoomServiceObserverImpl extends AbstractService implements ChatRoomServiceObserver {
}
