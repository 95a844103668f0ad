/*
 * Built once per parsed document by Processor.prepare. prepare pools the media files of all inline
 * ads and lets the MediaPicker choose one. It then takes the icon, companion, click target and
 * tracking data from that file and its creative. The only later change a public caller can make is
 * to replace the media model through newBuilder and setVastMediaModel, for example to record a
 * cache result; the other fields carry over as they are.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a player needs from a VAST document: the picked video file, its tracking events, click
 * target and click/impression URLs, and the icon and companion picked for it.
 */
public class VastModel {

    /**
     * Callback that receives a builder, changes it and returns it; used to edit the media model
     * without exposing its fields.
     */
    public interface Setter<T> {
        T set(T builder);
    }

    @Nullable
    public final VastMediaModel mediaModel;
    @Nullable
    public final IconModel iconModel;
    @NonNull
    public final List<TrackingEvent> trackings;
    @NonNull
    public final List<String> impressionUrls;
    @Nullable
    public final String clickThroughUrl;
    @NonNull
    public final List<String> clickTrackingUrls;
    @Nullable
    public final String companionHtml;

    private VastModel(Builder builder) {
        mediaModel = builder.mediaModel;
        iconModel = builder.iconModel;
        // Wrapped, not copied: the lists come from Processor, from a model's own unmodifiable
        // lists, or from the empty defaults.
        trackings = Collections.unmodifiableList(builder.trackings);
        impressionUrls = Collections.unmodifiableList(builder.impressionUrls);
        clickThroughUrl = builder.clickThroughUrl;
        clickTrackingUrls = Collections.unmodifiableList(builder.clickTrackingUrls);
        companionHtml = builder.companionHtml;
    }

    /**
     * Shares the current lists rather than copying them; they are unmodifiable, so the new model
     * cannot change this one.
     */
    public Builder newBuilder() {
        final Builder builder = new Builder();
        builder.mediaModel = mediaModel;
        builder.iconModel = iconModel;
        builder.trackings = trackings;
        builder.impressionUrls = impressionUrls;
        builder.clickThroughUrl = clickThroughUrl;
        builder.clickTrackingUrls = clickTrackingUrls;
        builder.companionHtml = companionHtml;
        return builder;
    }

    public static class Builder {

        private VastMediaModel mediaModel;
        private IconModel iconModel;
        private List<TrackingEvent> trackings = Collections.emptyList();
        private List<String> impressionUrls = Collections.emptyList();
        private String clickThroughUrl;
        private List<String> clickTrackingUrls = Collections.emptyList();
        private String companionHtml;

        Builder() {
        }

        /**
         * Changes the media model; does nothing when there is none.
         */
        public Builder setVastMediaModel(Setter<VastMediaModel.Builder> setter) {
            if (mediaModel != null) {
                // Only the builder the setter returns is built, so a setter may return a different
                // builder than the one it was given.
                mediaModel = setter.set(mediaModel.newBuilder()).build();
            }
            return this;
        }

        public VastModel build() {
            return new VastModel(this);
        }
    }

    /**
     * Turns a parsed document into a model with the given pickers.
     */
    public static final class Processor {

        private Processor() {
        }

        /**
         * Null when no ad holds a media file the media picker accepts.
         */
        @Nullable
        public static VastModel prepare(@NonNull Vast vast, @NonNull MediaPicker mediaPicker,
                                        @NonNull IconPicker iconPicker, @NonNull CompanionAdPicker companionAdPicker) {
            final List<MediaFile> mediaFiles = new ArrayList<>();
            for (InLineAd ad : vast.ads) {
                // Files of all ads are pooled, so the picked file may come from any ad. The
                // tracking and impression data below are taken only from that file's own creative
                // and ad.
                mediaFiles.addAll(ad.getMediaFiles());
            }
            final MediaFile mediaFile = mediaPicker.pick(mediaFiles);
            if (mediaFile == null) {
                return null;
            }
            final Builder builder = new Builder();
            builder.mediaModel = new VastMediaModel.Builder(mediaFile.url)
                    .setType(mediaFile.type)
                    .setSize(mediaFile.width, mediaFile.height)
                    .build();
            final Icon icon = mediaFile.pickIcon(iconPicker);
            builder.iconModel = icon != null ? new IconModel(icon) : null;
            final Companion companion = mediaFile.pickCompanion(companionAdPicker);
            builder.companionHtml = companion != null ? companion.getHtml() : null;
            builder.clickThroughUrl = mediaFile.getClickThroughUrl();
            final LinearCreative linear = mediaFile.linear;
            if (linear != null) {
                // Rebuilding creates new TrackingEvent objects, so marking them tracked during
                // playback does not touch the parsed creative's events, and entries that fail to
                // build are left out.
                builder.trackings = new TrackingEvents.Builder(linear.trackingEvents).build();
                if (linear.videoClicks != null) {
                    builder.clickTrackingUrls = linear.videoClicks.clickTrackings;
                }
                // Without a creative, an ad or an impression list, the default empty lists stay,
                // so these fields are never null.
                if (linear.inLine != null && linear.inLine.impressions != null) {
                    builder.impressionUrls = linear.inLine.impressions.urls;
                }
            }
            return builder.build();
        }
    }
}
