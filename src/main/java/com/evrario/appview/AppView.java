package com.evrario.appview;

import android.support.annotation.CallSuper;
import android.view.View;
import android.view.ViewGroup;

import com.evrario.screen.AppViewActivity;

/**
 * A view to be displayed in {@link AppViewActivity}.
 */
public abstract class AppView {
    protected final AppViewActivity act;
    protected final ViewGroup parent;
    protected ViewGroup view;

    protected AppView(AppViewActivity act, ViewGroup parent) {
        this.act = act;
        this.parent = parent;
    }

    /**
     * Inflates against the parent for layout params but does not attach, so the caller must add
     * the view to a parent itself.
     */
    protected ViewGroup setView(int layoutResID) {
        view = (ViewGroup) act.getLayoutInflater().inflate(layoutResID, parent, false);
        return view;
    }

    protected void setView(ViewGroup view) {
        this.view = view;
    }

    /** Gets the top level inflated view.
     * @return the top level inflated view
     */
    public ViewGroup getView() {
        // Null until one of the setView overloads has run.
        return view;
    }

    /** Allows subviews a chance to claim invocations of back press
     * @return true if backpress should be consumed, false if not
     */
    public boolean onBackPressed() {
        // The default does not consume the back press.
        return false;
    }

    @CallSuper
    public void onDestroy() {

    }

    /** Gets the primary scrolling view which may be used so as to control toolbar collapsing after
     * scrolling
     *
     * @return the primary scrolling view which may be used so as to control toolbar collapsing after
     * scrolling or null if no scrolling views
     */
    public View getScrollingView() {
        return null;
    }

    /** Gets whether this view has a parent view.
     *
     * @return whether this view has a parent view
     */
    public boolean isAttached() {
        // Requires setView to have been called first. With a null view this throws
        // NullPointerException.
        return view.getParent() != null;
    }

    /** Called right after attaching to a parent view
     */
    public void onAdded() {

    }
}
