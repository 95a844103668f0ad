/*
 * Models a linear creative: its media files, tracking events, click data, icons, an optional skip
 * offset, and a link to the inline ad that owns it. The builder parses a Linear element or copies
 * an existing creative, merges tracking events, video clicks and icons from wrapper linear
 * creatives, and builds only when at least one media file is present. The owning ad is attached
 * through setInLine, which Creatives.resolve calls. The media files are handed together with this
 * creative to MediaFiles.resolve, and MediaFile uses its linear reference to pick companions and
 * icons.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("PackageVisibleInnerClass" /* Class is internal to some implementation and needs to be package-visible. */)
class LinearCreative extends BaseCreative implements Creative {

    @Nullable
    final SkipOffset skipOffset;
    @NonNull
    final List<MediaFile> mediaFiles;
    @NonNull
    final List<TrackingEvent> trackingEvents;
    @Nullable
    final VideoClicks videoClicks;
    @NonNull
    final List<Icon> icons;
    @Nullable
    final InLineAd inLine;

    LinearCreative(@Nullable String id,
                   @Nullable String adId,
                   @Nullable Integer sequence,
                   @Nullable SkipOffset skipOffset,
                   @NonNull List<MediaFile> mediaFiles,
                   @NonNull List<TrackingEvent> trackingEvents,
                   @Nullable VideoClicks videoClicks,
                   @NonNull List<Icon> icons,
                   @Nullable InLineAd inLine) {
        // Lists are wrapped read-only. Media files are resolved last, after the other fields are
        // set, because this is handed to MediaFiles.resolve.
        super(id, sequence, adId);
        this.skipOffset = skipOffset;
        this.inLine = inLine;
        this.trackingEvents = Collections.unmodifiableList(trackingEvents);
        this.videoClicks = videoClicks;
        this.icons = Collections.unmodifiableList(icons);
        this.mediaFiles = Collections.unmodifiableList(MediaFiles.resolve(mediaFiles, this));
    }

    @Nullable
    public Companion pickCompanion(@Nullable Companion.Picker picker) {
        // Companions belong to the whole inline ad rather than to this creative, so the pick is
        // delegated. A creative not yet attached through setInLine returns null.
        return (inLine != null) ? inLine.pickCompanion(picker) : null;
    }

    @Nullable
    public Icon pickIcon(@Nullable Icon.Picker picker) {
        final Icon result;
        if (!icons.isEmpty()) {
            // With no picker, the first icon in the list wins; merged wrapper icons come after the
            // parsed ones. The result is null when there are no icons.
            result = (picker != null) ? picker.pick(icons) : icons.get(0);
        } else {
            result = null;
        }
        return result;
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    @Nullable
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        // A linear creative never supplies companions itself; they are reached through the inline
        // ad instead.
        return Collections.emptyList();
    }

    static class Builder extends BaseCreative.Builder {

        @Nullable
        private final SkipOffset.Builder skipOffsetBuilder;
        @Nullable
        private MediaFiles.Builder mediaFilesBuilder;
        @Nullable
        private TrackingEvents.Builder trackingEventsBuilder;
        @Nullable
        private VideoClicks.Builder videoClicksBuilder;
        @Nullable
        private Icons.Builder iconsBuilder;
        @Nullable
        private InLineAd inLine;

        /**
         * Copies every part except the owning ad, so the rebuilt creative stays detached until
         * setInLine is called again.
         */
        private Builder(@NonNull LinearCreative linear) {
            super(linear);
            skipOffsetBuilder = (linear.skipOffset == null) ? null : linear.skipOffset.toBuilder();
            mediaFilesBuilder = new MediaFiles.Builder(linear.mediaFiles);
            trackingEventsBuilder = new TrackingEvents.Builder(linear.trackingEvents);
            videoClicksBuilder = (linear.videoClicks == null) ? null : linear.videoClicks.toBuilder();
            iconsBuilder = new Icons.Builder(linear.icons);
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Linear");
            // The skip-offset builder is created even when the attribute is absent. Its build then
            // returns null, which means no skip offset.
            skipOffsetBuilder = new SkipOffset.Builder(parser.getAttributeValue(null, "skipoffset"));
            // A repeated child element replaces the earlier builder of that kind instead of adding
            // to it.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                if ("MediaFiles".equalsIgnoreCase(name)) {
                    mediaFilesBuilder = new MediaFiles.Builder(parser);
                } else if ("TrackingEvents".equalsIgnoreCase(name)) {
                    trackingEventsBuilder = new TrackingEvents.Builder(parser);
                } else if ("VideoClicks".equalsIgnoreCase(name)) {
                    videoClicksBuilder = new VideoClicks.Builder(parser);
                } else if ("Icons".equalsIgnoreCase(name)) {
                    iconsBuilder = new Icons.Builder(parser);
                } else {
                    ParserUtils.skip(parser);
                }
            }
        }

        @Override
        @NonNull
        Builder self() {
            return this;
        }

        @NonNull
        Builder merge(@NonNull WrapperLinearCreative wrapper) {
            // Wrapper tracking events are appended after the creative's own, and a builder is
            // created first when the inline had none.
            if (!wrapper.trackingEvents.isEmpty()) {
                if (trackingEventsBuilder == null) {
                    trackingEventsBuilder = new TrackingEvents.Builder();
                }
                for (TrackingEvent trackingEvent : wrapper.trackingEvents) {
                    trackingEventsBuilder.add(trackingEvent.toBuilder());
                }
            }
            // A video clicks builder is always put in place before merging, so every merge leaves
            // one even when the inline element had no VideoClicks.
            if (videoClicksBuilder == null) {
                videoClicksBuilder = new VideoClicks.Builder();
            }
            videoClicksBuilder.merge(wrapper.videoClicks);
            // Wrapper icons are appended after the creative's own, so a picker-less pickIcon still
            // prefers the inline's first icon.
            if (!wrapper.icons.isEmpty()) {
                if (iconsBuilder == null) {
                    iconsBuilder = new Icons.Builder(Collections.<Icon>emptyList());
                }
                for (Icon icon : wrapper.icons) {
                    iconsBuilder.add(icon.toBuilder());
                }
            }
            return this;
        }

        @NonNull
        Builder setInLine(@NonNull InLineAd inLine) {
            this.inLine = inLine;
            return this;
        }

        @Nullable
        protected LinearCreative build(@Nullable String id,
                                       @Nullable Integer sequence,
                                       @Nullable String adId) {
            final List<MediaFile> mediaFiles = (mediaFilesBuilder == null) ? null : mediaFilesBuilder.build();
            final LinearCreative result;
            // Media files are required. When their builder is absent or yields an empty list, the
            // whole creative is null and its Creative.Builder drops it. Missing tracking and icon
            // builders are filled with empty ones so the constructor gets non-null lists. This
            // changes the builder, so a later build reuses those same builders.
            if ((mediaFiles != null) && !mediaFiles.isEmpty()) {
                if (trackingEventsBuilder == null) {
                    trackingEventsBuilder = new TrackingEvents.Builder();
                }
                if (iconsBuilder == null) {
                    iconsBuilder = new Icons.Builder();
                }
                result = new LinearCreative(
                        id,
                        adId,
                        sequence,
                        (skipOffsetBuilder == null) ? null : skipOffsetBuilder.build(),
                        mediaFiles,
                        trackingEventsBuilder.build(),
                        (videoClicksBuilder == null) ? null : videoClicksBuilder.build(),
                        iconsBuilder.build(),
                        inLine != null ? inLine : null
                );
            } else {
                result = null;
            }
            return result;
        }

        @Nullable
        @Override
        protected BaseCreative create(@Nullable String id,
                                      @Nullable Integer sequence,
                                      @Nullable String adId) {
            // Sends the base builder's creation step to build, which can return null.
            return build(id, sequence, adId);
        }
    }
}
