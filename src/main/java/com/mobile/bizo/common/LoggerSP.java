/*
 * Keeps a rolling log of timestamped messages in a private SharedPreferences file, one key per
 * entry. Each log call bumps a persisted counter, writes the entry under a key built from it, and
 * removes the entry maxEntriesSize positions back, so at most maxEntriesSize recent entries stay.
 * The counter is read once at construction, so instances sharing one preferences name would reuse
 * ids.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggerSP {
	private static final String LAST_ENTRY_ID_KEY = "lastEntryId";
	private static final String ENTRY_PREFIX = "LoggerSP_";
	
	private Context context;
	private String preferencesName;
	private int maxEntriesSize;
	
	private int lastEntryId;
	private SimpleDateFormat simpleDateFormat;
	
	public LoggerSP(Context context, String preferencesName, int maxEntriesSize) {
		this.context = context;
		this.preferencesName = preferencesName;
		this.maxEntriesSize = maxEntriesSize;
		
		// Starts at -1 when nothing was stored, so the first entry gets id 0.
		this.lastEntryId = getLastEntryId();
		this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	}
	
	private SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}
	
	private int getLastEntryId() {
		return getSharedPreferences().getInt(LAST_ENTRY_ID_KEY, -1);
	}
	
	private void setLastEntryId(int lastEntryId) {
		this.lastEntryId = lastEntryId;
		
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(LAST_ENTRY_ID_KEY, lastEntryId);
		editor.apply();
	}
	
	private String getEntryKey(int id) {
		// Zero-padded to six digits, e.g. id 42 gives "LoggerSP_000042".
		return String.format(Locale.US, "%s%06d", ENTRY_PREFIX, id);
	}
	
	private void removeEntry(int id) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(getEntryKey(id));
		editor.apply();
	}
	
	public synchronized void log(String msg) {
		// Bumps the counter before writing, so the new entry uses the incremented id.
		setLastEntryId(lastEntryId + 1);
		
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(getEntryKey(lastEntryId), getTimestamp() + " : " + msg);
		editor.apply();
		
		// With maxEntriesSize 100, writing id 150 removes id 50, leaving 51 to 150; early negative
		// ids match no key.
		removeEntry(lastEntryId - maxEntriesSize);
	}
	
	public synchronized void log(Throwable t) {
		String msg = null;
		if(t != null) {
			msg = t.getMessage() + "\t";
		}
		msg = msg + stackTraceToString(t);
		
		log(msg);
	}
	
	private String stackTraceToString(Throwable t) {
		if(t == null) {
			return "";
		} else {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			
			// Newline runs become tabs so the whole trace fits in one entry string.
			return sw.toString().replaceAll("(\\r?\\n)+", "\t");
		}
	}
	
	private String getTimestamp() {
		return simpleDateFormat.format(new Date());
	}
}
