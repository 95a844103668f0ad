/*
 * Stand-in for the Play in-app billing v3 helper (com.android.vending.billing.util, the IabHelper
 * family) under the short member names the app calls: no Play store is reached. It answers
 * unpaid: setup works, the inventory is empty and every purchase fails.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> purchases = new ArrayList<Purchase>();

    /** getAllPurchases */
    public List<Purchase> a() {
        return new ArrayList<Purchase>(purchases);
    }
}
