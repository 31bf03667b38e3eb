/*
 * Hosts the engine's GL view full-screen, forwards lifecycle callbacks to jniBridge, and downloads
 * the file named by download_url into the app's files folder so that the download can resume.
 * Ownership of the transfer passes through m_downloadThread. The worker writes each chunk under
 * the activity's lock, and only while it still owns the transfer, so after a pause a later
 * beginDownload appends from the file's length. Getters read volatile progress fields, and each
 * status change runs the registered callback.
 */
package com.dorrelio.bloodymary;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;
import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity
{
	public static final int DOWNLOAD_NOT_STARTED = 0;
	public static final int DOWNLOAD_RUNNING = 1;
	public static final int DOWNLOAD_PAUSED = 2;
	public static final int DOWNLOAD_COMPLETED = 3;
	public static final int DOWNLOAD_FAILED = 4;

	/** the store's product that unlocks the full game */
	public static final String FULL_GAME_PRODUCT = "com.dorrelio.bloodymary.fullgame";

	private KanjiGLSurfaceView m_view;

	private Runnable m_downloadStatusChangeCallback = null;

	/** the thread that owns the download file; null when no transfer runs */
	private Thread m_downloadThread = null;
	/**
	 * Volatile so that getters on other threads see what the download thread writes.
	 */
	private volatile int m_downloadStatus = DOWNLOAD_NOT_STARTED;
	private volatile long m_downloadCurrentBytes = 0;
	private volatile long m_downloadTotalBytes = 0;
	private volatile long m_downloadSpeed = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bfgManager.initialize(this);

		RelativeLayout layout = new RelativeLayout(this);
		m_view = new KanjiGLSurfaceView(this);
		layout.addView(m_view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		jniBridge.onCreate(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		jniBridge.onStart(m_view);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		jniBridge.onResume();
	}

	@Override
	protected void onPause()
	{
		jniBridge.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		jniBridge.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		jniBridge.onDestroy();
		super.onDestroy();
	}

	/** buys the full game; only a paid answer from the store is reported */
	public void purchase()
	{
		if (bfgPurchase.sharedInstance().purchaseProduct(FULL_GAME_PRODUCT)) {
			jniBridge.reportPurchase(FULL_GAME_PRODUCT);
		}
	}

	public void setDownloadStatusChangeCallback(Runnable callback)
	{
		m_downloadStatusChangeCallback = callback;
	}

	/**
	 * Every caller holds the activity's lock, so the callback runs inside it. It runs on the
	 * download thread for COMPLETED and FAILED.
	 */
	private void setDownloadStatus(int status)
	{
		m_downloadStatus = status;
		if (m_downloadStatusChangeCallback != null) {
			m_downloadStatusChangeCallback.run();
		}
	}

	/** starts or, after a pause, resumes the download of the resource file at download_url */
	public synchronized void beginDownload()
	{
		// After a pause, a new worker may start while the old one still waits in a read; the
		// ownership checks in download stop the old one from writing.
		if (m_downloadThread != null) {
			return;
		}
		final String address = getString(R.string.download_url);
		final File file = new File(getFilesDir(), Uri.parse(address).getLastPathSegment());
		// Only a pause resumes: with 6144 bytes on disk the request asks for bytes=6144-;
		// otherwise the file is truncated when opened.
		final long offset = (m_downloadStatus == DOWNLOAD_PAUSED) ? file.length() : 0;
		m_downloadThread = new Thread(new Runnable() {
			public void run() {
				download(address, file, offset);
			}
		});
		// Set under the lock that finishDownload needs, so no final status can come before
		// RUNNING.
		setDownloadStatus(DOWNLOAD_RUNNING);
		m_downloadThread.start();
	}

	/** stops the transfer; the bytes that arrived stay for the next beginDownload */
	public synchronized void pauseDownload()
	{
		// The worker is not interrupted; it stops at its next ownership check.
		if (m_downloadThread != null) {
			m_downloadThread = null;
			setDownloadStatus(DOWNLOAD_PAUSED);
		}
	}

	private void download(String address, File file, long offset)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			if (offset > 0) {
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = connection.getResponseCode();
			// A 200 sends the whole file, so the file is rewritten from 0 instead of appended.
			// Codes other than 200 and 206, such as 404, fail.
			if (code == HttpURLConnection.HTTP_OK) {
				offset = 0;
			}
			else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			long length = connection.getContentLengthLong();
			// An unknown length is -1 and skips the end check. A 206 counts only the rest of the
			// file: offset 6144 plus 43008 gives 49152.
			m_downloadTotalBytes = (length < 0) ? -1 : offset + length;
			m_downloadCurrentBytes = offset;
			long start = System.nanoTime();
			InputStream in = connection.getInputStream();
			FileOutputStream out;
			synchronized (this) {
				// once paused, the file belongs to the next transfer
				if (m_downloadThread != Thread.currentThread()) {
					return;
				}
				out = new FileOutputStream(file, offset > 0);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// One lock around the write and the count puts any pause between chunks, so
					// the file length then equals m_downloadCurrentBytes, the next offset.
					synchronized (this) {
						if (m_downloadThread != Thread.currentThread()) {
							return;
						}
						out.write(buffer, 0, count);
						m_downloadCurrentBytes += count;
						// Only this transfer's bytes count: 16384 bytes in 500000000 ns gives
						// 32768 per second; Math.max keeps the divisor above 0.
						m_downloadSpeed = (m_downloadCurrentBytes - offset) * 1000000000L / Math.max(1, System.nanoTime() - start);
					}
				}
			}
			finally {
				out.close();
			}
			// A stream that ends short of the announced length fails.
			if (length >= 0 && m_downloadCurrentBytes != m_downloadTotalBytes) {
				throw new IOException("connection closed after " + m_downloadCurrentBytes + " of " + m_downloadTotalBytes + " bytes");
			}
			m_downloadTotalBytes = m_downloadCurrentBytes;
			finishDownload(DOWNLOAD_COMPLETED);
		}
		catch (Exception exception) {
			Log.e("Kanji", "download failed: " + exception);
			finishDownload(DOWNLOAD_FAILED);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** ends the transfer of the calling thread, unless a pause took it over */
	private synchronized void finishDownload(int status)
	{
		// A paused worker neither overwrites PAUSED nor clears a newer worker's ownership.
		if (m_downloadThread == Thread.currentThread()) {
			m_downloadThread = null;
			setDownloadStatus(status);
		}
	}

	public int getDownloadStatus()
	{
		return m_downloadStatus;
	}

	public int getDownloadCurrentBytes()
	{
		return (int) m_downloadCurrentBytes;
	}

	public int getDownloadTotalBytes()
	{
		return (int) m_downloadTotalBytes;
	}

	/** bytes per second of the running transfer */
	public int getCurrentDownloadSpeed()
	{
		return (m_downloadStatus == DOWNLOAD_RUNNING) ? (int) m_downloadSpeed : 0;
	}

	/** seconds left at the current speed */
	public int getDownloadTimeRemaining()
	{
		int speed = getCurrentDownloadSpeed();
		// Whole seconds: 32768 bytes left at 16384 per second gives 2; the result is 0 unless the
		// transfer is running.
		return (speed > 0) ? (int) ((m_downloadTotalBytes - m_downloadCurrentBytes) / speed) : 0;
	}
}
