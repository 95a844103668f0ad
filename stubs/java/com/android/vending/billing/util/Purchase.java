/*
 * Stand-in for the Play in-app billing v3 helper (com.android.vending.billing.util, the IabHelper
 * family) under the short member names the app calls: no Play store is reached. It answers
 * unpaid: setup works, the inventory is empty and every purchase fails.
 */
package com.android.vending.billing.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    /** getSku */
    public String a() {
        return sku;
    }
}
