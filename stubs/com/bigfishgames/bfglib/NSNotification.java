// Stand-in for the publisher SDK's notification: what NSNotificationCenter hands to an observer.
package com.bigfishgames.bfglib;

public class NSNotification
{
	public final String m_name;
	public final Object m_object;

	public NSNotification(String name, Object object)
	{
		m_name = name;
		m_object = object;
	}
}
