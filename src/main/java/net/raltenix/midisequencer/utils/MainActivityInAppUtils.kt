/*
 * Connects the main activity to the Play Billing Library so it can sell one in-app product and
 * unlock premium features. setupInApp builds and connects the client. Once setup finishes,
 * checkUsersInapp restores purchases the user already owns, and requestInAppProducts loads the
 * product details, which productsLoaded stores on the activity. showInAppBillingRequest launches
 * the purchase flow for the first stored product, and its result comes back through the purchase
 * listener to handlePurchase. handlePurchase acknowledges the purchase and writes the premium
 * flags into the default shared preferences, which isPremiumEnable reads; the drawer's purchase
 * button is refreshed after each of these steps.
 */
package net.raltenix.midisequencer.utils

import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import net.raltenix.midisequencer.MainActivity
import net.raltenix.midisequencer.R

object MainActivityInAppUtils {

    /**
     * Wraps one SkuDetails and copies its title, description and price when it is built;
     * skuDetails is kept because launching the purchase flow needs that object itself.
     */
    class InAppBillingProduct(details: SkuDetails) {
        var skuDetails: SkuDetails = details
        var title: String = details.title
        var description: String = details.description
        var price: String = details.price
    }

    /**
     * Callback for requestInAppProducts: errorMessage is empty unless the response code was ERROR,
     * and products may be empty for any code.
     */
    interface ProductsLoadedListener {
        fun productsLoaded(responseCode: Int, errorMessage: String, products: List<InAppBillingProduct>)
    }

    /**
     * Returns the client at once, before the asynchronous connection has finished; purchases are
     * only handled after onBillingSetupFinished or a purchase update.
     */
    fun setupInApp(activity: MainActivity): BillingClient {
        // Called by the billing library when purchases change, including after a purchase flow;
        // only the OK code processes purchases, and every other code is only logged.
        val listener = PurchasesUpdatedListener { responseCode, purchases ->
            when (responseCode.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK")
                    if (purchases == null) {
                        Log.e("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is null")
                    }

                    if ((purchases?.size ?: 0) == 0) Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is empty...")
                    // A null purchase list is treated as empty; feedBack is true here so the user
                    // gets a toast when premium is unlocked by a new purchase.
                    for (purchase in purchases ?: listOf()) {
                        // Passes activity.billingClient, not the local client, so while that
                        // property is null the acknowledgement is skipped but the premium flags
                        // are still written.
                        handlePurchase(activity, activity.billingClient, purchase, true)
                    }
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated USER_CANCELED")
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_UNAVAILABLE")

                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_DISCONNECTED")

                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->         // Network connection is down.
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_UNAVAILABLE")

                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_ALREADY_OWNED")
                BillingClient.BillingResponseCode.DEVELOPER_ERROR ->         // Invalid arguments provided to the API.
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated DEVELOPER_ERROR")

                else -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ??? billingResult.getResponseCode(): " + responseCode.responseCode)
            }
            // Runs for every response code, so the button matches the stored preferences even
            // after a cancel or an error.
            MainActivityDrawerUtils.showHidePurchaseButton(activity)
        }
        val client = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(listener)
            .build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished")
                // Runs whatever the setup code was; if setup failed, queryPurchases returns a
                // non-OK code, which is only logged.
                checkUsersInapp(activity, client)
                // Product details are requested only after a successful setup.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) requestInAppProducts(activity, client, object : ProductsLoadedListener {
                    override fun productsLoaded(responseCode: Int, errorMessage: String, products: List<InAppBillingProduct>) {
                        // Only ERROR shows a toast; the products are stored in every case, so a
                        // failed query replaces any earlier list with an empty one.
                        if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                            Toast.makeText(activity, "Error $errorMessage", Toast.LENGTH_LONG).show()
                        }
                        productsLoaded(activity, products)
                    }
                }) else {
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished billingResult.getResponseCode(): " + billingResult.responseCode)
                }
            }

            // Only logs; the client is not reconnected here, so later billing calls can report
            // SERVICE_DISCONNECTED.
            override fun onBillingServiceDisconnected() {
                Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onBillingServiceDisconnected")
            }
        })
        return client
    }


    /**
     * Reads owned in-app purchases synchronously from the client and runs each through
     * handlePurchase; a null client only logs an error and the button is not refreshed.
     */
    fun checkUsersInapp(activity: MainActivity, client: BillingClient?) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp")
        client?.let {
            val purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP)
            when (purchasesResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    val purchases = purchasesResult.purchasesList
                    if (purchases == null) Log.d("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp OK but getPurchasesList() is null...")
                    for (purchase in purchases ?: listOf()) {
                        // feedBack is false, so premium restored at startup gives no toast.
                        handlePurchase(activity, activity.billingClient, purchase, false)
                    }
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp SERVICE_DISCONNECTED")
                else -> Log.d("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp purchasesResult.getResponseCode(): " + purchasesResult.responseCode)
            }
            MainActivityDrawerUtils.showHidePurchaseButton(activity)
        }
        if (client == null) Log.e("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp BillingClient is null")
    }

    /**
     * Does two independent steps: it acknowledges a purchased, unacknowledged purchase, then
     * grants premium if the sku matches. Pending purchases pass neither check, so they are neither
     * acknowledged nor granted until a later call sees them as PURCHASED. Granting does not wait
     * for the acknowledgement, and calling this again for an owned purchase rewrites the same true
     * flags.
     */
    internal fun handlePurchase(activity: MainActivity, client: BillingClient?, purchase: Purchase, feedBack: Boolean) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() sku: " + purchase.sku + ", purchaseState: " + purchase.purchaseState)
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() " + purchase.sku + " not isAcknowledged")
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken).build()
            if (client != null) {
                // The result is only logged; if acknowledgement fails, isAcknowledged stays false,
                // so the next handlePurchase call for that purchase tries again.
                client.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgePurchaseResponseListener { billingResult ->
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: " + billingResult.debugMessage)
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: " + billingResult.responseCode)
                })
            }
        }
        val sku = activity.getString(R.string.iab_premium_id)
        // Example: a PURCHASED purchase with another sku is acknowledged above but unlocks nothing
        // here.
        if (purchase.sku == sku && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // Four separate edits, each applied asynchronously; nothing in this object sets these
            // flags back to false.
            sharedPreferences.edit().putBoolean(activity.getString(R.string.prefs_purchase_premium), true).apply()
            sharedPreferences.edit().putBoolean(activity.getString(R.string.prefs_limitless_tracks_enable), true).apply()
            sharedPreferences.edit().putBoolean(activity.getString(R.string.prefs_limitless_sequences_enable), true).apply()
            sharedPreferences.edit().putBoolean(activity.getString(R.string.prefs_disable_ad_interstitial), true).apply()
            MainActivityDrawerUtils.showHidePurchaseButton(activity)
            if (feedBack) Toast.makeText(activity, "$sku enable.", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Requests details for the premium id alone, so at most one product is expected; if the client
     * or activity is null, it only logs and the listener is never called.
     */
    fun requestInAppProducts(activity: MainActivity?, client: BillingClient?, listener: ProductsLoadedListener?) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::requestInAppProducts")
        if (client != null && activity != null) {
            val inAppSkuList: MutableList<String> = ArrayList<String>()
            val premium = activity.getString(R.string.iab_premium_id)
            inAppSkuList.add(premium)
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(inAppSkuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            client.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                var errorMsg = ""
                val products: MutableList<InAppBillingProduct> = mutableListOf()
                // An OK code with a null list goes to the last else branch, so the listener still
                // receives OK with an empty list.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    if (!skuDetailsList.isEmpty()) {
                        for (sd in skuDetailsList) {
                            Log.d("Volcano", "Volcano MainActivityInAppUtils::querySkuDetailsAsync add: " + sd.sku)
                            products.add(InAppBillingProduct(sd))
                        }
                    } else {
                        Log.d("Volcano", "Volcano MainActivityInAppUtils::onSkuDetailsResponse skuDetailsList is empty...")
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ERROR) {
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::onSkuDetailsResponse ERROR debugMessage: " + billingResult.debugMessage)
                    errorMsg = "ERROR debugMessage: " + billingResult.debugMessage
                } else {
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::onSkuDetailsResponse ??? debugMessage: " + billingResult.debugMessage)
                }
                // Called once per completed query, with the raw response code and a list that may
                // be empty.
                listener?.productsLoaded(billingResult.responseCode, errorMsg, products)
            }
        } else Log.e("Volcano", "Volcano MainActivityInAppUtils::requestInAppProducts BillingClient is null")
    }

    /**
     * Replaces the activity's product list; showInAppBillingRequest reads only index 0 of it.
     */
    fun productsLoaded(activity: MainActivity?, products: List<InAppBillingProduct>) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::productsLoaded products.size: " + products.size)
        activity?.inAppBillingProducts = products
    }


    /**
     * Defaults to false before any purchase; a null activity throws NullPointerException at the !!
     * assertion.
     */
    fun isPremiumEnable(activity: MainActivity?): Boolean {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity!!)
        return sharedPreferences.getBoolean(activity.getString(R.string.prefs_purchase_premium), false)
    }


    /**
     * Uses the first loaded product, which is the premium item since only that id is requested; if
     * products are not loaded yet, skuDetails is null and nothing happens.
     */
    fun showInAppBillingRequest(activity: MainActivity?) {
        showInAppBillingRequest(
                activity, activity?.billingClient,
                activity?.inAppBillingProducts?.getOrNull(0)?.skuDetails
        )
    }

    /**
     * An OK launch only means the flow started; the outcome arrives later through the purchase
     * listener built in setupInApp.
     */
    private fun showInAppBillingRequest(activity: MainActivity?, client: BillingClient?, skuDetails: SkuDetails?) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest sku: " + skuDetails?.sku)

        if (skuDetails != null && activity != null) {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            val billingResult = client?.launchBillingFlow(activity, flowParams)
            // A null client leaves billingResult null, which maps to ERROR, so that case is logged
            // like a real billing error.
            when (billingResult?.responseCode ?: BillingClient.BillingResponseCode.ERROR) {
                BillingClient.BillingResponseCode.OK -> {
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' SERVICE_DISCONNECTED")
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ITEM_ALREADY_OWNED")
                BillingClient.BillingResponseCode.ERROR -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ERROR")
                else -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' responseCode: " + billingResult?.responseCode)
            }
        }
    }

}
