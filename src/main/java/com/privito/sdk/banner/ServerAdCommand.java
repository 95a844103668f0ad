/*
 * Once a show command is accepted, getType and getAdNetworkId report its values instead of
 * GET_SERVER_AD and "privito"; the mediation token and request data stay those of the server
 * command.
 */
package com.privito.sdk.banner;

import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;

import java.util.Map;

/**
 * Starts as a server ad request for the "privito" network and can later take its type and network
 * from a matching show command.
 */
public class ServerAdCommand extends MediationCommand {
    private final String requestData;
    private ShowAdCommand showAdCommand;

    public ServerAdCommand(String mediationToken, String requestData, Map<String, String> adNetworkSettings) {
        super(CommandType.GET_SERVER_AD, mediationToken, "privito", adNetworkSettings);
        this.requestData = requestData;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setShowAdCommand(ShowAdCommand showAdCommand) {
        // A command is accepted only when both tokens are non-empty and equal. Otherwise the call
        // is ignored silently and any earlier show command is kept, so null cannot clear it.
        if (showAdCommand != null && !TextUtils.isEmpty(mediationToken) && mediationToken.equals(showAdCommand.mediationToken)) {
            this.showAdCommand = showAdCommand;
        }
    }

    @Override
    public CommandType getType() {
        return showAdCommand != null ? showAdCommand.type : type;
    }

    @Override
    public String getAdNetworkId() {
        return showAdCommand != null ? showAdCommand.adNetworkId : adNetworkId;
    }

    @Override
    public <T extends MediationAdapter> T createAdapter(MediationAdapterFactory<T> factory) throws InvalidConfigurationException {
        return factory.build(this);
    }
}
