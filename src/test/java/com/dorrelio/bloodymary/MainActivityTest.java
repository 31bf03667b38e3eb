/*
 * Checks, under Robolectric, that starting MainActivity places the engine view full-screen, hands
 * the activity and the view to jniBridge, enables the rating prompt, and lets a main-menu
 * notification reach the bridge.
 */
package com.dorrelio.bloodymary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.kanji.KanjiGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startPutsTheEngineViewInPlaceAndHandsItToTheBridge() throws Exception
	{
		// setup() runs create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The content frame's first child is the layout onCreate built, and that layout's first
		// child is the engine view.
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		KanjiGLSurfaceView view = (KanjiGLSurfaceView) layout.getChildAt(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
		assertSame(activity, jniBridgeTest.bridgeField("m_activity"));
		assertSame(view, jniBridgeTest.bridgeField("m_view"));
		assertTrue(jniBridgeTest.log().contains("enableRatingsPrompt"));

		NSNotificationCenter.defaultCenter().postNotificationName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		assertEquals("1", jniBridge.needToGoToMainMenu());
		// Runs the rest of the lifecycle so the bridge's teardown calls execute too.
		controller.pause().stop().destroy();
	}
}
