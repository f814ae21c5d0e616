/*
 * Binds a showcase overlay that holds an animated avatar, a ball view, four arc menus and a
 * showcase view inside a ConstraintLayout root. bind searches the root's descendants for each
 * child ID in a fixed order and returns a binding only when all seven are present; otherwise it
 * throws NullPointerException naming the first missing ID. The root is exposed twice, through
 * getRoot and through arcMenuLayout.
 */
package com.zenrilor.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.bvapp.arcmenulibrary.ArcMenu;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.SimpleShowCaseView;

public final class ShowcaseArcMenuBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView animatedAvatar;

  @NonNull
  public final BallView animatedBallview;

  @NonNull
  public final ArcMenu arcMenu;

  @NonNull
  public final ArcMenu arcMenuAIOff;

  @NonNull
  public final ArcMenu arcMenuAvatar;

  @NonNull
  public final ArcMenu arcMenuAvatarNonSaved;

  /**
   * Holds the same object as rootView, not a child; no lookup backs it.
   */
  @NonNull
  public final ConstraintLayout arcMenuLayout;

  @NonNull
  public final SimpleShowCaseView simpleShowCaseView;

  private ShowcaseArcMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull AvatarView animatedAvatar, @NonNull BallView animatedBallview,
      @NonNull ArcMenu arcMenu, @NonNull ArcMenu arcMenuAIOff, @NonNull ArcMenu arcMenuAvatar,
      @NonNull ArcMenu arcMenuAvatarNonSaved, @NonNull ConstraintLayout arcMenuLayout,
      @NonNull SimpleShowCaseView simpleShowCaseView) {
    this.rootView = rootView;
    this.animatedAvatar = animatedAvatar;
    this.animatedBallview = animatedBallview;
    this.arcMenu = arcMenu;
    this.arcMenuAIOff = arcMenuAIOff;
    this.arcMenuAvatar = arcMenuAvatar;
    this.arcMenuAvatarNonSaved = arcMenuAvatarNonSaved;
    this.arcMenuLayout = arcMenuLayout;
    this.simpleShowCaseView = simpleShowCaseView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShowcaseArcMenuBinding bind(@NonNull View rootView) {
    int id;
    // If animated_avatar is missing, the block is left at once with id equal to
    // R.id.animated_avatar, and none of the later lookups run.
    missingId: {
      id = R.id.animated_avatar;
      AvatarView animatedAvatar = ViewBindings.findChildViewById(rootView, id);
      if (animatedAvatar == null) {
        break missingId;
      }

      id = R.id.animated_ballview;
      BallView animatedBallview = ViewBindings.findChildViewById(rootView, id);
      if (animatedBallview == null) {
        break missingId;
      }

      id = R.id.arcMenu;
      ArcMenu arcMenu = ViewBindings.findChildViewById(rootView, id);
      if (arcMenu == null) {
        break missingId;
      }

      id = R.id.arcMenuAIOff;
      ArcMenu arcMenuAIOff = ViewBindings.findChildViewById(rootView, id);
      if (arcMenuAIOff == null) {
        break missingId;
      }

      id = R.id.arcMenuAvatar;
      ArcMenu arcMenuAvatar = ViewBindings.findChildViewById(rootView, id);
      if (arcMenuAvatar == null) {
        break missingId;
      }

      id = R.id.arcMenuAvatarNonSaved;
      ArcMenu arcMenuAvatarNonSaved = ViewBindings.findChildViewById(rootView, id);
      if (arcMenuAvatarNonSaved == null) {
        break missingId;
      }

      // The cast sits between the arc menu lookups and the showcase lookup, so a wrong root type
      // that has all four arc menus raises ClassCastException before simpleShowCaseView is
      // checked.
      ConstraintLayout arcMenuLayout = (ConstraintLayout) rootView;

      id = R.id.simpleShowCaseView;
      SimpleShowCaseView simpleShowCaseView = ViewBindings.findChildViewById(rootView, id);
      if (simpleShowCaseView == null) {
        break missingId;
      }

      // This second cast of the same root repeats the check above and cannot fail once that one
      // passed.
      return new ShowcaseArcMenuBinding((ConstraintLayout) rootView, animatedAvatar, animatedBallview,
          arcMenu, arcMenuAIOff, arcMenuAvatar, arcMenuAvatarNonSaved, arcMenuLayout,
          simpleShowCaseView);
    }
    // The message has the form "Missing required view with ID: package:id/arcMenuAIOff" when that
    // view is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
