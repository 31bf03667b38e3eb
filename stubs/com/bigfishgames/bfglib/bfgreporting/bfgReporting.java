// Plain stand-in for the publisher SDK's analytics: it logs what it is given.
package com.bigfishgames.bfglib.bfgreporting;

import android.util.Log;

public class bfgReporting
{
	private static final bfgReporting m_sharedInstance = new bfgReporting();

	public static bfgReporting sharedInstance()
	{
		return m_sharedInstance;
	}

	public void logData(int type, String data)
	{
		Log.d("bfglib", "logData " + type + " " + data);
	}
}
