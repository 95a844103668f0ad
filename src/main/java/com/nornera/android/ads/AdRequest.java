/*
 * Holds the inputs of one ad load that AdRequester turns into the request body. The ad unit id
 * must be non-empty or the load fails with INVALID_REQUEST; the user profile and keywords are
 * optional.
 */
package com.nornera.android.ads;

import com.nornera.android.ads.profile.UserProfile;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one ad load asks the ad server for: the ad unit, and optionally the user's profile and
 * keywords.
 */
public class AdRequest {

    private String adUnitId;
    private UserProfile userProfile;
    /**
     * Never null: starts empty, and setKeywords replaces null with the empty set.
     */
    private Set<String> keywords = Collections.emptySet();

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setKeywords(Set<String> keywords) {
        // Copies the caller's set, keeping its iteration order, and wraps the copy read-only.
        // Later changes to the caller's set do not reach the request, and the returned set rejects
        // changes.
        this.keywords = keywords == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(keywords));
    }

    public Set<String> getKeywords() {
        return keywords;
    }
}
