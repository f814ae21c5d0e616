/*
 * Shows Google Play credit bundles, lets the user buy one, reports each bought item to the backend
 * and consumes it once the backend accepts it. onCreate builds the BillingClient and, through
 * executeServiceRequest, connects and then queries three product ids; the results are moved to the
 * main thread and drawn by buildProductDetails. A buy tap sets purchaseInProgress and launches the
 * billing flow, and Play answers in onPurchasesUpdated, which clears the flag and passes each
 * purchase to handlePurchase. handlePurchase posts the purchase to the credits endpoint and
 * consumes it on a SUCCESS or CONSUMED status, while refreshPurchases replays owned purchases
 * through the same path. Every billing step is gated by supportsPurchases().
 */
package com.zenrilor.messaging.ui.credits

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.ActivityCreditsBundlesBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.Console
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class CreditsBundlesActivity : CACompatActivity(), PurchasesUpdatedListener {
    /**
     * Set to this in onCreate and passed to launchBillingFlow as the hosting activity.
     */
    internal lateinit var mActivity: Activity
    /**
     * True only after a setup that returned OK, and reset to false on disconnect;
     * executeServiceRequest reads it to choose between calling its listener at once and
     * reconnecting first.
     */
    private var mIsServiceConnected = false
    /**
     * Created in onCreate only when purchases are supported; otherwise it stays null, and every
     * `?.` call on it does nothing.
     */
    internal var billingClient: BillingClient? = null
    /**
     * Blocks a second billing flow while one is open; set on a buy tap and cleared in both
     * branches of onPurchasesUpdated.
     */
    private var purchaseInProgress = false

    protected lateinit var binding: ActivityCreditsBundlesBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreditsBundlesBinding.inflate(layoutInflater)
        val view: View = binding.root
        setContentView(view)
        showBackButton(true)
        mActivity = this
        val title = getString(R.string.buy_credits)
        setTitle(title)
        setTitleCentered()
        showTokenBalance(true, false)

        // Registers a callback under the BACKGROUND preference that repaints the root view with
        // the theme background colour.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this) {
            binding.root.setBackgroundColor(ThemeManager.getBackgroundColor())
        }

        binding.loading.indeterminateDrawable
                .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

        // When purchases are unsupported, the else branch hides the spinner and fades the bundle
        // area to 11% opacity, and no billing client is created.
        if (supportsPurchases()) {
            if (billingClient == null) {
                // Pending one-time purchases are enabled on the builder, and setListener(this)
                // sends every purchase result to onPurchasesUpdated.
                billingClient = BillingClient.newBuilder(this)
                        .enablePendingPurchases(
                                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                        )
                        .setListener(this).build()
            }

            // Start setup. This is asynchronous and the specified listener will be called once setup completes.
            executeServiceRequest(object : ServiceConnectedListener {
                // Runs once the client is connected: owned purchases are refreshed first, so any
                // left unconsumed get reported again, and then the bundle details are requested.
                override fun onServiceConnected() {
                    Log.d(TAG, "executeServiceRequest")
                    refreshPurchases()
                    // The three bundles are fixed INAPP product ids; only the ids named here can
                    // appear on screen.
                    val productList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
                    val product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("mei10").setProductType(BillingClient.ProductType.INAPP).build()
                    productList.add(product)
                    val product1 = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("mei100").setProductType(BillingClient.ProductType.INAPP).build()
                    productList.add(product1)
                    val product2 = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("mei1000").setProductType(BillingClient.ProductType.INAPP).build()
                    productList.add(product2)
                    val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder().setProductList(productList).build()
                    Log.d(TAG, "billingClient, $billingClient")

                    // This callback can arrive off the main thread, so both outcomes are posted to
                    // the main looper unless already on it, because both touch views.
                    billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult: BillingResult, queryProductDetailsResult: QueryProductDetailsResult ->
                        val categorizedProductDetails = queryProductDetailsResult.productDetailsList
                        val unfetched = queryProductDetailsResult.unfetchedProductList
                        // Ids that Play could not fetch are only logged; the screen is still built
                        // from whatever details came back.
                        if (unfetched.isNotEmpty()) {
                            Log.d(TAG, "queryProductDetailsAsync. Unfetched products: " + queryProductDetailsResult.unfetchedProductList)
                        }
                        Log.d(TAG, "queryProductDetailsAsync. Response code: " + billingResult.responseCode)
                        // Any response code other than OK ends in failedToLoadProducts, which
                        // closes the screen.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                buildProductDetails(categorizedProductDetails)
                            } else {
                                val handler = Handler(Looper.getMainLooper())
                                handler.post { buildProductDetails(categorizedProductDetails) }
                            }
                        } else {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                failedToLoadProducts()
                            } else {
                                val handler = Handler(Looper.getMainLooper())
                                handler.post { failedToLoadProducts() }
                            }
                        }
                    }
                }
            })
        } else {
            binding.loading.visibility = View.GONE
            binding.bundlesLayout.setBackgroundColor(ThemeManager.getTextOnColorSecondary())
            binding.bundlesLayout.alpha = .11f
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the spinner and replaces the bundle area with one CreditBundleView per returned
     * product, in the returned order; each buy button captures its own details, so a tap buys
     * exactly that product.
     */
    private fun buildProductDetails(productDetailsList: List<ProductDetails>) {
        Log.w(TAG, "ITEM_ALREADY_OWNED response, buildProductDetails")
        binding.loading.visibility = View.GONE
        if (supportsPurchases()) {
            // Clearing first means a repeated call replaces the bundles rather than adding
            // duplicates.
            binding.bundlesLayout.removeAllViewsInLayout()
            for (details in productDetailsList) {
                val view = CreditBundleView(this, details)
                binding.bundlesLayout.addView(view)
                view.buyButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // While a flow is still open, a tap only shows a wait toast and starts
                        // nothing.
                        if (purchaseInProgress) {
                            Console.toastThemed(getString(R.string.transaction_pending_wait), true, Toast.LENGTH_LONG)
                        } else {
                            purchaseInProgress = true
                            binding.loading.visibility = View.VISIBLE
                            // The connection may have dropped since the list loaded, so the launch
                            // goes through executeServiceRequest, which reconnects first when
                            // needed.
                            executeServiceRequest(object : ServiceConnectedListener {
                                override fun onServiceConnected() {
                                    val productDetailsParamsList =
                                            listOf(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            // "details" comes from queryProductDetailsAsync()
                                                            .setProductDetails(details)
                                                            .build()
                                            )
                                    val billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build()
                                    // Only the launch outcome comes back here; the purchase result
                                    // itself arrives later in onPurchasesUpdated.
                                    // ITEM_ALREADY_OWNED means an earlier purchase of this product
                                    // is still unconsumed, so refreshPurchases sends it through
                                    // handlePurchase again.
                                    val billingResult = billingClient?.launchBillingFlow(mActivity, billingFlowParams)
                                    if (billingResult != null) {
                                        if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                            Log.d(TAG, "ITEM_ALREADY_OWNED response, attempting refresh")
                                            refreshPurchases()
                                        }
                                    }
                                }
                            })
                        }
                    }
                })
            }
        }
    }

    /**
     * Shows a short toast and closes the activity, so the user never sees an empty bundle list.
     */
    private fun failedToLoadProducts() {
        Console.toastThemed(getString(R.string.cannot_load_bundles), true, Toast.LENGTH_SHORT)
        finish()
    }

    /**
     * Called by Play when the billing flow ends. The spinner is hidden through
     * binding.loading.post, which runs the change on the view's UI thread. A null list goes to the
     * else branch whatever the response code is, so that path sets no activity result.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        val result = Intent()
        if (supportsPurchases() && list != null) {
            purchaseInProgress = false
            binding.loading.post { binding.loading.visibility = View.GONE }
            // OK handles each purchase and sets RESULT_OK; USER_CANCELED and unknown codes set
            // RESULT_CANCELED; ITEM_ALREADY_OWNED refreshes and sets RESULT_OK. The early returns
            // leave only the OK case to reach the setResult below.
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> for (purchase in list) {
                    handlePurchase(purchase)
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                    setResult(RESULT_CANCELED, result)
                    return
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    Log.w(TAG, "ITEM_ALREADY_OWNED response, attempting refresh")
                    refreshPurchases()
                    setResult(RESULT_OK, result)
                    return
                }
                else -> {
                    Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.responseCode)
                    setResult(RESULT_CANCELED, result)
                    return
                }
            }
            setResult(RESULT_OK, result)
        } else {
            purchaseInProgress = false
            binding.loading.post { binding.loading.visibility = View.GONE }
        }
    }

    /**
     * Asks Play for owned INAPP purchases and runs each one through handlePurchase when the query
     * returns OK. It calls billingClient directly rather than through executeServiceRequest, so it
     * relies on the client already being connected when it is called.
     */
    internal fun refreshPurchases() {
        Log.d(TAG, "refreshPurchases")
        if (supportsPurchases()) {
            val queryPurchaseParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            Log.d(TAG, "refreshPurchases")
            Log.d(TAG, "onServiceConnected")
            billingClient?.queryPurchasesAsync(queryPurchaseParams) { billingResult, list ->
                Log.d(TAG,
                        "queryPurchasesAsync billingResult " + billingResult.responseCode)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Each owned purchase is reported again; as long as a purchase stays
                    // unconsumed, every refresh posts it to the backend once more.
                    for (purchase in list) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    /**
     * Sends one backend request per product id in the purchase, all with the same order id and
     * token; a purchase holding two ids posts twice.
     */
    private fun handlePurchase(purchase: Purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        for (s in purchase.products) {
            // Ids equal to "free_ads" in any letter case are skipped, and so are purchases not in
            // PURCHASED state, such as pending ones; those are handled only when a later update or
            // refresh shows them as PURCHASED.
            if (!s.equals("free_ads", ignoreCase = true) && supportsPurchases() && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val orderId = purchase.orderId
                val purchaseToken = purchase.purchaseToken
                val purchaseTime = purchase.purchaseTime

                // Report the purchase to the backend so the credits get deposited.
                val params = RequestParams()
                // Both user ids come from saved preferences, so whatever is stored there is what
                // the backend receives.
                params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
                params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
                params.put("package_name", packageName)
                params.put("developer_account", "mei")
                params.put("product_name", s)
                params.put("order_id", orderId)
                params.put("purchase_token", purchaseToken)
                params.put("purchase_time", purchaseTime)
                // The shared client is nullable; when it is null no request is sent and the
                // purchase stays unconsumed.
                CACompatActivity.asyncHttpClient2?.post(APIConstants.PURCHASE_CREDITS, params, object : JsonHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                        super.onSuccess(statusCode, headers, response)
                        // A plain text search finds the quoted word "error" anywhere in the JSON,
                        // as a key or as a value. For {"error":"x"} the toast reads "CRITICAL
                        // ERROR: x" followed by the support text. This branch returns without
                        // consuming.
                        if (response.toString().contains("\"error\"")) {
                            try {
                                val errorMessage = response.getString("error")
                                Toast.makeText(applicationContext, "CRITICAL ERROR: $errorMessage" + getString(R.string.contact_for_support), Toast.LENGTH_LONG).show()
                                Log.e("HandlePurchase", errorMessage)
                            } catch (e1: JSONException) {
                                Toast.makeText(applicationContext, "CRITICAL ERROR: $statusCode:\n$response" + getString(R.string.contact_for_support), Toast.LENGTH_LONG).show()
                                e1.printStackTrace()
                                Log.e("HandlePurchase", response.toString())
                            }
                            return
                        }
                        if (response.toString().contains("\"status\"")) {
                            try {
                                val status = response.getString("status")
                                // SUCCESS and CONSUMED both lead to a consume. FAILURE and any
                                // other status do nothing, so the purchase stays owned and is sent
                                // again by the next refreshPurchases.
                                when (status) {
                                    "SUCCESS", "CONSUMED" -> {
                                        executeServiceRequest(object : ServiceConnectedListener {
                                            override fun onServiceConnected() {
                                                // Consume the purchase so it can be bought again
                                                val consumeParams =
                                                        ConsumeParams.newBuilder()
                                                                .setPurchaseToken(purchase.purchaseToken)
                                                                .build()
                                                // The consume outcome is only logged; a failed
                                                // consume leaves the purchase owned, so it is
                                                // reported again later.
                                                val listener1 = ConsumeResponseListener { billingResult: BillingResult, s1: String? ->
                                                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                                        Log.w("ConsumeResponse", "Processed purchase")
                                                    } else {
                                                        Log.e("ConsumeError", "Unexpected response for consume: " + billingResult.responseCode)
                                                    }
                                                }
                                                // Consuming frees the product so the same bundle can
                                                // be bought again; without it, a new launch for this
                                                // product returns ITEM_ALREADY_OWNED.
                                                billingClient?.consumeAsync(consumeParams, listener1)
                                            }
                                        })
                                    }
                                    "FAILURE" -> {
                                    }
                                }
                            } catch (e1: JSONException) {
                                // Reached when "status" is present but cannot be read as a string;
                                // the toast is skipped if the text still contains SUCCESS or
                                // CONSUMED.
                                if (!response.toString().contains("SUCCESS") && !response.toString().contains("CONSUMED"))
                                    Toast.makeText(applicationContext, getString(R.string.error_response_backend), Toast.LENGTH_LONG).show()
                            }
                        }
                    }

                    // Overrides the string-body failure callback; the 502 branch and every other
                    // status show the same servers-down toast.
                    override fun onFailure(statusCode: Int, headers: Array<Header>, responseString: String, throwable: Throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable)
                        if (statusCode == 502) {
                            Toast.makeText(applicationContext, getString(R.string.servers_down_back_later), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(applicationContext, getString(R.string.servers_down_back_later), Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        }
    }

    /**
     * Runs the listener at once when connected; otherwise it starts a new connection and runs the
     * listener only after setup returns OK. It does nothing when purchases are unsupported.
     */
    private fun executeServiceRequest(listener: ServiceConnectedListener) {
        Log.d(TAG, "executeServiceRequest")
        if (supportsPurchases()) {
            if (mIsServiceConnected) { // Service is connected
                Log.d(TAG, "mIsServiceConnected running runnable")
                listener.onServiceConnected()
            } else {
                Log.d(TAG, "mIsService Not Connected starting service")
                // Service is disconnected, try to reconnect
                // .The earlier connection initiated by user will be retried after connection is established
                startServiceConnection(listener)
            }
        }
    }

    /**
     * Each call starts its own connection attempt with its own listener. On a non-OK setup it
     * shows a toast and hides the spinner without calling the listener, so purchaseInProgress
     * stays as it was. A disconnect only clears mIsServiceConnected, so the next request
     * reconnects.
     */
    private fun startServiceConnection(listener: ServiceConnectedListener) {
        if (supportsPurchases()) {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val responseCode = billingResult.responseCode
                    Log.d(TAG, "Setup finished. Response code: $responseCode")
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        mIsServiceConnected = true
                        listener.onServiceConnected()
                    } else {
                        Console.toastThemed(getString(R.string.billing_service_not_connected), true, Toast.LENGTH_LONG)
                        binding.loading.visibility = View.GONE
                    }
                }

                override fun onBillingServiceDisconnected() {
                    mIsServiceConnected = false
                }
            })
        }
    }

    /**
     * Empty override; pointer capture changes are ignored.
     */
    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    companion object {
        private const val TAG = "CreditsBundlesActivity"
        /**
         * Master switch; while it is true the answer depends only on the preferences checked in
         * supportsPurchases.
         */
        val SUPPORTSPURCHASES = true
        /**
         * True when MEI_DATA_LOGGED_IN is set and either CRUSHH_STATS_ANALYTICS_FEATURES or
         * MESSAGING_STREAM is set. It is read fresh on each call, so it can change between the
         * steps of one purchase.
         */
        @JvmStatic
        fun supportsPurchases(): Boolean {
            return ((SUPPORTSPURCHASES && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN))
                    || SUPPORTSPURCHASES && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN))
        }
    }
}
