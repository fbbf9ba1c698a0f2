package com.qiyukf.unicorn.ysfkit.uikit.session.viewholder;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息附件类型与其 view holder 的对应表
 */
public class ViewHolderRegistry {

    private static final Map<Class<? extends MsgAttachment>, Class<? extends BaseViewHolder>> holders = new HashMap<>();

    public static void register(Class<? extends MsgAttachment> attach, Class<? extends BaseViewHolder> holder) {
        holders.put(attach, holder);
    }

    /**
     * Returns null for an attachment class that has no holder registered.
     */
    public static Class<? extends BaseViewHolder> getViewHolder(Class<? extends MsgAttachment> attach) {
        return holders.get(attach);
    }
}
