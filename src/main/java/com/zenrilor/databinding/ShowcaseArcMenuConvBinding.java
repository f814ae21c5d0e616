/*
 * Binds a showcase overlay with a ball view, two arc menus and a showcase view inside a
 * ConstraintLayout root, following the same scheme as ShowcaseArcMenuBinding with fewer children.
 * bind checks the children in order, returns a binding when all are found and otherwise throws
 * NullPointerException naming the first missing ID. This class has no getRoot, so the root is
 * reachable only through arcMenuLayout.
 */
package com.zenrilor.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.bvapp.arcmenulibrary.ArcMenu;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.SimpleShowCaseView;

public final class ShowcaseArcMenuConvBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BallView animatedBallview;

  @NonNull
  public final ArcMenu arcMenu;

  @NonNull
  public final ArcMenu arcMenuAvatarNonSaved;

  @NonNull
  public final ConstraintLayout arcMenuLayout;

  @NonNull
  public final SimpleShowCaseView simpleShowCaseView;

  private ShowcaseArcMenuConvBinding(@NonNull ConstraintLayout rootView,
      @NonNull BallView animatedBallview, @NonNull ArcMenu arcMenu,
      @NonNull ArcMenu arcMenuAvatarNonSaved, @NonNull ConstraintLayout arcMenuLayout,
      @NonNull SimpleShowCaseView simpleShowCaseView) {
    this.rootView = rootView;
    this.animatedBallview = animatedBallview;
    this.arcMenu = arcMenu;
    this.arcMenuAvatarNonSaved = arcMenuAvatarNonSaved;
    this.arcMenuLayout = arcMenuLayout;
    this.simpleShowCaseView = simpleShowCaseView;
  }

  @NonNull
  public static ShowcaseArcMenuConvBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is animated_ballview, arcMenu, arcMenuAvatarNonSaved, simpleShowCaseView;
    // id holds whichever was tried last when the block is left.
    missingId: {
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

      id = R.id.arcMenuAvatarNonSaved;
      ArcMenu arcMenuAvatarNonSaved = ViewBindings.findChildViewById(rootView, id);
      if (arcMenuAvatarNonSaved == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException, after the first
      // three lookups have succeeded.
      ConstraintLayout arcMenuLayout = (ConstraintLayout) rootView;

      id = R.id.simpleShowCaseView;
      SimpleShowCaseView simpleShowCaseView = ViewBindings.findChildViewById(rootView, id);
      if (simpleShowCaseView == null) {
        break missingId;
      }

      return new ShowcaseArcMenuConvBinding((ConstraintLayout) rootView, animatedBallview, arcMenu,
          arcMenuAvatarNonSaved, arcMenuLayout, simpleShowCaseView);
    }
    // For example, if only simpleShowCaseView is absent, id is R.id.simpleShowCaseView and the
    // exception text ends with its resource name, of the form package:id/simpleShowCaseView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
