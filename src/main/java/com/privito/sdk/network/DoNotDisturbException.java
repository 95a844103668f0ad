/*
 * An IOException, so a refused request takes the same error path as a failed network read.
 */
package com.privito.sdk.network;

import java.io.IOException;

/**
 * A request not sent because the ad unit is in its do-not-disturb period or has no valid handshake.
 */
public class DoNotDisturbException extends IOException {

    public DoNotDisturbException(String message) {
        super(message);
    }
}
