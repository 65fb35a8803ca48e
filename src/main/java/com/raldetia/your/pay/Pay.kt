/*
 * One lazily built BillingClient serves every call and is also the listener for every purchase
 * flow. pay needs the SkuDetails that only querySkuDetails returns, and both of them go through
 * the client that connect sets up. pay only starts the flow; the outcome arrives in
 * onPurchasesUpdated, which consumes what was bought and posts the event. handleResponseCode is
 * the shared way to show a failing code to the user.
 */
package com.raldetia.your.pay

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.raldetia.your.AngApplication
import com.raldetia.your.R
import com.raldetia.your.event.PayResultEvent
import com.raldetia.your.util.UIUtils
import org.greenrobot.eventbus.EventBus

/**
 * Donations through Google Play Billing: one-time products that are consumed once bought, so they
 * can be bought again. Each finished purchase flow posts PayResultEvent.
 */
object Pay : PurchasesUpdatedListener {
    /**
     * Because this is lazy, the client is built on first use; passing this makes
     * onPurchasesUpdated receive the result of every flow.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(AngApplication.CONTEXT).setListener(this).enablePendingPurchases().build()
    }

    fun connect() {
        // A second call while connected does nothing. Setup results and disconnects are ignored,
        // so nothing here reconnects by itself.
        if (billingClient.isReady) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun querySkuDetails(skuIds: List<String>, listener: SkuDetailsResponseListener) {
        // INAPP means one-time products, which matches the consume in onPurchasesUpdated.
        val params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params, listener)
    }

    /**
     * The returned result only says whether the flow launched; the purchase outcome comes later,
     * in onPurchasesUpdated.
     */
    fun pay(activity: Activity, skuDetails: SkuDetails): BillingResult =
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())

    /** Tells the user why a query or purchase did not go through. */
    fun handleResponseCode(billingResult: BillingResult) {
        // The numeric response code is put into the pay_failed text.
        UIUtils.showToast(AngApplication.CONTEXT.getString(R.string.pay_failed, billingResult.responseCode))
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Pending purchases are left out, so they are neither consumed nor counted as a success.
        val bought = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Success needs both an OK code and at least one completed purchase; a user cancel, for
        // example, returns a non-OK code and posts false.
        val success = billingResult.responseCode == BillingClient.BillingResponseCode.OK && bought.isNotEmpty()
        bought.forEach {
            // The consume result is ignored, so a failed consume is neither reported nor retried
            // here.
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) { _, _ -> }
        }
        // This event is posted for every update, failures included, even when the purchase list is
        // null.
        EventBus.getDefault().post(PayResultEvent(success))
    }
}
