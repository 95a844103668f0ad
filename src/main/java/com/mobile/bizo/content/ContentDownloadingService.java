/*
 * Handles each queued intent by unpacking a ContentHelper from its extras. It stops early when no
 * helper is found, no download is due, or one is already running. Otherwise it builds a
 * ConfigDataManager callback that lets the helper's optional listener filter the obtained entries
 * and react once they are persisted, then starts the download. Both the success and failure
 * callbacks reschedule through the helper, and success also records the download time.
 */
package com.mobile.bizo.content;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Service that downloads configuration in the background.
 * All incoming intents for this service should have a "contentHelper" extra with the ContentHelper to use.
 * After each attempt the next download is scheduled through ContentHelper.scheduleNextDownload.
 * </pre>
 * 
 */
public class ContentDownloadingService extends IntentService {
	public ContentDownloadingService() {
		super("ContentDownloadingService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final ContentHelper contentHelper = getContentHelperFromExtras(intent);
		if (contentHelper == null) {
			Log.e("ContentDownloadingService", "No ContentHelper in intent's extras, aborting");
			return;
		}

		final ConfigDataManager manager = contentHelper.getConfigDataManager(getApplication());
		// ContentHelper.createServiceIntent writes this flag; a missing extra reads as false.
		manager.setDisableNotification(intent != null && intent.getBooleanExtra("disableNotification", false));

		// Both checks use state outside this intent: the timestamp in the helper's preferences and
		// the manager's in-progress flag.
		if (!contentHelper.isDownloadDue(this) || manager.isDownloadInProgress()) {
			// nothing to do
			return;
		}

		final ContentDataListener listener = contentHelper.getDataListener(); 
		ConfigDataManager.ConfigDataListener cdl = new ConfigDataManager.ConfigDataListener() {

			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
				Log.i("test", "ContentDownloadingService onConfigEntriesObtained");
				if (listener != null) { 
					getApplicationContext();
					// The listener's result replaces the entries handed back to the manager;
					// without a listener they pass through unchanged.
					entries = listener.filterEntries(entries);
				}
				return entries;
			}

			@Override
			public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
				Log.i("test", "ContentDownloadingService onConfigEntriesPersisted");
				if (listener != null) {
					listener.onContentPersisted(getApplicationContext(), manager);
				}
				// okStatus true: lastDownloadTime is updated and the next alarm fires after
				// downloadInterval.
				contentHelper.scheduleNextDownload(ContentDownloadingService.this, true);
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDataManager manager) {
				Log.i("test", "ContentDownloadingService onConfigDownloadingFailed");
				if (listener != null) {
					getApplicationContext();
				}
				// okStatus false: the retry fires after retryInterval, and lastDownloadTime is
				// left untouched, so isDownloadDue still passes when the retry arrives.
				contentHelper.scheduleNextDownload(ContentDownloadingService.this, false);
			}
		};

		manager.downloadConfigurationAsync(cdl);
	}

	/**
	 * Accepts the helper nested in a Bundle under "contentHelper", as
	 * ContentHelper.createServiceIntent writes it, or directly as a parcelable extra under the
	 * same key; returns null when neither is present.
	 */
	protected static ContentHelper getContentHelperFromExtras(Intent intent) {
		ContentHelper helper = null;
		if (intent != null && intent.getExtras() != null) {
			try {
				Bundle dataListenerBundle = intent.getExtras().getBundle("contentHelper");
				if(dataListenerBundle != null) {
					helper = dataListenerBundle.getParcelable("contentHelper");
				} else {
					helper = intent.getExtras().getParcelable("contentHelper");
				}
			} catch (RuntimeException e) {
				// Only unparceling failures caused by class mismatch are swallowed and yield null,
				// which onHandleIntent logs before aborting; any other RuntimeException
				// propagates.
				if (e.getCause() instanceof InvalidClassException || e.getCause() instanceof ClassNotFoundException) {
					// the parceled helper could not be deserialized
					Log.e("ContentDownloadingService", "getContentHelperFromExtras exception", e);
				} else {
					throw e;
				}
			}
		}
		return helper;
	}
}
