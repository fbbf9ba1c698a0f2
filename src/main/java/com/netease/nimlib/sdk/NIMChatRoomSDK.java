/*
 * Static accessors that fetch the chat-room service and its observer from NIMClient.getService.
 */
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;

/**
 * 聊天室SDK快速访问
 */

public final class NIMChatRoomSDK {

    /**
     * A private constructor means the class is only used through its static methods.
     */
    private NIMChatRoomSDK() {
    }

    /**
     * 聊天室监听事件发布及订阅
     */
    public static ChatRoomServiceObserver getChatRoomServiceObserve() {
        return NIMClient.getService(ChatRoomServiceObserver.class);
    }

    /**
     * 聊天室消息收发等相关操作。
     */
    public static ChatRoomService getChatRoomService() {
        return NIMClient.getService(ChatRoomService.class);
    }

    /**
     * Only prints a greeting; it calls no SDK method.
     */
    public static void main(String[] args) {
        System.out.println("Hello, NIM Android SDK!");
    }
}
