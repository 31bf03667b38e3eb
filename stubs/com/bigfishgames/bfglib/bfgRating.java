// Plain stand-in for the publisher SDK's rating prompt: it logs what it is asked, and the main
// menu's rate button may be shown until the user rated.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgRating
{
	private static final bfgRating m_sharedInstance = new bfgRating();

	private boolean m_rated = false;

	public static bfgRating sharedInstance()
	{
		return m_sharedInstance;
	}

	public void enableRatingsPrompt()
	{
		Log.d("bfglib", "enableRatingsPrompt");
	}

	public boolean canShowMainMenuRateButton()
	{
		return !m_rated;
	}

	public void mainMenuRateApp()
	{
		Log.d("bfglib", "mainMenuRateApp");
		m_rated = true;
	}

	public void userDidSignificantEvent(Activity activity)
	{
		Log.d("bfglib", "userDidSignificantEvent");
	}
}
