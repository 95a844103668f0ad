/*
 * Stand-in for the MoPub SDK's log switch (com.mopub.common.logging.MoPubLog): sets the level of
 * the "com.mopub" java.util.logging logger.
 */
package com.mopub.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MoPubLog {

    private static final Logger LOGGER = Logger.getLogger("com.mopub");

    public static void setSdkHandlerLevel(Level level) {
        LOGGER.setLevel(level);
    }
}
