/*
 * The two answers an invitee can give to a channel invitation.
 */
package com.netease.nimlib.sdk.avsignalling.constant;

/**
 * 邀请的应答：接受或拒绝
 */
public enum InviteAckStatus {
    ACCEPT,
    REJECT
}
