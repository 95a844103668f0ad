/*
 * Holds two optional durations in milliseconds, client and CDN, that can be measured with a
 * Builder, merged with apply, written to JSON or passed through a Parcel. Builder records start
 * times from the uptime clock and turns them into durations on stop or build; newBuilder seeds a
 * builder with the existing durations.
 */
package com.privito.sdk.mediation;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

public class Latency implements Parcelable {
    private final Long clientMillis;
    private final Long cdnMillis;

    Latency() {
        // The no-argument form starts both durations at zero rather than null.
        this(0L, 0L);
    }

    Latency(Long clientMillis, Long cdnMillis) {
        this.clientMillis = clientMillis;
        this.cdnMillis = cdnMillis;
    }

    private Latency(Parcel in) {
        this.clientMillis = readNullableLong(in);
        this.cdnMillis = readNullableLong(in);
    }

    private static Long readNullableLong(Parcel in) {
        long value = in.readLong();
        // -1 is the marker writeToParcel uses for null, so a stored -1 also reads back as null.
        return value == -1 ? null : value;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public JSONObject asJson() throws JSONException {
        JSONObject jsonLatency = new JSONObject();
        // With org.json a null value removes the key, so an unmeasured duration is left out of the
        // object.
        jsonLatency.put("client", clientMillis);
        jsonLatency.put("cdn", cdnMillis);
        return jsonLatency;
    }

    /**
     * Non-null fields of the argument win: {client 120, cdn null} applied with {client null, cdn
     * 40} gives {120, 40}; a null argument returns an equal copy, or null if both fields are null.
     */
    public Latency apply(Latency latency) {
        Builder builder = newBuilder();
        if (latency != null) {
            if (latency.clientMillis != null) {
                builder.clientDuration = latency.clientMillis;
            }
            if (latency.cdnMillis != null) {
                builder.cdnDuration = latency.cdnMillis;
            }
        }
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(clientMillis == null ? -1 : clientMillis);
        dest.writeLong(cdnMillis == null ? -1 : cdnMillis);
    }

    public static final Parcelable.Creator<Latency> CREATOR = new LatencyCreator();

    static class LatencyCreator implements Parcelable.Creator<Latency> {

        private LatencyCreator() {
        }

        @Override
        public Latency createFromParcel(Parcel source) {
            return new Latency(source);
        }

        @Override
        public Latency[] newArray(int size) {
            return new Latency[size];
        }
    }

    public static class Builder {
        private Long clientDuration;
        private Long cdnDuration;
        private Long clientStartTime;
        private Long cdnStartTime;

        public Builder() {
        }

        private Builder(Latency latency) {
            this.clientDuration = latency.clientMillis;
            this.cdnDuration = latency.cdnMillis;
        }

        public Builder startClientMeasure() {
            clientStartTime = SystemClock.uptimeMillis();
            return this;
        }

        public Builder stopClientMeasure() {
            // Stopping without a start sets the duration to null, replacing any earlier value.
            clientDuration = clientStartTime == null ? null : SystemClock.uptimeMillis() - clientStartTime;
            clientStartTime = null;
            return this;
        }

        public Builder startCdnMeasure() {
            cdnStartTime = SystemClock.uptimeMillis();
            return this;
        }

        public Builder stopCdnMeasure() {
            cdnDuration = cdnStartTime == null ? null : SystemClock.uptimeMillis() - cdnStartTime;
            cdnStartTime = null;
            return this;
        }

        public Latency build() {
            // A measurement started but never stopped is closed at build time.
            if (clientDuration == null && clientStartTime != null) {
                clientDuration = SystemClock.uptimeMillis() - clientStartTime;
            }

            if (cdnDuration == null && cdnStartTime != null) {
                cdnDuration = SystemClock.uptimeMillis() - cdnStartTime;
            }

            // With neither duration known build returns null, so callers must check the result.
            if (clientDuration == null && cdnDuration == null) {
                return null;
            }

            return new Latency(clientDuration, cdnDuration);
        }
    }
}
