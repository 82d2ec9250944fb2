package com.evrario.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Background video that fills all the space it is given, whatever the video's aspect ratio.
 */
public class PwalVideoView extends VideoView {

    public PwalVideoView(Context context) {
        super(context);
    }

    public PwalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
