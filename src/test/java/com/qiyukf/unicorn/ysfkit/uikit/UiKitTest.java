/*
 * Checks that UiKit.init keeps the application context and the given user info provider and
 * creates a session. It also checks that a view holder registered through UiKit becomes visible in
 * ViewHolderRegistry and that the app key set is read back.
 */
package com.qiyukf.unicorn.ysfkit.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;
import com.qiyukf.unicorn.ysfkit.uikit.session.viewholder.BaseViewHolder;
import com.qiyukf.unicorn.ysfkit.uikit.session.viewholder.ViewHolderRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiKitTest {

    /**
     * Empty types that exist only to serve as a registry key and its holder class.
     */
    interface Card extends MsgAttachment {
    }

    static class CardHolder extends BaseViewHolder {
    }

    @Test
    public void initKeepsAppContextProviderSessionHoldersAndAppKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoProvider provider = new UserInfoProvider() {
        };
        UiKit.init(activity, provider);
        // init is given the Activity, yet the stored context must be the application itself.
        assertSame(RuntimeEnvironment.getApplication(), UiKit.getContext());
        assertSame(provider, UiKit.getUserInfoProvider());
        assertNotNull(UiKit.getSession());

        // The registry starts without a holder for Card, so the later match proves
        // registerViewHolder stored it.
        assertNull(ViewHolderRegistry.getViewHolder(Card.class));
        UiKit.registerViewHolder(Card.class, CardHolder.class);
        assertEquals(CardHolder.class, ViewHolderRegistry.getViewHolder(Card.class));

        UiKit.setAppKey("key-1");
        assertEquals("key-1", UiKit.getAppKey());
    }
}
