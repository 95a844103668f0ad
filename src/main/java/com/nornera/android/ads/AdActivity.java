/*
 * Runs ad-requested actions in a short-lived activity with no layout. A caller starts it through
 * startActivityToStorePicture, passing the action and URL as intent extras. onCreate reads them,
 * hands the download to a ThreadPool task and finishes at once. storePicture does the work off the
 * main thread: it writes the fetched bytes into the public Pictures directory and returns the file
 * or null. The background task keeps running after the activity has finished.
 */
package com.nornera.android.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>Activity of the ads SDK for the actions an ad asks for. Storing a picture downloads it into
 * the shared Pictures folder and closes.</p>
 */
public class AdActivity extends Activity
{

	private static final String TAG = Logger.makeTag(AdActivity.class);

	/**
	 * Intent extra keys. onCreate acts only when the action extra equals ACTION_STORE_PICTURE; any
	 * other value just finishes the activity.
	 */
	static final String EXTRA_ACTION = "com.nornera.android.ads.action";
	static final String EXTRA_URL = "com.nornera.android.ads.url";
	static final String ACTION_STORE_PICTURE = "store_picture";

	/**
	 * @return True if the activity was started.
	 */
	public static boolean startActivityToStorePicture(Context context, String url)
	{
		Intent intent = new Intent(context, AdActivity.class);
		intent.putExtra(EXTRA_ACTION, ACTION_STORE_PICTURE);
		intent.putExtra(EXTRA_URL, url);
		// Needed when the context is not an activity, such as the application context, since
		// starting an activity from one requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, "AdActivity is not declared in the manifest", e);
			// False when the activity is not declared in the app's manifest, so the caller can
			// react without a crash.
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (ACTION_STORE_PICTURE.equals(intent.getStringExtra(EXTRA_ACTION)))
		{
			final String url = intent.getStringExtra(EXTRA_URL);
			// Resolved on the main thread before the task starts; the task only receives the URL
			// and this directory.
			final File dir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
			ThreadPool.execute(new Runnable()
			{

				@Override
				public void run()
				{
					storePicture(url, dir);
				}
			});
		}
		// Called on every path, including while the download still runs, so the activity never
		// stays on screen.
		finish();
	}

	/**
	 * @return The stored file, or null when the download failed.
	 */
	static File storePicture(String url, File dir)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				// Any status other than 200 stores nothing; the outer finally block still
				// disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return null;
				}
				// The file name is the last segment of the URL path, without the query: a path of
				// /img/cat.png gives cat.png. An empty path or a lone slash gives an empty name,
				// replaced by picture.
				String name = new File(new URL(url).getPath()).getName();
				if (name.isEmpty())
				{
					name = "picture";
				}
				if (!dir.exists() && !dir.mkdirs())
				{
					return null;
				}
				// The current-milliseconds prefix keeps two downloads of the same name apart,
				// giving names such as <millis>_cat.png.
				File file = new File(dir, System.currentTimeMillis() + "_" + name);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try
				{
					// Copies in 8 KB chunks until read returns -1 at the end of the body.
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, read);
					}
				}
				finally
				{
					out.close();
					in.close();
				}
				return file;
			}
			finally
			{
				// Runs after every return above, including the early null returns.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// Malformed URLs and I/O failures end here: logged with the URL and answered with
			// null.
			Log.w(TAG, "Storing the picture " + url + " failed", e);
			return null;
		}
	}

}
