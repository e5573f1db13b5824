/*
 * Wraps the Play Billing client for one in-app product and publishes the resulting license state
 * as a StateFlow. The state starts from LicenseStore and is updated when owned purchases are
 * queried or new purchases arrive. start() connects once; a successful setup triggers a purchase
 * query and caches the product details. launchPurchase uses the cached details or fetches them,
 * and calls onUnavailable whenever the flow cannot be shown. applyLicensed records the Play result
 * in LicenseStore before publishing.
 */
package com.eldafen.app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Play one-time purchase — "void_walker_full" → full unlock.
 */
class BillingManager(context: Context) : PurchasesUpdatedListener {
    private val appContext = context.applicationContext
    private var billingClient: BillingClient? = null
    /**
     * True only after setup reports OK; set back to false on disconnect and in stop().
     */
    private var ready = false
    private var cachedProduct: ProductDetails? = null

    /**
     * Seeded from the persisted license so observers have a value before billing connects.
     */
    private val _isLicensed = MutableStateFlow(
        LicenseStore.isLicensed(appContext),
    )
    val isLicensed: StateFlow<Boolean> = _isLicensed.asStateFlow()

    fun start() {
        // The license is re-read even when a client already exists.
        _isLicensed.value = LicenseStore.isLicensed(appContext)

        // Makes repeated start() calls cheap; stop() clears the client so a later start()
        // reconnects.
        if (billingClient != null) return
        val client = BillingClient.newBuilder(appContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient = client

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // For example, BILLING_UNAVAILABLE leaves ready false and skips both queries.
                ready = result.responseCode == BillingClient.BillingResponseCode.OK
                if (ready) {
                    queryPurchases()
                    cacheProductDetails()
                }
            }

            override fun onBillingServiceDisconnected() {
                ready = false
            }
        })
    }

    fun queryPurchases() {
        val client = billingClient ?: return
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            // Counts only completed purchases of the full product; a PENDING purchase does not
            // unlock.
            val full = purchases.any { purchase ->
                purchase.products.contains(FeatureGate.FULL_PRODUCT_ID) &&
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            // When no purchase matches, this clears the Play flag but still keeps any license
            // LicenseStore reports from other sources.
            applyLicensed(full)
        }
    }

    fun launchPurchase(activity: Activity, onUnavailable: () -> Unit = {}) {
        // Both a missing client and an unfinished setup end in onUnavailable, with no retry.
        val client = billingClient ?: run {
            onUnavailable()
            return
        }
        if (!ready) {
            onUnavailable()
            return
        }
        val details = cachedProduct
        if (details != null) {
            launchFlow(activity, client, details, onUnavailable)
            return
        }
        // No cached details: fetch once, then launch or report unavailable.
        cacheProductDetails {
            val fetched = cachedProduct
            if (fetched != null) {
                launchFlow(activity, client, fetched, onUnavailable)
            } else {
                onUnavailable()
            }
        }
    }

    /** Get a localized price string for display (e.g. "$4.99"). */
    fun formattedPrice(): String? =
        cachedProduct?.oneTimePurchaseOfferDetails?.formattedPrice

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancel or an error result leaves the license state unchanged.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        purchases.forEach { purchase ->
            if (purchase.products.contains(FeatureGate.FULL_PRODUCT_ID) &&
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED
            ) {
                // Acknowledged before the license is applied.
                acknowledgeIfNeeded(purchase)
                applyLicensed(true)
            }
        }
    }

    fun stop() {
        billingClient?.endConnection()
        billingClient = null
        ready = false
    }

    /**
     * onReady runs whether the query succeeds or not. On failure cachedProduct keeps its earlier
     * value.
     */
    private fun cacheProductDetails(onReady: (() -> Unit)? = null) {
        val client = billingClient ?: return
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(FeatureGate.FULL_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(product))
            .build()
        client.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // An empty result list sets the cache to null.
                cachedProduct = details.firstOrNull()
            }
            onReady?.invoke()
        }
    }

    private fun launchFlow(
        activity: Activity,
        client: BillingClient,
        details: ProductDetails,
        onUnavailable: () -> Unit,
    ) {
        // Without one-time offer details there is nothing to buy, so the caller is told it is
        // unavailable.
        if (details.oneTimePurchaseOfferDetails == null) {
            onUnavailable()
            return
        }
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build(),
                ),
            )
            .build()
        val flowResult = client.launchBillingFlow(activity, flowParams)
        // A non-OK result, such as ITEM_ALREADY_OWNED, is reported through onUnavailable.
        if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
            onUnavailable()
        }
    }

    private fun acknowledgeIfNeeded(purchase: Purchase) {
        // Already-acknowledged purchases are skipped; the acknowledge result is ignored.
        if (purchase.isAcknowledged) return
        val client = billingClient ?: return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        client.acknowledgePurchase(params) {}
    }

    private fun applyLicensed(full: Boolean) {
        // true publishes true directly. false clears the Play flag, then republishes
        // LicenseStore.isLicensed, so a license held there by other means stays true.
        if (full) {
            LicenseStore.setPlayLicensed(appContext, true)
            _isLicensed.value = true
        } else {
            LicenseStore.setPlayLicensed(appContext, false)
            _isLicensed.value = LicenseStore.isLicensed(appContext)
        }
    }

    /** Re-read license from the license store. */
    fun refreshFromStore() {
        _isLicensed.value = LicenseStore.isLicensed(appContext)
    }
}
