/*
 * Downloads a named file over HTTP into a folder on external storage, as an AsyncTask run on a
 * shared pool of three threads. onPreExecute takes a partial wake lock. doInBackground tries a
 * primary host and then a local fallback, checks free space against a reserve shared by all tasks,
 * and streams the data into a temporary file that is renamed once complete. Progress goes to an
 * optional callback on the main thread. onPostExecute or onCancelled releases the wake lock, and
 * onPostExecute then runs the post-execute callback on the UI thread.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;

import app.CoreApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTask extends AsyncTask<String, Integer, String>
{
	private static final LinkedBlockingQueue<Runnable> WorkQueue = new LinkedBlockingQueue<Runnable>();
	private static final int CORE_POOL_SIZE = 3;
	private static final int MAX_POOL_SIZE = 3;
	private static final int KEEP_ALIVE_TIME = 50;
	/**
	 * With core and maximum size both three and an unbounded queue, at most three tasks run at
	 * once; any further tasks wait in the queue instead of being rejected.
	 */
	private static final ThreadPoolExecutor downloadThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, WorkQueue);

	private static final int RESERVE_FREE_SPACE_AFTER_DOWNLOAD = 100; // in MB
	/**
	 * Shared by every task: it starts at 100 MB and grows by each running download's size, so the
	 * check for a new download also counts space that running downloads will still take. It is
	 * changed only under the DownloadTask.class lock.
	 */
	private static float reserveFreeSpaceAfterDownload = RESERVE_FREE_SPACE_AFTER_DOWNLOAD;
	private static int instances = 0;
	private int instanceNo = 0;

	private Runnable postExecuteCallback = null;

	public static ThreadPoolExecutor getDownloadExecutor() { return downloadThreadPoolExecutor; }

	public void setPostExecuteCallback(Runnable callback)
	{
		postExecuteCallback = callback;
	}

	private Runnable onProgressCallback = null;
	private Handler onProgressHandler = null;

	public void setOnProgressCallback(Runnable callback)
	{
		onProgressCallback = callback;
		// The handler is bound to the main looper, so the progress callback runs on the UI thread.
		onProgressHandler = new Handler(Looper.getMainLooper());
	}

	private String filename = null;
	private String urlFilename = null;
	private String localFilePath = null;

	private PowerManager.WakeLock wakeLock;
	private StringBuilder errorLog = new StringBuilder();

	/**
	 * The static counter gives each task a number that marks its log lines.
	 */
	public DownloadTask() { instanceNo = ++instances; }

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// take CPU lock to prevent CPU from going off if the user presses the power button during download
		PowerManager pm = (PowerManager) CoreApplication.instance().getApplicationContext().getSystemService(Context.POWER_SERVICE);
		try
		{
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			// The timeout of 3,600,000 ms lets the lock expire even if neither release path runs.
			wakeLock.acquire(60 * 60 * 1000L); // 60 minutes
		}
		catch (Exception e)
		{
			if (errorLog.length() > 0)
				errorLog.append(", ");
			errorLog.append("newWakeLock ").append(e.toString());
		}
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// onPostExecute does not run for a cancelled task, so the wake lock is released here
		if (wakeLock != null)
			wakeLock.release();
	}

	private int progress = 0;
	private int totalValue = 0;
	/**
	 * These hold the bytes read and the total length from the last update. Both stay 0 until an
	 * update arrives while a progress callback is set.
	 */
	public int getProgress() { return progress; }
	public int getTotalValue() { return totalValue; }

	@SuppressWarnings("SameParameterValue")
	@Override
	protected void onProgressUpdate(Integer... progressvalues)
	{
		super.onProgressUpdate(progressvalues);
		if (onProgressCallback != null)
		{
			// Index 0 is the bytes read so far and index 1 is the total length, as passed to
			// publishProgress.
			progress = progressvalues[0];
			totalValue = progressvalues[1];
			onProgressHandler.post(onProgressCallback);
		}
	}

	/**
	 * Returns a connected HttpURLConnection only for a 200 response, otherwise null. Each failure
	 * adds its reason to errorLog, and spaces in the file name become %20 in the URL.
	 */
	private HttpURLConnection getDownloadConnection(String domain, int timeout)
	{
		HttpURLConnection connection = null;
		urlFilename = "http://" + domain + "/NeonProject/" + filename.replace(" ", "%20");
		try
		{
			URL url = new URL(urlFilename);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
		}
		catch (Exception e)
		{
			if (errorLog.length() > 0)
				errorLog.append(", ");
			errorLog.append("url.openConnection() ").append(e.toString());
		}

		if (connection != null)
		{
			try
			{
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					if (errorLog.length() > 0)
						errorLog.append(", ");
					errorLog.append("HTTP response=").append(connection.getResponseCode()).append(" ").append(connection.getResponseMessage());
					connection.disconnect();
					connection = null;
				}
			}
			catch (Exception e)
			{
				if (errorLog.length() > 0)
					errorLog.append(", ");
				errorLog.append("connection.connect() ").append(e.toString());
				connection = null;
			}
		}
		return connection;
	}

	// Download and return error description (null = OK)
	@Override
	protected String doInBackground(String... sUrl)
	{
		filename = sUrl[0];
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] doInBackground() start", instanceNo));

		// Output stream
		OutputStream output = null;
		InputStream input = null;
		publishProgress(0,0);

		boolean result = false;

		// The primary host gets a 2333 ms connect timeout and the local fallback 1000 ms; each
		// host comes from preferences with a default.
		HttpURLConnection connection = getDownloadConnection(CoreApplication.instance().getPreferenceString("download_host", "downloads.example"), 2333);
		if (connection == null)
			connection = getDownloadConnection(CoreApplication.instance().getPreferenceString("download_host_local", "192.168.0.2"), 1000);

		if (connection != null)
		{
			// Errors left by a failed first host are dropped once a connection succeeds, so only
			// errors from the working connection are reported.
			errorLog.setLength(0);

			int totalSize = connection.getContentLength();
			// With an unknown length the space check needs only the reserve, and the loop
			// publishes no progress in between.
			if (totalSize < 0) totalSize = 0; // if unknown length with -1, just use 0
			float downloadSizeMB = (float)totalSize / (1024 * 1024);

			// Reserved before writing and released in finally, so parallel downloads see each
			// other's size in the space check; check and reserve are one step for all tasks.
			boolean hasFreeSpace;
			synchronized (DownloadTask.class)
			{
				hasFreeSpace = hasExternalStorageFreeSpace(downloadSizeMB);
				if (hasFreeSpace)
					reserveDownloadSize(downloadSizeMB);
			}
			if (hasFreeSpace)
			{
				CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] downloading; length=%.1fMB url=%s", instanceNo, downloadSizeMB, urlFilename));
				result = true;

				File tmpfile = null, file = null;
				long progressTimestamp = System.currentTimeMillis();
				float progress = 0, progress0 = 0;

				try
				{
					// download the file
					input = connection.getInputStream();

					File tempdir = Environment.getExternalStorageDirectory();
					tempdir = new File(tempdir.getAbsolutePath() + "/neonproject");
					localFilePath = tempdir + "/" + filename;

					file = new File(localFilePath);
					// Data goes to a .tmp file, so the target name appears only after a completed
					// download.
					tmpfile = new File(localFilePath + ".tmp");
					tmpfile.getParentFile().mkdirs();

					output = new FileOutputStream(tmpfile);

					int readSize = 0; // current read length
					publishProgress(readSize, totalSize);

					byte[] buffer = new byte[4096];
					int len = 0;

					while ((len = input.read(buffer)) != -1)
					{
						// Cancellation is checked after each read. It sets result to false, so the
						// finally block deletes the temp file.
						if (isCancelled())
						{
							result = false;
							break;
						}
						readSize += len;
						if (totalSize > 0)
						{
							progress = (float) readSize / totalSize;
							// Progress is published only when more than 100 ms have passed and the
							// fraction has grown by over 0.001. For 10,485,760 bytes that means at
							// least about 10,486 new bytes since the last update.
							if (totalSize > 0 && System.currentTimeMillis() - progressTimestamp > 100 && progress - progress0 > 0.001)
							{
								progress0 = progress;
								progressTimestamp = System.currentTimeMillis();
								publishProgress(readSize, totalSize);
							}
						}
						output.write( buffer, 0, len );
					}
				}
				catch (Exception e)
				{
					if (errorLog.length() > 0)
						errorLog.append(", ");
					errorLog.append("download loop ").append(e.toString());
					result = false;
				}
				finally
				{
					try
					{
						if (output != null)
							output.close();
						if (input != null)
							input.close();

						// result is still true only if the loop ended at end of stream with no
						// exception and no cancel.
						if (result)
						{
							// rename temp file to target name on success
							if (tmpfile != null && tmpfile.exists())
								tmpfile.renameTo(file);
							// The final update reports completion; with an unknown length it is
							// (0, 0).
							publishProgress(totalSize, totalSize);
						}
						else
						{
							// delete temp file on error
							if (tmpfile != null && tmpfile.exists())
								tmpfile.delete();
						}
					}
					catch (Exception e)
					{
						if (errorLog.length() > 0)
							errorLog.append(", ");
						errorLog.append("download loop finally ").append(e.toString());
					}

					if (connection != null)
						connection.disconnect();

					// Runs on every path that reserved space, including failure and cancel, so the
					// shared reserve returns to its earlier value.
					unreserveDownloadSize(downloadSizeMB);
				}
			}
		}

		// A task cancelled outside the loop is still labelled cancelled here.
		String resultstr = (result) ? "success" : (isCancelled()) ? "cancelled" : "failed";
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] doInBackground() end [%s] file=%s", instanceNo, resultstr, filename));

		if (errorLog.length() > 0)
		{
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] errors: %s", instanceNo, errorLog.toString()), true);
		}

		// null signals success. Otherwise the error log is returned, which holds nothing when only
		// the space check failed.
		return (result) ? null : errorLog.toString();
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	@Override
	protected void onPostExecute(String errormsg)
	{
		// The wake lock is null when onPreExecute could not create it; the callback runs even when
		// the download failed.
		if (wakeLock != null)
			wakeLock.release();
		File file = null;
		if (errormsg != null)
			CoreApplication.logMsg("Download error: " + errormsg);
		else if (localFilePath != null)
		{
			file = new File(localFilePath);
			if (file.exists())
			{
				CoreApplication.logMsg("File downloaded: " + filename);
			}
		}

		// The callback runs whatever the outcome; the file check here only decides what is logged.
		CoreApplication.runOnUiThread(postExecuteCallback);
	}

	public static float getExternalStorageFreeSpace()
	{
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// The size is block size times available blocks, converted to MB. For example, 4096-byte
		// blocks × 262,144 available = 1,073,741,824 bytes, which is 1024 MB.
		long bytesAvailable = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();

		return (float)bytesAvailable / (1024 * 1024);
	}

	// return true if downloadsize is available on disk
	private boolean hasExternalStorageFreeSpace(float downloadSizeMB)
	{
		final float freeSpaceMB = getExternalStorageFreeSpace();
		// With a reserve of 100 MB and 200 MB free, a 50 MB download passes (150 < 200) and raises
		// the reserve to 150 MB. A parallel 60 MB download then fails (210 < 200 is false).
		return reserveFreeSpaceAfterDownload + downloadSizeMB < freeSpaceMB;
	}

	private void reserveDownloadSize(float downloadSizeMB)
	{
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] reserve; %.1fMB + %.1fMB = %.1fMB",
				instanceNo, reserveFreeSpaceAfterDownload, downloadSizeMB, reserveFreeSpaceAfterDownload + downloadSizeMB));
		// Called only inside the synchronized block in doInBackground, so the check and the
		// increase happen as one step.
		reserveFreeSpaceAfterDownload = reserveFreeSpaceAfterDownload + downloadSizeMB;
	}

	private void unreserveDownloadSize(float downloadSizeMB)
	{
		synchronized (DownloadTask.class)
		{
			CoreApplication.logMsg(String.format(Locale.ENGLISH,"DownloadTask[%d] unreserve; %.1fMB - %.1fMB = %.1fMB",
					instanceNo, reserveFreeSpaceAfterDownload, downloadSizeMB, reserveFreeSpaceAfterDownload - downloadSizeMB));
			reserveFreeSpaceAfterDownload = reserveFreeSpaceAfterDownload - downloadSizeMB;
		}
	}
}
