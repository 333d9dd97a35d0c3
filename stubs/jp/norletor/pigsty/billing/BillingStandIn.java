/*
 * A stand-in for the billing service (the store's in-app purchase), for this build: there is no
 * store to reach, so every purchase request is answered as not paid. It holds no key and has no
 * paid answer. ConfigrationFragmentActivity.donate asks it.
 */
package jp.norletor.pigsty.billing;

import android.app.Activity;

public final class BillingStandIn {

	/**
	 * The answer to a purchase request.
	 */
	public interface OnAnswerListener {
		/** The purchase was not paid. */
		void onUnpaid();
	}

	private BillingStandIn() {
	}

	/**
	 * Asks for a purchase. The answer is always "not paid", given at once.
	 * @param activity the screen asking
	 * @param listener gets the answer
	 */
	public static void requestPurchase(Activity activity, OnAnswerListener listener) {
		listener.onUnpaid();
	}
}
