/*
 * A mediation command that asks a network to load an ad on the client, carrying that network's
 * settings as a read-only map.
 */
package com.privito.sdk.banner;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;

import java.util.Collections;
import java.util.Map;

public class ClientAdCommand extends MediationCommand {
    private final Map<String, String> adNetworkSettings;

    public ClientAdCommand(String mediationToken, String adNetworkId, Map<String, String> settings) {
        // The same settings map goes to the parent, which reads "networkTimeout" from it, so it
        // must not be null.
        super(CommandType.GET_CLIENT_AD, mediationToken, adNetworkId, settings);
        // The wrapper blocks changes through this getter, but it still reflects later changes made
        // to the caller's map.
        adNetworkSettings = Collections.unmodifiableMap(settings);
    }

    public Map<String, String> getAdNetworkSettings() {
        return adNetworkSettings;
    }

    @Override
    public <T extends MediationAdapter> T createAdapter(MediationAdapterFactory<T> factory) throws InvalidConfigurationException {
        // Passing this with its concrete static type lets the compiler select the factory's build
        // overload for client commands; each subclass repeats this call for the same reason.
        return factory.build(this);
    }
}
