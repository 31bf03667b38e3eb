// Working replacement for the publisher SDK's notification center: observers register a public
// method by name, and a notification posted under a name calls that method on each matching
// observer by reflection. Thread-safe: observers register on the GL thread, the SDK posts on the
// UI thread.
package com.bigfishgames.bfglib;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class NSNotificationCenter
{
	private static final NSNotificationCenter m_defaultCenter = new NSNotificationCenter();

	private static class Observation
	{
		Object m_observer;
		String m_methodName;
		String m_name;
		Object m_object;
	}

	private final CopyOnWriteArrayList<Observation> m_observations = new CopyOnWriteArrayList<Observation>();

	public static NSNotificationCenter defaultCenter()
	{
		return m_defaultCenter;
	}

	/** object null: notifications from any sender */
	public void addObserver(Object observer, String methodName, String name, Object object)
	{
		Observation observation = new Observation();
		observation.m_observer = observer;
		observation.m_methodName = methodName;
		observation.m_name = name;
		observation.m_object = object;
		m_observations.add(observation);
	}

	/** object null: the observer's observations of that name from any sender */
	public void removeObserver(Object observer, String name, Object object)
	{
		for (Observation observation : m_observations) {
			if (observation.m_observer == observer && observation.m_name.equals(name) && (object == null || observation.m_object == object)) {
				m_observations.remove(observation);
			}
		}
	}

	/** how the SDK side posts: calls observer.methodName(NSNotification) on each matching observer */
	public void postNotificationName(String name, Object object)
	{
		NSNotification notification = new NSNotification();
		for (Observation observation : m_observations) {
			if (observation.m_name.equals(name) && (observation.m_object == null || observation.m_object == object)) {
				try {
					observation.m_observer.getClass().getMethod(observation.m_methodName, NSNotification.class).invoke(observation.m_observer, notification);
				} catch (Exception exception) {
					Log.e("bfglib", "cannot notify " + observation.m_methodName + ": " + exception);
				}
			}
		}
	}
}
