/*
 * Declares the single callback a subscriber implements: each event arrives as an action string
 * plus a Bundle of extras.
 */
package com.privito.sdk.vast;

import android.os.Bundle;

/**
 * Receives the EventManager events of the actions it subscribed to, on the main thread.
 */
public interface EventSubscriber {

    void onEvent(String action, Bundle extras);
}
