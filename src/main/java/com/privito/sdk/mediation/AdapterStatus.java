/*
 * Three outcome states of an adapter, parsed from a name or an ordinal.
 */
package com.privito.sdk.mediation;

public enum AdapterStatus {
    OK, EMPTY, ERROR;

    public static AdapterStatus parse(String status) {
        for (AdapterStatus type : AdapterStatus.values()) {
            if (type.name().equalsIgnoreCase(status)) {
                return type;
            }
        }

        // No case-insensitive name match, including a null input, gives null rather than an
        // exception; the ordinal form throws instead.
        return null;
    }

    public static AdapterStatus parse(int ordinal) {
        for (AdapterStatus type : AdapterStatus.values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }

        throw new IllegalArgumentException("Invalid AdapterStatus: <" + ordinal + ">");
    }

}
