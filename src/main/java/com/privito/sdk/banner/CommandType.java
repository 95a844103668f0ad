/*
 * Names the kinds of mediation command and looks them up by name, ignoring case.
 */
package com.privito.sdk.banner;

public enum CommandType {
    GET_CLIENT_AD,
    GET_SERVER_AD,
    SHOW_AD,
    UNKNOWN;

    public static CommandType fromName(String name) {
        for (CommandType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        // An unmatched or null name yields null, not UNKNOWN, so callers must handle null.
        return null;
    }
}
