/*
 * Shows the user's subscription plans and runs their purchase, restore and cancel flows through
 * the billing client, then syncs the result into stored preferences and a backend. Loading starts
 * in onCreate, which builds the client lazily in updateProductDetails, queries the two
 * subscription products and rebuilds one SubscriptionView per product on the main thread. Every
 * billing call goes through executeServiceRequest, which runs the work at once when connected or
 * reconnects first. Purchase results arrive in onPurchasesUpdated or refreshPurchases and flow
 * into handlePurchase, which sets preference flags, acknowledges purchases and reports AI polling
 * orders to the server. Almost every step first checks supportsSubscription, so when it turns
 * false the later callbacks do nothing.
 */
package com.zenrilor.messaging.ui.credits;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.events.SubscriptionChangeEvent;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.Console;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's purchase listener when the client is built, so purchase flow
 * results come back to onPurchasesUpdated.
 */
public class SubscriptionActivity extends CACompatActivity implements PurchasesUpdatedListener {
  public static String TAG = "SubscriptionActivity";
  /**
   * Set true when a subscribe button starts a flow and cleared in onPurchasesUpdated, so a second
   * tap during an open flow only shows a wait toast.
   */
  boolean purchaseInProgress = false;
  @BindView(R.id.bundles_layout)
  LinearLayout bundlesLayout;
  @BindView(R.id.loading)
  ProgressBar  loading;
  @BindView(R.id.root)
  View mRoot;
  /**
   * Holds the activity so the billing flow can be launched from inside nested listeners and
   * lambdas.
   */
  Activity mActivity;
  /**
   * Stays null until updateProductDetails builds it, which is why onResume checks it before
   * refreshing.
   */
  BillingClient billingClient;
  /**
   * Set true when billing setup finishes with OK and false when the service disconnects.
   * executeServiceRequest reads it to decide between running now and reconnecting.
   */
  private boolean mIsServiceConnected;

  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_subscriptions);
    ButterKnife.bind(this);
    showBackButton(true);
    mActivity = this;

    setTitle(getString(R.string.manage_subscriptions));
    setTitleCentered();
    showTokenBalance(true, false);

    // Repaints the root background whenever the BACKGROUND preference changes, so the screen
    // follows theme switches while it is open.
    LiveViewManager.registerView(
        CAPreference.BACKGROUND, this,
        value -> mRoot.setBackgroundColor(ThemeManager.getBackgroundColor())
    );

    // Tints the spinner with the theme color. SRC_ATOP keeps the drawable's shape and replaces
    // only its color.
    loading.getIndeterminateDrawable()
           .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

    // On first load the stored purchases are refreshed before the products are listed. Without
    // subscription support the spinner is hidden and the empty layout is dimmed, and no billing
    // client is ever built.
    if (supportsSubscription()) {
      updateProductDetails(true);
    } else {
      loading.setVisibility(View.GONE);
      bundlesLayout.setBackgroundColor(ThemeManager.getTextOnColorSecondary());
      bundlesLayout.setAlpha(0.11f);
    }
  }

  /**
   * True only when the MEI_DATA_LOGGED_IN preference is set together with at least one of the two
   * feature preferences. Because it is read live on every call, a logout during a flow turns all
   * later billing callbacks into no-ops.
   */
  public static boolean supportsSubscription() {
    if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(
        CAPreference.MEI_DATA_LOGGED_IN)) {
      return true;
    }

    if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) && CAPreferences.getBoolean(
        CAPreference.MEI_DATA_LOGGED_IN)) {
      return true;
    }
    return false;
  }

  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Registers with the event bus only while the activity is started, so onRefreshCalled receives
   * change events only between onStart and onStop.
   */
  @Override public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Runs on the main thread and rebuilds the product list from scratch. The handler for each
   * view's button is chosen by comparing the button label with string resources, so it relies on
   * SubscriptionView setting the label from those same resources.
   */
  final void buildProductDetails(List<ProductDetails> productDetailsList) {
    loading.setVisibility(View.GONE);
    if (supportsSubscription()) {
      // Clears the old views first, because this runs again after every refresh and would
      // otherwise stack duplicate plan views.
      bundlesLayout.removeAllViewsInLayout();
      for (ProductDetails details : productDetailsList) {
        SubscriptionView v = new SubscriptionView(this, details);
        bundlesLayout.addView(v);

        if (v.buyButton.getText().toString()
                       .equalsIgnoreCase(getString(R.string.subscribe))) {
          v.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
              // Blocks a second billing flow until onPurchasesUpdated clears the flag.
              if (purchaseInProgress) {
                Console.toastThemed(getString(R.string.transaction_pending_wait), true, Toast.LENGTH_LONG);
                return;
              }

              purchaseInProgress = true;
              loading.setVisibility(View.VISIBLE);
              // The flow is launched only after the billing connection is confirmed. If
              // reconnection fails the runnable never runs, and the startServiceConnection failure
              // path hides the spinner.
              executeServiceRequest(() -> {
                // Assumes the subscription has at least one offer and always uses the first
                // offer's token. Only one product is bought per flow.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                          .setProductDetails(details)
                                                          .setOfferToken(details.getSubscriptionOfferDetails()
                                                              .get(0).getOfferToken())
                                                          .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                                       .setProductDetailsParamsList(
                                                                           productDetailsParamsList)
                                                                       .build();

                BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
                // An already owned plan is not an error for the user. The stored purchases are
                // queried again so the preference flags and labels catch up. Any other result from
                // the launch is only logged, because the outcome of the flow itself arrives later
                // in onPurchasesUpdated.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                  Log.w(TAG, "ITEM_ALREADY_OWNED response, attempting refresh");
                  refreshPurchases();
                } else {
                  Log.d(TAG, "billingResult.getResponseCode() " + billingResult.getResponseCode());
                  Log.d(TAG, "billingResult.getDebugMessage() " + billingResult.getDebugMessage());
                }
              });
            }
          });
        } else if (v.buyButton.getText().toString().equalsIgnoreCase(getString(R.string.cancel_subscription))
            || v.buyButton.getText().toString().equalsIgnoreCase(getString(R.string.restore_subscription))) {
                  v.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(final View view) {

                      String url = "";

                      // The view's type picks which plan's management page opens. aiFreeMonth maps
                      // to monthly_ai_polling, and every other type maps to monthly_ads_free, with
                      // the app's package name appended.
                      if (v.type.equals(SubscriptionView.BundleSubscriptionType.aiFreeMonth)) {
                        url = "https://play.google.com/store/account/subscriptions?sku=monthly_ai_polling&package="
                            + getApplicationContext().getPackageName();
                      } else {
                        url = "https://play.google.com/store/account/subscriptions?sku=monthly_ads_free&package="
                            + getApplicationContext().getPackageName();
                      }

                      try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        // The request code is the one onActivityResult checks to reload the plans
                        // when the user returns from the store page.
                        startActivityForResult(i, 4854);
                      } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Console.toastThemed(getString(R.string.not_browser_installed), true, Toast.LENGTH_LONG);
                      }
                    }
                  });
        } else {
          try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivityForResult(i, 4854);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Console.toastThemed(getString(R.string.not_browser_installed), true, Toast.LENGTH_LONG);
          }
        }
      }
    }
  }

  @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Reloads the product views without requerying purchases, so the labels reflect any change
    // made on the store page.
    if (requestCode == 4854) {
      updateProductDetails(false);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Shows a short toast and closes the screen, since there is nothing to show without product
   * details.
   */
  final void failedToLoadProducts() {
    Context context = getApplicationContext();
    CharSequence text = getString(R.string.cannot_load_bundles);
    int duration = Toast.LENGTH_SHORT;
    Toast toast = Toast.makeText(context, text, duration);
    toast.show();

    finish();
  }

  @Override public void
  onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    // The empty intent only goes with setResult. The result code tells a calling activity whether
    // the flow completed.
    Intent intent = new Intent();

    if (supportsSubscription()) {
      // The flag is cleared for every response code, so a cancelled or failed flow lets the user
      // try again.
      purchaseInProgress = false;
      // The spinner is hidden through post so the visibility change is queued on the view's UI
      // thread.
      loading.post(new Runnable() {
        @Override public void run() {
          loading.setVisibility(View.GONE);
        }
      });

      int response = billingResult.getResponseCode();
      if (response == BillingClient.BillingResponseCode.OK) {
        // An OK response can carry a null list, which is skipped. Each purchase is handled on its
        // own, so several plans bought together are each processed.
        if (purchases != null) {
          for (Purchase purchase : purchases) {
            handlePurchase(purchase);
          }
        }
        setResult(RESULT_OK, intent);
      } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
        Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        setResult(RESULT_CANCELED, intent);
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        Log.w(TAG, "ITEM_ALREADY_OWNED response, attempting refresh");
        refreshPurchases();
        setResult(RESULT_OK, intent);
      } else {
        Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + response);
        setResult(RESULT_CANCELED, intent);
      }
    }
  }

  /**
   * Queries the owned subscriptions, passes each one through handlePurchase, then clears the
   * preference flag of any plan not found. Flags are only cleared here. Setting them to true is
   * left to handlePurchase and updateSubscriptionInfo. A non-OK query leaves every flag untouched.
   */
  public void refreshPurchases() {
    if (supportsSubscription()) {
      executeServiceRequest(() -> {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                                                          .setProductType(BillingClient.ProductType.SUBS)
                                                          .build();
        billingClient.queryPurchasesAsync(params, (billingResult, queryPurchases) -> {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (!queryPurchases.isEmpty()) {
              boolean aiPollingPlanOwned = false;
              boolean adfreePlanOwned = false;

              for (Purchase purchase : queryPurchases) {
                handlePurchase(purchase);

                // A single purchase can list several product ids, so each one is checked against
                // both plans.
                for (String sku : purchase.getSkus()) {
                  if ("monthly_ai_polling".equalsIgnoreCase(sku)) {
                    aiPollingPlanOwned = true;
                  } else if ("monthly_ads_free".equalsIgnoreCase(sku)) {
                    adfreePlanOwned = true;
                  }
                }
              }

              // Example: if only monthly_ai_polling is owned, the ads flag is cleared here while
              // IS_CURRENT_SUBSCRIBER is left as it was.
              if (!adfreePlanOwned) {
                CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER, false);
              }

              if (!aiPollingPlanOwned) {
                CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, false);
              }
            } else {
              // No owned subscriptions at all clears both plan flags.
              CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, false);
              CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER, false);
            }
          }
        });
      });
    }
  }

  @Override protected void onResume() {
    // Refreshes only when a client exists and is already connected, so resuming never opens a
    // billing connection by itself. The first resume after onCreate usually skips this, because
    // setup is still pending and onCreate already asked for a refresh.
    if (billingClient != null) {
      if (mIsServiceConnected) {
        refreshPurchases();
      }
    }

    super.onResume();
  }

  /**
   * Ignores any purchase not in the PURCHASED state, such as a pending one. The ads-free plan is
   * recorded and acknowledged right away on the device. The AI polling plan is first reported to
   * the backend, and it is acknowledged only once the server answers SUCCESS or CONSUMED.
   */
  private void handlePurchase(Purchase purchase) {
    if (supportsSubscription()) {
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        for (String sku : purchase.getSkus()) {
          if (sku.equalsIgnoreCase("monthly_ads_free")) {
            // This branch is reached only for monthly_ads_free, so the flag is always written true
            // here.
            CAPreferences.setBoolean(
                CAPreference.IS_CURRENT_ADS_SUBSCRIBER, sku.equalsIgnoreCase("monthly_ads_free")
            );

            // Skipped for purchases that are already acknowledged, so refreshPurchases can pass
            // the same purchase through again without acknowledging it twice. The result is only
            // logged.
            if (!purchase.isAcknowledged()) {
              AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                                                             .setPurchaseToken(
                                                                                                 purchase.getPurchaseToken())
                                                                                             .build();
              billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Processed purchase");
                  } else {
                    Log.e(TAG, "Unexpected response for consume: " + billingResult.getResponseCode());
                  }
                }
              });
            }
          } else if (sku.equalsIgnoreCase("monthly_ai_polling")) {
            String orderId = purchase.getOrderId();
            String purchaseToken = purchase.getPurchaseToken();
            long purchaseTime = purchase.getPurchaseTime();

            // The backend receives the stored user ids together with the order id, purchase token
            // and purchase time from the billing purchase.
            RequestParams params = new RequestParams();
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            params.put("package_name", getPackageName());
            params.put("developer_account", "mei");
            params.put("product_name", sku);

            params.put("order_id", orderId);
            params.put("purchase_token", purchaseToken);
            params.put("purchase_time", purchaseTime);
            Log.d(TAG, "Passed params for order: " + orderId);

            getAsyncHttpClient2().post(
                APIConstants.PURCHASE_SUBSCRIPTION, params, new JsonHttpResponseHandler() {
                  @Override public void onSuccess(
                      final int statusCode, final Header[] headers, final JSONObject response
                  ) {
                    super.onSuccess(statusCode, headers, response);
                    if (response != null) {
                      // The raw JSON text is searched for an error key before any parsing. An
                      // error field takes precedence over a status field.
                      if (response.toString().contains("\"error\"")) {
                        try {
                          // If the error value cannot be read as a string, the catch block shows
                          // the status code and the whole response instead.
                          String message = response.getString("error");
                          Console.toastThemed(
                              "CRITICAL ERROR: " + message + getString(R.string.contact_for_support),
                              true, Toast.LENGTH_LONG
                          );
                          Log.e(TAG, message);
                        } catch (JSONException e) {
                          Console.toastThemed(
                              "CRITICAL ERROR: " + statusCode + ":\n" + response.toString()
                                  + getString(R.string.contact_for_support), true, Toast.LENGTH_LONG
                          );
                          e.printStackTrace();
                          Log.e(TAG, response.toString());
                        }
                      } else if (response.toString().contains("\"status\"")) {
                        try {
                          String status = response.getString("status");
                          // Maps the server status to a code, where -1 means unrecognised.
                          // Example: {"status":"SUCCESS"} gives 3, so the purchase is acknowledged
                          // and credits and plans are refreshed. FAILURE (0) only shows a support
                          // toast, while INACTIVE (1) and unknown statuses do nothing.
                          int purchaseResult = -1;
                          switch (status) {
                            case "FAILURE":
                              purchaseResult = 0;
                              break;
                            case "INACTIVE":
                              purchaseResult = 1;
                              break;
                            case "CONSUMED":
                              purchaseResult = 2;
                              break;
                            case "SUCCESS":
                              purchaseResult = 3;
                              break;
                          }

                          if (purchaseResult == 0) {
                            Console.toastThemed(getString(R.string.contact_for_support), true, Toast.LENGTH_LONG);
                          } else if (purchaseResult == 2 || purchaseResult == 3) {
                            // Acknowledgement goes through executeServiceRequest because the
                            // billing connection may have dropped while the network call was
                            // running.
                            executeServiceRequest(() -> {
                              if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                                                                               .setPurchaseToken(
                                                                                                                   purchase.getPurchaseToken())
                                                                                                               .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                  @Override public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                      Log.w(TAG, "Processed purchase");
                                    } else {
                                      Log.e(TAG, "Unexpected response for consume: " + billingResult.getResponseCode());
                                    }
                                  }
                                });
                              }
                            });
                            // These run straight after scheduling the acknowledgement, without
                            // waiting for its result.
                            callMeiCredits();
                            updateProductDetails(false);
                          }
                        } catch (JSONException e) {
                          // When the status value cannot be read, a plain text search for SUCCESS
                          // or CONSUMED anywhere in the response still treats the purchase as
                          // accepted.
                          if (response.toString().contains("SUCCESS")
                              || response.toString().contains("CONSUMED")) {
                            callMeiCredits();
                            updateProductDetails(false);
                          } else {
                            Console.toastThemed(getString(R.string.error_response_backend), true, Toast.LENGTH_LONG);
                          }
                        }
                      }
                    } else {
                      // A null JSON body is silent for status 200. For any other status the toast
                      // includes the order id for support.
                      if (statusCode != 200) {
                        Console.toastThemed(
                            getString(R.string.server_error_contact) + orderId, true,
                            Toast.LENGTH_LONG
                        );
                      }
                    }
                  }

                  @Override
                  public void onFailure(
                      final int statusCode, final Header[] headers, final String responseString,
                      final Throwable throwable
                  ) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (statusCode == 502) {
                      Console.toastThemed(getString(R.string.servers_down_back_later), true, Toast.LENGTH_LONG);
                    } else {
                      Console.toastThemed(getString(R.string.servers_down_back_later), true, Toast.LENGTH_LONG);
                    }
                  }
                }
            );
          }
        }
      }
    }
  }

  /**
   * Refreshes the shown balance under the "Credits Purchased" label, but only while subscriptions
   * are supported.
   */
  final void callMeiCredits() {
    if (supportsSubscription()) {
      updateTransactionBalance("Credits Purchased");
    }
  }

  /**
   * The single entry point for billing work. When disconnected it makes one connection attempt and
   * runs the work only if that attempt succeeds. Otherwise the work is dropped and not queued.
   */
  final void executeServiceRequest(Runnable runnable) {
    if (supportsSubscription()) {
      if (mIsServiceConnected) {
        runnable.run();
      } else {
        // If billing service was disconnected, we try to reconnect 1 time.
        startServiceConnection(runnable);
      }
    }
  }

  /**
   * A null runnable is allowed and only connects. The listener stays attached to the client, so a
   * later disconnect resets the connected flag.
   */
  public void startServiceConnection(final Runnable executeOnSuccess) {
    if (supportsSubscription()) {
      billingClient.startConnection(new BillingClientStateListener() {
        @Override public void onBillingSetupFinished(BillingResult billingResult) {
          int responseCode = billingResult.getResponseCode();
          Log.d(TAG, "Setup finished. Response code: " + responseCode);

          // The flag is set before the runnable runs, so billing calls made inside it see a
          // connected client.
          if (responseCode == BillingClient.BillingResponseCode.OK) {
            mIsServiceConnected = true;
            if (executeOnSuccess != null) {
              executeOnSuccess.run();
            }
          } else {
            // On setup failure the pending work is never run. The spinner is hidden so the screen
            // does not keep spinning.
            Console.toastThemed(getString(R.string.billing_service_not_connected), true, 1);
            loading.setVisibility(View.GONE);
          }
        }

        @Override public void onBillingServiceDisconnected() {
          // The next executeServiceRequest call sees false and reconnects.
          mIsServiceConnected = false;
        }
      });
    }
  }

  /**
   * Updates the stored subscription state from the server response.
   */
  public static void updateSubscriptionInfo(JSONObject response) {
    // Each key is read independently, so a missing key leaves its preference unchanged. A value of
    // the wrong type is printed and skipped without affecting the others. Example:
    // {"subscriber":true,"subscription_renewal_count":"x"} sets IS_CURRENT_SUBSCRIBER true, and
    // getInt throws on "x", so the count is left as it was.
    boolean isSubscriber;

    if (response.has("subscriber")) {
      try {
        isSubscriber = response.getBoolean("subscriber");

        CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, isSubscriber);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (response.has("subscription_auto_renewal")) {
      try {
        boolean is_subscription_auto_renewing = response.getBoolean("subscription_auto_renewal");
        CAPreferences.setBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL, is_subscription_auto_renewing);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (response.has("subscription_end_timestamp")) {
      try {
        String subscription_end_timestamp = response.getString("subscription_end_timestamp");
        CAPreferences.setString(CAPreference.SUBSCRIPTION_END_TIMESTAMP, subscription_end_timestamp);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (response.has("subscription_renewal_count")) {
      try {
        int subscription_renewal_count = response.getInt("subscription_renewal_count");
        CAPreferences.setInt(CAPreference.SUBSCRIPTION_RENEWAL_COUNT, subscription_renewal_count);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (response.has("subscription_status")) {
      try {
        String subscription_status = response.getString("subscription_status");
        CAPreferences.setString(CAPreference.SUBSCRIPTION_STATUS, subscription_status);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds the client once, with this activity as purchase listener and pending purchases enabled
   * for one-time products. Through executeServiceRequest it then queries details for the two
   * subscription products. The flag decides whether stored purchases are refreshed first.
   */
  public void updateProductDetails(final boolean refreshingPurchases) {
    Log.d(TAG, "updateProductDetails");

    if (supportsSubscription()) {
      if (billingClient == null) {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()).setListener(this).build();
      }
      executeServiceRequest(new Runnable() {
        @Override public void run() {
          if (refreshingPurchases) {
            // The purchase query is asynchronous, so the product query below is sent without
            // waiting for it.
            refreshPurchases();
          }

          List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
          productList.add(QueryProductDetailsParams.Product.newBuilder()
              .setProductId("monthly_ai_polling")
              .setProductType(BillingClient.ProductType.SUBS)
              .build());
          productList.add(QueryProductDetailsParams.Product.newBuilder()
              .setProductId("monthly_ads_free")
              .setProductType(BillingClient.ProductType.SUBS)
              .build());

          QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
              .setProductList(productList).build();

          ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(
                BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult
            ) {
              // A null result yields a null list, which leads to the failure path below.
              List<ProductDetails> productDetailsList = queryProductDetailsResult == null ? null
                  : queryProductDetailsResult.getProductDetailsList();

              if (queryProductDetailsResult != null) {
                // Products the store could not return are only logged. Any details that did come
                // back are still shown.
                if (!queryProductDetailsResult.getUnfetchedProductList().isEmpty()) {
                  Log.d(TAG, "queryProductDetailsAsync. Unfetched products: " + queryProductDetailsResult.getUnfetchedProductList());
                }
              }

              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                  && productDetailsList != null) {
                // The response listener may run off the main thread. Building views and finishing
                // the activity must happen on it, so the work is posted to the main looper unless
                // already there.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                  buildProductDetails(productDetailsList);
                } else {
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                      buildProductDetails(productDetailsList);
                    }
                  });
                }
              } else {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                  // Any non-OK response or missing list closes the screen through
                  // failedToLoadProducts.
                  failedToLoadProducts();
                } else {
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                      failedToLoadProducts();
                    }
                  });
                }
              }
            }
          };

          billingClient.queryProductDetailsAsync(
              queryProductDetailsParams, productDetailsResponseListener
          );
        }
      });
    }
  }

  /**
   * Delivered on the main thread while the activity is started. A subscription change reloads the
   * plan views without requerying purchases.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onRefreshCalled(
      SubscriptionChangeEvent refreshNeededEvent
  ) {
    Log.d(TAG, "onRefreshCalled");
    updateProductDetails(false);
  }

  @Override public void onPointerCaptureChanged(final boolean hasCapture) {

  }
}
