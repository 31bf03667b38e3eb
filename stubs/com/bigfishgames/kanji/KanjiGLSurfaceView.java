// Plain stand-in for the engine's OpenGL view (no renderer): user events are queued for the GL
// thread, whose processEvents() takes them and logs each, as the game would receive them.
package com.bigfishgames.kanji;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.concurrent.ConcurrentLinkedQueue;

public class KanjiGLSurfaceView extends View
{
	public class GLThread
	{
		public void processEvents()
		{
			Integer event;
			while ((event = m_events.poll()) != null) {
				Log.d("Kanji", "user event " + event);
			}
		}
	}

	private final ConcurrentLinkedQueue<Integer> m_events = new ConcurrentLinkedQueue<Integer>();
	private final GLThread m_glThread = new GLThread();

	public KanjiGLSurfaceView(Context context)
	{
		super(context);
	}

	public void onUserEvent(int event)
	{
		m_events.add(event);
	}

	public GLThread getGLThread()
	{
		return m_glThread;
	}
}
