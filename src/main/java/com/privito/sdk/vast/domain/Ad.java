/*
 * Common view of inline and wrapper ads: whether it wraps, the inline ads it stands for, and their
 * media files and companions.
 */
package com.privito.sdk.vast.domain;

import java.util.Collection;
import java.util.List;

/**
 * One Ad element of a VAST document: an InLine ad or a Wrapper that points at another document.
 */
interface Ad {

    boolean isWrapper();

    /**
     * The inline ads this ad stands for (itself for an inline ad, the resolved ads for a wrapper).
     */
    List<Ad> getAds();

    Collection<MediaFile> getMediaFiles();

    List<Companion> getCompanions();
}
