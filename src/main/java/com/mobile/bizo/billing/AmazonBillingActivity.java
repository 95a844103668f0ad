/*
 * Drives in-app purchases through the Amazon purchasing service for a subclass activity, with
 * billing on only while getAmazonSkus returns a non-empty array. onCreate registers a listener,
 * onStart requests product data, and onResume requests user data and purchase updates. The
 * listener fills productData, amazonUserId and amazonMarketplace as the asynchronous responses
 * arrive. purchaseAmazonItem sends a request only after a successful product response and a user
 * id are both stored; earlier calls go straight to onAmazonPurchaseFailed. Every receipt, new or
 * restored, passes through handleAmazonPurchase, which routes it to the revoke, grant or failure
 * hook.
 */
package com.mobile.bizo.billing;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.BatchActivity;
import com.mobile.bizo.memePhoto.R;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * Generic activity which support in-app billing through Amazon-specific
 * mechanism. Designed to be inherited by activities which want to support
 * in-app purchases.
 * 
 * Below methods *could* be overridden:
 * 
 * 1. {@link AmazonBillingActivity.getAmazonSkus} -- if contains at least one
 * sku -- billing is enabled.
 * 
 * 2. {@link AmazonBillingActivity.onAmazonItemBought}
 * 
 * 3. {@link AmazonBillingActivity.onAmazonItemRevoked}
 * 
 * 4. {@link AmazonBillingActivity.onAmazonPurchaseFailed}
 * 
 * 5. {@link AmazonBillingActivity.verifyAmazonPurchase}
 */
public abstract class AmazonBillingActivity extends BatchActivity {
	/**
	 * Skus available in Amazon purchasing. Default is null -- billing
	 * not enabled.
	 * 
	 * @return
	 * Skus.
	 */
	protected String[] getAmazonSkus() {
		// Returning null or an empty array keeps every lifecycle hook below from contacting the
		// purchasing service.
		return null;
	}

	/**
	 * If Amazon billing for this class is enabled. Enabled if
	 * {@link AmazonBillingActivity.getAmazonSkus} returns at least one sku.
	 * 
	 * @return
	 * False be default.
	 */
	protected boolean isAmazonBillingEnabled() {
		// getAmazonSkus is called afresh on every check, so null and a zero-length array both give
		// false here.
		boolean ret = false;

		String[] skus = getAmazonSkus();
		if (skus != null) {
			ret = skus.length > 0;
		}

		return ret;
	}

	/**
	 * Called when item has been bought through Amazon-specific mechanism thus
	 * can be granted to user. Remember to also verify receipt also in on-line
	 * server if any available.
	 * 
	 * @param itemId
	 */
	protected void onAmazonItemBought(String itemId, boolean restore) {
		// Default only reports the sku and whether it came from a purchase-updates restore (true)
		// or a new purchase (false).
		showToastOnUI(getString(R.string.billing_item_bought) + " itemId="
				+ itemId + ", restored=" + restore);
	}

	/**
	 * Called when item has been canceled through Amazon-specific mechanism thus
	 * should be revoked.
	 * 
	 * @param itemId
	 */
	protected void onAmazonItemRevoked(String itemId, long revokeTime) {
		// revokeTime is in milliseconds since the epoch, taken from the receipt's cancel date when
		// it has one.
		showToastOnUI("Item has been revoked: " + itemId);
	}

	/**
	 * Called when purchase failed i.e. item is not available or the purchase
	 * request failed.
	 * 
	 * @param itemId
	 */
	protected void onAmazonPurchaseFailed(String itemId) {
		// itemId comes from a receipt sku or from amazonPurchaseSku, so it is null if no
		// purchaseAmazonItem call has set that field.
		showToastOnUI(getString(R.string.amazon_purchase_failed));
	}

	/**
	 * Verifies purchase data before the item is granted. Default has no
	 * verification mechanism.
	 * 
	 * @param receipt
	 * Receipt
	 * 
	 * @param userData
	 * User data
	 * 
	 * @return
	 * True by default.
	 */
	protected boolean verifyAmazonPurchase(Receipt receipt, UserData userData) {
		// Returning false makes handleAmazonPurchase skip both onAmazonItemBought and
		// notifyFulfillment for that receipt.
		return true;
	}

	/**
	 * Whether the app was installed from an Amazon store.
	 */
	protected boolean isAppFromAmazonAppStore() {
		// A null installer name yields false; otherwise any installer package whose name begins
		// with the prefix counts.
		PackageManager pm = getPackageManager();
		String string = pm.getInstallerPackageName(getPackageName());

		return string == null ? false : string
				.startsWith("com.amazon");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration happens only here, so the listener exists before onStart and onResume send
		// requests whose responses it receives.
		if (isAmazonBillingEnabled()) {
			initAmazonBilling();
		}
	}

	/**
	 * Registers the purchasing listener.
	 */
	protected void initAmazonBilling() {
		// Each registration creates a listener bound to this activity; every response is written
		// into this activity's fields.
		PurchasingService.registerListener(getApplicationContext(),
				new AmazonPurchasingListener());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Product data is re-requested on every start and replaces productData when the response
		// arrives; until then isAmazonProductAvailable uses the previous response or none.
		if (isAmazonBillingEnabled()) {
			// Request product data for the configured skus.
			PurchasingService.getProductData(new HashSet<String>(Arrays
					.asList(getAmazonSkus())));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isAmazonBillingEnabled()) {
			// The user id from this response is the second condition checked by
			// isAmazonProductAvailable.
			PurchasingService.getUserData();
		}

		// Restore is attempted on every resume; restoreAmazonItemsAsync sends nothing when billing
		// is off.
		restoreAmazonItemsAsync();
	}

	/**
	 * Requests purchase updates from Amazon to restore items.
	 */
	public boolean restoreAmazonItemsAsync() {
		boolean amazonRequest = false;

		if (isAmazonBillingEnabled()) {
			// false asks only for updates since the last sync; onPurchaseUpdatesResponse repeats
			// this call while more pages remain.
			PurchasingService.getPurchaseUpdates(false);
			amazonRequest = true;
		}

		// True only means a request was sent; restored items arrive later through
		// onAmazonItemBought with restore true.
		return amazonRequest;
	}

	/**
	 * Purchases item in Amazon.
	 */
	public void purchaseAmazonItem(String itemId) {
		if (isAmazonProductAvailable(itemId)) {
			// A second call before the first response arrives overwrites this, so a later failure
			// then reports the newer sku.
			amazonPurchaseSku = itemId;
			PurchasingService.purchase(itemId);
		} else {
			// Failure is reported synchronously, for example when the product or user data
			// responses have not arrived yet.
			onAmazonPurchaseFailed(itemId);
		}
	}

	protected boolean isAmazonProductAvailable(String itemId) {
		// All three conditions must hold: a stored product response with SUCCESSFUL status, a
		// non-null user id, and the sku listed in the product data but not among the unavailable
		// skus.
		boolean amazonProductDataRequestWasSuccessful = productData != null ? productData
				.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL : false;
		boolean bUserDataRequestWasSuccessful = (amazonUserId != null);
		boolean userDataRecieved = amazonProductDataRequestWasSuccessful
				&& bUserDataRequestWasSuccessful;

		// The && chain stops before productData is dereferenced when it is null, as before the
		// first product response, giving false.
		return userDataRecieved
				&& productData.getProductData().containsKey(itemId)
				&& (!productData.getUnavailableSkus().contains(itemId));
	}

	/** ProductData object reference */
	private ProductDataResponse productData;
	/**
	 * String to contain Amazon user id, null when user data is not available.
	 */
	private String amazonUserId;
	/**
	 * String to contain user's marketplace.
	 */
	private String amazonMarketplace;
	/**
	 * Sku of the last purchase request; a failed purchase comes without a receipt.
	 */
	private String amazonPurchaseSku;

	/**
	 * Receives responses from the Amazon purchasing service.
	 */
	final class AmazonPurchasingListener implements PurchasingListener {
		private AmazonBillingActivity activity;

		AmazonPurchasingListener() {
			this.activity = AmazonBillingActivity.this;
		}

		@Override
		public final void onUserDataResponse(UserDataResponse response) {
			final String logTag = "AmazonBillingPurchasingListener";
			Log.d(logTag, "onGetUserDataResponse: requestId ("
					+ response.getRequestId() + ") userIdRequestStatus: "
					+ response.getRequestStatus() + ")");

			// A status not handled by the cases below leaves the stored user id and marketplace
			// unchanged.
			UserDataResponse.RequestStatus status = response.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				Log.d(logTag,
						"onUserDataResponse: get user id ("
								+ response.getUserData().getUserId()
								+ ", marketplace ("
								+ response.getUserData().getMarketplace()
								+ ") ");
				activity.amazonUserId = response.getUserData().getUserId();
				activity.amazonMarketplace = response.getUserData()
						.getMarketplace();
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(logTag, "onUserDataResponse failed, status code is "
						+ status);
				// Clearing the id makes isAmazonProductAvailable return false, so purchases fail
				// locally until a later successful response.
				activity.amazonUserId = null;
				activity.amazonMarketplace = null;
				break;
			}
		}

		/**
		 * Stores the obtained product data.
		 */
		@Override
		public final void onProductDataResponse(ProductDataResponse response) {
			final ProductDataResponse.RequestStatus status = response
					.getRequestStatus();
			final String logTag = "AmazonBillingPurchasingListener";
			Log.d(logTag, "onProductDataResponse: RequestStatus (" + status
					+ ")");

			// Stored whatever its status; isAmazonProductAvailable checks the status when it reads
			// it, so a failed response makes every item unavailable.
			activity.setProductData(response);
		}

		/**
		 * Handles purchases returned by a purchase updates request.
		 */
		@Override
		public final void onPurchaseUpdatesResponse(
				PurchaseUpdatesResponse response) {
			final String logTag = "AmazonBillingPurchasingListener";
			Log.d(logTag, "onPurchaseUpdatesResponse: requestId ("
					+ response.getRequestId() + ") purchaseUpdatesResponseStatus ("
					+ response.getRequestStatus() + ") userId ("
					+ response.getUserData().getUserId() + ")");

			final PurchaseUpdatesResponse.RequestStatus status = response
					.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				// Purchase updates also carry user data, so a successful restore can enable
				// purchases even before the user data response arrives.
				activity.amazonUserId = response.getUserData().getUserId();
				activity.amazonMarketplace = response.getUserData()
						.getMarketplace();

				// Each receipt goes through handleAmazonPurchase with restored true; canceled
				// receipts reach onAmazonItemRevoked instead.
				for (final Receipt receipt : response.getReceipts()) {
					activity.handleAmazonPurchase(receipt,
							response.getUserData(), true);
				}

				// The next page comes back into this same method, so paging continues until
				// hasMore is false.
				if (response.hasMore()) {
					PurchasingService.getPurchaseUpdates(false);
				}

				break;
			// Failure is only logged; the next onResume sends a new request.
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(logTag,
						"onProductDataResponse: failed, should retry request");
				break;
			}
		}

		/**
		 * Handles the receipt of a newly purchased item.
		 */
		@Override
		public final void onPurchaseResponse(PurchaseResponse response) {
			final String requestId = response.getRequestId().toString();
			final String userId = response.getUserData().getUserId();
			final PurchaseResponse.RequestStatus status = response
					.getRequestStatus();

			final String logTag = "AmazonBillingPurchasingListener";
			Log.d(logTag, "onPurchaseResponse: requestId (" + requestId
					+ ") userId (" + userId + ") purchaseRequestStatus ("
					+ status + ")");

			switch (status) {
			case SUCCESSFUL:
				// Only this case has a receipt to read the sku from; the failure case below falls
				// back to amazonPurchaseSku.
				final Receipt receipt = response.getReceipt();
				activity.amazonUserId = response.getUserData().getUserId();
				activity.amazonMarketplace = response.getUserData()
						.getMarketplace();

				Log.d(logTag, "onPurchaseResponse: receipt json:"
						+ receipt.toJSON());
				activity.handleAmazonPurchase(receipt, response.getUserData(),
						false);
				break;
			// ALREADY_PURCHASED and INVALID_SKU call no hook, so the subclass receives neither a
			// grant nor a failure for them.
			case ALREADY_PURCHASED:
				Log.i(logTag, "onPurchaseResponse: already purchased, you "
						+ "should verify the entitlement purchase on your side "
						+ "and make sure the purchase was granted to customer");
				break;
			case INVALID_SKU:
				Log.d(logTag,
						"onPurchaseResponse: invalid SKU!  "
								+ "onProductDataResponse should have disabled "
								+ "buy button already.");
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(logTag,
						"onPurchaseResponse: failed so remove purchase request "
								+ "from local storage");
				// Reports the sku remembered by the last purchaseAmazonItem call.
				activity.onAmazonPurchaseFailed(activity.amazonPurchaseSku);
				break;
			}
		}
	}

	/** Store product data in instance */
	private void setProductData(ProductDataResponse productData) {
		this.productData = productData;
	}
	
	/**
	 * Routes one receipt: canceled receipts go to onAmazonItemRevoked; others are granted through
	 * onAmazonItemBought and then reported fulfilled, but only when verifyAmazonPurchase returns
	 * true.
	 */
	private void handleAmazonPurchase(Receipt receipt,
			UserData userData, boolean restored) {
		try {
			if (receipt.isCanceled()) {
				long revokeTime;

				// A missing cancel date falls back to the handling time, so the revoke hook always
				// gets a timestamp.
				Date cancelDate = receipt.getCancelDate();
				if (cancelDate != null) {
					revokeTime = cancelDate.getTime();
				} else {
					revokeTime = System.currentTimeMillis();
				}

				onAmazonItemRevoked(receipt.getSku(), revokeTime);
			} else {
				/* Grant entitlements to the user. */
				if (verifyAmazonPurchase(receipt, userData)) {
					// Fulfillment is reported only after the subclass hook returns; if the hook
					// throws, the catch below reports failure and notifyFulfillment is skipped.
					onAmazonItemBought(receipt.getSku(), restored);

					/*
					 * Tell Amazon IAP that the purchase was fulfilled.
					 */
					PurchasingService.notifyFulfillment(
							receipt.getReceiptId(), FulfillmentResult.FULFILLED);
				}
			}
		} catch (Throwable e) {
			// Any throwable from the hooks or the service call becomes a purchase failure for this
			// receipt's sku instead of escaping into the listener.
			onAmazonPurchaseFailed(receipt.getSku());
		}
	}
}
