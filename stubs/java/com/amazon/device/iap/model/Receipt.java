/*
 * Stand-in for the Amazon in-app purchasing SDK (IAP v2): no Amazon appstore is reached. It
 * answers unpaid: the user owns nothing and every purchase fails. Answers come asynchronously
 * on the main thread, to the listener registered.
 */
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public String toJSON() {
        return "{\"receiptId\":\"" + receiptId + "\",\"sku\":\"" + sku + "\",\"canceled\":" + isCanceled() + "}";
    }
}
