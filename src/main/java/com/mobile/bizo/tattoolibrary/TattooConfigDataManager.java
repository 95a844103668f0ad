/*
 * Extends the shared config manager so that, when extra-content downloads are allowed, each
 * downloaded entry list is saved with local file paths and its additional data is then fetched in
 * a set order. Entries with a category key go first, then entries from the name map from last to
 * first, then all the rest. Each success is reported to a listener by name. The name map is an
 * insertion-ordered map guarded by this object's lock, and touchEntry moves a name to its end so
 * that it is fetched sooner. Downloads are allowed only while no extra tattoos have been counted
 * and the app's rate dialog is enabled.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TattooConfigDataManager extends ConfigDataManager {

	public static interface ConfigEntryListener {
		void onEntryDownloaded(String entryName);
	}
	
	/**
	 * Keyed by each entry's name attribute, with iteration in insertion order; the last value is
	 * the next one polled.
	 */
	private LinkedHashMap<String, Map<String, String>> entriesByName = new LinkedHashMap<String, Map<String, String>>();
	private ConfigEntryListener listener;
	
	public TattooConfigDataManager(Context context, ConfigListsAddresses configAddresses, String persistanceKey) {
		super(context, configAddresses, persistanceKey);
	}
	
	public final void setListener(ConfigEntryListener listener) {
		this.listener = listener;
	}
	
	private final TattooLibraryApp getTattooApp() {
		return (TattooLibraryApp) context.getApplicationContext();
	}
	
	private final boolean isDownloadAllowed() {
		return (ContentCounter.getExtraTattoosDownloadedCount(context) == 0) && getTattooApp().isRateDialogEnabled();
	}
	
	@Override
	protected final List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> downloadedControlList, final ConfigDataListener downloadListener) {
		
		// When downloads are not allowed, the base class handles the list unchanged.
		if(!isDownloadAllowed()) {
			return super.onEntriesDownloaded(task, downloadedControlList, downloadListener);
		}
		
		List<Map<String, String>> newControlList = null;
		newControlList = new ArrayList<Map<String, String>>();
		// Each copy records every additional file's destination path under its persistence label,
		// so the list is saved before any download below runs.
		for(Map<String, String> entry : downloadedControlList) {
			Map<String, String> copyEntry = new HashMap<String, String>(entry);
			newControlList.add(copyEntry);
			
			for(final AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
				final String key = config.keyWithAddress;
				final File origFile = config.getDownloadDestinationFile(entry.get(key));
				copyEntry.put(config.getDownloadFilePersistanceLabel(), origFile.getAbsolutePath());
			}
		}
		
		saveInSharedPreferences(newControlList, true);
		
		// The set compares maps by content, so categorised entries with identical content collapse
		// into one.
		final Set<Map<String, String>> categorisedCalendarEntries = new LinkedHashSet<Map<String, String>>();
    	for(Map<String, String> e : downloadedControlList) {
    		if(e.get("categorykey") != null) {
    			categorisedCalendarEntries.add(e);
    		}
    	}
    	
		clearEntries();
		for (Map<String, String> entry : downloadedControlList) {
			String name = entry.get("name");
			// Entries without a name never enter the map, and a repeated name replaces the earlier
			// value but keeps that key's original position.
			if(name != null) {
				putEntry(name, entry);
			}
		}
		
		final Set<Map<String, String>> nonCategorisedEntries = new LinkedHashSet<Map<String, String>>();
		for(Map<String, String> e : downloadedControlList) {
			// containsEntry also compares by content, so this keeps only the entries that are in
			// neither the categorised set nor the name map.
			if(!categorisedCalendarEntries.contains(e) && !containsEntry(e)) {
				nonCategorisedEntries.add(e);
			}
		}
		
		getTattooApp().getExtraContentCache().startLoading();
		
		// The list is rebuilt to hold only the entries whose additional data downloaded, in the
		// order they were fetched.
		newControlList = new ArrayList<Map<String, String>>();
		for(Map<String, String> e : categorisedCalendarEntries) {
			if(downloadAdditionalData(task, e)) {
				newControlList.add(e);
			}
		}
		
		Map<String, String> lastEntry = null;
		// Each poll takes one entry out under the lock, so a touchEntry call made meanwhile moves
		// that name to the end and it is fetched next.
		while((lastEntry = pollLastEntry()) != null) {
			if(downloadAdditionalData(task, lastEntry)) {
				newControlList.add(lastEntry);
			}
		}
		
		for(Map<String, String> e : nonCategorisedEntries) {
			if(downloadAdditionalData(task, e)) {
				newControlList.add(e);
			}
		}

		if(downloadListener != null) {
			// The listener may replace the list before it is saved and returned.
			newControlList = downloadListener.onConfigEntriesObtained(this, newControlList); 
		}
		
		saveInSharedPreferences(newControlList, true);
		
		return newControlList;
	}

	@Override
	protected final boolean downloadAdditionalData(ConfigDownloadTask task, Map<String, String> entry) {
		boolean isDownloadSuccess = super.downloadAdditionalData(task, entry);
		
		// Files are moved into place, and the listener is told, only when downloads are allowed
		// and this entry's data succeeded.
		if(!isDownloadAllowed() || !isDownloadSuccess) {
			return isDownloadSuccess;
		}

		moveTempFilesToDestinationFiles(entry);

		String name = entry.get("name");
		if(name != null && listener != null) {
			listener.onEntryDownloaded(name);
		}
		return isDownloadSuccess;
	}
	
	private synchronized void clearEntries() {
		entriesByName.clear();
	}
	
	private synchronized boolean containsEntry(Map<String, String> entry) {
		return entriesByName.containsValue(entry);
	}
	
	private synchronized void putEntry(String name, Map<String, String> entry) {
		entriesByName.put(name, entry);
	}
	
	/**
	 * Re-inserts an existing name so it becomes last and is polled next, and returns false without
	 * changes for a name that is unknown or already polled.
	 */
	public final synchronized boolean touchEntry(String name) {
		Map<String, String> removedEntry = entriesByName.remove(name);
		boolean hasEntry =  removedEntry != null;
		if(hasEntry) {
			entriesByName.put(name, removedEntry);
		}
		return hasEntry;
	}
	
	private synchronized Map<String, String> pollLastEntry() {
		// Walks the whole map to reach the last value, then removes it through the same iterator,
		// and returns null when the map is empty.
		Iterator<Map<String, String>> entriesIterator = entriesByName.values().iterator();
		Map<String, String> lastEntry = null;
		while(entriesIterator.hasNext()) {
			lastEntry = entriesIterator.next();
		}
		if(lastEntry != null) {
			entriesIterator.remove();
		}
		return lastEntry;
	}
}
