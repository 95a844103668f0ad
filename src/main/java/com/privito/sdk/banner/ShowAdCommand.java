/*
 * A mediation command telling a network to display an ad, carrying any of three payload forms
 * (HTML markup, VAST text or native ad data) plus tracking URLs. The settings map is passed only
 * to the parent, where it sets the adapter timeout.
 */
package com.privito.sdk.banner;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.network.response.TrackingUrls;

import java.util.Map;

public class ShowAdCommand extends MediationCommand {
    private final String html;
    private final String vast;
    private final NativeAdData nativeData;
    /**
     * Protected rather than private, so subclasses and classes in this package can read the
     * tracking URLs directly.
     */
    protected final TrackingUrls callbacks;

    public ShowAdCommand(String mediationToken, String adNetworkId,
            String html, String vast,
            NativeAdData nativeData,
            Map<String, String> adNetworkSettings,
            TrackingUrls callbacks) {
        super(CommandType.SHOW_AD, mediationToken, adNetworkId, adNetworkSettings);
        this.html = html;
        this.vast = vast;
        this.nativeData = nativeData;
        this.callbacks = callbacks;
    }

    public String getHtml() {
        return html;
    }

    public String getVast() {
        return vast;
    }

    public NativeAdData getNativeData() {
        return nativeData;
    }

    public TrackingUrls getCallbacks() {
        return callbacks;
    }

    @Override
    public <T extends MediationAdapter> T createAdapter(MediationAdapterFactory<T> factory) throws InvalidConfigurationException {
        // Passing this with its concrete static type lets the compiler choose the factory's build
        // overload for show commands.
        return factory.build(this);
    }
}
