package com.qiyukf.unicorn.ysfkit.uikit;

import android.content.Context;

/**
 * Context set-up that {@link UiKit#init} runs. The kit's parts take the application context from
 * {@link UiKit#getContext()}, so there is nothing more to set up.
 */
final class ContextInitializer {

    static void init(Context context) {
    }
}
