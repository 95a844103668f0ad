package com.mobile.bizo.common;

import android.os.FileObserver;

import java.util.Locale;

/**
 * Forwards each event to every callback together with the watched path given at construction.
 */
public class FileLogObserver extends FileObserver {
	public static interface EventCallback {
		void onEvent(int event, String eventName, String eventPath, String filePath);
	}
	
	/*
	0x00000010	File or directory close, read-only object	IN_CLOSE_NOWRITE
	0x00000040	File moved from watch directory	IN_MOVED_FROM
	0x00008000	Watch was removed (or directory was deleted)	IN_IGNORED
	0x00000001	File accessed	IN_ACCESS
	0x00000020	File or directory opened, read-only object	IN_OPEN
	0x00000080	File moved to watch directory	IN_MOVED_TO
	0x00000100	File created in watched directory	IN_CREATE
	0x00000002	File or directory modified	IN_MODIFY
	0x00000200	File deleted from watch directory	IN_DELETE
	0x00000400	Watched file or directory deleted	IN_DELETE_SELF
	0x00000004	File or directory metadata change (ownership, permissions)	IN_ATTRIB
	0x00000008	File or directory opened for writing closed	IN_CLOSE_WRITE
	0x00000800	Beware of this special mask value! Watched file or directory moved	IN_MOVE_SELF
	 */
	
	public static int MASK_ALL_EXCEPT_ACCESS = 0x00000002 | 0x00000004 | 0x00000008 | 0x00000010 | 0x00000020 | 0x00000040 | 0x00000080 | 0x00000100 | 0x00000200 | 0x00000400 | 0x00000800;
	
	protected String filePath;
	protected EventCallback[] callbacks;
	
	public FileLogObserver(String filePath, EventCallback... callbacks) {
        super(filePath);
        this.filePath = filePath;
        this.callbacks = callbacks;
    }
	
	public FileLogObserver(String filePath, int mask, EventCallback... callbacks) {
        super(filePath, mask);
        this.filePath = filePath;
        this.callbacks = callbacks;
    }

    @Override
    public void onEvent(int event, String path) {
    	// Varargs called with no callbacks give an empty array, not null, so null appears here
    	// only if passed explicitly.
    	if(callbacks != null) {
    		String eventName = getEventName(event);
    		for(EventCallback callback : callbacks) {
    			callback.onEvent(event, eventName, path, filePath);
    		}
    	}
    }
    
    protected String getEventName(int event) {
    	String eventName = null;
    	
    	// Matches exact values only; an event with several bits set, or with extra flag bits,
    	// falls to UNKNOWN_ followed by its decimal value.
    	switch(event) {
    		case 0x00000010:
    			eventName = "CLOSE_NOWRITE";
    			break;
    		case 0x00000040:
    			eventName = "MOVED_FROM";
    			break;
    		case 0x00008000:
    			eventName = "WATCH_REMOVED";
    			break;
    		case 0x00000001:
    			eventName = "ACCESS";
    			break;
    		case 0x00000020:
    			eventName = "OPEN";
    			break;
    		case 0x00000080:
    			eventName = "MOVED_TO";
    			break;
    		case 0x00000100:
    			eventName = "CREATE";
    			break;
    		case 0x00000002:
    			eventName = "MODIFY";
    			break;
    		case 0x00000200:
    			eventName = "DELETE";
    			break;
    		case 0x00000400:
    			eventName = "DELETE_SELF";
    			break;
    		case 0x00000004:
    			eventName = "ATTRIB";
    			break;
    		case 0x00000008:
    			eventName = "CLOSE_WRITE";
    			break;
    		case 0x00000800:
    			eventName = "MOVE_SELF";
    			break;
    		default:
    			eventName = "UNKNOWN_" + event;
    	}
    	
    	return eventName;
    }

	public static class LoggerSPEventCallback implements EventCallback {
		protected LoggerSP logger;
		protected String format;
		
		public LoggerSPEventCallback(LoggerSP logger, String prefix) {
			this.logger = logger;
			// A null prefix leaves just the "path : event : eventPath" pattern; a prefix
			// containing '%' would break String.format.
			format = (prefix != null ? prefix + " " : "") + "%s : %s : %s";
		}

		@Override
		public void onEvent(int event, String eventName, String eventPath, String filePath) {
			logger.log(String.format(Locale.US, format, filePath, eventName, eventPath));
		}
	}
	
	public static class LogEventCallback implements EventCallback {
		protected String tag;
		
		public LogEventCallback(String tag) {
			this.tag = tag;
		}

		@Override
		public void onEvent(int event, String eventName, String eventPath, String filePath) {
			Log.i(tag, filePath + " : " + eventName + " : " + eventPath);
		}
	}
}
