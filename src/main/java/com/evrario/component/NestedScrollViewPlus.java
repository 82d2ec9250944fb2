/*
 * A NestedScrollView whose scrolling can be switched off at runtime through setEnableScrolling.
 */
package com.evrario.component;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NestedScrollViewPlus extends NestedScrollView {

    private boolean enableScrolling = true;

    public NestedScrollViewPlus(Context context) {
        super(context);
    }

    public NestedScrollViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling disabled both touch hooks return false, so the view neither intercepts
        // touches meant for children nor consumes its own.
        return isEnableScrolling() ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnableScrolling() ? super.onTouchEvent(ev) : false;
    }
}
