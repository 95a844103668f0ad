/*
 * Stand-in for the Batch SDK (Batch 1.x with Unlock): no Batch server is reached. It refuses:
 * every code is answered INVALID_CODE, a restore finds no feature, no automatic offer comes.
 */
package com.batch.android;

import java.util.List;

public final class Offer {

    private final List<Feature> features;

    Offer(List<Feature> features) {
        this.features = features;
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
