/*
 * Fills the title bar hook with a black background drawable, a white back icon and white title
 * text.
 */
package com.qiyukf.unicorn.ysfkit.uikit.common.titlebar;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiyukf.unicorn.ysfkit.R;

/**
 * 黑色背景、白色返回图标与白色标题的标题栏.
 */
public abstract class DefaultTitleBar extends BaseTitleBar {

    @Override
    protected void applyTitleBarStyle() {
        this.titleBar.setBackgroundResource(R.drawable.ysf_title_bar_bg_black);
        // Both views are looked up by id each time the style is applied, so the title bar layout
        // must contain them.
        ImageView backView = this.findViewById(R.id.ysf_title_bar_back_view);
        TextView titleView = this.findViewById(R.id.ysf_title_bar_title);

        backView.setImageResource(R.drawable.ysf_title_bar_back_icon_white);
        titleView.setTextColor(Color.WHITE);

    }

}
