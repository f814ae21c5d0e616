/*
 * Robolectric tests that drive the credit screens against StandInServer and StandInStore, treating
 * the server's list under "credits:<user>" as the user's ledger, with entries such as "50 welcome"
 * (amount, then reason). openBalance starts the server, signs in, sets the preference flags, opens
 * MainActivity and then builds CreditBalanceActivity over it. Each test seeds server keys or store
 * products first, acts through clicks, and polls with AppTestingKt.awaitMain until the ledger or a
 * view changes. Checking both the ledger's size and its exact entries shows that a charge or
 * deposit is written once and that a refused request writes nothing.
 */
package com.zenrilor.messaging.ui.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenrilor.AppTestingKt;
import com.zenrilor.DialogTesting;
import com.zenrilor.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.StandInStore;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.crushh.views.LovesMeActivity;
import com.zenrilor.messaging.ui.dialog.MADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The balance screen (over the main screen) shows the server's balance; a redeem
 * code adds its credits once; a bundle gives credits only when the store was paid; a rewarded video
 * without fill earns nothing; ads-free and airtime cost credits; too few credits for Ask Mei offers to buy more;
 * a subscription is registered only when paid.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    /**
     * Opens the redeem dialog from the menu, finds it among the fragments, types the code and
     * presses the button labelled with the redeem string. It returns without waiting for the
     * server, so callers must poll or idle to see the outcome.
     */
    private static void redeem(CreditBalanceActivity activity, String code) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_redeem));
        // Runs pending main-looper work so the dialog fragment is committed before the fragment
        // manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View root = null;
        // If no CreditRedeemDialog is found, root stays null and the setText call below throws
        // NullPointerException. If several are found, the last one wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CreditRedeemDialog) root = ((DialogFragment) f).getDialog().getWindow().getDecorView();
        }
        ((MAEditText) root.findViewById(R.id.edit_redeem_code)).setText(code);
        DialogTesting.withText(root, activity.getString(R.string.redeem)).performClick();
    }

    /** Signs in, opens the main screen and over it the balance screen. */
    private static CreditBalanceActivity openBalance(String user) {
        // The tests call put before this method and still read those keys afterwards, so starting
        // the server keeps whatever was already seeded.
        StandInServer.start();
        AppTestingKt.signIn(user);
        // These flags are set before any activity is built so that screens reading them during
        // setup already see them.
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true);
        // the main screen runs below it, as when its inbox menu opens "my credits"
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Flushes MainActivity's posted startup work before the balance screen is opened on top of
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = new Intent(main, CreditBalanceActivity.class);
        return Robolectric.buildActivity(CreditBalanceActivity.class, next).setup().get();
    }

    @Test
    public void theBalanceIsTheServersAndARedeemCodeCountsOnce() {
        // The ledger holds one 50-credit entry, so the balance view should read "50".
        StandInServer.put("credits:credits-user", "50 welcome");
        // One redeem code is seeded, worth 20 credits: the code comes first, then the amount.
        StandInServer.put("redeem_codes", "ABC-DEF-123 20");

        CreditBalanceActivity activity = openBalance("credits-user");
        CATextView value = activity.findViewById(R.id.token_value);
        AppTestingKt.awaitMain(5000, () -> "50".contentEquals(value.getText()));

        redeem(activity, "ABC-DEF-123");
        // A successful redeem appends one deposit, so the ledger grows from one entry to two.
        AppTestingKt.awaitMain(5000, () -> StandInServer.get("credits:credits-user").size() == 2);
        // a used code is refused: the ledger stays as it is
        redeem(activity, "ABC-DEF-123");
        // Lets the second redeem attempt finish on the main thread before the balance is reloaded.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.refresh_button).performClick();
        // 50 plus 20 gives 70. If the code had counted twice, the view would read 90 and the
        // ledger would hold three entries.
        AppTestingKt.awaitMain(5000, () -> "70".contentEquals(value.getText()));
        assertEquals(2, StandInServer.get("credits:credits-user").size());
    }

    @Test
    public void aBundleGivesCreditsOnlyWhenTheStoreWasPaid() {
        // Clears products and owned purchases left by earlier tests, then registers one in-app
        // product.
        StandInStore.reset();
        StandInStore.addProduct(new ProductDetails("mei10", BillingClient.ProductType.INAPP, "10 Credits (Mei)", "Ten questions to Mei", "$0.99"));
        CreditBalanceActivity balance = openBalance("bundle-user");
        balance.findViewById(R.id.button_credits).performClick();
        CreditsBundlesActivity bundles = Robolectric.buildActivity(CreditsBundlesActivity.class,
                shadowOf(balance).getNextStartedActivity()).setup().get();
        ViewGroup list = bundles.findViewById(R.id.bundles_layout);
        // The list fills asynchronously with one child per store product, so the test waits for
        // exactly one.
        AppTestingKt.awaitMain(5000, () -> list.getChildCount() == 1);
        CreditBundleView bundle = (CreditBundleView) list.getChildAt(0);

        // Without payNextFlow the purchase flow is not paid, so after idling the ledger must still
        // be empty.
        bundle.buyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StandInServer.get("credits:bundle-user").isEmpty());

        // Makes the next purchase flow succeed, so the second click goes through payment, deposit
        // and consume.
        StandInStore.payNextFlow();
        bundle.buyButton.performClick();
        // the backend deposits the bundle's credits, then the purchase is consumed
        AppTestingKt.awaitMain(5000, () -> StandInStore.owned().isEmpty() && !StandInServer.get("credits:bundle-user").isEmpty());
        // The deposit entry starts with the amount, the reason "purchase" and the product id.
        assertTrue(StandInServer.get("credits:bundle-user").get(0).startsWith("10 purchase mei10"));
    }

    /** The rewarded video finds no ad (the ads stand-in has no fill): the user is told to wait and earns nothing. */
    @Test
    public void aRewardedVideoWithNoFillEarnsNothing() {
        CreditBalanceActivity balance = openBalance("video-user");
        balance.findViewById(R.id.earn_credits_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest toast must be the loading message, which is what the user sees when no ad is
        // available.
        assertEquals(balance.getString(R.string.loading_please_wait), ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.get("credits:video-user").isEmpty());
    }

    /** Ads-free for 200 credits: taken from the ledger when it holds them. */
    @Test
    public void adsFreeIsRedeemedForCredits() {
        // 250 credits covers the 200 that ads-free costs, leaving 50.
        StandInServer.put("credits:adsfree-user", "250 gift");
        CreditBalanceActivity balance = openBalance("adsfree-user");
        // Waits for the balance to load before the redeem screen is opened.
        AppTestingKt.awaitMain(5000, () -> "250".contentEquals(((CATextView) balance.findViewById(R.id.token_value)).getText()));
        balance.findViewById(R.id.redeem_credits_button).performClick();
        RedeemCreditsActivity redeem = Robolectric.buildActivity(RedeemCreditsActivity.class,
                shadowOf(balance).getNextStartedActivityForResult().intent).setup().get();
        redeem.findViewById(R.id.redeem_button_ads).performClick();
        // The preference turns true only once the redemption completes, which marks when the
        // ledger can be read.
        AppTestingKt.awaitMain(5000, () -> CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED));
        // The first entry stays "250 gift" and the charge is appended second as a negative
        // adjustment.
        assertEquals("-200 adjust", StandInServer.get("credits:adsfree-user").get(1));
    }

    /** Airtime: the operators are the server's for the user's country; an exchange is taken from the ledger, refused past it. */
    @Test
    public void airtimeIsExchangedForCreditsTheLedgerHolds() throws Exception {
        // Operators are keyed by the lowercase country code. There is one operator with one
        // option: 50 credits for 5 dollars.
        StandInServer.put("operators:us", new JSONObject().put("operator_id", 5).put("name", "Carrier")
                .put("credit_list", new JSONArray().put(new JSONObject().put("credits", 50).put("dollars", 5))).toString());
        StandInServer.put("credits:airtime-user", "60 gift");
        CreditBalanceActivity balance = openBalance("airtime-user");
        // These are set after openBalance but before the redeem screen is built, because that
        // screen reads them when it asks for operators.
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+1 650-253-5555");
        CAPreferences.setString(CAPreference.ISO_COUNTRY_CODE, "us");
        balance.findViewById(R.id.redeem_credits_button).performClick();
        RedeemCreditsActivity redeem = Robolectric.buildActivity(RedeemCreditsActivity.class,
                shadowOf(balance).getNextStartedActivityForResult().intent).setup().get();
        View button = redeem.findViewById(R.id.redeem_button);
        Spinner amounts = redeem.findViewById(R.id.amount_spinner);
        // The button is enabled and the amount spinner gets an adapter once the operators have
        // loaded.
        AppTestingKt.awaitMain(5000, () -> button.isEnabled() && amounts.getAdapter() != null);

        button.performClick();
        // The button is re-enabled when the exchange request finishes, success or refusal, so it
        // marks completion.
        AppTestingKt.awaitMain(5000, button::isEnabled);
        // The charge entry records the credits, the dollars and the phone number as digits only,
        // with no plus sign, spaces or dashes.
        assertEquals("-50 airtime 5 16502535555", StandInServer.get("credits:airtime-user").get(1));
        // 10 credits left: the next 50 are refused
        button.performClick();
        AppTestingKt.awaitMain(5000, button::isEnabled);
        // 60 minus 50 leaves 10, which is below 50, so the ledger keeps its two entries.
        assertEquals(2, StandInServer.get("credits:airtime-user").size());
    }

    /** Asking Mei with too few credits charges nothing and offers the insufficient-credits dialog, whose "buy" opens the balance. */
    @Test
    public void askingMeiWithoutCreditsOffersToBuyThem() throws Exception {
        // No ledger is seeded for this user, so the balance is zero and the 2-credit question
        // cannot be paid for.
        StandInServer.start();
        AppTestingKt.signIn("poor-user");
        StandInServer.put("ask_mei_questions", new JSONObject().put("id", 9).put("question_text", "Do they miss me?").put("cost", 2).toString());
        for (CAPreference p : new CAPreference[]{CAPreference.MEI_DATA_LOGGED_IN, CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES,
                CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE}) CAPreferences.setBoolean(p, true);
        // LovesMeActivity reads the contact's number and name from these extras.
        LovesMeActivity mei = Robolectric.buildActivity(LovesMeActivity.class, new Intent()
                .putExtra("EXTRA_CONTACT_NUMBER", "+16502530000").putExtra("EXTRA_CONTACT_NAME", "Alice")).setup().get();
        AppTestingKt.awaitMain(5000, () -> mei.findViewById(R.id.heart).isEnabled());
        mei.findViewById(R.id.heart).performClick();
        // Waits until an MADialog fragment has been added, meaning the insufficient-credits dialog
        // is showing.
        AppTestingKt.awaitMain(5000, () -> mei.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MADialog));
        DialogTesting.clickDialogButton(mei, R.string.buy_credits);
        assertEquals(CreditBalanceActivity.class.getName(), shadowOf(mei).getNextStartedActivity().getComponent().getClassName());
        // The empty ledger shows that nothing was charged when the question was refused.
        assertTrue(StandInServer.get("credits:poor-user").isEmpty());
    }
    /** A subscription bought in the store is registered with the server and acknowledged; unpaid, nothing is. */
    @Test
    public void aPaidSubscriptionIsRegisteredAndAcknowledged() {
        // Resets the store and registers a single subscription product.
        StandInStore.reset();
        StandInStore.addProduct(new ProductDetails("monthly_ai_polling", BillingClient.ProductType.SUBS, "Mei monthly", "Unlimited Mei", "$4.99"));
        CreditBalanceActivity balance = openBalance("sub-user");
        balance.findViewById(R.id.inapp_subscription).performClick();
        SubscriptionActivity subscriptions = Robolectric.buildActivity(SubscriptionActivity.class,
                shadowOf(balance).getNextStartedActivity()).setup().get();
        ViewGroup list = subscriptions.findViewById(R.id.bundles_layout);
        AppTestingKt.awaitMain(5000, () -> list.getChildCount() == 1);
        SubscriptionView plan = (SubscriptionView) list.getChildAt(0);

        plan.buyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An unpaid flow must leave the server's subscription list for this user empty.
        assertTrue(StandInServer.get("subscription:sub-user").isEmpty());

        StandInStore.payNextFlow();
        plan.buyButton.performClick();
        // Passes only when the server has registered the subscription and the owned purchase
        // reports that it is acknowledged.
        AppTestingKt.awaitMain(5000, () -> !StandInServer.get("subscription:sub-user").isEmpty()
                && StandInStore.owned().get(0).isAcknowledged());
    }
}
