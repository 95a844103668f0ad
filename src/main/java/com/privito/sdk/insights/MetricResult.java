/*
 * Immutable container of the values one metric collection produced, plus a flag telling that
 * collection lacked permission. The typed subclasses copy the given collection into a new list,
 * which is then wrapped unmodifiable. The single-value subclasses pass a one-element list to their
 * plural parent.
 */
package com.privito.sdk.insights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

abstract class MetricResult {

    final List<Object> values;
    final boolean noPermissions;

    private MetricResult(List<Object> values) {
        // Wraps without copying; the subclasses copy first, so later changes to the caller's
        // collection are not seen.
        this.values = Collections.unmodifiableList(values);
        noPermissions = false;
    }

    private MetricResult(boolean noPermissions) {
        // Used by NoPermissionResult: no values and the flag set, so collection yields no signals
        // and marks the metric NO_PERMISSIONS.
        values = Collections.emptyList();
        this.noPermissions = noPermissions;
    }

    static class NoPermissionResult extends MetricResult {
        NoPermissionResult() {
            super(true);
        }
    }

    static class EmptyResult extends MetricResult {
        EmptyResult() {
            // An empty list gives no signals but, unlike NoPermissionResult, leaves the metric
            // state as it is.
            super(Collections.emptyList());
        }
    }


    static class StringResult extends StringsResult {
        StringResult(String result) {
            super(Collections.singletonList(result));
        }
    }

    static class StringsResult extends MetricResult {
        StringsResult(Collection<String> result) {
            super(new ArrayList<Object>(result));
        }
    }


    static class BooleanResult extends BooleansResult {
        BooleanResult(Boolean result) {
            super(Collections.singletonList(result));
        }
    }

    static class BooleansResult extends MetricResult {
        BooleansResult(Collection<Boolean> result) {
            super(new ArrayList<Object>(result));
        }
    }


    static class LongResult extends LongsResult {
        LongResult(long result) {
            super(Collections.singletonList(result));
        }
    }

    static class LongsResult extends MetricResult {
        LongsResult(Collection<Long> result) {
            super(new ArrayList<Object>(result));
        }
    }

    static class JsonResult extends MetricResult {
        JsonResult(Collection<JSONObject> result) {
            super(new ArrayList<Object>(result));
        }
    }
}
