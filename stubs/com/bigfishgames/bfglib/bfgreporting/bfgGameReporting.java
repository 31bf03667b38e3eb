// Plain stand-in for the publisher SDK's game analytics: it logs each event it is given.
package com.bigfishgames.bfglib.bfgreporting;

import android.util.Log;

public class bfgGameReporting
{
	private static final bfgGameReporting m_sharedInstance = new bfgGameReporting();

	public static bfgGameReporting sharedInstance()
	{
		return m_sharedInstance;
	}

	private void log(String event)
	{
		Log.d("bfglib", event);
	}

	public void logRateMainMenuCanceled() { log("logRateMainMenuCanceled"); }
	public void logPurchasePayWallShown(String name) { log("logPurchasePayWallShown " + name); }
	public void logMainMenuShown() { log("logMainMenuShown"); }
	public void logOptionsShown() { log("logOptionsShown"); }
	public void logPurchaseMainMenuShown() { log("logPurchaseMainMenuShown"); }
	public void logMiniGameStart(String name) { log("logMiniGameStart " + name); }
	public void logMiniGameFinished(String name) { log("logMiniGameFinished " + name); }
	public void logMiniGameSkipped(String name) { log("logMiniGameSkipped " + name); }
	public void logAchievementEarned(String name) { log("logAchievementEarned " + name); }
	public void logGameHintRequested() { log("logGameHintRequested"); }
	public void logPurchaseMainMenuClosed() { log("logPurchaseMainMenuClosed"); }
	public void logPurchasePayWallClosed() { log("logPurchasePayWallClosed"); }
	public void logLevelStart(String name) { log("logLevelStart " + name); }
	public void logLevelFinished(String name) { log("logLevelFinished " + name); }
}
