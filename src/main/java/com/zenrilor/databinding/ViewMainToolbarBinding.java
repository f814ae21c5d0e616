/*
 * Binds the main toolbar block under a ConstraintLayout root: a MaterialToolbar with title and
 * subtitle texts, two meiCredits texts, a ball view, an avatar, a token container, a stub for a
 * circular progress bar, and two constraint helpers. bind looks up the eleven child IDs in order,
 * stops at the first miss and throws NullPointerException naming it; otherwise it returns a
 * binding whose fields are all set. containerToolbar is the root itself, so it and getRoot return
 * the same object.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.CATextView;

public final class ViewMainToolbarBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The Barrier and the Guideline only position other views, but they are still required, so
   * removing either from the layout makes bind throw.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final ConstraintLayout containerToolbar;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final CATextView meiCreditsTitle;

  @NonNull
  public final CATextView meiCreditsValue;

  @NonNull
  public final BallView newMeiMessageGifView;

  @NonNull
  public final AvatarView profileImage;

  /**
   * A ViewStub takes itself out of the hierarchy when inflated, so this field keeps referring to
   * the stub, not to the inflated progress view.
   */
  @NonNull
  public final ViewStub progressBarCircleStub;

  @NonNull
  public final LinearLayout tokenContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final CATextView toolbarSubtitle;

  @NonNull
  public final CATextView toolbarTitle;

  private ViewMainToolbarBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull ConstraintLayout containerToolbar, @NonNull Guideline guideline,
      @NonNull CATextView meiCreditsTitle, @NonNull CATextView meiCreditsValue,
      @NonNull BallView newMeiMessageGifView, @NonNull AvatarView profileImage,
      @NonNull ViewStub progressBarCircleStub, @NonNull LinearLayout tokenContainer,
      @NonNull MaterialToolbar toolbar, @NonNull CATextView toolbarSubtitle,
      @NonNull CATextView toolbarTitle) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.containerToolbar = containerToolbar;
    this.guideline = guideline;
    this.meiCreditsTitle = meiCreditsTitle;
    this.meiCreditsValue = meiCreditsValue;
    this.newMeiMessageGifView = newMeiMessageGifView;
    this.profileImage = profileImage;
    this.progressBarCircleStub = progressBarCircleStub;
    this.tokenContainer = tokenContainer;
    this.toolbar = toolbar;
    this.toolbarSubtitle = toolbarSubtitle;
    this.toolbarTitle = toolbarTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMainToolbarBinding bind(@NonNull View rootView) {
    int id;
    // The barrier is checked first, so a wrong root type combined with a missing barrier reports
    // the NullPointerException rather than a cast failure.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      // The cast is placed second: a root other than ConstraintLayout passes the barrier lookup
      // and then throws ClassCastException here.
      ConstraintLayout containerToolbar = (ConstraintLayout) rootView;

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.mei_credits_title;
      CATextView meiCreditsTitle = ViewBindings.findChildViewById(rootView, id);
      if (meiCreditsTitle == null) {
        break missingId;
      }

      id = R.id.mei_credits_value;
      CATextView meiCreditsValue = ViewBindings.findChildViewById(rootView, id);
      if (meiCreditsValue == null) {
        break missingId;
      }

      id = R.id.new_mei_message_gif_view;
      BallView newMeiMessageGifView = ViewBindings.findChildViewById(rootView, id);
      if (newMeiMessageGifView == null) {
        break missingId;
      }

      id = R.id.profile_image;
      AvatarView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.progress_bar_circle_stub;
      ViewStub progressBarCircleStub = ViewBindings.findChildViewById(rootView, id);
      if (progressBarCircleStub == null) {
        break missingId;
      }

      id = R.id.token_container;
      LinearLayout tokenContainer = ViewBindings.findChildViewById(rootView, id);
      if (tokenContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_subtitle;
      CATextView toolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      CATextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The root is cast again for the private field; it is the same object already held in
      // containerToolbar.
      return new ViewMainToolbarBinding((ConstraintLayout) rootView, barrier, containerToolbar,
          guideline, meiCreditsTitle, meiCreditsValue, newMeiMessageGifView, profileImage,
          progressBarCircleStub, tokenContainer, toolbar, toolbarSubtitle, toolbarTitle);
    }
    // For example, if toolbar_title alone is missing, all ten earlier lookups succeed, id ends as
    // R.id.toolbar_title, and the message is "Missing required view with ID: " followed by
    // package:id/toolbar_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
