package com.mobile.bizo.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.acra.ACRA;

/**
 * Sends custom logs with a silent ACRA error report.
 */
public class AcraLogger {
	
	/** Use Collections.synchronizedMap() to avoid ConcurrentModificationException */
	private final Map<String, String> customLogs = Collections.synchronizedMap(new HashMap<String, String>());
	
	/** Length of beginning of long custom data that should be truncated when sending error report (this allows sending very long data but with not too long field lengths) */
	private int maxCustomDataStartLength = 0;
	
	/** Length of end of long custom data that should be truncated when sending error report (this allows sending very long data but with not too long field lengths) */
	private int maxCustomDataEndLength = 0;
	
	/**
	 * This string is put in front of every key sent with a report.
	 */
	private final String customDataPrefix;
	
	/**
	 * @param uniqueCustomDataPrefix Value added at the beginning of each custom data key
	 */
	public AcraLogger(String uniqueCustomDataPrefix) {
		customDataPrefix = uniqueCustomDataPrefix;
	}
	
	/**
	 * @param maxStartLength Length of beginning of long custom data that should be truncated when sending error report
	 * @param maxEndLength Length of end of long custom data that should be truncated when sending error report
	 */
	public void setMaxCustomDataLength(int maxStartLength, int maxEndLength) {
		this.maxCustomDataStartLength = maxStartLength;
		this.maxCustomDataEndLength = maxEndLength;
	}
	
	/**
	 * Set custom value under given context (if value is to long during report sending it might be truncated)
	 */
	public void putCustomData(String context, String value) {
		customLogs.put(context, value);
	}

	/**
	 * Set custom value under given context. Value will be converted to string
	 */
	public void putCustomData(String context, Object value) {
		putCustomData(context, String.valueOf(value));
	}

	/**
	 * Clears all custom values that were set using putCustomData()
	 */
	public void clearCustomData() {
		customLogs.clear();
	}

	/**
	 * Catches provided exception silently using ACRA and custom values that were set via putCustomData() method
	 */
	public void sendReport(Throwable t) {
		// Firstly add all custom logs
		synchronized (customLogs) {
			// The whole loop runs while holding the map's lock, so puts and clears from other
			// threads wait until every entry has been handed to the reporter.
			for (Entry<String, String> log : customLogs.entrySet()) {
				String value = log.getValue();
				// Truncation applies only when both limits are positive. For example, with limits
				// 10 and 5, a 40 character value becomes its first 10 characters, " ...... " and
				// its last 5 characters.
				if (maxCustomDataStartLength > 0 && maxCustomDataEndLength > 0 && value.length() > maxCustomDataStartLength + maxCustomDataEndLength) {
					value = value.substring(0, maxCustomDataStartLength) + " ...... " + value.substring(value.length() - maxCustomDataEndLength, value.length());
				}
				// Each key gets the prefix given to the constructor, so that several loggers
				// writing to the same reporter keep their keys apart.
				ACRA.getErrorReporter().putCustomData(customDataPrefix + log.getKey(), value);
			}
		}
		
		// Then catch exception silently (and send it with prepared logs)
		ACRA.getErrorReporter().handleSilentException(t);
	}

	/**
	 * Writes log values to provided file in format "key=value\n"
	 * @param dumpFile file to write values to
	 * @return boolean value informing if writing finished or not
	 */
	public boolean dumpCustomLogs(File dumpFile) {
		FileWriter fw = null;
		
		try {
			// The writer replaces any existing content of the file rather than appending to it.
			fw = new FileWriter(dumpFile);
			
			synchronized(customLogs) {
				for(Entry<String, String> log : customLogs.entrySet()) {
					fw.write(log.getKey() + "=" + log.getValue() + "\n");
				} 
			}
			
			fw.flush();
			
			return true;
		} catch(IOException e) {
			// Ignored
		} finally {
			try {
				// If the FileWriter constructor threw, fw is still null here; the resulting
				// exception is caught and ignored, and false is returned.
				fw.close();
			} catch(Exception e) {
				// Ignored
			}
		}
		
		return false;
	}
}
