package com.netease.nimlib.chatroom.service;

import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.service.AbstractService;

/**
 * The SDK's ChatRoomService, registered by the chat room plugin.
 */
public class ChatRoomServiceImpl extends AbstractService implements ChatRoomService {
}
