/*
 * Subclasses turn a client, server or show command into an adapter of type T, and each subclass is
 * tied to one adapter interface. Each build may throw InvalidConfigurationException when the
 * command cannot produce an adapter.
 */
package com.privito.sdk.mediation;

import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;

/**
 * Builds the adapter for each kind of mediation command; each command picks its overload.
 */
public abstract class MediationAdapterFactory<T extends MediationAdapter> {

    public abstract T build(ClientAdCommand command) throws InvalidConfigurationException;

    public abstract T build(ServerAdCommand command) throws InvalidConfigurationException;

    public abstract T build(ShowAdCommand command) throws InvalidConfigurationException;
}
