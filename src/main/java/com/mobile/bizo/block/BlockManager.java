/*
 * Keeps a list of blocked action names for each label. The lists are loaded from shared
 * preferences at construction and replaced whenever a download through ConfigDataManager is
 * persisted. downloadConfig wraps an optional caller listener so that the new entries are stored
 * before the caller hears they were persisted. storeEntries and getActions are synchronized on
 * this instance, so a reader never sees the map half rebuilt.
 */
package com.mobile.bizo.block;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDataManager.ConfigDataListener;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BlockManager {

	private static final String BLOCK_SHARED_PREFERENCES = "blockPreferences";
	
	/**
	 * Whether blocking is disabled.
	 */
	private boolean disabled;
	
	/**
	 * Stores actions delivered by downloading. Maps [group label) -> list of actions. 
	 */
	private Map<String, List<String>> blockedActions = new HashMap<String, List<String>>();

	private ConfigDataManager configManager;
	
	/**
	 * If block manager is disabled, set with 'disabled' key in config file.
	 */
	public boolean isDisabled(){
		// Reflects the last 'disabled' entry parsed; storeEntries does not reset it, so a later
		// config without the key keeps the previous value.
		return disabled;
	}
	
	private BlockManager(Context context,
			String[] adresses, String sharedPreferencesName) {
		this.configManager = new ConfigDataManager(context, adresses,
				sharedPreferencesName);
		// Runs in the constructor, so getActions returns cached values before any download.
		storeEntries(configManager.fromSharedPreferences());
	}

	public BlockManager(Context context, String[] adresses) {
		this(context, adresses, BLOCK_SHARED_PREFERENCES);
	}
	
	/**
	 * Starts download.
	 * 
	 * @param external 
	 * Listener notified about download results, may be null.
	 * 
	 * @return
	 * True if there is no download in progress.
	 */
	public final boolean downloadConfig(final ConfigDataListener external){
		boolean ret = false;
		
		// Returns false without starting when a download is already running, and the caller's
		// listener is then never called.
		if (!configManager.isDownloadInProgress()) {
			configManager.downloadConfigurationAsync(new ConfigDataListener() {
				private ConfigDataListener delegate = external;

				@Override
				public final List<Map<String, String>> onConfigEntriesObtained(
						ConfigDataManager manager,
						List<Map<String, String>> entries) {
					// With no caller listener the entries pass through unchanged; otherwise the
					// list the caller returns is handed back to the manager instead.
					return delegate == null ? entries : delegate
							.onConfigEntriesObtained(manager, entries);
				}

				@Override
				public final void onConfigEntriesPersisted(
						ConfigDataManager manager,
						List<Map<String, String>> entries) {
					// Stored before the caller's callback, so getActions already returns the new
					// actions inside it.
					storeEntries(entries);
					if (delegate != null) {
						delegate.onConfigEntriesPersisted(manager, entries);
					}
				}

				@Override
				public final void onConfigDownloadingFailed(
						ConfigDataManager manager) {
					if (delegate != null) {
						delegate.onConfigDownloadingFailed(manager);
					}
				}

			});
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Stores delivered entries, only those in proper format.
	 * 
	 * @param entries
	 */
	protected final synchronized void storeEntries(List<Map<String, String>> entries){
		// The map is rebuilt from scratch, so labels missing from the new entries disappear.
		blockedActions.clear();
		
		for(Map<String, String> entry : entries){
			for(Map.Entry<String, String> e_ : entry.entrySet()){
				try {
					String key = e_.getKey();
					if ("disabled".equals(key)) {
						// Only the exact value "1" disables; any other value enables.
						disabled = "1".equals(e_.getValue());
					} else {
						String value = e_.getValue();
						// Example: value " Share, SAVE " under a label gives actions [share,
						// save]; the same label in several entries appends to one list and keeps
						// duplicates.
						String[] split = value.split(",");
						List<String> actions = blockedActions.get(key);
						
						if (actions == null) {
							actions = new ArrayList<String>(split.length);
							blockedActions.put(key, actions);
						}

						for (String action_ : split) {
							actions.add(action_.trim().toLowerCase(Locale.US));
						}
					}
				} catch (Throwable e) {
					// A bad entry, such as one with a null value, is logged and skipped, and the
					// remaining entries are still parsed.
					Log.e("BlockManager", "Failed to parse downloaded data", e);
				}
			}
		}
	}
	
	/**
	 * Gets obtained entry. 
	 * 
	 * @param label
	 * 
	 * @return
	 * Actions.
	 */
	public synchronized final List<String> getActions(String label) {
		// Returns the stored list itself, or null for a label that has no entry.
		List<String> ret = blockedActions.get(label);
		return ret;
	}
}
