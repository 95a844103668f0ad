/*
 * Holds one key/value reading with its timestamp and turns it into JSON with the keys "key",
 * "value" and "datetime". The timestamp is formatted with the default locale and a numeric zone
 * offset. SignalBuilder creates a Signal only when all three fields are present; otherwise it
 * returns null.
 */
package com.privito.sdk.insights;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Signal {

    final String key;
    private final Object value;
    private final Date datetime;

    /**
     * Each Signal has its own formatter instance, so no SimpleDateFormat is shared between
     * signals.
     */
    private final TimestampFormatter formatter = new TimestampFormatter();

    Signal(String key, Object value, Date datetime) {
        this.key = key;
        this.value = value;
        this.datetime = datetime;
    }

    /**
     * A new JSONObject is made on each call, so the returned objects are independent of each
     * other.
     */
    JSONObject toJson() throws JSONException {
        return fillJson(new JSONObject());
    }

    private JSONObject fillJson(JSONObject json) throws JSONException {
        json.put("key", key);
        json.put("value", value);
        json.put("datetime", formatter.format(datetime));
        return json;
    }

    @Override
    public String toString() {
        // The raw Date is used here, not the formatted timestamp that toJson writes.
        return "Signal{key=" + key + ", value='" + value + "', datetime='" + datetime + "'}";
    }

    static final class TimestampFormatter {
        private final DateFormat format;

        private TimestampFormatter() {
            // Literal 'T' separates date and time; the offset comes from the default time zone of
            // the format.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        }

        private String format(Date dataTime) {
            return format.format(dataTime);
        }
    }

    //<editor-fold desc="Builder">

    static class SignalBuilder {
        private final TimestampFormatter formatter = new TimestampFormatter();
        private String key;
        private Object value;
        private Date datetime;

        SignalBuilder setValue(Object value) {
            this.value = value;
            return this;
        }

        SignalBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        SignalBuilder setDatetime(Date datetime) {
            this.datetime = datetime;
            return this;
        }

        /**
         * Returns null if the key is null or empty, or if the value or datetime is null. Callers
         * must check for null before using the result.
         */
        public Signal build() {
            return TextUtils.isEmpty(key) || value == null || datetime == null
                    ? null
                    : new Signal(key, value, datetime);
        }
    }
    //</editor-fold>
}
