// Plain stand-in for the publisher SDK's newsletter sign-up: it logs that it was shown, and the
// newsletter counts as sent from then on.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgSplash
{
	private static boolean m_newsletterSent = false;

	public static void displayNewsletter(Activity activity)
	{
		Log.d("bfglib", "displayNewsletter");
		m_newsletterSent = true;
	}

	public static boolean getNewsletterSent()
	{
		return m_newsletterSent;
	}
}
