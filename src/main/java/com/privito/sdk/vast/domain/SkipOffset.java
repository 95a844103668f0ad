/*
 * Represents the point in playback after which a skip control may be offered, and carries it
 * across Android parcels. The builder parses the skipoffset attribute into one of two offsets, a
 * fixed time in milliseconds or a fraction of the content duration. build returns null when the
 * text matches neither form. isReached passes the current duration and position to that offset.
 * Parcelling writes the offset as a nested Parcelable, so its concrete class comes back on read.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * The offset after which a skip option is offered to the viewer. Before that, no skip option is
 * offered. If omitted no skip option is offered. The skipoffset can be provided in two ways:
 * Time-Offset: The time in standard time format (00:00:00 or 00:00:00.000) after which the skip
 * option is presented to the viewer. Percent-Offset:The percentage of the video duration
 * after which the skip option is presented to the viewer (eg: "0%% indicates a skip option
 * is provided before the creative loads).
 */
@SuppressWarnings("PackageVisibleInnerClass" /* Class is internal to some implementation and needs to be package-visible. */)
class SkipOffset implements Parcelable {

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<SkipOffset> CREATOR = new SkipOffsetCreator();

    /**
     * Never null for instances made by build, which refuses a null offset.
     */
    private final Offset offset;

    private SkipOffset(Parcel parcel) {
        // The class loader lets readParcelable load the concrete offset class whose name
        // writeParcelable recorded.
        offset = parcel.readParcelable(Offset.class.getClassLoader());
    }

    private SkipOffset(@NonNull Offset offset) {
        this.offset = offset;
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Both arguments must use the same time unit. TimeOffset compares contentTime against
     * milliseconds, so time offsets only work when callers pass milliseconds.
     */
    public boolean isReached(int contentDuration, int contentTime) {
        return offset.isReached(contentDuration, contentTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(offset, flags);
    }

    static class SkipOffsetCreator implements Parcelable.Creator<SkipOffset> {

        private SkipOffsetCreator() {
        }

        @Override
        public SkipOffset createFromParcel(Parcel source) {
            return new SkipOffset(source);
        }

        @Override
        public SkipOffset[] newArray(int size) {
            return new SkipOffset[size];
        }
    }

    interface Offset extends Parcelable {
        boolean isReached(int contentDuration, int contentTime);
    }

    static class PercentOffset implements Parcelable, Offset {

        public static final Creator<PercentOffset> CREATOR = new PercentOffsetCreator();

        private final float percent;

        PercentOffset(Parcel parcel) {
            percent = parcel.readFloat();
        }

        private PercentOffset(float percent) {
            this.percent = percent;
        }

        @Override
        public boolean isReached(int contentDuration, int contentTime) {
            // contentDuration must be non-zero, since integer division by zero throws
            // ArithmeticException. Example: "25%" is stored as 0.25. At 6000 of 20000, progress is
            // 30, and 30 > 25 gives true. At exactly 5000, progress 25 is not greater, so the
            // offset counts as reached only from the next whole percent, 5200.
            final int percent = (contentTime * 100) / contentDuration;
            // The stored offset is a fraction, the computed progress a whole percent.
            return percent > this.percent * 100;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(percent);
        }

        static class PercentOffsetCreator implements Parcelable.Creator<PercentOffset> {

            private PercentOffsetCreator() {
            }

            @Override
            public PercentOffset createFromParcel(Parcel source) {
                return new PercentOffset(source);
            }

            @Override
            public PercentOffset[] newArray(int size) {
                return new PercentOffset[size];
            }
        }
    }

    static class TimeOffset implements Parcelable, Offset {

        public static final Parcelable.Creator<TimeOffset> CREATOR = new TimeOffsetCreator();

        private final int offsetMillis;

        TimeOffset(Parcel parcel) {
            offsetMillis = parcel.readInt();
        }

        private TimeOffset(int offsetMillis) {
            this.offsetMillis = offsetMillis;
        }

        @Override
        public boolean isReached(int contentDuration, int contentTime) {
            // The comparison is strict. With an offset of 5000 ms, position 5000 is not reached
            // but 5001 is.
            return contentTime > offsetMillis;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(offsetMillis);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        static class TimeOffsetCreator implements Parcelable.Creator<TimeOffset> {

            private TimeOffsetCreator() {
            }

            @Override
            public TimeOffset createFromParcel(Parcel source) {
                return new TimeOffset(source);
            }

            @Override
            public TimeOffset[] newArray(int size) {
                return new TimeOffset[size];
            }
        }
    }

    static class Builder {

        /**
         * Whole percents from 0 to 100 followed by a percent sign. Fractions such as "12.5%" and
         * values above 100 match neither pattern and leave the offset null.
         */
        private final static Pattern PERCENT_PATTERN = Pattern.compile("((\\d{1,2})|(100))%");
        /**
         * Exactly two digits each for hours, minutes and seconds, with optional three-digit
         * milliseconds. "0:00:05" and "00:00:05.5" do not match.
         */
        private final static Pattern TIME_PATTERN = Pattern.compile("\\d{2}:\\d{2}:\\d{2}(\\.\\d{3})?");

        @Nullable
        private Offset offset;

        public Builder(@NonNull SkipOffset skipOffset) {
            // Shares the offset object, which cannot change since both offset kinds hold only a
            // final field.
            offset = skipOffset.offset;
        }

        Builder(@Nullable String skipOffset) {
            // Null, empty or any other text, such as a bare number, leaves offset null so build
            // returns null.
            if (!TextUtils.isEmpty(skipOffset)) {
                if (TIME_PATTERN.matcher(skipOffset).matches()) {
                    offset = parseTime(skipOffset);
                } else if (PERCENT_PATTERN.matcher(skipOffset).matches()) {
                    // "25%" becomes 25 / 100 = 0.25, the fraction that PercentOffset compares
                    // against whole-percent progress.
                    offset = new PercentOffset(Float.parseFloat(skipOffset.replace("%", "")) / 100);
                }
            }
        }

        @Nullable
        private static TimeOffset parseTime(@NonNull String skipOffset) {
            TimeOffset result = null;
            final String[] split = skipOffset.split(":");
            // TIME_PATTERN has already matched, which guarantees three parts, so the null branch
            // is not reached from the parser path.
            if (split.length == 3) {
                // Example: "01:02:05.500" gives 3600000 + 120000 = 3720000 ms from hours and
                // minutes, plus (int) (5.5 * 1000) = 5500 for seconds, for a total of 3725500 ms.
                final int millis = Integer.parseInt(split[0]) * 60 * 60 * 1000
                        + Integer.parseInt(split[1]) * 60 * 1000;
                final int offsetMillis = (int) (Float.parseFloat(split[2]) * 1000) + millis;
                result = new TimeOffset(offsetMillis);
            }
            return result;
        }

        @Nullable
        SkipOffset build() {
            // Null when the attribute was missing or matched neither form. LinearCreative then
            // holds no skip offset.
            return offset != null
                    ? new SkipOffset(offset)
                    : null;
        }
    }
}
