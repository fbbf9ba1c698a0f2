/*
 * Starts an activity built on DefaultTitleBar and checks the title bar it lays out: a black bar, a
 * white back icon, white title text showing the title set in onCreate, and a back button that
 * finishes the activity.
 */
package com.qiyukf.unicorn.ysfkit.uikit.common.titlebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiyukf.unicorn.ysfkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultTitleBarTest {

    public static class ChatActivity extends DefaultTitleBar {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Chat");
            setContentView(new View(this));
        }
    }

    /**
     * Reads the fill colour of a GradientDrawable; any other drawable type fails the test with a
     * ClassCastException.
     */
    private static int color(Object drawable) {
        return ((GradientDrawable) drawable).getColor().getDefaultColor();
    }

    @Test
    public void showsBlackBarWhiteBackIconAndWhiteTitle() {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ImageView back = activity.findViewById(R.id.ysf_title_bar_back_view);
        TextView title = activity.findViewById(R.id.ysf_title_bar_title);

        // The bar colour is checked on the back view's parent, not on the activity's content view.
        assertEquals(Color.BLACK, color(((View) back.getParent()).getBackground()));
        assertEquals(Color.WHITE, color(back.getDrawable()));
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals("Chat", title.getText().toString());

        // Clicking the back icon must start finishing the activity.
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
