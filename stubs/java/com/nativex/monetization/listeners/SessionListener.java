/*
 * Stand-in for the NativeX SDK's session listener (com.nativex.monetization.listeners.SessionListener).
 */
package com.nativex.monetization.listeners;

public interface SessionListener {
    void createSessionCompleted(boolean success, boolean monetizationOn, String sessionId);
}
