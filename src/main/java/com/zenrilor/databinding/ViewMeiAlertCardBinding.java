/*
 * Binds an alert card laid out in a ConstraintLayout root: two CardViews, a text view, a
 * LinearLayout for response options, spacing views and a Barrier. bind casts the root first and
 * then looks up seven children in order, returning a binding only when all are found; a missing
 * one ends in a NullPointerException naming its ID. alertLayout and the private rootView hold the
 * same object, and alertLayout is the only public path to it.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public final class ViewMeiAlertCardBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout alertLayout;

  @NonNull
  public final Barrier barrier5;

  @NonNull
  public final CardView imageArrow;

  @NonNull
  public final Space marginSpacer;

  @NonNull
  public final LinearLayout responseOptionLayout;

  /**
   * rootBackground is a child CardView found by ID, not the root; the root is alertLayout.
   */
  @NonNull
  public final CardView rootBackground;

  /**
   * Typed as a plain View, so any widget carrying the spaceView ID satisfies the lookup without a
   * type mismatch.
   */
  @NonNull
  public final View spaceView;

  @NonNull
  public final CATextView tvAlert;

  private ViewMeiAlertCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout alertLayout, @NonNull Barrier barrier5,
      @NonNull CardView imageArrow, @NonNull Space marginSpacer,
      @NonNull LinearLayout responseOptionLayout, @NonNull CardView rootBackground,
      @NonNull View spaceView, @NonNull CATextView tvAlert) {
    this.rootView = rootView;
    this.alertLayout = alertLayout;
    this.barrier5 = barrier5;
    this.imageArrow = imageArrow;
    this.marginSpacer = marginSpacer;
    this.responseOptionLayout = responseOptionLayout;
    this.rootBackground = rootBackground;
    this.spaceView = spaceView;
    this.tvAlert = tvAlert;
  }

  @NonNull
  public static ViewMeiAlertCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException even when every child is present, and id is not yet assigned at this
      // point.
      ConstraintLayout alertLayout = (ConstraintLayout) rootView;

      id = R.id.barrier5;
      Barrier barrier5 = ViewBindings.findChildViewById(rootView, id);
      if (barrier5 == null) {
        break missingId;
      }

      id = R.id.image_arrow;
      CardView imageArrow = ViewBindings.findChildViewById(rootView, id);
      if (imageArrow == null) {
        break missingId;
      }

      id = R.id.marginSpacer;
      Space marginSpacer = ViewBindings.findChildViewById(rootView, id);
      if (marginSpacer == null) {
        break missingId;
      }

      id = R.id.response_option_layout;
      LinearLayout responseOptionLayout = ViewBindings.findChildViewById(rootView, id);
      if (responseOptionLayout == null) {
        break missingId;
      }

      id = R.id.rootBackground;
      CardView rootBackground = ViewBindings.findChildViewById(rootView, id);
      if (rootBackground == null) {
        break missingId;
      }

      id = R.id.spaceView;
      View spaceView = ViewBindings.findChildViewById(rootView, id);
      if (spaceView == null) {
        break missingId;
      }

      id = R.id.tv_alert;
      CATextView tvAlert = ViewBindings.findChildViewById(rootView, id);
      if (tvAlert == null) {
        break missingId;
      }

      return new ViewMeiAlertCardBinding((ConstraintLayout) rootView, alertLayout, barrier5,
          imageArrow, marginSpacer, responseOptionLayout, rootBackground, spaceView, tvAlert);
    }
    // For example, with image_arrow missing, id still holds R.id.image_arrow after barrier5
    // passed, and the thrown message ends with its resource name, of the form
    // package:id/image_arrow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
