package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Optional interface that should be Parcelable if used in ContentHelper.
 * Content data listeners are called when content is updated in the background.
 * </pre>
 * 
 */
public interface ContentDataListener extends Parcelable {

	/**
	 * <pre>
	 * Filter given configuration entries obtained by the downloading service.
	 * The returned list is used in place of the given one.
	 * </pre>
	 */
	List<Map<String, String>> filterEntries(List<Map<String, String>> entries);

	/**
	 * <pre>
	 * Called after obtained configuration entries have been persisted.
	 * </pre>
	 */
	void onContentPersisted(Context context, ConfigDataManager manager); 
}
