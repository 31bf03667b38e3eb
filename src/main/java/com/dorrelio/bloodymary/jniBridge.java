package com.dorrelio.bloodymary;

import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgRating;
import com.bigfishgames.bfglib.bfgReachability;
import com.bigfishgames.bfglib.bfgSplash;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.bigfishgames.bfglib.bfgreporting.bfgReporting;
import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class jniBridge
{
	/** android activity running the application */
	private static MainActivity m_activity;

	/** view to display OpenGL graphics on */
	private static KanjiGLSurfaceView m_view;

	/** larger spinner to show while loading/transitioning between levels */
	private static ProgressBar m_loadingSpinnerView = null;

	private static jniBridge m_instance = null;

	//Blocks the GL thread while a web browser page is shown
	private static Semaphore m_semBlock = null;

	/**
	 * flag that behind the scene ads are on or not.
	 */
	private static boolean m_adsRunning = false;

	/**
	 * member determining if "main menu" button was tapped.
	 */
	private static volatile boolean m_mainMenuTapped = false;

	/**
	 * called when the game becomes active, should start behind the scenes ads manager.
	 * before calling this make sure beginAds()/endAds() were properly balanced!
	 */
	public static void beginAds() {
		// The flag is set on the calling thread right away, before the UI thread runs startAds.
		// Repeated calls therefore queue only one start.
		if (!m_adsRunning) {
			m_activity.runOnUiThread (new Runnable() {
				public void run() {
					bfgManager.startAds(2);
				}
			});
			m_adsRunning = true;
		}
	}

	/**
	 * checks to see if there is network access
	 * @return     whether or not the network is reachable, according to the
	 * local WiFi reachability status.
	 */
	public static String isNetworkReachable() {
		return (bfgReachability.reachabilityForLocalWiFi().currentReachabilityStatus() != 0) ? "1" : "0";
	}
	
	/**
	 * called when the game starts a download of resource files
	 * @return     whether or not the download was started
	 */
	public static String beginDownload()
	{
		String bReturn = "0";
		// Downloads start only when local WiFi is reachable. "1" means the start was queued on the
		// UI thread, not that it has begun.
		if (bfgReachability.reachabilityForLocalWiFi().currentReachabilityStatus() != 0)
		{
			m_activity.runOnUiThread (new Runnable() {
				public void run() {
					m_activity.beginDownload();
				}
			});
			bReturn = "1";
		}
		return bReturn;
	}

	/**
	 * gets the current download speed
	 * @return                 the current download speed
	 */
	public static Integer getCurrentDownloadSpeed() {
		return m_activity.getCurrentDownloadSpeed();
	}

	/**
	 * gets the download progress in bytes
	 * @return                 the download progress in bytes
	 */
	public static Integer getDownloadSize() {
		return m_activity.getDownloadCurrentBytes();
	}

	/**
	 * gets the download status
	 * @return                the download status
	 */
	public static Integer getDownloadStatus() {
		return m_activity.getDownloadStatus();
	}

	/**
	 * gets the remaining download time
	 * @return                 the remaining download time
	 */
	public static Integer getDownloadTimeRemaining() {
		return m_activity.getDownloadTimeRemaining();
	}

	/**
	 * gets the resources size total in bytes
	 * @return                 the resources size total in bytes
	 */
	public static Integer getDownloadTotalSize() {
		return m_activity.getDownloadTotalBytes();
	}

	/** gets the path to store photos */
	private static String getPhotoPath() {
		// Stays "" when the public pictures directory cannot be resolved.
		String photoPath = "";
		try {
			File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			photoPath = picturesDirectory.getAbsolutePath();
		}
		catch (Exception ex) {
			Log.v("Kanji", "exception in getPhotoPath: " + ex.toString());
			ex.printStackTrace();
		}
		return photoPath;
	}

	
	/**
	 * checks to see if the game has been rated.
	 * @return     whether the game has been rated or not
	 */
	public static String isGameRated() {
		// Inverted on purpose: if the main-menu rate button may still be shown, the game counts as
		// not rated ("0").
		return (bfgRating.sharedInstance().canShowMainMenuRateButton() ? "0" : "1");
	}

	/**
	 * called when the game becomes inactive, should shut down behind the scenes ads manager.
	 * before calling this make sure beginAds()/endAds() were properly balanced!
	 */
	public static void endAds() {
		// Mirrors beginAds: the flag is cleared immediately and the stop runs later on the UI
		// thread.
		if (m_adsRunning) {
			m_activity.runOnUiThread (new Runnable() {
				public void run() {
					bfgManager.stopAds();
				}
			});
			m_adsRunning = false;
		}
	}

	public static void onCreate (MainActivity activity)
	{
		m_activity = activity;
		m_instance = new jniBridge();

		// The notification center calls onMainMenuTapped by name on m_instance, which is why a
		// non-static instance exists at all.
		NSNotificationCenter.defaultCenter().addObserver(m_instance, "onMainMenuTapped", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);

		m_activity.setDownloadStatusChangeCallback(new Runnable() {
			@Override
			public void run()
			{
				//Send event through kanji event handling system so it is processed in the GL thread
				m_view.onUserEvent(250000);
			}
        });

		 Log.d("Kanji", "enableRatingsPrompt");
		bfgRating.sharedInstance().enableRatingsPrompt ();
	}

	public static void onDestroy ()
	{
	}

	@SuppressWarnings("unused")
	public static void onPause ()
	{
	}

	@SuppressWarnings("unused")
	public static void onResume ()
	{
	}

	public static void onStart (KanjiGLSurfaceView view)
	{
		m_view = view;
		// HTTP keep-alive is turned off only below API level 8, where reusing pooled connections
		// was unreliable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepalive", "false");
		}
	}

	public static void onStop ()
	{
	}

	//Calls purchase in the activity
	public static void purchaseFullGame()
	{
		if (m_activity != null) {
			Log.d("Kanji", "purchaseFullGame");
			m_activity.purchase();
		}
	}

	/**
	 * used when the user presses the rate this game button in the main menu of the game.
	 * any UI operations this triggers must be performed on the UI thread.
	 */
	public static void rateGameImmediately() {
		Log.d("Kanji", "rateGameImmediately");
		m_activity.runOnUiThread (new Runnable() {
			public void run() {
				bfgRating.sharedInstance().mainMenuRateApp();
			}
		});
	}

	@SuppressWarnings("unused")
	public static void reportEvent1Param(String category, String eventName, String paramName) {
	}

	@SuppressWarnings("unused")
	public static void reportEvent2Params(String category, String eventName, String paramNames1, String param1, String paramNames2) {
	}

	@SuppressWarnings("unused")
	public static void reportEvent3Params(String category, String eventName, String paramNames1, String param1, String paramNames2, String param2, String paramNames3) {
	}

	@SuppressWarnings("unused")
	public static void reportEventNoParam(String inEventName) {
	}

	/**
	 * reports game events.
	 */
	public static void reportGameEvent(String type, String data) {
		// Type codes arrive as decimal strings "0" to "13". data is used only by codes 5 to 8, 12
		// and 13. Unknown codes are just logged, and a null type throws.
		if (type.equals("0"))
			bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
		else if (type.equals("1"))
			bfgGameReporting.sharedInstance().logPurchasePayWallShown("paywall");
		else if (type.equals("2"))
			bfgGameReporting.sharedInstance().logMainMenuShown();
		else if (type.equals("3"))
			bfgGameReporting.sharedInstance().logOptionsShown();
		else if (type.equals("4"))
			bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
		else if (type.equals("5"))
			bfgGameReporting.sharedInstance().logMiniGameStart(data);
		else if (type.equals("6"))
			bfgGameReporting.sharedInstance().logMiniGameFinished(data);
		else if (type.equals("7"))
			bfgGameReporting.sharedInstance().logMiniGameSkipped(data);
		else if (type.equals("8"))
			bfgGameReporting.sharedInstance().logAchievementEarned(data);
		else if (type.equals("9"))
			bfgGameReporting.sharedInstance().logGameHintRequested();
		else if (type.equals("10"))
			bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
		else if (type.equals("11"))
			bfgGameReporting.sharedInstance().logPurchasePayWallClosed();
		else if (type.equals("12"))
			bfgGameReporting.sharedInstance().logLevelStart(data);
		else if (type.equals("13"))
			bfgGameReporting.sharedInstance().logLevelFinished(data);
		else
			Log.d("Kanji", "unreported game event: " + type);
	}

	public static void reportPurchase(String productKey) {
		Log.d("Kanji", "purchased, type: " + productKey);
		// The product key is passed through unchanged to the reporting log.
		bfgReporting.sharedInstance().logData( 40, productKey );
	}

	//Registers the given image file in the media store
	//so viewers such as the gallery can see it
	private static void saveImageAsPhoto(String fileName)
	{
		if (m_activity != null)
		{
			try
			{
				Log.v("Kanji","save image to photo roll: " + fileName);
				ContentValues image = new ContentValues();
				image.put(MediaStore.Images.Media.TITLE, "Hidden Mahjong");
				image.put(MediaStore.Images.Media.DISPLAY_NAME, "Hidden Mahjong");
				image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		        image.put(MediaStore.Images.Media.ORIENTATION, 2);
		        File file = new File(fileName);  
		        File path = file.getParentFile(); 
		        // The bucket id is the hash of the lowercased parent path, and the bucket name is
		        // the lowercased folder name. For "/sdcard/Pictures/a.jpg" the id is
		        // "/sdcard/pictures".hashCode() and the name is "pictures". A name with no parent
		        // folder throws here, and the catch below logs it.
		        String folderPath= path.toString().toLowerCase(); 
		        String folderName= path.getName().toLowerCase(); 
		        image.put(MediaStore.Images.ImageColumns.BUCKET_ID, folderPath.hashCode());
		        image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folderName);
		        // A missing file gives length 0 rather than an exception.
		        image.put(MediaStore.Images.ImageColumns.SIZE, file.length());  
		        image.put(MediaStore.Images.ImageColumns.DATA, fileName);
		        m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);     
			}
			catch (Exception exception) 
			{
				Log.v("Kanji","exception while saving the image: " + exception.getMessage());
				exception.printStackTrace();
			}
		}
	}

	/**
	 * this function handles the show more games button.
	 */
	public static void showMoreGames() {
		// m_instance exists only after onCreate.
		m_instance.showMoreGamesInternal();
	}
	/**
	 * Ads are stopped if running, but m_adsRunning is left unchanged.
	 */
	private void showMoreGamesInternal() {
		m_activity.runOnUiThread (new Runnable() {
			public void run() {
				if (m_adsRunning) {
					bfgManager.stopAds();
				}

				bfgManager.sharedInstance().showMoreGames();
			}
		});
	}
	
	//Show the newsletter
	static void showNewsletter()
	{
		m_activity.runOnUiThread (new Runnable() {
			public void run() {
				bfgSplash.displayNewsletter(m_activity);
			}
		});
	}
	
	public static String canShowNewsletter()
	{
		// Inverted: "1" means the newsletter has not been sent yet and may be offered.
		return bfgSplash.getNewsletterSent() ? "0" : "1";
	}

	public static void showPrivacy() {
		m_instance.showPrivacyInternal();
	}
	/**
	 * Shows the privacy page and blocks the calling GL thread until the browser closes. Ads are
	 * stopped while the page is up and restarted afterwards only if m_adsRunning is still set.
	 */
	private void showPrivacyInternal() {
		// Zero permits, so the tryAcquire loop below waits until onWebBrowserClosed releases one.
		m_semBlock = new Semaphore(0, true); // won't block until acquired!

		// Registered before the page is shown so a quick close is not missed. The method is found
		// by its name, so onWebBrowserClosed must keep that exact public name.
		NSNotificationCenter.defaultCenter().addObserver(this, "onWebBrowserClosed", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
		m_activity.runOnUiThread (new Runnable() {
			public void run() {
				if (m_adsRunning) {
					bfgManager.stopAds();
				}

				bfgManager.sharedInstance().showPrivacy();
			}
		});

		// With no internet connection the wait is skipped, so the call returns at once instead of
		// waiting for a close notification.
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) {
			try {  // protect against InterruptedException.
				boolean acquired;
				do {
					// Polls in 100 ms slices so queued GL events keep being processed while the
					// thread is blocked. Without that, the GL thread would stop handling events
					// for the whole time the page is open.
					acquired = m_semBlock.tryAcquire(100, TimeUnit.MILLISECONDS);
			    	m_view.getGLThread().processEvents ();
				} while (!acquired);
			}
			catch(InterruptedException e) {
				// Do nothing. will be resumed if this occurs for some reason.
			}
		}

		// Unregistering and clearing the semaphore makes any later close notification a no-op in
		// onWebBrowserClosed.
		NSNotificationCenter.defaultCenter().removeObserver(this, "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
		m_semBlock = null;

		if (m_adsRunning) {
			m_activity.runOnUiThread (new Runnable() {
				public void run() {
					bfgManager.startAds(2);
				}
			});
		}
	}

	@SuppressWarnings("unused")
	public static void showSupport() {
		m_instance.showSupportInternal();
	}
	private void showSupportInternal() {
		m_semBlock = new Semaphore(0, true); // won't block until acquired!

		NSNotificationCenter.defaultCenter().addObserver(this, "onWebBrowserClosed", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
		m_activity.runOnUiThread (new Runnable() {
			public void run() {
				if (m_adsRunning) {
					bfgManager.stopAds();
				}

				bfgManager.sharedInstance().showSupport();
			}
		});

		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) {
			try {  // protect against InterruptedException.
				boolean acquired;
				do {
					acquired = m_semBlock.tryAcquire(100, TimeUnit.MILLISECONDS);
			    	m_view.getGLThread().processEvents ();
				} while (!acquired);
			}
			catch(InterruptedException e) {
				// Do nothing. will be resumed if this occurs for some reason.
			}
		}

		NSNotificationCenter.defaultCenter().removeObserver(this, "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
		m_semBlock = null;

		if (m_adsRunning) {
			m_activity.runOnUiThread (new Runnable() {
				public void run() {
					bfgManager.startAds(2);
				}
			});
		}
	}

	public static void showTerms() {
		m_instance.showTermsInternal();
	}
	private void showTermsInternal() {
		m_semBlock = new Semaphore(0, true); // won't block until acquired!

		NSNotificationCenter.defaultCenter().addObserver(this, "onWebBrowserClosed", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
		m_activity.runOnUiThread (new Runnable() {
			public void run() {
				if (m_adsRunning) {
					bfgManager.stopAds();
				}

				bfgManager.sharedInstance().showTerms();
			}
		});

		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) {
			try {  // protect against InterruptedException.
				boolean acquired;
				do {
					acquired = m_semBlock.tryAcquire(100, TimeUnit.MILLISECONDS);
			    	m_view.getGLThread().processEvents ();
				} while (!acquired);
			}
			catch(InterruptedException e) {
				// Do nothing. will be resumed if this occurs for some reason.
			}
		}

		NSNotificationCenter.defaultCenter().removeObserver(this, "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
		m_semBlock = null;

		if (m_adsRunning) {
			m_activity.runOnUiThread (new Runnable() {
				public void run() {
					bfgManager.startAds(2);
				}
			});
		}
	}

	//Starts showing the loading animation that overlay's the view's opengl display
	public static void startLoadingAnim()
	{
		if (m_activity != null && m_view != null)
		{
			m_activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
				    	// At most one spinner exists; a second start while it is shown does
				    	// nothing.
				    	if (m_loadingSpinnerView == null) {
							// The view's parent must be a RelativeLayout; otherwise the cast
							// throws and is logged below.
							RelativeLayout layout = (RelativeLayout)m_view.getParent();
							Log.d("Kanji", "startLoadingAnim");

							m_loadingSpinnerView = new ProgressBar(m_activity, null, android.R.attr.progressBarStyleLarge);
				            m_loadingSpinnerView.setIndeterminate(true);

				            RelativeLayout.LayoutParams progressAlign = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				            progressAlign.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				            progressAlign.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				            layout.addView(m_loadingSpinnerView, progressAlign);
				    	}
			    	} catch (Exception exception) {
            			Log.e("Kanji","exception in startLoadingAnim: " + exception.toString());
            			exception.printStackTrace();
            		}
			    }
			});
		}
	}

	/**
	 * stops downloading.
	 */
	public static void stopDownload() {
		m_activity.runOnUiThread (new Runnable() {
			public void run() {
				m_activity.pauseDownload();
			}
		});
	}

	//Stops the loading animation
	public static void stopLoadingAnim()
	{
		if (m_activity != null && m_view != null)
		{
			m_activity.runOnUiThread(new Runnable() {
			    public void run() {
            		try {
            			if (m_loadingSpinnerView != null) {
            				RelativeLayout layout = (RelativeLayout)m_view.getParent();
            				Log.d("Kanji", "stopLoadingAnim");
            				layout.removeView(m_loadingSpinnerView);
            				// Cleared so that the next startLoadingAnim adds a new spinner.
            				m_loadingSpinnerView = null;
            			}
            		} catch (Exception exception) {
            			Log.e("Kanji","exception in stopLoadingAnim: " + exception.toString());
            			exception.printStackTrace();
            		}
			    }
			});
		}
	}

	//Tells the rating system that the user did a significant event
	public static void userDidSignificantEvent() {
		Log.d("Kanji", "userDidSignificantEvent");
		m_activity.runOnUiThread(new Runnable() {
		    public void run() {
		        bfgRating.sharedInstance().userDidSignificantEvent(m_activity);
		    }
		});
	}

	// answers whether the "main menu" button was tapped. resets the variable.
	public static String needToGoToMainMenu() {
		// One-shot read: each tap is reported once, then the flag is cleared for the next poll.
		boolean bReturn = m_mainMenuTapped;
		m_mainMenuTapped = false;
		return (bReturn ? "1" : "0");
	}

	/**
	 * callbacks for the activity.
	 * called when the "main menu" button is tapped.
	 * @param notification
	 */
	public void onMainMenuTapped(NSNotification notification) {
		// Set from the notification callback and read by needToGoToMainMenu, which is why the
		// field is volatile.
		m_mainMenuTapped = true;
	}

	/**
	 * callbacks for the activity.
	 * called when the activity for the webbrowser has been closed.
	 * @param notification
	 */
	public void onWebBrowserClosed(NSNotification notification) {
		// Null when no page wait is in progress, so a close outside showPrivacy, showSupport or
		// showTerms is ignored.
		if (m_semBlock != null) {
			m_semBlock.release();
		}
	}
	 
	 public static Integer networkIsInternetReachable() {
	     String ip = null;
	     try {
	         // The outer loop stops once an address is found. The inner loop still runs to the
	         // end, so the last non-loopback IPv4 address of that interface is kept.
	         for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements() && ip==null;) {
	             NetworkInterface intf = en.nextElement();
	             for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                 InetAddress inetAddress = enumIpAddr.nextElement();
	                 if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
	                	 ip = Arrays.toString(inetAddress.getAddress());
	                 }
	             }
	         }       
	     } catch (SocketException e) {
	    	Log.v("Kanji","isInternetReachable: need permissions android.permission.ACCESS_NETWORK_STATE and android.permission.INTERNET");
	     }
	     // 1 only means a non-loopback IPv4 address is assigned, not that the internet answers. A
	     // SocketException gives 0.
	     return ((ip != null) && (ip.length() > 0)) ? 1 : 0;
	 }
}
