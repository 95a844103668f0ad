/*
 * Describes one collectable metric: a key, a state, and an optional Interval that schedules
 * collection. Metrics are rebuilt through Builder from JSON, from SharedPreferences entries under
 * a prefix, or from an existing Metric. build yields null when the key is empty or the state
 * unknown. An Interval stores its period and a due time in uptime milliseconds. JSON carries only
 * the period, so metrics read from JSON get a due time one period after they are built. collect
 * hands the key to the collector registered for it.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Metric {

    final State state;
    final String key;
    final Interval interval;

    Metric(String key, State state, Interval interval) {
        this.key = key;
        this.state = state;
        this.interval = interval;
    }

    /**
     * NO_PERMISSIONS and DISABLED both count as not enabled, so collection skips such metrics.
     */
    boolean isEnabled() {
        return state == State.ENABLED;
    }

    Builder toBuilder() {
        return new Builder(this);
    }


    JSONObject toJson() throws JSONException {
        return fillJson(new JSONObject());
    }

    private JSONObject fillJson(JSONObject json) throws JSONException {
        // The JSON holds the key, the state name and the interval period, but never the due time.
        json.put("key", key);
        json.put("state", state.name());

        if (interval != null) {
            interval.writeJson(json);
        }
        return json;
    }

    /**
     * Writes under prefix keys; for example, prefix m0 gives m0.key, m0.state,
     * m0.interval.interval and m0.interval.elapsed, the keys Builder(SharedPreferences, prefix)
     * reads back.
     */
    void saveTo(final SharedPreferences.Editor editor, String prefix) {
        editor.putString(prefix + ".key", key);
        editor.putString(prefix + ".state", state.name());
        if (interval != null) {
            interval.saveTo(editor, prefix + ".interval");
        } else {
            List<String> keys = new ArrayList<>();
            // Removes prefix.interval.interval and prefix.interval.elapsed, matching the keys that
            // saveTo on an interval writes.
            Interval.addKeys(prefix + ".interval", keys);
            for (String key : keys) {
                editor.remove(key);
            }
        }
    }

    MetricResult collect(Context context) {
        // The collector is looked up by the metric's own key and also receives that key.
        MetricCollector collector = MetricRegistry.getCollector(key);
        MetricResult result = collector.create(context, key);
        return result;
    }


    static class Interval {

        /**
         * Period in milliseconds; it is positive whenever Builder built the Interval.
         */
        final long intervalMillis;
        /**
         * Uptime in milliseconds at which collection is next due; Builder sets it to build time
         * plus the period when it is not given.
         */
        final long elapsedMillis;

        Interval(long intervalMillis, long elapsedMillis) {
            this.intervalMillis = intervalMillis;
            this.elapsedMillis = elapsedMillis;
        }

        static void addKeys(String prefix, List<String> keys) {
            keys.add(prefix + ".interval");
            keys.add(prefix + ".elapsed");
        }

        private void saveTo(final SharedPreferences.Editor prefs, String prefix) {
            prefs.putLong(prefix + ".interval", intervalMillis);
            prefs.putLong(prefix + ".elapsed", elapsedMillis);
        }

        boolean isDue() {
            // Uptime resets at reboot, so a saved due time more than one interval ahead counts as due.
            long now = SystemClock.uptimeMillis();
            // With interval 60000 and due time 100000, uptime 90000 is not due and 100000 is.
            // After a reboot, uptime 5000 is due because 100000 - 60000 = 40000 > 5000.
            return elapsedMillis <= now || elapsedMillis - intervalMillis > now;
        }

        long remainingMillis() {
            // For example, due time 100000 at uptime 90000 leaves 10000. A due interval reports 0,
            // so the result is never negative.
            return isDue() ? 0 : elapsedMillis - SystemClock.uptimeMillis();
        }

        Builder toBuilder() {
            return new Builder(this);
        }


        private JSONObject writeJson(JSONObject json) throws JSONException {
            json.put("interval", intervalMillis);
            return json;
        }


        static final class Builder {

            private Long interval;
            private Long elapsed;


            private Builder(JSONObject json) {
                // A missing key or a stored value of -1 leaves the period null, so build returns
                // null and the metric has no schedule.
                if (json.optLong("interval", -1L) != -1) {
                    interval = json.optLong("interval");
                }
            }

            private Builder(Interval interval) {
                // Copies both values, so a rebuild keeps the same due time unless setElapsed
                // changes it.
                this.interval = interval.intervalMillis;
                elapsed = interval.elapsedMillis;
            }

            private Builder(SharedPreferences prefs, String key) {
                // The contains checks keep absent keys null rather than reading the 0 default.
                if (prefs.contains(key + ".interval")) {
                    interval = prefs.getLong(key + ".interval", 0L);
                }
                if (prefs.contains(key + ".elapsed")) {
                    elapsed = prefs.getLong(key + ".elapsed", 0L);
                }
            }


            final Builder setElapsed(Long elapsed) {
                this.elapsed = elapsed;
                return this;
            }

            private Interval build() {
                // A null, zero or negative period yields no Interval at all.
                if (interval != null && interval > 0) {
                    Interval result;
                    if (elapsed == null) {
                        // With no due time, the next one is one period from now and is stored in
                        // the builder, so building again gives the same value.
                        elapsed = SystemClock.uptimeMillis() + interval;
                    }
                    result = new Interval(interval, elapsed);
                    return result;
                } else {
                    return null;
                }
            }
        }
    }

    static class Builder {

        private final String key;
        private State state;
        private Interval.Builder interval;

        Builder(JSONObject json) {
            // A missing key or state gives null fields, which makes build return null.
            key = json.optString("key", null);
            state = State.fromString(json.optString("state", null));
            interval = new Interval.Builder(json);
        }

        private Builder(Metric metric) {
            key = metric.key;
            state = metric.state;
            // Keeps a null interval as null rather than creating an empty builder.
            interval = metric.interval == null ? null : metric.interval.toBuilder();
        }

        Builder(SharedPreferences preferences, String prefix) {
            key = preferences.getString(prefix + ".key", null);
            state = State.fromString(preferences.getString(prefix + ".state", null));
            interval = new Interval.Builder(preferences, prefix + ".interval");
        }


        Builder setState(State state) {
            this.state = state;
            return this;
        }

        Builder setInterval(Interval.Builder interval) {
            this.interval = interval;
            return this;
        }

        Builder setInterval(Interval interval) {
            this.interval = interval == null ? null : interval.toBuilder();
            return this;
        }

        public Metric build() {
            // Returns null when the key is null or empty or the state is null; the metric may
            // still have a null Interval.
            return TextUtils.isEmpty(key) || state == null ? null :
                    new Metric(key, state, interval == null ? null : interval.build());
        }
    }

    enum State {

        ENABLED,
        DISABLED,
        NO_PERMISSIONS;

        /**
         * Matches names ignoring case, so enabled gives ENABLED; empty, null or unknown text gives
         * null.
         */
        static State fromString(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (State state : values()) {
                    if (state.name().equalsIgnoreCase(value)) {
                        return state;
                    }
                }
            }
            return null;
        }
    }
}
