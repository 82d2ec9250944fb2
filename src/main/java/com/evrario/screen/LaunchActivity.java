/*
 * Keeps the static MyApplicationContext.appOpened flag in step with whether the app is on screen.
 * onResume sets it and clears startingActivity, and each startActivity variant sets
 * startingActivity after launching. As a result, an onUserLeaveHint caused by an in-app launch is
 * ignored, while one without a launch, such as pressing Home, calls sendAppBackground. Subclasses
 * can override sendAppBackground.
 */
package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;

import com.evrario.util.MyApplicationContext;

/**
 * Tracks whether the app is in the foreground across activity transitions.
 *
 */
public abstract class LaunchActivity extends FacebookActivity
{
	protected boolean startingActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(!MyApplicationContext.appOpened)
		{
			MyApplicationContext.appOpened = true;
		}
		
		startingActivity = false;
	}
	
    @Override
    protected void onUserLeaveHint() 
    {
        super.onUserLeaveHint();
        
        if (MyApplicationContext.appOpened == true && startingActivity == false)
        {
        	sendAppBackground ();
        }
    }
	
	protected void sendAppBackground()
	{
		MyApplicationContext.appOpened = false;
	}
	@Override
	public void startActivityForResult (Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		startingActivity = true;
	}
	
	@Override
	public void startActivity (Intent intent)
	{
		super.startActivity(intent);
		startingActivity = true;
	}
	
	@Override
	public void startActivity (Intent intent,
			Bundle options)
	{
		super.startActivity(intent, options);
		startingActivity = true;
	}
	
	@Override
	public void startActivityForResult (Intent intent, int requestCode,
			Bundle options)
	{
		super.startActivityForResult(intent, requestCode, options);
		startingActivity = true;
	}
}
