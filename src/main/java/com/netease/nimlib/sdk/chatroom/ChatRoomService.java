package com.netease.nimlib.sdk.chatroom;

/**
 * The chat room operations (NIMChatRoomSDK.getChatRoomService).
 */
public interface ChatRoomService {
}
