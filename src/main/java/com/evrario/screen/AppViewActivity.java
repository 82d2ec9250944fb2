/*
 * Base activity that shows one AppScreen at a time inside the actParent container, below an
 * optional app bar. Subclasses supply the layout, the top and bottom margins, and a screen for
 * each id. navigateToAppScreen swaps the screen by pausing the old one, destroying it if it asks
 * for that, and inserting the new view with those margins. Lifecycle, back, result and permission
 * callbacks are passed to the current screen first. They use appScreen without a null check, so a
 * screen must be in place before any of them runs.
 */
package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrario.R;
import com.evrario.appview.AppScreen;
import com.evrario.util.AppBarManager;

/**
 * This class just has 1 main view that he is inflating to.
 */
public abstract class AppViewActivity extends TrackingActivity {


	/**
	 * Null when the layout has no appBar view; every use is null-checked.
	 */
	protected AppBarManager mAppBarManager;

	protected AppScreen appScreen;
	/**
	 * -1 means no screen yet; asking for the current id again does nothing.
	 */
	protected int currentScreen = -1;

	/**
	 * Set on the first onResume and never cleared, so screens added before it are resumed by
	 * onResume rather than by navigation.
	 */
	protected boolean firstOnResumeCalled = false;

	protected Bundle savedInstanceState;

	protected int topMargin;
	protected int bottomMargin;

	protected ViewGroup actParent;


	//Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResID());
		this.savedInstanceState = savedInstanceState;

		ViewGroup appBar = (ViewGroup)findViewById(R.id.appBar);
		if(appBar!=null) {
			mAppBarManager = new AppBarManager(appBar);
		}
		topMargin = getTopMargin();
		bottomMargin = getBottomMargin();
		actParent = (ViewGroup) findViewById(R.id.actParent);
	}

	protected abstract int getLayoutResID();
	protected abstract int getTopMargin();
	protected abstract int getBottomMargin();

	protected abstract AppScreen getAppScreen(int screenID);

	public void navigateToAppScreen(int screenID) {
		if (currentScreen != screenID) {
			clearAppBar();
			if (appScreen != null){
				appScreen.onPause();
				if (appScreen.shouldDestroyOnRemoval()) {
					appScreen.onDestroy();
				}
			}
			AppScreen appScreen = getAppScreen(screenID);
			// The cast requires the screen's view to already carry FrameLayout.LayoutParams; the
			// margins are set before addView so the first layout uses them.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)appScreen.getView().getLayoutParams();
			params.topMargin = topMargin;
			params.bottomMargin = bottomMargin;
			if (this.appScreen != null) {
				actParent.removeView(this.appScreen.getView());
			}
			// The index comes from the screen, so it can sit below views already in actParent,
			// such as the app bar.
			actParent.addView(appScreen.getView(), appScreen.getPosToInsertIntoParent());
			appScreen.onAdded();
			if (firstOnResumeCalled) {
				appScreen.onResume();
			}
			this.appScreen = appScreen;
			currentScreen = screenID;

			//keep the app bar, if the layout has one, drawn above the newly added screen
			if (mAppBarManager != null) {
				mAppBarManager.getView().bringToFront();
			}
		}
	}

	private void clearAppBar() {
		if (mAppBarManager != null) {
			mAppBarManager.hideBackButton();
			mAppBarManager.hideImageButton();
			mAppBarManager.hideTextButton();
			mAppBarManager.hideSubTitle();
			mAppBarManager.hideAvatar();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The screen gets the result first, and a true return stops it reaching the superclass.
		if (!appScreen.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		appScreen.onPause();
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		// Set before forwarding so later navigations know the activity has resumed.
		firstOnResumeCalled = true;
		appScreen.onResume();
	}

	@Override
	protected void onDestroy() {
		appScreen.onDestroy();
		super.onDestroy();
	}

	@Override public void onBackPressed(){
		if (!appScreen.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onLowMemory() {
		appScreen.onLowMemory();
		super.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		appScreen.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!appScreen.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
