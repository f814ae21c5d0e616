/*
 * Binds the ad_unified_conversation_list layout to typed fields for a native ad row: text views
 * for headline, body, advertiser, price, store and call to action, plus an icon, a MediaView, a
 * RatingBar, the NativeAdView, two Barriers and a header container. The class has a single inflate
 * overload, so callers always give a parent and an attach flag. bind resolves each child by ID in
 * order and throws a NullPointerException naming the first ID it cannot find. parentLayout and
 * getRoot both yield the cast root.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;

public final class AdUnifiedConversationListBinding {
  /**
   * The outermost ConstraintLayout; parentLayout holds the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CATextView adAdvertiser;

  @NonNull
  public final CATextView adBody;

  @NonNull
  public final CATextView adCallToAction;

  @NonNull
  public final CATextView adHeadline;

  @NonNull
  public final AvatarView adIcon;

  @NonNull
  public final MediaView adMedia;

  @NonNull
  public final CATextView adPrice;

  @NonNull
  public final RatingBar adStars;

  @NonNull
  public final CATextView adStore;

  /**
   * The NativeAdView is a child found by ID, not the root, so it sits inside the outer
   * ConstraintLayout.
   */
  @NonNull
  public final NativeAdView adView;

  /**
   * Barriers are ConstraintLayout helpers that position other views and draw nothing themselves.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Barrier barrier6;

  @NonNull
  public final LinearLayout headContainer;

  /**
   * The same object as rootView and as the result of getRoot.
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  private AdUnifiedConversationListBinding(@NonNull ConstraintLayout rootView,
      @NonNull CATextView adAdvertiser, @NonNull CATextView adBody,
      @NonNull CATextView adCallToAction, @NonNull CATextView adHeadline,
      @NonNull AvatarView adIcon, @NonNull MediaView adMedia, @NonNull CATextView adPrice,
      @NonNull RatingBar adStars, @NonNull CATextView adStore, @NonNull NativeAdView adView,
      @NonNull Barrier barrier, @NonNull Barrier barrier6, @NonNull LinearLayout headContainer,
      @NonNull ConstraintLayout parentLayout) {
    this.rootView = rootView;
    this.adAdvertiser = adAdvertiser;
    this.adBody = adBody;
    this.adCallToAction = adCallToAction;
    this.adHeadline = adHeadline;
    this.adIcon = adIcon;
    this.adMedia = adMedia;
    this.adPrice = adPrice;
    this.adStars = adStars;
    this.adStore = adStore;
    this.adView = adView;
    this.barrier = barrier;
    this.barrier6 = barrier6;
    this.headContainer = headContainer;
    this.parentLayout = parentLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The only inflate overload; pass null and false to get a root that is not attached.
   */
  @NonNull
  public static AdUnifiedConversationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; a non-null parent only provides layout parameters for the
    // root.
    View root = inflater.inflate(R.layout.ad_unified_conversation_list, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdUnifiedConversationListBinding bind(@NonNull View rootView) {
    // id is set before each lookup so a missing view can be reported by name.
    int id;
    // The first absent ID ends the block with id unchanged. For example, if ad_stars is absent,
    // the seven lookups before it succeed and the message names ad_stars.
    missingId: {
      id = R.id.ad_advertiser;
      CATextView adAdvertiser = ViewBindings.findChildViewById(rootView, id);
      if (adAdvertiser == null) {
        break missingId;
      }

      id = R.id.ad_body;
      CATextView adBody = ViewBindings.findChildViewById(rootView, id);
      if (adBody == null) {
        break missingId;
      }

      id = R.id.ad_call_to_action;
      CATextView adCallToAction = ViewBindings.findChildViewById(rootView, id);
      if (adCallToAction == null) {
        break missingId;
      }

      id = R.id.ad_headline;
      CATextView adHeadline = ViewBindings.findChildViewById(rootView, id);
      if (adHeadline == null) {
        break missingId;
      }

      id = R.id.ad_icon;
      // The icon is bound as an AvatarView; a view with this ID of another class throws
      // ClassCastException on assignment.
      AvatarView adIcon = ViewBindings.findChildViewById(rootView, id);
      if (adIcon == null) {
        break missingId;
      }

      id = R.id.ad_media;
      MediaView adMedia = ViewBindings.findChildViewById(rootView, id);
      if (adMedia == null) {
        break missingId;
      }

      id = R.id.ad_price;
      CATextView adPrice = ViewBindings.findChildViewById(rootView, id);
      if (adPrice == null) {
        break missingId;
      }

      id = R.id.ad_stars;
      RatingBar adStars = ViewBindings.findChildViewById(rootView, id);
      if (adStars == null) {
        break missingId;
      }

      id = R.id.ad_store;
      CATextView adStore = ViewBindings.findChildViewById(rootView, id);
      if (adStore == null) {
        break missingId;
      }

      id = R.id.ad_view;
      NativeAdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.barrier6;
      Barrier barrier6 = ViewBindings.findChildViewById(rootView, id);
      if (barrier6 == null) {
        break missingId;
      }

      id = R.id.head_container;
      LinearLayout headContainer = ViewBindings.findChildViewById(rootView, id);
      if (headContainer == null) {
        break missingId;
      }

      // Cast rather than looked up, because findChildViewById only searches below the root; a root
      // that is not a ConstraintLayout throws ClassCastException.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      return new AdUnifiedConversationListBinding((ConstraintLayout) rootView, adAdvertiser, adBody,
          adCallToAction, adHeadline, adIcon, adMedia, adPrice, adStars, adStore, adView, barrier,
          barrier6, headContainer, parentLayout);
    }
    // Resolves the failing ID to its resource name so the message names the view that could not be
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
