/*
 * Stand-in for the Amazon in-app purchasing SDK (IAP v2): no Amazon appstore is reached. It
 * answers unpaid: the user owns nothing and every purchase fails. Answers come asynchronously
 * on the main thread, to the listener registered.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final UserData LOCAL_USER = new UserData("local-user", "local");
    private static PurchasingListener listener;

    /**
     * The context is ignored here, whereas the Amazon SDK uses it to reach the appstore.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER));
            }
        });
        return id;
    }

    /** Every SKU asked for is listed as a product. */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            products.put(sku, new Product(sku));
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
                        products, new HashSet<String>()));
            }
        });
        return id;
    }

    /** The user owns nothing. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        LOCAL_USER, Collections.<Receipt>emptyList(), false));
            }
        });
        return id;
    }

    /** A purchase fails, without a receipt. */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, LOCAL_USER, null));
            }
        });
        return id;
    }

    /**
     * Does nothing here, whereas the Amazon SDK reports the receipt's fulfillment to the appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void deliver(final Runnable answer) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    answer.run();
                }
            }
        });
    }

    private PurchasingService() {
    }
}
