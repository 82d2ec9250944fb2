package com.evrario.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Applies the app's faces to text views. Styles 0 and 3 are the regular face, 1 and 2 the bold
 * one (titles, names, counts).
 */
public class FontLoader {

    public static Typeface get(int style) {
        return (style == 1 || style == 2) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    public static void set(Context context, TextView textView, int style) {
        textView.setTypeface(get(style));
    }

    /**
     * Ids that are missing or not text views are skipped.
     */
    public static void set(View parent, int viewId, int style) {
        apply(parent.findViewById(viewId), style);
    }

    public static void set(Activity activity, int viewId, int style) {
        apply(activity.findViewById(viewId), style);
    }

    public static void set(Context context, View parent, int viewId, int style) {
        set(parent, viewId, style);
    }

    private static void apply(View view, int style) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(get(style));
        }
    }
}
