/*
 * Binds the activity_redeem_credits layout to typed fields: two spinners, several text views,
 * three buttons, a Group, two plain Views and a nested binding for the toolbar container. inflate
 * builds the root and passes it to bind, which resolves the children by ID in a fixed order. bind
 * constructs the holder only when none is absent; the first absent ID raises a
 * NullPointerException that names it.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public final class ActivityRedeemCreditsBinding {
  /**
   * The outermost view of the layout; the public root field is the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout Group is a helper rather than drawn content; visibility set on it applies
   * to the views it references.
   */
  @NonNull
  public final Group adsFreeGroup;

  @NonNull
  public final AppCompatSpinner amountSpinner;

  @NonNull
  public final CATextView amountValue;

  @NonNull
  public final CATextView amountValueBilling;

  /**
   * A nested binding built from the container_toolbar view, giving typed access to the toolbar's
   * own children.
   */
  @NonNull
  public final ViewMainToolbarBinding containerToolbar;

  /**
   * Typed only as View, so a view of any class with this ID satisfies the lookup without a cast
   * failure.
   */
  @NonNull
  public final View div1;

  @NonNull
  public final View div2;

  @NonNull
  public final AppCompatSpinner operatorSpinner;

  @NonNull
  public final CATextView redeemAdsFreeLabelTitle;

  @NonNull
  public final CATextView redeemAmountLabel;

  @NonNull
  public final AppCompatButton redeemButton;

  @NonNull
  public final AppCompatButton redeemButtonAds;

  @NonNull
  public final AppCompatButton redeemButtonAdsBilling;

  @NonNull
  public final CATextView redeemHelpText;

  @NonNull
  public final CATextView redeemOperatorLabel;

  @NonNull
  public final CATextView redeemOperatorLabelTitle;

  /**
   * The same object as rootView; this public field is how callers reach the root.
   */
  @NonNull
  public final ConstraintLayout root;

  /**
   * Reached only from bind after all lookups succeed; the arguments follow the order of the
   * fields.
   */
  private ActivityRedeemCreditsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Group adsFreeGroup, @NonNull AppCompatSpinner amountSpinner,
      @NonNull CATextView amountValue, @NonNull CATextView amountValueBilling,
      @NonNull ViewMainToolbarBinding containerToolbar, @NonNull View div1, @NonNull View div2,
      @NonNull AppCompatSpinner operatorSpinner, @NonNull CATextView redeemAdsFreeLabelTitle,
      @NonNull CATextView redeemAmountLabel, @NonNull AppCompatButton redeemButton,
      @NonNull AppCompatButton redeemButtonAds, @NonNull AppCompatButton redeemButtonAdsBilling,
      @NonNull CATextView redeemHelpText, @NonNull CATextView redeemOperatorLabel,
      @NonNull CATextView redeemOperatorLabelTitle, @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.adsFreeGroup = adsFreeGroup;
    this.amountSpinner = amountSpinner;
    this.amountValue = amountValue;
    this.amountValueBilling = amountValueBilling;
    this.containerToolbar = containerToolbar;
    this.div1 = div1;
    this.div2 = div2;
    this.operatorSpinner = operatorSpinner;
    this.redeemAdsFreeLabelTitle = redeemAdsFreeLabelTitle;
    this.redeemAmountLabel = redeemAmountLabel;
    this.redeemButton = redeemButton;
    this.redeemButtonAds = redeemButtonAds;
    this.redeemButtonAdsBilling = redeemButtonAdsBilling;
    this.redeemHelpText = redeemHelpText;
    this.redeemOperatorLabel = redeemOperatorLabel;
    this.redeemOperatorLabelTitle = redeemOperatorLabelTitle;
    this.root = root;
  }

  @NonNull
  public static ActivityRedeemCreditsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRedeemCreditsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; a non-null parent only supplies layout parameters, and
    // attaching happens in the branch below.
    View root = inflater.inflate(R.layout.activity_redeem_credits, parent, false);
    // A true flag with a null parent fails at addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRedeemCreditsBinding bind(@NonNull View rootView) {
    // id is set before each lookup so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out with id still set and skips every later lookup. For instance,
    // if redeem_button is absent, the lookups from ads_free_group through redeem_amount_label
    // succeed and the toolbar binding has already been built. The message then names
    // redeem_button.
    missingId: {
      id = R.id.ads_free_group;
      // findChildViewById looks among the root's descendants, not at the root itself. The result's
      // class is checked on assignment, so a view of another type with this ID throws
      // ClassCastException.
      Group adsFreeGroup = ViewBindings.findChildViewById(rootView, id);
      if (adsFreeGroup == null) {
        break missingId;
      }

      id = R.id.amount_spinner;
      AppCompatSpinner amountSpinner = ViewBindings.findChildViewById(rootView, id);
      if (amountSpinner == null) {
        break missingId;
      }

      id = R.id.amount_value;
      CATextView amountValue = ViewBindings.findChildViewById(rootView, id);
      if (amountValue == null) {
        break missingId;
      }

      id = R.id.amount_value_billing;
      CATextView amountValueBilling = ViewBindings.findChildViewById(rootView, id);
      if (amountValueBilling == null) {
        break missingId;
      }

      id = R.id.container_toolbar;
      View containerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (containerToolbar == null) {
        break missingId;
      }
      // Built right after its container is found, so the nested binding is created even if a later
      // lookup then fails.
      ViewMainToolbarBinding binding_containerToolbar = ViewMainToolbarBinding.bind(containerToolbar);

      id = R.id.div1;
      // Declared as View, so a view of any class with this ID is accepted.
      View div1 = ViewBindings.findChildViewById(rootView, id);
      if (div1 == null) {
        break missingId;
      }

      id = R.id.div2;
      View div2 = ViewBindings.findChildViewById(rootView, id);
      if (div2 == null) {
        break missingId;
      }

      id = R.id.operator_spinner;
      AppCompatSpinner operatorSpinner = ViewBindings.findChildViewById(rootView, id);
      if (operatorSpinner == null) {
        break missingId;
      }

      id = R.id.redeem_ads_free_label_title;
      CATextView redeemAdsFreeLabelTitle = ViewBindings.findChildViewById(rootView, id);
      if (redeemAdsFreeLabelTitle == null) {
        break missingId;
      }

      id = R.id.redeem_amount_label;
      CATextView redeemAmountLabel = ViewBindings.findChildViewById(rootView, id);
      if (redeemAmountLabel == null) {
        break missingId;
      }

      id = R.id.redeem_button;
      AppCompatButton redeemButton = ViewBindings.findChildViewById(rootView, id);
      if (redeemButton == null) {
        break missingId;
      }

      id = R.id.redeem_button_ads;
      AppCompatButton redeemButtonAds = ViewBindings.findChildViewById(rootView, id);
      if (redeemButtonAds == null) {
        break missingId;
      }

      id = R.id.redeem_button_ads_billing;
      AppCompatButton redeemButtonAdsBilling = ViewBindings.findChildViewById(rootView, id);
      if (redeemButtonAdsBilling == null) {
        break missingId;
      }

      id = R.id.redeem_help_text;
      CATextView redeemHelpText = ViewBindings.findChildViewById(rootView, id);
      if (redeemHelpText == null) {
        break missingId;
      }

      id = R.id.redeem_operator_label;
      CATextView redeemOperatorLabel = ViewBindings.findChildViewById(rootView, id);
      if (redeemOperatorLabel == null) {
        break missingId;
      }

      id = R.id.redeem_operator_label_title;
      CATextView redeemOperatorLabelTitle = ViewBindings.findChildViewById(rootView, id);
      if (redeemOperatorLabelTitle == null) {
        break missingId;
      }

      // Taken by cast because the root is the layout's outermost view and is not found by the
      // child search; a different root class throws ClassCastException.
      ConstraintLayout root = (ConstraintLayout) rootView;

      return new ActivityRedeemCreditsBinding((ConstraintLayout) rootView, adsFreeGroup,
          amountSpinner, amountValue, amountValueBilling, binding_containerToolbar, div1, div2,
          operatorSpinner, redeemAdsFreeLabelTitle, redeemAmountLabel, redeemButton,
          redeemButtonAds, redeemButtonAdsBilling, redeemHelpText, redeemOperatorLabel,
          redeemOperatorLabelTitle, root);
    }
    // Names the last attempted ID in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
