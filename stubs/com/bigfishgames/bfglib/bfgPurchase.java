// Plain stand-in for the store's billing, reached through the publisher SDK: every purchase
// answers unpaid, unless a test's own call to setPaid said otherwise.
package com.bigfishgames.bfglib;

import android.util.Log;

public class bfgPurchase
{
	private static final bfgPurchase m_sharedInstance = new bfgPurchase();

	private boolean m_paid = false;

	public static bfgPurchase sharedInstance()
	{
		return m_sharedInstance;
	}

	/** for tests only */
	public void setPaid(boolean paid)
	{
		m_paid = paid;
	}

	/** @return whether the product was paid for */
	public boolean purchaseProduct(String productKey)
	{
		Log.d("bfglib", "purchaseProduct " + productKey + ": " + (m_paid ? "paid" : "unpaid"));
		return m_paid;
	}
}
