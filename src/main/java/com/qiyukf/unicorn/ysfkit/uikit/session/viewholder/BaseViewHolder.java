package com.qiyukf.unicorn.ysfkit.uikit.session.viewholder;

/**
 * Base of the view holders that show a message's attachment; registered per attachment class in
 * {@link ViewHolderRegistry}.
 */
public abstract class BaseViewHolder {
}
