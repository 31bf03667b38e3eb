// Working replacement for the publisher SDK's reachability check: reads Android's
// ConnectivityManager at call time, through the Context that MainActivity hands to bfgManager.
package com.bigfishgames.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class bfgReachability
{
	private final boolean m_localWiFi;

	private bfgReachability(boolean localWiFi)
	{
		m_localWiFi = localWiFi;
	}

	public static bfgReachability reachabilityForLocalWiFi()
	{
		return new bfgReachability(true);
	}

	public static bfgReachability reachabilityForInternetConnection()
	{
		return new bfgReachability(false);
	}

	/** 0: not reachable, 1: reachable */
	public int currentReachabilityStatus()
	{
		ConnectivityManager manager = (ConnectivityManager) bfgManager.m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = m_localWiFi ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : manager.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? 1 : 0;
	}
}
