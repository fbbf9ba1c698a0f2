package com.netease.nimlib.sdk.chatroom;

/**
 * The chat room events an app observes (NIMChatRoomSDK.getChatRoomServiceObserve).
 */
public interface ChatRoomServiceObserver {
}
