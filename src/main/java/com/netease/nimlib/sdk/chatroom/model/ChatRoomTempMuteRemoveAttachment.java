package com.netease.nimlib.sdk.chatroom.model;

/**
 * The targets' temporary mute was lifted.
 */
public class ChatRoomTempMuteRemoveAttachment extends ChatRoomNotificationAttachment {
}
