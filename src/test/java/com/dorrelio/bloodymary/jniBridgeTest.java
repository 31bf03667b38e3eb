/*
 * Drives jniBridge's static entry points against a started MainActivity and the stubbed SDK,
 * judging results mostly by the messages the stubs and the bridge write to Robolectric's
 * ShadowLog. Before each test, the previous bridge instance is detached from the main-menu
 * notification and a fresh activity is built; afterwards ads are ended and any local server is
 * stopped. Download tests serve a seeded 48 KiB file on loopback at download_url's port and path,
 * record each Range header, and poll the bridge's getters. Private bridge members are reached by
 * reflection.
 */
package com.dorrelio.bloodymary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgPurchase;
import com.bigfishgames.kanji.KanjiGLSurfaceView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** the bridge's jobs, called as the engine calls them once MainActivity has started */
@RunWith(RobolectricTestRunner.class)
public class jniBridgeTest
{
	/**
	 * Names the SDK posts under; the tests post them through the stub notification center.
	 */
	private static final String MAIN_MENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
	private static final String BROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

	private MainActivity m_activity;
	private HttpServer m_server = null;
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> m_ranges = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Joins every logged message with a newline after each, so tests can match consecutive
	 * messages such as stopAds followed by showMoreGames.
	 */
	static String log()
	{
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	static int count(String message)
	{
		// With limit -1 the trailing empty pieces stay, so n matches give n + 1 pieces: "x
		// startAds 2 y startAds 2" splits into 3, giving 2. The message is read as a regular
		// expression.
		return log().split(message, -1).length - 1;
	}

	static Object bridgeField(String name) throws Exception
	{
		Field field = jniBridge.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 400 polls 25 ms apart, about 10 seconds, before the final assert fails the test.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Posts the browser-closed notification from another thread after the delay, as if the user
	 * had closed a page; an interrupt only shortens the wait.
	 */
	private static Thread closeBrowserAfter(final long milliseconds)
	{
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException e) {
			}
			NSNotificationCenter.defaultCenter().postNotificationName(BROWSER_CLOSED, null);
		});
		thread.start();
		return thread;
	}

	private ConnectivityManager connectivity()
	{
		return (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private void connectWiFi()
	{
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** serves download_url's file on loopback, slowly, honouring "Range: bytes=N-"; or 404 */
	private byte[] serve(boolean withFile) throws Exception
	{
		// Seed 7 gives the same 49152 bytes each run, 48 chunks of 1024.
		final byte[] data = new byte[48 * 1024];
		new Random(7).nextBytes(data);
		Uri address = Uri.parse(m_activity.getString(R.string.download_url));
		// Binds the port download_url names, on loopback, so the activity's own request reaches
		// this server.
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), address.getPort()), 0);
		m_server.setExecutor(Executors.newCachedThreadPool());
		if (withFile) {
			m_server.createContext(address.getPath(), exchange -> {
				String range = exchange.getRequestHeaders().getFirst("Range");
				m_ranges.add(String.valueOf(range));
				// Strips the non-digits: "bytes=6144-" gives 6144.
				int from = (range == null) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				exchange.sendResponseHeaders((range == null) ? 200 : 206, data.length - from);
				try (OutputStream out = exchange.getResponseBody()) {
					// At 1024 bytes per 10 ms a transfer lasts about half a second, so a pause
					// lands mid-file.
					for (int i = from; i < data.length; i += 1024) {
						out.write(data, i, Math.min(1024, data.length - i));
						out.flush();
						Thread.sleep(10);
					}
				} catch (Exception clientGone) {
				}
			});
		}
		m_server.start();
		return data;
	}

	@Before
	public void start() throws Exception
	{
		// earlier activities' bridge instances would answer main-menu taps too
		Object previous = bridgeField("m_instance");
		// A null object removes the previous instance's main-menu observations from any sender.
		if (previous != null) {
			NSNotificationCenter.defaultCenter().removeObserver(previous, MAIN_MENU, null);
		}
		m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop()
	{
		// Ad state in jniBridge outlives the activity; ending it here lets the next test's first
		// beginAds start ads.
		jniBridge.endAds();
		if (m_server != null) {
			m_server.stop(0);
		}
	}

	@Test
	public void adsStartOnceForRepeatedBeginsAndStopOnEnd()
	{
		jniBridge.beginAds();
		jniBridge.beginAds();
		// The 2 is the origin argument the bridge passes to bfgManager.startAds.
		assertEquals(1, count("startAds 2"));
		jniBridge.endAds();
		jniBridge.endAds();
		assertEquals(1, count("stopAds"));
	}

	@Test
	public void networkIsReachableOnlyOverWiFi()
	{
		// No Wi-Fi entry exists yet in the shadow connectivity manager.
		assertEquals("0", jniBridge.isNetworkReachable());
		connectWiFi();
		assertEquals("1", jniBridge.isNetworkReachable());
	}

	@Test
	public void internetIsReachableWithANonLoopbackIPv4Address() throws Exception
	{
		boolean expected = false;
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				// Any interface with a non-loopback IPv4 address makes 1 the expected answer, so
				// the test holds with or without a network on the machine.
				expected |= address instanceof Inet4Address && !address.isLoopbackAddress();
			}
		}
		assertEquals(expected ? 1 : 0, (int) jniBridge.networkIsInternetReachable());
	}

	@Test
	public void downloadStartsOnWiFiAndResumesAfterAPause() throws Exception
	{
		byte[] data = serve(true);
		// Without Wi-Fi the bridge refuses with "0" and the status stays NOT_STARTED.
		assertEquals("0", jniBridge.beginDownload());
		assertEquals(MainActivity.DOWNLOAD_NOT_STARTED, (int) jniBridge.getDownloadStatus());

		connectWiFi();
		assertEquals("1", jniBridge.beginDownload());
		// Waits for more than 4096 bytes first, so the pause falls mid-file.
		waitUntil(() -> jniBridge.getDownloadSize() > 4096);
		assertTrue(jniBridge.getCurrentDownloadSpeed() > 0);
		assertEquals(data.length, (int) jniBridge.getDownloadTotalSize());
		jniBridge.stopDownload();
		// PAUSED is already set when stopDownload returns; the worker does not set it.
		assertEquals(MainActivity.DOWNLOAD_PAUSED, (int) jniBridge.getDownloadStatus());

		jniBridge.beginDownload();
		waitUntil(() -> jniBridge.getDownloadStatus() == MainActivity.DOWNLOAD_COMPLETED);
		// String.valueOf records a missing header as "null"; the resumed request must start past
		// byte 0.
		assertEquals("null", m_ranges.get(0));
		assertTrue(m_ranges.get(1).matches("bytes=[1-9][0-9]*-"));
		assertEquals(data.length, (int) jniBridge.getDownloadSize());
		assertEquals(data.length, (int) jniBridge.getDownloadTotalSize());
		assertEquals(0, (int) jniBridge.getDownloadTimeRemaining());
		File file = new File(m_activity.getFilesDir(), Uri.parse(m_activity.getString(R.string.download_url)).getLastPathSegment());
		// The resumed file matches the served bytes, so nothing was lost or doubled at the pause.
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));

		((KanjiGLSurfaceView) bridgeField("m_view")).getGLThread().processEvents();
		// Four user events 250000, one for each status change here: running, paused, running,
		// completed.
		assertEquals(4, count("user event 250000"));
	}

	@Test
	public void downloadOfAMissingFileFails() throws Exception
	{
		// No context is created, so the server answers 404 and the download fails.
		serve(false);
		connectWiFi();
		jniBridge.beginDownload();
		waitUntil(() -> jniBridge.getDownloadStatus() == MainActivity.DOWNLOAD_FAILED);
	}

	@Test
	public void photoIsRegisteredInTheMediaStore() throws Exception
	{
		Method getPhotoPath = jniBridge.class.getDeclaredMethod("getPhotoPath");
		Method saveImageAsPhoto = jniBridge.class.getDeclaredMethod("saveImageAsPhoto", String.class);
		getPhotoPath.setAccessible(true);
		saveImageAsPhoto.setAccessible(true);
		String path = (String) getPhotoPath.invoke(null);
		// The photo folder is the public Pictures directory.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), path);

		File photo = new File(path, "Shot.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[123]);
		saveImageAsPhoto.invoke(null, photo.getPath());
		// A bare file name makes the bridge log an exception and insert nothing, which leaves one
		// insert.
		saveImageAsPhoto.invoke(null, "noFolder.jpg");
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(m_activity.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		ContentValues image = inserts.get(0).getContentValues();
		assertEquals(image.getAsString(MediaStore.Images.Media.DISPLAY_NAME), image.getAsString(MediaStore.Images.Media.TITLE));
		// The bucket id is the hash of the lowercased folder path, and the bucket name is the
		// folder name in lower case.
		assertEquals(path.toLowerCase().hashCode(), (int) image.getAsInteger(MediaStore.Images.ImageColumns.BUCKET_ID));
		assertEquals("pictures", image.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
		assertEquals(123, (long) image.getAsLong(MediaStore.Images.ImageColumns.SIZE));
		assertEquals(photo.getPath(), image.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertTrue(log().contains("exception while saving the image"));
	}

	@Test
	public void ratingAsksUntilRated()
	{
		assertEquals("0", jniBridge.isGameRated());
		jniBridge.rateGameImmediately();
		assertEquals("1", jniBridge.isGameRated());
		jniBridge.userDidSignificantEvent();
		assertTrue(log().contains("userDidSignificantEvent"));
	}

	@Test
	public void gameEventsAndPurchasesAreReported()
	{
		jniBridge.reportGameEvent("5", "boss");
		jniBridge.reportGameEvent("2", null);
		jniBridge.reportGameEvent("14", "x");
		jniBridge.reportPurchase("pack");
		// Codes map in call order: 5 logs a mini-game start with its name, and 2 logs the main
		// menu, dropping the null name. 14 has no mapping and is logged as unreported.
		assertTrue(log().contains("logMiniGameStart boss\nlogMainMenuShown\nunreported game event: 14\n"));
		// A purchase reaches bfgReporting.logData with type 40 and the product.
		assertTrue(log().contains("logData 40 pack"));
	}

	@Test
	public void fullGameIsReportedOnlyWhenPaid()
	{
		// The stub answers unpaid by default, so nothing is reported. The finally restores unpaid
		// on the shared singleton for later tests.
		jniBridge.purchaseFullGame();
		assertFalse(log().contains("logData"));
		bfgPurchase.sharedInstance().setPaid(true);
		try {
			jniBridge.purchaseFullGame();
		} finally {
			bfgPurchase.sharedInstance().setPaid(false);
		}
		assertTrue(log().contains("logData 40 " + MainActivity.FULL_GAME_PRODUCT));
	}

	@Test
	public void moreGamesStopsRunningAds()
	{
		jniBridge.beginAds();
		jniBridge.showMoreGames();
		// Ads stop before More Games is shown.
		assertTrue(log().contains("stopAds\nshowMoreGames\n"));
	}

	@Test
	public void newsletterIsOfferedUntilShown()
	{
		assertEquals("1", jniBridge.canShowNewsletter());
		jniBridge.showNewsletter();
		assertEquals("0", jniBridge.canShowNewsletter());
	}

	@Test
	public void pageWaitsForTheBrowserToCloseThenRestartsAds() throws Exception
	{
		jniBridge.beginAds();
		((KanjiGLSurfaceView) bridgeField("m_view")).onUserEvent(7);
		closeBrowserAfter(300);
		long start = System.nanoTime();
		jniBridge.showPrivacy();
		// showPrivacy blocks until the close posted after 300 ms; the 250 ms bound leaves slack.
		assertTrue(System.nanoTime() - start >= 250000000L);
		// Event 7, queued before the page opened, is expected in the log only after showPrivacy.
		assertTrue(log().contains("stopAds\nshowPrivacy\nuser event 7\n"));
		// A second startAds 2 shows that ads restarted once the page closed.
		assertEquals(2, count("startAds 2"));
	}

	@Test
	public void mainMenuTapIsReportedOnceAlsoAfterAPageWithoutInternet() throws Exception
	{
		NSNotificationCenter.defaultCenter().postNotificationName(MAIN_MENU, null);
		assertEquals("1", jniBridge.needToGoToMainMenu());
		// Each tap is reported once: the first read takes it.
		assertEquals("0", jniBridge.needToGoToMainMenu());

		// Without an active network, showTerms must return within 500 ms rather than wait for the
		// close posted at 1000 ms.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		Thread closer = closeBrowserAfter(1000);
		long start = System.nanoTime();
		jniBridge.showTerms();
		assertTrue(System.nanoTime() - start < 500000000L);
		// The late close is posted before the next tap, which must still be reported.
		closer.join();
		NSNotificationCenter.defaultCenter().postNotificationName(MAIN_MENU, null);
		assertEquals("1", jniBridge.needToGoToMainMenu());
	}

	@Test
	public void loadingSpinnerIsAddedOnceAndRemoved() throws Exception
	{
		RelativeLayout layout = (RelativeLayout) ((KanjiGLSurfaceView) bridgeField("m_view")).getParent();
		jniBridge.startLoadingAnim();
		jniBridge.startLoadingAnim();
		// The second start adds no second spinner: the layout holds only the view and one spinner.
		assertEquals(2, layout.getChildCount());
		jniBridge.stopLoadingAnim();
		assertEquals(1, layout.getChildCount());
	}
}
