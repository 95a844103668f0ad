package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Downloads config entries, fetches any extra files they reference and persists them into shared
 * preferences under keys "ID=<index>_<key>".
 */
public class ConfigDataManager {
	private static final String ID_PREFIX = "ID=";
	private static final String ID_SEPARATOR = "_";

	protected Context context;
	
	/** List of additional downloaded files to be downloaded before persisting */
	protected List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new LinkedList<AdditionalDataDownloadConfiguration>();

	/** List of addresses of config files */
	protected String[] configAddresses;
	protected ConfigListsAddresses configListsAddresses;
	
	/** Name of the shared preferences to be utilized for persisting downloaded config entries data */
	protected String sharedPreferencesName;
	
	/** Flag indicating that there is downloading in progress and not finished yet */
	protected boolean downloadInProgress;
	
	/** Flag indicating if notification about downloaded config should be skipped */
	protected boolean disableNotification;

	public ConfigDataManager(Context context, String[] configAddresses, String sharedPreferencesName) {
		this(context, configAddresses, true, sharedPreferencesName);
	}
	
	/**
	 * Shuffling works on a copy, so the caller's array is left unchanged.
	 */
	public ConfigDataManager(Context context, String[] configAddresses, boolean shuffleConfigAddresses, String sharedPreferencesName) {
		this.context = context;
		if (shuffleConfigAddresses) {
			List<String> tmpConfigAddresses = new ArrayList<String>(Arrays.asList(configAddresses));
			Collections.shuffle(tmpConfigAddresses);
			configAddresses = tmpConfigAddresses.toArray(new String[tmpConfigAddresses.size()]);
		}
		this.configAddresses = configAddresses;
		this.sharedPreferencesName = sharedPreferencesName;
	}

	/**
	 * Allows config data manager to use separate list addresses and default config addresses.
	 */
	public ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String sharedPreferencesName) {
		this.context = context;
		this.configListsAddresses = configListsAddresses;
		this.sharedPreferencesName = sharedPreferencesName;
	}
	
	public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
		return additionalDownloadConfigurations;
	}

	protected SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
	}
	
	public void downloadConfigurationAsync(final ConfigDataListener listener) {
		ConfigDownloadTask.ConfigDownloadListener taskConfigDataListener = new ConfigDownloadTask.ConfigDownloadListener() {
			// Starts as an empty list, so onFinished reports no entries if onEntriesDownloaded was
			// never called.
			private List<Map<String,String>> persistedEntries = new ArrayList<Map<String, String>>();
			private boolean downloadSuccessful;
		
			@Override
			public void onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> configEntries) {
				persistedEntries = ConfigDataManager.this.onEntriesDownloaded(task, configEntries, listener);
				downloadSuccessful = true;
			}
			
			@Override
			public void onFinished(ConfigDownloadTask task) {
				// Cleared on every finish, including after a failure; listeners are told about
				// persistence only when entries actually arrived.
				downloadInProgress = false;
				
				if (listener != null && downloadSuccessful) {
					listener.onConfigEntriesPersisted(ConfigDataManager.this, persistedEntries);
				}
			}
			
			@Override
			public void onConfigDownloadingFailed(ConfigDownloadTask task) {
				Log.e("ConfigDataManager", "Downloading config has failed");
				if (listener != null) {
					listener.onConfigDownloadingFailed(ConfigDataManager.this);
				}
			}
			
			@Override
			public boolean onConfigDownloaded(ConfigDownloadTask task, String addressUsed) {
				// Returning false here adds no handling of the used address.
				return false;
			}
		};
		
		ConfigDownloadTask task = createConfigDownloadTask(taskConfigDataListener);
		
    	// Set before execution so isDownloadInProgress is true as soon as this method returns.
    	downloadInProgress = true;
    	AsyncTaskHelper.executeAsyncTaskParallel(task, new Void[]{});
	}
	
	protected List<Map<String,String>> onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> configEntries, ConfigDataListener listener) {
		List<Map<String,String>> correctEntries = new ArrayList<Map<String,String>>();
		
		// try to download additional files
		for (Map<String,String> entry : configEntries) {
			// Entries whose extra files could not be obtained, and that the configuration does not
			// keep on error, are dropped before persisting.
			boolean valid = downloadAdditionalData(task, entry);
			
			if (valid) {
				correctEntries.add(entry);
			}
		}
		
		if (listener != null) {
			// The listener may replace the list; whatever it returns is what gets stored.
			correctEntries = listener.onConfigEntriesObtained(this, correctEntries);
		}
		
		// Replaces all previously stored entries, so indices always start from 0.
		saveInSharedPreferences(correctEntries, true);
		
		return correctEntries;
	}

	private ConfigDownloadTask createConfigDownloadTask(ConfigDownloadTask.ConfigDownloadListener taskConfigDataListener) {
		if (configListsAddresses != null) {
			return new ConfigDownloadTask(context, configListsAddresses, taskConfigDataListener);
		} else {
			return new ConfigDownloadTask(context, configAddresses, taskConfigDataListener);
		}
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	public void setDownloadInProgress(boolean downloadInProgress) {
		this.downloadInProgress = downloadInProgress;
	}

	public boolean isDisableNotification() {
		return disableNotification;
	}

	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}
	
	public static class ConfigListsAddresses {
		public final String[] listsAddresses;
		public final boolean shuffleListsAddresses, shuffleConfigAddresses;
		public final String[] defaultConfigAddresses;
		
		public ConfigListsAddresses(String[] listsAddresses) {
			this(listsAddresses, true, true, new String[] {});
		}
		
		public ConfigListsAddresses(String[] listsAddresses, String[] defaultConfigListAddresses) {
			this(listsAddresses, true, true, defaultConfigListAddresses);
		}
		
		public ConfigListsAddresses(String[] listsAddresses, boolean shuffleListsAddresses, boolean shuffleConfigAddresses, String[] defaultConfigAddresses) {
			this.listsAddresses = listsAddresses;
			this.shuffleListsAddresses = shuffleListsAddresses;
			this.shuffleConfigAddresses = shuffleConfigAddresses;
			this.defaultConfigAddresses = defaultConfigAddresses;
		}
	}
	
	// Returns false if the entry should be dropped because its additional data could not be obtained
	protected boolean downloadAdditionalData(ConfigDownloadTask task, Map<String, String> entry) {
		for (final AdditionalDataDownloadConfiguration conf : additionalDownloadConfigurations) {
			String address = entry.get(conf.keyWithAddress);
			// With a null address this yields a random UUID-named file, which never exists, so the
			// up-to-date check fails and nothing is downloaded.
			File dstFile = conf.getDownloadDestinationFile(address);
		
			boolean downloadingSuccess = false;
			boolean upToDate = conf.isExistingFileUpToDateBeforeConnection(dstFile, conf.getFileToDownloadedChecksum(entry), entry); // check without connection
			
			if (upToDate) {
				downloadingSuccess = true;
			} else if (address != null) {
				// download to temp file first, so an incomplete download doesn't replace the existing file
				dstFile = conf.getTempDownloadDestinationFile(address);
			
				downloadingSuccess = task.downloadFile(address, dstFile, new ConfigDownloadTask.FileDownloadListener() {
					@Override
					public boolean onConnectionOpened(ConfigDownloadTask task, URLConnection connection) {
						// Returning false skips the download once the server reports a length
						// equal to the existing file's size.
						return !conf.isExistingFileUpToDate(connection, conf.getDownloadDestinationFile(address));
					}
				});
			}
			
			// remember file path or ask configuration whether entry is still valid
			if (downloadingSuccess) {
				// Points at the temp file when one was downloaded; moveTempFilesToDestinationFiles
				// later rewrites it to the final path.
				entry.put(conf.getDownloadFilePersistanceLabel(), dstFile.getAbsolutePath());
			} else {
				boolean validOnError = conf.onDownloadingError(entry);
				if (!validOnError) {
					return false;
				}
			}
		}
		
		return true;
	}

	public void clearPersistedData() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.clear();
		editor.commit();
	}
	
	protected synchronized void saveInSharedPreferences(List<Map<String, String>> entries, boolean removePreviousEntries) {
		// remove previous data
		if (removePreviousEntries) {
			clearPersistedData();
		}
		
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		for (int i = 0; i < entries.size(); i++) {
			// Files are moved into place only for entries being persisted, so temp files of
			// dropped entries do not replace existing files.
			moveTempFilesToDestinationFiles(entries.get(i)); // move downloaded files after successful downloading
			saveInSharedPreferences(editor, i, entries.get(i));
		}
		editor.commit();
	}
	
	protected void moveTempFilesToDestinationFiles(Map<String, String> entry) {
		for (AdditionalDataDownloadConfiguration conf : additionalDownloadConfigurations) {
			String address = entry.get(conf.keyWithAddress);
			File tmpFile = conf.getTempDownloadDestinationFile(address);
			File dstFile = conf.getDownloadDestinationFile(address);
			
			if (tmpFile.exists()) {
				// The old file is removed first, because renameTo may fail when the target already
				// exists.
				dstFile.delete();
				tmpFile.renameTo(dstFile);
			}
			
			if (dstFile.exists()) {
				entry.put(conf.getDownloadFilePersistanceLabel(), dstFile.getAbsolutePath());
			}
		}
	}
	
	protected void saveInSharedPreferences(SharedPreferences.Editor editor, int index, Map<String,String> entry) {
		for (Map.Entry<String,String> e : entry.entrySet()) {
			editor.putString(ID_PREFIX + index + ID_SEPARATOR + e.getKey(), e.getValue());			
		}
	}
	
	public synchronized List<Map<String,String>> fromSharedPreferences() {
		Map<Integer, Map<String,String>> entriesMap = new HashMap<Integer, Map<String,String>>();
		
		int maxIndex = -1;
		
		for (Map.Entry<String,?> e : getSharedPreferences().getAll().entrySet()) {
			// Splits at the first separator only, so keys containing "_" keep their full name; for
			// "ID=3_image_url" the index is 3 and the key is "image_url".
			String keydata[] = e.getKey().split(ID_SEPARATOR, 2);
			
			if (e.getValue() instanceof String && keydata.length >= 2 && keydata[0].startsWith(ID_PREFIX)) {
				// A key that starts with "ID=" but has a non-numeric index throws
				// NumberFormatException.
				int id = Integer.parseInt(keydata[0].substring(ID_PREFIX.length()));
				
				Map<String,String> entry;
				if (entriesMap.containsKey(id)) {
					entry = entriesMap.get(id);					
				} else {
					entry = new HashMap<String, String>();
				}
				
				entry.put(keydata[1], e.getValue().toString());
				entriesMap.put(id, entry);
				maxIndex = Math.max(maxIndex, id);
			}
		}
		
		// Missing indices become empty maps, so list positions match the stored indices.
		List<Map<String,String>> entriesList = new ArrayList<Map<String,String>>(maxIndex + 1); // put all entries from entryMap in right order
		for (int i = 0; i <= maxIndex; i++) {
			Map<String,String> entry;
			if (entriesMap.containsKey(i)) {
				entry = entriesMap.get(i);					
			} else {
				entry = new HashMap<String, String>();
			}
			entriesList.add(entry);
		}
		
		return entriesList;
	}
	
	public static class AdditionalDataDownloadConfiguration {
		/**
		 * Lowercased like keyWithAddress, so the checksum key for "img" is "imghashmd5".
		 */
		public static final String CHECKSUM_SUFFIX = "HashMd5".toLowerCase(Locale.US);
		
		public final String keyWithAddress;
		public final File downloadDirectory;
		public final boolean predownloadCheckEnabled;
	
		/**
		 * @param keyWithAddress Name of the key in the data map that holds URL for file to download (the checksum is held under the same key with {@link #CHECKSUM_SUFFIX} appended)
		 * @param downloadDirectory Directory where downloaded files are stored
		 * @param predownloadCheckEnabled Flag indicating if existing file should be checked for being up to date before downloading
		 */
		public AdditionalDataDownloadConfiguration(String keyWithAddress, File downloadDirectory, boolean predownloadCheckEnabled) {
			// Lowercased with a fixed locale so lookups give the same result on every device
			// language.
			this.keyWithAddress = keyWithAddress.toLowerCase(Locale.US);
			this.downloadDirectory = downloadDirectory;
			this.predownloadCheckEnabled = predownloadCheckEnabled;
		}
		
		/**
		 * Return downloading destination file based on given address.
		 * If address is null then random file will be returned based on {@link UUID#randomUUID()} generated name.
		 */
		public File getDownloadDestinationFile(String address) {
			File dstFile;
			try {
				// Uses the last path segment as the file name; a null address throws here and
				// falls back to a random name.
				String split[] = address.split("/");
				String filename = split[split.length-1]; // get file name only
				
				downloadDirectory.mkdirs();
				dstFile = new File(downloadDirectory, filename);
			} catch (Throwable e) { // if for some reason it fails just use random temp filename
				try {
					dstFile = new File(downloadDirectory, UUID.randomUUID().toString() + ".tmp");
				} catch (Throwable e2) {
					dstFile = null;
				}
			} 
			
			return dstFile;
		}
		
		public File getTempDownloadDestinationFile(String address) {
			File dstFile = getDownloadDestinationFile(address);
			return (dstFile == null) ? null : new File(dstFile.getParentFile(), "tmp_" + dstFile.getName());
		}
		
		public String getDownloadFilePersistanceLabel() {
			return keyWithAddress + "_filepath";
		}
		
		public String getFileToDownloadedChecksum(Map<String, String> entry) {
			return entry.get(getFileToDownloadedChecksumLabel());
		}
		
		protected String getFileToDownloadedChecksumLabel() {
			return keyWithAddress + CHECKSUM_SUFFIX;
		}
		
		/**
		 * Called when downloading additional data has failed.
		 * @return True if the data map should be still valid or false if it should be removed later.
		 */
		public boolean onDownloadingError(Map<String, String> dataMap) {
			return false;
		}
		
		public boolean isExistingFileUpToDateBeforeConnection(File fileToCheck, String addressCheckData, Map<String, String> entry) {
			if (predownloadCheckEnabled && addressCheckData != null && fileToCheck != null && fileToCheck.exists()) {
				String fileHash = null;
				try {
					fileHash = HashHelper.calculateMD5(fileToCheck);
				} catch (IOException e) {
					Log.e("AdditionalDataDownloadConfiguration", "Calculating checksum has failed", e);
				}
				
				// A failed hash leaves fileHash null, and equalsIgnoreCase returns false, forcing
				// a download.
				return addressCheckData.equalsIgnoreCase(fileHash);
			} else {
				return false;
			}
		}
		
		public boolean isExistingFileUpToDate(URLConnection connection, File fileToCheck) {
			if (predownloadCheckEnabled) {
				long fileSize = fileToCheck.length();
				// getContentLength gives -1 when the length is unknown, which never matches an
				// existing file's size.
				long downloadedFileSize = connection.getContentLength();
				
				return fileSize == downloadedFileSize;
			} else {
				return false;
			}
		}
	}
	
	public static interface ConfigDataListener {
		/**
		 * @param entries Maps with downloaded entries
		 * @return New entries to be persisted
		 */
		public List<Map<String,String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String,String>> entries); 		
		public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String,String>> entries);
		public void onConfigDownloadingFailed(ConfigDataManager manager);
	}
}
