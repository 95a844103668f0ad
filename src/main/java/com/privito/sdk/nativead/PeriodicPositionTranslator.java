/*
 * Decides which list positions hold ads, from sorted start positions plus an optional period that
 * repeats after the last start. The Builder reads a JSON object's "startPositions" and "period"
 * and yields null when neither key gives a value. isAdPosition answers for a single position, and
 * nextAdPosition scans forward by calling it.
 */
package com.privito.sdk.nativead;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeriodicPositionTranslator implements PositionTranslator {

    final int[] positions;
    final int period;

    /**
     * Binary-search insertion keeps the list sorted and drops repeats, which the
     * Arrays.binarySearch in isAdPosition needs; e.g. {7, 2, 5} becomes [2, 5, 7].
     */
    PeriodicPositionTranslator(Set<Integer> startPositions, int period) {
        ArrayList<Integer> list = new ArrayList<>();
        int index;
        for (Integer pos : startPositions) {
            index = Collections.binarySearch(list, pos);
            if (index < 0) {
                list.add(~index, pos);
            }
        }

        int[] array = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }

        positions = array;
        this.period = period;
    }

    /**
     * Start positions match exactly; at or past the last start, a position matches every period
     * steps, and a period of 0 stops repetition. With starts [2, 5] and period 4, positions 2, 5,
     * 9 and 13 are ads, while 3 and 11 are not.
     */
    @Override
    public boolean isAdPosition(int position) {
        boolean result = true;
        if (positions.length == 0 || position < positions[0]) {
            result = false;
        } else {
            final int index = Arrays.binarySearch(positions, position);
            if (index < 0) {
                if (position < positions[positions.length - 1]) {
                    result = false;
                } else {
                    if (period <= 0) {
                        result = false;
                    } else {
                        int startPos = positions[positions.length - 1];
                        if ((position - startPos) % period != 0) {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first ad position after currentPosition and below itemCount, or -1 if there is
     * none; with starts [2, 5], period 4, currentPosition 5 and itemCount 12 it returns 9.
     */
    public int nextAdPosition(int currentPosition, int itemCount) {
        if (itemCount <= 0 || currentPosition > itemCount) {
            return -1;
        }

        for (int pos = currentPosition + 1; pos < itemCount; pos++) {
            if (isAdPosition(pos)) {
                return pos;
            }
        }
        return -1;
    }

    public static class Builder {
        private Set<Integer> startPositions;
        private Integer period;

        public Builder(JSONObject obj) {
            JSONArray positionsConfig = obj.optJSONArray("startPositions");
            if (positionsConfig != null && positionsConfig.length() > 0) {
                startPositions = new HashSet<>();
                int pos;
                for (int i=0; i < positionsConfig.length(); i++) {
                    // Negative or non-numeric entries read as -1 and are skipped; if every entry
                    // is skipped the set stays empty rather than null, and the built translator
                    // then matches no position.
                    pos = positionsConfig.optInt(i, -1);
                    if(pos >= 0) {
                        startPositions.add(pos);
                    }
                }
            }
            // An explicit period of -1 is treated the same as a missing key.
            if (obj.optInt("period", -1) != -1) {
                period = obj.optInt("period");
            }
        }

        public PeriodicPositionTranslator build() {
            PeriodicPositionTranslator translator;
            // A missing start list defaults to {0} and a missing or negative period to 0, so
            // {"period": 3} yields ads at 0, 3, 6 and onward.
            if (startPositions == null && period == null) {
                translator = null;
            } else {
                if (startPositions == null) {
                    startPositions = new HashSet<Integer>(Collections.singletonList(0));
                }
                if (period == null || period < 0) {
                    period = 0;
                }
                translator = new PeriodicPositionTranslator(startPositions, period);
            }

            return translator;
        }
    }
}
