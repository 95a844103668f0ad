/*
 * Base type for mediation commands, holding the command type, the mediation token, the network id
 * and a per-adapter timeout read from the network settings. Subclasses carry their own payload and
 * implement createAdapter by handing themselves to a MediationAdapterFactory.
 */
package com.privito.sdk.banner;

import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;

import java.util.Map;

public abstract class MediationCommand {
    protected final CommandType type;
    protected final String mediationToken;
    protected final String adNetworkId;
    private final long adapterTimeoutMillis;

    protected MediationCommand(CommandType type, String mediationToken,
            String adNetworkId, Map<String, String> adNetworkSettings) {
        this.type = type;
        this.mediationToken = mediationToken;
        this.adNetworkId = adNetworkId;
        // adNetworkSettings must not be null, because it is read here without a check.
        this.adapterTimeoutMillis = parseTimeoutMillis(adNetworkSettings.get("networkTimeout"));
    }

    // Falls back to 30000 ms when the value is missing, invalid or zero; capped at 3000000 ms.
    static long parseTimeoutMillis(String networkTimeout) {
        long parsed = 30000;
        if (TextUtils.isEmpty(networkTimeout)) {
            return parsed;
        }
        try {
            // Negative values clamp to 0, and step 619 turns that 0 into the default; for example
            // "-5" gives 30000 and "5000000" gives 3000000.
            parsed = Math.max(0, Long.parseLong(networkTimeout));
            parsed = Math.min(3000000, parsed);
            parsed = parsed == 0 ? 30000 : parsed;
        } catch (NumberFormatException ignore) {
        }
        return parsed;
    }

    public CommandType getType() {
        return type;
    }

    public String getMediationToken() {
        return mediationToken;
    }

    public String getAdNetworkId() {
        return adNetworkId;
    }

    long getAdapterTimeoutMillis() {
        return adapterTimeoutMillis;
    }

    @Override
    public String toString() {
        return "MediationCommand{" +
                "type=" + type +
                ", mediationToken='" + mediationToken + '\'' +
                ", adNetworkId='" + adNetworkId + '\'' +
                ", adapterTimeoutMillis=" + adapterTimeoutMillis +
                '}';
    }

    /**
     * Implementations call factory.build(this) so that the overload matching their own concrete
     * type is chosen at compile time.
     */
    public abstract <T extends MediationAdapter> T createAdapter(
            MediationAdapterFactory<T> factory) throws InvalidConfigurationException;
}
