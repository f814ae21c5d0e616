/*
 * A small badge view showing which SIM slot a subscription uses. It inflates the phone_sub layout
 * into itself and tints the phone background and slot text from ThemeManager. It starts with
 * subscription id 1. setSubscriptionId shows the slot number from SubscriptionUtils and changes
 * visibility for the special ids -1 and -2.
 */
package com.zenrilor.messaging.submanagement;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;

public class SubscriptionView extends RelativeLayout {


    private int subscriptionId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

    private AppCompatTextView tvSubId;
    private ImageView phoneBg;

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In a layout editor the view stays empty, since inflation and the ThemeManager lookups
        // are skipped in edit mode.
        if(!isInEditMode()) {
            initializeViews(context);
        }
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.phone_sub, this, true);

        phoneBg = findViewById(R.id.phone_bg);
        tvSubId = findViewById(R.id.subscription_id);
        setColorFilter(ThemeManager.getColor());
        setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        setSubscriptionId(1);
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
        tvSubId.setText(String.valueOf(SubscriptionUtils.getSlotForSubId(subscriptionId)));
        // Id -1 hides the view unless a virtual subscription exists, and -2 makes it visible with
        // V in place of the slot number. Visibility changes only in these two cases, so any other
        // id leaves it as it was.
        if (subscriptionId == -1 && !SubscriptionUtils.hasVirtualSubscription()) {
            setVisibility(View.GONE);
        }
        else if (subscriptionId == -2) {
            setVisibility(View.VISIBLE);
            tvSubId.setText("V");
        }
    }

    public void setColorFilter(int color) {
        phoneBg.setColorFilter(color);
    }

    public void setTextColor(int color) {
        tvSubId.setTextColor(color);
    }
}
