/*
 * Keeps locally stored call-record messages in step with incoming call records and raises
 * recent-session and message notifications for them. Records are saved through AVChatRecordDao.
 * Each record is then matched to a cached message whose id is the record's channel id written as a
 * string. A missing message is built from the record's packet and inserted, while an existing one
 * gets the record as its new attachment. A static list of channel ids, shared by
 * insertRecordMessage and updateRecordDuration through checkAndMarkHandled, lets a channel's
 * notification go out at most once while the list lives.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.notifier.MessageNotifier;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.session.MessageFactory;
import com.netease.nimlib.session.MessageImpl;
import com.netease.nimlib.session.MessageUtils;
import com.netease.nimlib.session.RecentSession;
import com.netease.nimlib.session.SessionAckHelper;
import com.netease.nimlib.session.SessionCache;

import java.util.ArrayList;

public class AVChatHelper {

	/**
	 * Channel ids already notified. This class only ever adds to it, and checkAndMarkHandled scans
	 * it linearly.
	 */
	private static ArrayList<Long> handledChannelIds = new ArrayList<>();

	/** 未接来电通知 */
	public static void notifyMissedCall(AVChatRecordAttachment attachment) {
		// A null attachment is ignored.
		if (attachment == null) {
			return;
		}

		// 查询该record对应的消息是否已经存在
		MessageImpl message = (MessageImpl) SessionCache.findMessageById(String.valueOf(attachment.getChannel()));
		// Nothing happens when no local message exists for the channel, and only a Missed record
		// on an existing message has an effect.
		if (message != null) {
			// 本地消息存在
			// 如果事件是未接，更新最近联系人
			if (attachment.getState() == AVChatRecordState.Missed) {
				// For a session with another account, the recent session is rebuilt with flag 1
				// when MessageUtils.isUnreadFlagged reports true, and 0 otherwise.
				if (!message.getSessionId().equals(NimClient.getAccount())) {
					boolean shouldAtYou = MessageUtils.isUnreadFlagged(message, true);
					MessageNotifier.notifyRecentSession(MessageUtils.buildRecentSession(message, shouldAtYou ? 1 : 0));
				} else if (NimClient.getOptions().sessionReadAck) {
					/* 自己给自己发消息 */
					long timeTag = message.getTime();
					// A session with one's own account is acknowledged at the message time
					// instead, and only when session read acks are enabled. The ack is sent first,
					// then its time is saved locally.
					SessionAckHelper.sendAck(message.getSessionId(), message.getSessionType(), timeTag);
					SessionAckHelper.saveAckTime(message.getSessionId(), message.getSessionType(), timeTag);
				}
			}
		}
	}

	/**
	 * The record is always upserted first, even when no message follows; only two-party calls go
	 * on to produce a session message.
	 */
	public static void insertRecordMessage(AVChatRecordAttachment record, boolean nofitify) {
		// 本地数据入库
		AVChatRecordDao.upsertRecord(record);
		if (!record.isTwoPartyCall()) {
			return;
		}

		// 本地消息入库
		MessageImpl message = (MessageImpl) SessionCache.findMessageById(String.valueOf(record.getChannel()));
		ArrayList<MessageImpl> messages = new ArrayList<>(1);
		boolean valid;
		if (message == null) {
			// 本地消息不存在
			message = MessageFactory.createMessage(record.toPacket(), false);
			// Building a message from the packet can fail. That case is logged with the record's
			// JSON, and the method stops before touching the cache.
			if (message == null) {
				NimLogger.error("AVChatHelper", "Record to message is null. [" + record.toJson(false) + "]");
				return;
			}

			messages.add(message);
			valid = MessageUtils.checkMessages(messages);
			// A new message that fails checkMessages is never inserted.
			if (!valid) {
				return;
			}

			SessionCache.insertMessage(message);
		} else {
			// 本地消息存在，更新attach
			messages.add(message);
			// An existing message is still updated even when checkMessages rejects it; only the
			// notification below is skipped.
			valid = MessageUtils.checkMessages(messages);

			// The raw attachment is cleared and the record set as the attachment before the cache
			// update.
			message.setRawAttachment(null);
			message.setAttachment(record);
			SessionCache.updateMessage(message);
		}

		if (!valid) {
			return;
		}

		// 通知
		RecentSession recentSession = MessageUtils.buildRecentSession(message);
		// Notifying needs both the flag and a first sighting of the channel. checkAndMarkHandled
		// already adds the id, so after the add below the id sits in the list twice, which does
		// not change later checks.
		if (nofitify && !checkAndMarkHandled(record.getChannel())) {
			handledChannelIds.add(record.getChannel());
			// 最近联系人
			MessageNotifier.notifyRecentSession(recentSession);
			// 音视频通话消息（通话类型和状态）
			MessageNotifier.notifyMessages(messages);
		}
	}


	// 本地消息的通话时长缺失时，用新记录的时长补上，并通知更新
	public static void updateRecordDuration(AVChatRecordAttachment attachment) {
		MessageImpl message = (MessageImpl) SessionCache.findMessageById(String.valueOf(attachment.getChannel()));
		// Stops when no local message exists or the channel was already handled. Otherwise the
		// channel is marked here, so later inserts for it will not notify.
		if (message == null || checkAndMarkHandled(attachment.getChannel())) {
			return;
		}

		// 直接修改本地消息的附件
		MsgAttachment localAttachment = message.getAttachment();
		if (localAttachment instanceof AVChatRecordAttachment) {
			AVChatRecordAttachment localRecordAttachment = (AVChatRecordAttachment) localAttachment;
			// The duration is filled only when the new one is positive and the stored one is 0 or
			// less. For example, new 35 with stored 0 gives 35, while a stored 20 stays 20. The
			// notifications below go out even when nothing changed.
			if (attachment.getDuration() > 0 && localRecordAttachment.getDuration() <= 0) {
				localRecordAttachment.setDuration(attachment.getDuration());
				SessionCache.updateMessage(message);
			}
		}

		// 通知
		RecentSession recentSession = SessionCache.findRecentSession(message.getSessionId(), message.getSessionType());
		MessageNotifier.notifyRecentSession(recentSession);
		ArrayList<MessageImpl> messages = new ArrayList<>(1);
		messages.add(message);
		MessageNotifier.notifyMessages(messages);
	}

	/**
	 * Returns true if the id was seen before; otherwise it adds the id and returns false, so the
	 * first call for a channel both checks and marks it.
	 */
	private static boolean checkAndMarkHandled(long channelId) {
		for (long id : handledChannelIds) {
			if (id == channelId) {
				return true;
			}
		}
		handledChannelIds.add(channelId);
		return false;
	}
}
