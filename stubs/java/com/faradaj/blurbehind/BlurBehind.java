// Stand-in for the BlurBehind library: it is not served, so this small replacement does its work.
// execute() draws the activity's window into a bitmap, blurs it cheaply (scaled down, then up) and
// tells the listener on the main looper; setBackground() puts that image, with the alpha asked,
// behind the next activity's window and forgets it.
package com.faradaj.blurbehind;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class BlurBehind {

    private static final int SCALE = 8;
    private static final BlurBehind INSTANCE = new BlurBehind();

    private Bitmap blurred;
    private int alpha = 255;

    public static BlurBehind getInstance() {
        return INSTANCE;
    }

    public void execute(Activity activity, final OnBlurCompleteListener listener) {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        blurred = null;
        if (width > 0 && height > 0) {
            Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            Bitmap small = Bitmap.createScaledBitmap(shot, Math.max(1, width / SCALE), Math.max(1, height / SCALE), true);
            blurred = Bitmap.createScaledBitmap(small, width, height, true);
        }
        new Handler(Looper.getMainLooper()).post(listener::onBlurComplete);
    }

    public BlurBehind withAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public void setBackground(Activity activity) {
        if (blurred != null) {
            BitmapDrawable background = new BitmapDrawable(activity.getResources(), blurred);
            background.setAlpha(alpha);
            activity.getWindow().setBackgroundDrawable(background);
            blurred = null;
        }
    }
}
