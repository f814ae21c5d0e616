/*
 * Binds a phone subscription row whose root is a RelativeLayout, finding its background image and
 * subscription text below that root. The static bind method either returns a binding with every
 * field set or throws, so callers never hold a partly filled one.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;

public final class PhoneSubBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView phoneBg;

  @NonNull
  public final AppCompatTextView subscriptionId;

  @NonNull
  public final RelativeLayout subscriptionView;

  private PhoneSubBinding(@NonNull RelativeLayout rootView, @NonNull ImageView phoneBg,
      @NonNull AppCompatTextView subscriptionId, @NonNull RelativeLayout subscriptionView) {
    this.rootView = rootView;
    this.phoneBg = phoneBg;
    this.subscriptionId = subscriptionId;
    this.subscriptionView = subscriptionView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneSubBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so leaving this block early keeps id on the
    // first view not found, and the later lookups are skipped.
    missingId: {
      id = R.id.phone_bg;
      ImageView phoneBg = ViewBindings.findChildViewById(rootView, id);
      if (phoneBg == null) {
        break missingId;
      }

      id = R.id.subscription_id;
      AppCompatTextView subscriptionId = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionId == null) {
        break missingId;
      }

      // The root is taken by cast rather than by lookup because the child search does not match
      // the root itself, and it is the same object getRoot returns.
      RelativeLayout subscriptionView = (RelativeLayout) rootView;

      return new PhoneSubBinding((RelativeLayout) rootView, phoneBg, subscriptionId,
          subscriptionView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
