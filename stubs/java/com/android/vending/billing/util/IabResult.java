/*
 * Stand-in for the Play in-app billing v3 helper (com.android.vending.billing.util, the IabHelper
 * family) under the short member names the app calls: no Play store is reached. It answers
 * unpaid: setup works, the inventory is empty and every purchase fails.
 */
package com.android.vending.billing.util;

public class IabResult {

    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** isSuccess */
    public boolean a() {
        return response == OK;
    }

    /** isFailure */
    public boolean b() {
        return !a();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
