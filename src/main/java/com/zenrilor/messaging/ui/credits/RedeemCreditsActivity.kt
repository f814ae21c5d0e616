/*
 * Lets the user spend an in-app credit balance on mobile airtime, and unlock ad-free status either
 * by spending 200 credits or by buying the "free_ads" in-app product through Play Billing. On
 * creation it fetches the operator list from the server into one spinner, and each operator
 * selection fills a second spinner with that operator's credit tiers; the redeem button posts the
 * chosen pair. When ads are supported, the billing client is connected, existing purchases are
 * refreshed and product details are queried to wire the buy button; otherwise only existing
 * entitlements are restored. Every billing call goes through executeServiceRequest, which connects
 * first when needed. Billing callbacks may arrive off the main thread, so product UI work is
 * posted to the main looper.
 */
package com.zenrilor.messaging.ui.credits

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.TextView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.ActivityRedeemCreditsBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.crushh.models.RedeemOperator
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.InsufficientCreditsDialog
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.WebService

import cz.msebera.android.httpclient.Header

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements PurchasesUpdatedListener so the billing client built in ensureBillingClient reports
 * purchase-flow results to onPurchasesUpdated.
 */
class RedeemCreditsActivity : CACompatActivity(), PurchasesUpdatedListener {
	companion object {
		val TAG: String = RedeemCreditsActivity::class.java.simpleName
	}

	private lateinit var binding: ActivityRedeemCreditsBinding
	/**
	 * Set true only when billing setup finishes with OK and false on disconnect;
	 * executeServiceRequest reads it to decide whether to reconnect first.
	 */
	private var mIsServiceConnected: Boolean = false
	/**
	 * Set when the buy button starts a flow and cleared in onPurchasesUpdated, so a second tap
	 * during a flow only shows a toast.
	 */
	private var purchaseInProgress: Boolean = false
	/**
	 * Stays null until ensureBillingClient runs; startServiceConnection returns without doing
	 * anything while it is null.
	 */
	private var billingClient: BillingClient? = null
	/**
	 * Holds the last product list returned with an OK response.
	 */
	private var productDetailsList: List<ProductDetails>? = null
	/**
	 * Assigned in onCreate; the billing builder and the snackbar retry labels use it with !!, so
	 * it must be set before any of those run.
	 */
	var mContext: CACompatActivity? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_redeem_credits)
		val binding = ActivityRedeemCreditsBinding.inflate(
			layoutInflater
		)
		// The binding's root becomes the content view and the field is assigned here, before any
		// later method touches the views.
		setContentView(binding.root)
		this.binding = binding

		showBackButton(true)
		mContext = this
		title = getString(R.string.redeem_credits_activity_title)
		setTitleCentered()
		showTokenBalance(true, false)
		showProfileView(false)
		showBallView(false)


		// Fetching operators disables the redeem controls until the server answers.
		getCellphoneOperators()
		// With ads supported, the billing connection and product query run. Otherwise both ad-free
		// buttons are disabled and relabelled, and purchases are still refreshed so the stored
		// ad-free flag matches Play.
		val supportsAds = SlidingTabsFragment.supportsAds()
		binding.adsFreeGroup.visibility = if (supportsAds) VISIBLE else GONE
		if (supportsAds) {
			initPurchaseValidation()
		} else {
			setItemsOwned()
			restoreEntitlements()
		}

		binding.redeemButton.setOnClickListener {
			redeemCredits()
		}
		binding.redeemButton.background.setColorFilter(
			ThemeManager.getColor(),
			PorterDuff.Mode.SRC_ATOP
		)
		binding.redeemButton.setTextColor(ThemeManager.getTextOnColorPrimary())

		binding.redeemButtonAdsBilling.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
		binding.redeemButtonAdsBilling.setTextColor(ThemeManager.getTextOnColorPrimary())
		binding.redeemButtonAds.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
		binding.redeemButtonAds.setTextColor(ThemeManager.getTextOnColorPrimary())
		binding.redeemButtonAds.setOnClickListener {
			// creditAmount stays 0 while the balance reads "-" (not yet loaded), so the
			// insufficient-credits dialog shows while updateTokenBalance refreshes it. Otherwise
			// only the integer part counts: "250.75" becomes 250 and passes the 200 check; "199.9"
			// becomes 199 and shows the dialog.
			var creditAmount = 0
			if (CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).equals("-", true)) {
				(mContext as RedeemCreditsActivity).updateTokenBalance()
			} else
				creditAmount = (CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).split("\\.".toRegex())
					.toTypedArray()[0]).toInt()
			if (creditAmount >= 200) {
				// The 200 credits are deducted on the server. Only on success is the
				// ad-free-redeemed flag stored, the purchase synced and both ad-free buttons
				// locked as owned.
				WebService.adjustCredits(-200.0, object : OptPollingResponseListener {
					override fun onSuccess(response: String?) {
						CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED, true)
						try {
							// The database is opened just for this sync and closed afterwards. Any
							// exception is only recorded, so the balance and button updates below
							// still run.
							val sqdb =
								ContactsDatabase(
									mContext ?: MessagingApp.application.applicationContext
								)
							CFirebaseMessagingService.updateUserPurchase(
								sqdb.myActiveUserID
							)
							sqdb.close()
						} catch (e: Exception) {
							FirebaseCrashlytics.getInstance().recordException(e)
						}
						(mContext as RedeemCreditsActivity).updateTransactionBalance("Redeem Credits for Ads Free")
						binding.redeemButtonAdsBilling.isEnabled = false
						binding.redeemButtonAds.isEnabled = false

						binding.redeemButtonAdsBilling.text = getString(R.string.item_owned)
						binding.redeemButtonAds.text = getString(R.string.item_owned)
					}

					// A failed deduction clears the redeemed flag and re-enables both ad-free
					// buttons with their buy/redeem labels.
					override fun onFailure(error: String?) {
						CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED, false)
						binding.redeemButtonAdsBilling.isEnabled = true
						binding.redeemButtonAds.isEnabled = true

						binding.redeemButtonAdsBilling.text = getString(R.string.buy)
						binding.redeemButtonAds.text = getString(R.string.redeem)
					}
				})
			} else {
				val insufficientCredits = InsufficientCreditsDialog(
					this
				)
				insufficientCredits.loadAd()
				insufficientCredits.showInsufficientDialog()
			}
		}

		binding.div1.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
		binding.div2.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
		binding.operatorSpinner.background.setColorFilter(
			ThemeManager.getTextOnBackgroundPrimary(),
			PorterDuff.Mode.SRC_ATOP
		)

		// Each operator selection rebuilds the amount spinner from that operator's creditList,
		// formatted with credits_redeem_pair. A position in the amount spinner is therefore an
		// index into the selected operator's creditList, which is how redeemCredits picks the
		// credit tier.
		binding.operatorSpinner.onItemSelectedListener = object : OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				val item: Any? = parent?.selectedItem
				if (item is RedeemOperator) {
					val creditList = item.creditList
					val newList: MutableList<String> = ArrayList()
					for (redeemableCredits in creditList) {
						val s = String.format(
							getString(R.string.credits_redeem_pair),
							redeemableCredits.redeemableCredits,
							redeemableCredits.redeemableDollars
						)
						newList.add(s)
					}
					binding.amountSpinner.adapter =
						CustomArrayAdapter<String>(
							this@RedeemCreditsActivity, android.R.layout.simple_spinner_dropdown_item, newList
						)
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
		binding.amountSpinner.background.setColorFilter(
			ThemeManager.getTextOnBackgroundPrimary(),
			PorterDuff.Mode.SRC_ATOP
		)

		// Registered so the root background is repainted whenever the BACKGROUND preference
		// changes.
		LiveViewManager.registerView(
			CAPreference.BACKGROUND,
			binding
		) {
			binding.root.setBackgroundColor(
				ThemeManager.getBackgroundColor()
			)
		}
	}

	/**
	 * Used when ads are not supported: both ad-free buttons are disabled either way, labelled
	 * item_owned for premium users and unavailable otherwise.
	 */
	private fun setItemsOwned() {
		val owned = if (SlidingTabsFragment.isPremium()) getString(R.string.item_owned)
		else getString(R.string.unavailable)

		binding.redeemButtonAdsBilling.isEnabled = false
		binding.redeemButtonAds.isEnabled = false
		binding.redeemButtonAdsBilling.text = owned
		binding.redeemButtonAds.text = owned
	}

	/**
	 * Only SKUs equal to "free_ads", ignoring case, are acted on. PURCHASED stores the flag and
	 * locks the buttons; any other state, such as pending, clears the flag. An unacknowledged
	 * purchase is acknowledged, and the acknowledgement result is only logged.
	 */
	private fun handlePurchase(purchase: Purchase) {
		Log.d(TAG, "handlePurchase. Response code: ${purchase.purchaseState}")

		for (sku in purchase.skus) {
			if (!sku.equals("free_ads", true))
				continue

			if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
				CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, true)
				setAdsFreeButtons(true)
				if (!purchase.isAcknowledged) {
					val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.purchaseToken)
						.build()
					billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
						if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
							Log.w(TAG, "Processed purchase")
						} else {
							Log.e(TAG, "Unexpected response for consume: ${billingResult.responseCode}")
						}
					}
				}
			} else {
				CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, false)
				setAdsFreeButtons(false)
			}
		}
	}

	/**
	 * Runs the runnable at once when connected. Otherwise it starts a connection and runs the
	 * runnable only if setup finishes with OK; on a failed setup the runnable is dropped.
	 */
	private fun executeServiceRequest(runnable: Runnable) {
		if (mIsServiceConnected) {
			runnable.run()
		} else {
			// If billing service was disconnected, we try to reconnect 1 time.
			startServiceConnection(runnable)
		}
	}

	/**
	 * A failed setup hides the progress dialog, which ends the spinner started by the buy button
	 * when the connection cannot be made.
	 */
	fun startServiceConnection(executeOnSuccess: Runnable?) {
		if (billingClient == null) {
			return
		}
		billingClient!!.startConnection(object : BillingClientStateListener {
			override fun onBillingSetupFinished(billingResult: BillingResult) {
				Log.d(TAG, "Setup finished. Response code: ${billingResult.responseCode}")

				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					mIsServiceConnected = true
					executeOnSuccess?.run()
				} else {
					hideProgressDialog()
				}
			}

			// A disconnect only clears the flag; the next executeServiceRequest call reconnects.
			override fun onBillingServiceDisconnected() {
				mIsServiceConnected = false
			}
		})
	}

	/**
	 * Only ever clears the ad-free flag, when no purchase carries "free_ads"; setting it is left
	 * to handlePurchase. The break exits only the SKU loop of the current purchase.
	 */
	private fun verifyAdsFree(purchaseList: List<Purchase>) {
		var isGotPremium = false
		for (purchase in purchaseList) {
			for (sku in purchase.skus) {
				if (sku.equals("free_ads", true)) {
					isGotPremium = true
					break
				}
			}
		}
		if (!isGotPremium) {
			CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, false)
			setAdsFreeButtons(false)
		}
	}

	/**
	 * false re-enables and relabels the buttons only when ads are supported; otherwise they keep
	 * whatever state setItemsOwned gave them.
	 */
	private fun setAdsFreeButtons(purchased: Boolean) {
		if (purchased) {
			binding.redeemButtonAdsBilling.isEnabled = false
			binding.redeemButtonAds.isEnabled = false
			binding.redeemButtonAdsBilling.text = getString(R.string.item_owned)
			binding.redeemButtonAds.text = getString(R.string.item_owned)
		} else if (SlidingTabsFragment.supportsAds()) {
			binding.redeemButtonAdsBilling.isEnabled = true
			binding.redeemButtonAds.isEnabled = true
			binding.redeemButtonAdsBilling.text = getString(R.string.buy)
			binding.redeemButtonAds.text = getString(R.string.redeem)
		}
	}

	private fun restoreEntitlements() {
		ensureBillingClient()
		refreshPurchases()
	}

	/**
	 * Creates the client once, with pending one-time purchases enabled and this activity as the
	 * purchase listener; later calls reuse it.
	 */
	private fun ensureBillingClient() {
		if (billingClient == null) {
			billingClient = BillingClient.newBuilder(mContext!!)
				.enablePendingPurchases(
					PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
				)
				.setListener(this).build()
		}
	}

	/**
	 * Returns without doing anything when ads are not supported. Otherwise, inside one connected
	 * request, it refreshes owned purchases and then queries the "free_ads" product to wire the
	 * buy button.
	 */
	fun initPurchaseValidation() {
		if (!SlidingTabsFragment.supportsAds())
			return
		ensureBillingClient()

		executeServiceRequest {
			refreshPurchases()

			val productList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
			productList.add(
				QueryProductDetailsParams.Product.newBuilder()
					.setProductId("free_ads")
					.setProductType(BillingClient.ProductType.INAPP)
					.build()
			)

			val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
			billingClient?.queryProductDetailsAsync(params) { billingResult, prodList ->
				val result: List<ProductDetails> = prodList.productDetailsList
				val unfetched = prodList.unfetchedProductList

				if (unfetched.isNotEmpty())
					Log.d(TAG, "queryProductDetailsAsync. Unfetched products: ${prodList.unfetchedProductList}")

				Log.d(TAG, "queryProductDetailsAsync. Response code: ${billingResult.responseCode}")

				// On OK the details are stored and the UI is built. The check on Looper.myLooper()
				// runs view work directly when already on the main thread and posts it otherwise.
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					productDetailsList = result
					if (Looper.myLooper() == Looper.getMainLooper()) {
						buildProductDetails(result)
					} else {
						Handler(Looper.getMainLooper()).post {
							buildProductDetails(result)
						}
					}
					// Returning here keeps a successful query from falling through to the failure
					// UI below.
					return@queryProductDetailsAsync
				}

				if (Looper.myLooper() == Looper.getMainLooper()) {
					failedToLoadProducts()
				} else {
					Handler(Looper.getMainLooper()).post {
						failedToLoadProducts()
					}
				}
			}
		}
	}

	/**
	 * Shows a themed toast, then disables the billing buy button and labels it error; the credits
	 * redeem button is left alone.
	 */
	private fun failedToLoadProducts() {
		// Unable to read list of products/offers.
		Console.toastThemed(getString(R.string.cannot_load_bundles), true, 0)
		binding.redeemButtonAdsBilling.isEnabled = false
		binding.redeemButtonAdsBilling.text = getString(R.string.error)
	}

	/**
	 * For each returned product, sets the price and title labels and attaches a buy handler that
	 * captures that product's details. Only one product is queried; if several came back, the last
	 * one would own the labels and the click handler.
	 */
	private fun buildProductDetails(productDetails: List<ProductDetails>?) {
		binding.apply {
			productDetails?.forEach { details ->
				val id = details.productId
				id == "free_ads"
				val offerDetails = details.oneTimePurchaseOfferDetails
				val price: String? = offerDetails?.formattedPrice
				val description = details.description
				val name = details.title
				amountValueBilling.text = price
				redeemAdsFreeLabelTitle.text = name
				redeemButtonAdsBilling.setOnClickListener {
					// Guards against launching a second billing flow while one is still
					// unresolved.
					if (purchaseInProgress) {
						Console.toastThemed(getString(R.string.transaction_pending_wait), true, 1)
						return@setOnClickListener
					}

					// Both the flag and the progress dialog are cleared in onPurchasesUpdated once
					// the flow reports back.
					purchaseInProgress = true
					showProgressDialog()
					executeServiceRequest {
						val productDetailsParams =
							BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
								details
							).build()
						val flowParams = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(listOf(productDetailsParams))
							.build()
						val result = billingClient!!.launchBillingFlow(
							this@RedeemCreditsActivity,
							flowParams
						)
						// ITEM_ALREADY_OWNED can be returned directly by launchBillingFlow, so
						// purchases are refreshed to pick up the existing entitlement.
						if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
							Log.w(
								"CreditsBundlesActivity",
								"ITEM_ALREADY_OWNED response, attempting refresh"
							)
							refreshPurchases()
						}
					}
				}
			}
		}
	}

	/**
	 * Queries owned in-app purchases. Non-OK results are ignored, leaving the stored flag as it
	 * was. An empty list clears the ad-free flag but leaves the buttons as they are; a non-empty
	 * list first clears the flag if no purchase is "free_ads", then handles each purchase.
	 */
	fun refreshPurchases() {
		executeServiceRequest {
			billingClient?.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
					.build()
			) { billingResult, purchases ->
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					Log.d(TAG, "PurchasesResult. Response code: ${billingResult.responseCode}")
					if (purchases.isNotEmpty()) {
						verifyAdsFree(purchases)

						for (purchase in purchases) {
							handlePurchase(purchase)
						}
					} else {
						CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, false)
					}
				}
			}
		}
	}

	/**
	 * Controls are disabled until a response arrives. The phone number has +, brackets, dashes and
	 * spaces removed: "+1 (555) 123-4567" is sent as "15551234567".
	 */
	private fun redeemCredits() {
		binding.redeemButton.isEnabled = false
		binding.operatorSpinner.isEnabled = false
		binding.amountSpinner.isEnabled = false
		showProgressDialog()
		val requestParams = RequestParams()
		requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
		requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
		requestParams.put(
			"phone_number",
			CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT).replace("+", "")
				.replace("(", "")
				.replace(")", "")
				.replace("-", "")
				.replace(" ", "")
		)
		requestParams.put("country_code", CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE))

		// The credit tier is the selected operator's creditList entry at the amount spinner's
		// position, so this needs the operator list to have loaded and an operator to be selected.
		requestParams.put("credits", getSelectedOperatorItem()!!.creditList[getSelectedAmountItemIndex()].redeemableCredits)
		requestParams.put("operator_id", getSelectedOperatorItem()?.operatorId)
		if (asyncHttpClient2 != null) asyncHttpClient2?.post(
			APIConstants.EXCHANGE_CREDITS_FOR_AIRTIME,
			requestParams,
			object : JsonHttpResponseHandler() {
				// Re-enables the controls, then checks status. FAILURE shows the server error in
				// an indefinite snackbar whose retry calls redeemCredits again; SUCCESS shows the
				// message and records the transaction balance. A response without status only
				// re-enables the controls.
				override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
					hideProgressDialog()
					binding.redeemButton.isEnabled = true
					binding.operatorSpinner.isEnabled = true
					binding.amountSpinner.isEnabled = true
					Log.d(TAG, response.toString())
					if (response.has("status")) {
						if (response.get("status").toString().equals("FAILURE", true)) {
							Console.showSnackBar(
								mContext,
								response.get("error").toString(),
								Snackbar.LENGTH_INDEFINITE,
								true,
								mContext!!.getString(R.string.retry)
							) { redeemCredits() }
							return
						}
						if (response.get("status").toString().equals("SUCCESS", true)) {
							Console.showSnackBar(
								mContext,
								response.get("message").toString(),
								Snackbar.LENGTH_LONG,
								true, null, null
							)
							updateTransactionBalance("Redeemed Credits")
						}
					}
				}

				// Both failure overloads, for a JSON body and for a plain-text body, re-enable the
				// controls and show the mapped error with a retry that resends the same redeem
				// request.
				override fun onFailure(
					statusCode: Int,
					headers: Array<Header>?,
					throwable: Throwable,
					errorResponse: JSONObject?
				) {
					binding.redeemButton.isEnabled = true
					binding.operatorSpinner.isEnabled = true
					binding.amountSpinner.isEnabled = true
					val message = ApiErrorUtils().getErrorMessage(throwable, statusCode)
					Log.d(TAG, "Get Operator List Error -> $message")
					hideProgressDialog()
					Console.showSnackBar(
						mContext,
						message,
						Snackbar.LENGTH_INDEFINITE,
						true,
						mContext!!.getString(R.string.retry)
					) { redeemCredits() }
				}

				override fun onFailure(
					statusCode: Int,
					headers: Array<Header>?,
					responseString: String,
					throwable: Throwable
				) {
					binding.redeemButton.isEnabled = true
					binding.operatorSpinner.isEnabled = true
					binding.amountSpinner.isEnabled = true
					val message = ApiErrorUtils().getErrorMessage(throwable, statusCode)
					Log.d(TAG, "Get Operator List Error -> $message")
					hideProgressDialog()
					Console.showSnackBar(
						mContext,
						message,
						Snackbar.LENGTH_INDEFINITE,
						true,
						mContext!!.getString(R.string.retry)
					) { redeemCredits() }
				}
			})
	}

	/**
	 * Sends the same user and phone fields as redeemCredits, without operator or credits, to fetch
	 * the operators available for this number.
	 */
	private fun getCellphoneOperators() {
		binding.redeemButton.isEnabled = false
		binding.operatorSpinner.isEnabled = false
		binding.amountSpinner.isEnabled = false
		showProgressDialog()
		val requestParams = RequestParams()
		requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
		requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
		requestParams.put(
			"phone_number",
			CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT).replace("+", "")
				.replace("(", "")
				.replace(")", "")
				.replace("-", "")
				.replace(" ", "")
		)
		requestParams.put("country_code", CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE))
		if (asyncHttpClient2 != null) asyncHttpClient2?.get(
			APIConstants.GET_CELLPHONE_OPERATORS,
			requestParams,
			object : JsonHttpResponseHandler() {
				override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
					hideProgressDialog()
					binding.redeemButton.isEnabled = true
					binding.operatorSpinner.isEnabled = true
					binding.amountSpinner.isEnabled = true
					Log.d(TAG, response.toString())
					// An empty operator list keeps the controls disabled, but the empty list is
					// still set on the spinner so no stale entries remain.
					val operatorList = getOperatorListFromResponse(response)
					if (operatorList == null || operatorList.size == 0) {
						binding.redeemButton.isEnabled = false
						binding.operatorSpinner.isEnabled = false
						binding.amountSpinner.isEnabled = false
					}
					if (operatorList != null) swapOperatorList(operatorList)
				}

				// Failures hide the dialog but leave the controls disabled; the retry action runs
				// the whole fetch again.
				override fun onFailure(
					statusCode: Int,
					headers: Array<Header>?,
					throwable: Throwable,
					errorResponse: JSONObject?
				) {
					val message = ApiErrorUtils().getErrorMessage(throwable, statusCode)
					Log.d(TAG, "Get Operator List Error -> $message")
					hideProgressDialog()
					Console.showSnackBar(
						mContext,
						message,
						Snackbar.LENGTH_INDEFINITE,
						true,
						mContext!!.getString(R.string.retry)
					) { getCellphoneOperators() }
				}

				override fun onFailure(
					statusCode: Int,
					headers: Array<Header>?,
					responseString: String,
					throwable: Throwable
				) {
					val message = ApiErrorUtils().getErrorMessage(throwable, statusCode)
					Log.d(TAG, "Get Operator List Error -> $message")
					hideProgressDialog()
					Console.showSnackBar(
						mContext,
						message,
						Snackbar.LENGTH_INDEFINITE,
						true,
						mContext!!.getString(R.string.retry)
					) { getCellphoneOperators() }
				}
			})
	}

	private fun swapOperatorList(operators: ArrayList<RedeemOperator>) {
		val operatorListAdapter = CustomArrayAdapter<RedeemOperator>(
			this, android.R.layout.simple_spinner_dropdown_item, operators
		)
		binding.operatorSpinner.adapter = operatorListAdapter
	}

	/**
	 * Always returns a list, never null: an error key, a missing operators_list key or a
	 * JSONException all yield an empty list. operators_list is parsed with Gson into
	 * RedeemOperator objects using a TypeToken for the generic list type.
	 */
	fun getOperatorListFromResponse(response: JSONObject): ArrayList<RedeemOperator> {
		val operators = ArrayList<RedeemOperator>()
		try {
			if (response.has("error")) {
				Log.d(TAG, "Get Operator List Error -> $response")
			} else if (response.has("operators_list")) {
				val listType = object : TypeToken<ArrayList<RedeemOperator?>?>() {}.type
				operators.addAll(
					Gson().fromJson<ArrayList<RedeemOperator>>(
						response.get("operators_list").toString(),
						listType
					)
				)
			}
		} catch (e: JSONException) {
			e.printStackTrace()
			FirebaseCrashlytics.getInstance().recordException(e)
		}
		return operators
	}

	/**
	 * Casts the operator adapter's item at the selected position to RedeemOperator.
	 */
	private fun getSelectedOperatorItem(): RedeemOperator? {
		val adapter: Adapter = binding.operatorSpinner.adapter
		return adapter.getItem(binding.operatorSpinner.selectedItemPosition) as RedeemOperator
	}

	private fun getSelectedAmountItemIndex(): Int {
		return binding.amountSpinner.selectedItemPosition
	}

	/**
	 * getItem reads from this adapter's own items list. The resource passed to the ArrayAdapter
	 * constructor is only used by getDropDownView through super.getView, while getView inflates
	 * view_spinner_item itself.
	 */
	class CustomArrayAdapter<T>(private val mContext: Context, resource: Int, private val items: List<T>) :
		ArrayAdapter<T>(mContext, resource, 0, items) {
		override fun getItem(p: Int): T? {
			return items[p]
		}

		/**
		 * Reuses convertView through the ViewHolder stored in its tag. A RedeemOperator shows its
		 * operatorName parsed as HTML; any other item, such as an amount string, shows toString().
		 */
		@SuppressLint("ViewHolder")
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val sp =
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			val view: View
			val holder: ViewHolder
			if (convertView == null) {
				holder = ViewHolder()
				view = sp.inflate(R.layout.view_spinner_item, parent, false)
				holder.textView = view.findViewById<View>(R.id.text1) as CATextView
				view.tag = holder
			} else {
				holder = convertView.tag as ViewHolder
				view = convertView
			}
			holder.textView!!.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
			if (items[position] is RedeemOperator) {
				holder.textView!!.text =
					Html.fromHtml((items[position] as RedeemOperator).operatorName)
			} else holder.textView!!.text = items[position].toString()
			return view
		}

		class ViewHolder {
			var textView: CATextView? = null
		}

		/**
		 * Builds the row with ArrayAdapter's default getView, which inflates the resource given to
		 * the constructor, then restyles it. Looking up android.R.id.text1 depends on that
		 * resource containing it, as simple_spinner_dropdown_item does.
		 */
		override fun getDropDownView(
			position: Int,
			convertView: View?,
			parent: ViewGroup
		): View {
			val view = super.getView(position, convertView, parent)
			view.setBackgroundColor(
				ThemeManager.getBackgroundColor()
			)
			val textView = view.findViewById<View>(android.R.id.text1) as TextView
			textView.typeface = FontManager.getFont(context)
			if (items[position] is RedeemOperator) {
				textView.text = Html.fromHtml((items[position] as RedeemOperator).operatorName)
			} else textView.text = items[position].toString()
			textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
			return view
		}
	}

	/**
	 * The toolbar home button behaves like the back button.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			onBackPressed()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Every callback clears the in-progress flag and hides the dialog, and a null purchase list
	 * stops there. OK handles each purchase; a cancel is only logged; ITEM_ALREADY_OWNED refreshes
	 * purchases to sync the flag and buttons.
	 */
	override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
		val intent = Intent()
		if (purchases != null) {
			purchaseInProgress = false
			hideProgressDialog()
		} else {
			purchaseInProgress = false
			hideProgressDialog()
			return
		}
		when (billingResult.responseCode) {
			BillingClient.BillingResponseCode.OK -> {
				for (purchase in purchases) {
					handlePurchase(purchase)
				}
			}
			BillingClient.BillingResponseCode.USER_CANCELED -> Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
			BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
				Log.w(TAG, "ITEM_ALREADY_OWNED response, attempting refresh")
				refreshPurchases()
			}
			else -> Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: ${billingResult.responseCode}")
		}
	}
}
