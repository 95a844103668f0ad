/*
 * A single accessor that returns a Latency object, through which an adapter exposes its load
 * measurement.
 */
package com.privito.sdk.mediation;

/**
 * An adapter that measured how long its ad took to load.
 */
public interface Latent {

    Latency getLatency();
}
