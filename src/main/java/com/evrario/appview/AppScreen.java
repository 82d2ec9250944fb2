package com.evrario.appview;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.ViewGroup;

import com.evrario.screen.AppViewActivity;
import com.evrario.util.AppBarManager;

/**
 * An {@link AppView} that receives activity lifecycle and result callbacks and tracks its paused state
 */
public abstract class AppScreen extends AppView {

    /**
     * Starts true, so a screen counts as paused until onResume has run.
     */
    private boolean paused = true;

    /** Main app bar controller */
    protected final AppBarManager mAppBarManager;

    protected AppScreen(AppViewActivity act, AppBarManager manager, ViewGroup parent, Bundle savedInstanceState) {
        super(act, parent);
        this.mAppBarManager = manager;
    }

    /**
     * Overrides must call super, or isPaused stops tracking the lifecycle.
     */
    @CallSuper
    public void onPause() {
        paused = true;
    }

    @CallSuper
    public void onResume() {
        paused = false;
    }

    public void onLowMemory() {

    }

    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    /** Gets the position to insert new views into the view hierarchy if you don't care.
     * Default implementation returns 0 which inserts them to the front. If you want to override
     * view hierarchy considerations, override this method.
     *  @return the position
     */
    public int getPosToInsertIntoParent() {
        return 0;
    }

    /**
     * Returning false leaves the result unclaimed by this screen. Override and return true to
     * consume it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * Defaults to true, meaning the screen is destroyed when removed. Override to keep it.
     */
    public boolean shouldDestroyOnRemoval() {
        return true;
    }

    public boolean isPaused() {
        return paused;
    }
}
