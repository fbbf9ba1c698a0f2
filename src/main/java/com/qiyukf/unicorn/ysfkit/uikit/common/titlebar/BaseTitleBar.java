package com.qiyukf.unicorn.ysfkit.uikit.common.titlebar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.unicorn.ysfkit.R;

/**
 * Activity 基类: puts the title bar (back view and title) above the content that a subclass sets,
 * shows the activity's title in it and lets a subclass style it.
 */
public abstract class BaseTitleBar extends Activity {

    protected View titleBar;

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = getLayoutInflater().inflate(R.layout.ysf_title_bar, root, false);
        root.addView(titleBar);
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
        findViewById(R.id.ysf_title_bar_back_view).setOnClickListener(v -> finish());
        applyTitleBarStyle();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleBar != null) {
            ((TextView) findViewById(R.id.ysf_title_bar_title)).setText(title);
        }
    }

    /**
     * Styles the title bar once it is in place.
     */
    protected abstract void applyTitleBarStyle();
}
