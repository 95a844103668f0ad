/*
 * Downloads a text config on a background thread and reports it to a ConfigDownloadListener.
 * Candidate URLs come either straight from the caller or from lists whose downloaded lines are
 * themselves config URLs, with optional shuffling and a default fallback. The first address that
 * answers wins; the listener may consume the raw text, or else it gets entries parsed from blocks
 * separated by blank lines, each block made of name=value lines. downloadFile is a separate helper
 * that saves a URL to a file on the caller's thread.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// AsyncTask allows client to download live config and download files
public class ConfigDownloadTask extends AsyncTask<Void, Void, Void> {
	public static interface ConfigDownloadListener {
		/**
		 * Runs on the background thread; return true if the raw text was handled, false to have
		 * the task parse it and call onEntriesDownloaded.
		 */
		boolean onConfigDownloaded(ConfigDownloadTask task, String config);

		void onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> entries);

		/**
		 * Called on the background thread when no address gave any text.
		 */
		void onConfigDownloadingFailed(ConfigDownloadTask task);

		/**
		 * Called from onPostExecute on the main thread, after whichever other callback ran.
		 */
		void onFinished(ConfigDownloadTask task);
	}

	public static interface FileDownloadListener {
		// return true to proceed with downloading, false to interrupt
		boolean onConnectionOpened(ConfigDownloadTask task, URLConnection connection);
	}

	/**
	 * Stripped because a leading BOM would otherwise end up in the first attribute name or first
	 * address.
	 */
	private static final String UTF8_BOM = "\uFEFF";

	private Context context;
	/**
	 * Set only by the first public constructor; obtainConfigAddresses uses it only when
	 * configListsAddresses is null.
	 */
	private String[] configAdresses;
	private ConfigDataManager.ConfigListsAddresses configListsAddresses;
	private ConfigDownloadListener listener;

	// Each entry string (attributes) should respect this format:
	// attrName1=attrvalue1
	// attrName2=attrvalue2
	public ConfigDownloadTask(Context context, String[] configAdresses, ConfigDownloadListener listener) {
		this(context, listener);
		this.configAdresses = configAdresses;
	}

	public ConfigDownloadTask(Context context, ConfigDataManager.ConfigListsAddresses configLists, ConfigDownloadListener listener) {
		this(context, listener);
		this.configListsAddresses = configLists;
	}

	private ConfigDownloadTask(Context context, ConfigDownloadListener listener) {
		this.context = context;
		this.listener = listener;
		if (listener == null)
			throw new IllegalArgumentException("ConfigDownloadListener cannot be null");
	}

	@Override
	protected Void doInBackground(Void... args) {
		String configString = null;
		// Addresses are tried in order, and any download without an exception counts, even one
		// with empty text.
		for (String configAdress : obtainConfigAddresses()) {
			configString = downloadConfigAsString(configAdress);
			if (configString != null) {
				break;
			}
		}

		if (configString != null) {
			final boolean configAlreadyParsed = listener.onConfigDownloaded(this, configString);
			if (!configAlreadyParsed) {
				List<Map<String, String>> entries = parseConfigString(configString);
				listener.onEntriesDownloaded(this, entries);
			}
		} else {
			listener.onConfigDownloadingFailed(this);
		}

		return null;
	}

	private String[] obtainConfigAddresses() {
		if (configListsAddresses != null) {
			// Copied so that shuffling does not reorder the caller's array, which backs the
			// Arrays.asList view.
			List<String> tempList = new ArrayList<String>(Arrays.asList(configListsAddresses.listsAddresses));
			if (configListsAddresses.shuffleListsAddresses) {
				Collections.shuffle(tempList);
			}

			String[] configAddresses = null;
			for (String listAddress : tempList) {
				// A failed list download gives null, so no addresses are taken from it and the
				// next list is tried.
				String entiresString = removeUTF8Bom(downloadConfigAsString(listAddress));
				String[] entriesAddresses = entiresString != null ? entiresString.split("\n") : new String[0];
				if (entriesAddresses.length > 0) {
					configAddresses = entriesAddresses;
					break;
				}
			}

			// check default config addresses
			if (configAddresses == null) {
				// Defaults are used only when no list produced addresses.
				configAddresses = configListsAddresses.defaultConfigAddresses;
			}

			if (configAddresses == null) {
				configAddresses = new String[0];
			}

			tempList = new ArrayList<String>(Arrays.asList(configAddresses));
			if (configListsAddresses.shuffleConfigAddresses) {
				Collections.shuffle(tempList);
			}
			return tempList.toArray(new String[tempList.size()]);
		} else {
			return configAdresses;
		}
	}

	private String downloadConfigAsString(String configAddress) {
		StringBuilder result = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(configAddress);
			URLConnection connection = url.openConnection();
			// Five-second connect and read timeouts keep an unreachable host from blocking the
			// background thread without limit.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			result = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so each line is re-ended with "\n", and CRLF
				// input comes back as LF.
				result.append(line + "\n");
			}
		} catch (Exception e) {
			Log.e("getConfigAsString", "error", e);
			// Any failure, even after a partial read, discards the text so callers see null.
			result = null;
		} finally {
			try {
				reader.close();
			} catch (Throwable t) {
			}
		}

		return result != null ? result.toString() : null;
	}

	protected List<Map<String, String>> parseConfigString(String configString) {
		// splits configuration into entries strings
		// children may use different separator e.g. instead of empty lines, different tags
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			// Splits at blank or whitespace-only lines, e.g. "a=1\nb=2\n\nc=3" yields entries
			// {a=1, b=2} and {c=3}.
			String[] entires = removeUTF8Bom(configString).split("(?m)^\\s*$");
			for (String entry : entires) {
				if (!entry.isEmpty()) {
					result.add(parseEntry(entry));
				}
			}
		} catch (Exception e) {
			// On an error, the entries parsed so far are still returned.
			Log.d("parseConfigString", "general error: " + e);
		}
		return result;
	}

	private Map<String, String> parseEntry(String entryString) {
		// Splitting on runs of CR and LF handles both line endings and drops empty lines.
		String[] lines = entryString.split("[\r\n]+");
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (String line : lines) {
			if (!line.isEmpty()) {
				try {
					// Limit 2 keeps later '=' signs in the value: "url=x?y=z" gives name "url",
					// value "x?y=z".
					String[] splitted = line.split("=", 2);
					// Locale.US keeps lowercasing independent of the device locale, so names match
					// case-insensitively.
					String attributeName = splitted[0].trim().toLowerCase(Locale.US);
					// A line without '=' throws here and is skipped by the catch; a repeated name
					// overwrites the earlier value.
					String attributeValue = splitted[1].trim();
					attributes.put(attributeName, attributeValue);
				} catch (Throwable t) {
					Log.d("parseConfigString", "cannot parse line: " + line, t);
				}
			}
		}
		return attributes;
	}

	private String removeUTF8Bom(String s) {
		if (s != null && s.startsWith(UTF8_BOM)) {
			// The BOM is a single UTF-16 char, so dropping one char removes it.
			s = s.substring(1);
		}
		return s;
	}

	/**
	 * Returns true after copying the body into file; on any exception it returns false and deletes
	 * file so no partial copy remains.
	 */
	public boolean downloadFile(String address, File file, FileDownloadListener listener) {
		boolean result = false;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(address);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			if (listener != null) {
				if (!listener.onConnectionOpened(this, connection)) {
					// When the listener declines, this returns true and nothing is written to
					// file.
					return true;
				}
			}

			// Reads from the same connection handed to the listener, so its timeouts apply.
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(file);

			byte data[] = new byte[10240];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			result = true;
		} catch (Exception e) {
			Log.e("ConfigDownloadTask", "downloadFile exception " + e.toString());
			result = false;
		} finally {
			try {
				input.close();
			} catch (Throwable t) {
			}

			try {
				output.close();
			} catch (Throwable t) {
			}
		}

		if (!result && file != null) {
			file.delete();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onFinished(this);
		}
	}
}
