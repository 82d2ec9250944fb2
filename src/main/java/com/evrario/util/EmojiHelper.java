package com.evrario.util;

import android.content.Context;

/**
 * Puts emoji into display texts.
 */
public class EmojiHelper {

    /**
     * Appends the emoji to the text. A null text gives the emoji alone.
     */
    public static String add(String text, String emoji) {
        return (text == null ? "" : text) + emoji;
    }

    /**
     * Fills the string resource's format arguments (%1$s, %2$s...) with the emoji, in order.
     */
    public static String insert(Context context, int stringRes, String... emojis) {
        return context.getString(stringRes, (Object[]) emojis);
    }
}
