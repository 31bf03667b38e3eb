// Plain stand-in for the publisher SDK's manager (ads, more games, web pages): it logs what it
// is asked. It keeps the Context that MainActivity hands it, for bfgReachability.
package com.bigfishgames.bfglib;

import android.content.Context;
import android.util.Log;

public class bfgManager
{
	private static final bfgManager m_sharedInstance = new bfgManager();

	static Context m_context;

	public static void initialize(Context context)
	{
		m_context = context;
	}

	public static bfgManager sharedInstance()
	{
		return m_sharedInstance;
	}

	public static void startAds(int origin)
	{
		Log.d("bfglib", "startAds " + origin);
	}

	public static void stopAds()
	{
		Log.d("bfglib", "stopAds");
	}

	public void showMoreGames()
	{
		Log.d("bfglib", "showMoreGames");
	}

	public void showPrivacy()
	{
		Log.d("bfglib", "showPrivacy");
	}

	public void showSupport()
	{
		Log.d("bfglib", "showSupport");
	}

	public void showTerms()
	{
		Log.d("bfglib", "showTerms");
	}
}
