/*
 * Adds shared metadata to each LogEvent before RemoteLogger queues it.
 */
package com.privito.sdk.logger;

interface MetaInjector {
    void injectMetadata(LogEvent logEvent);
}
