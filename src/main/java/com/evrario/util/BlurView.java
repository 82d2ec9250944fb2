package com.evrario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a blurred, tinted snapshot of another view. Usage: withColor(..).withAlpha(..).blur(view).
 */
public class BlurView extends ImageView {

    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    private int color = Color.WHITE;
    private int alpha = 0;

    public BlurView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Tint laid over the blurred image; white unless set.
     */
    public BlurView withColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Opacity of the tint, 0 to 255.
     */
    public BlurView withAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * Draws source at 1/8 size, blurs it and shows it. A source not laid out yet is skipped.
     */
    public void blur(View source) {
        int w = source.getWidth() / SCALE, h = source.getHeight() / SCALE;
        if (w <= 0 || h <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / SCALE, 1f / SCALE);
        canvas.translate(-source.getScrollX(), -source.getScrollY());
        source.draw(canvas);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, 1, w);
        boxBlur(pixels, h, w, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        new Canvas(bitmap).drawColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        setImageBitmap(bitmap);
    }

    public void clearImage() {
        setImageDrawable(null);
    }

    /**
     * One box-blur pass along each of `lines` lines of `len` pixels; step moves along a line, next
     * to the following line.
     */
    private static void boxBlur(int[] px, int len, int lines, int step, int next) {
        int[] out = new int[len];
        for (int l = 0; l < lines; l++) {
            int start = l * next;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++, n++) {
                    int c = px[start + k * step];
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                }
                out[i] = Color.argb(a / n, r / n, g / n, b / n);
            }
            for (int i = 0; i < len; i++) px[start + i * step] = out[i];
        }
    }
}
