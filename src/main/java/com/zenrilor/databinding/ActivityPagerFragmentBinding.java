/*
 * Binds the views of the activity_pager_fragment layout into one holder whose final fields give
 * typed access to each required child. The inflate overloads build the view tree and pass its root
 * to bind. bind looks up each child by ID in a fixed order and wraps the toolbar container in a
 * nested ViewMainToolbarBinding. It calls the private constructor only when every lookup succeeds;
 * the first child not found ends the lookups and raises a NullPointerException naming that ID.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.zenrilor.R;

public final class ActivityPagerFragmentBinding {
  /**
   * The outermost view of the layout; the public root field holds the same object, because bind
   * passes the same cast view for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout autopilotBanner;

  @NonNull
  public final ImageView autopilotBannerChevron;

  @NonNull
  public final ImageView autopilotBannerGoalIcon;

  @NonNull
  public final TextView autopilotBannerGoalLabel;

  @NonNull
  public final LinearLayout autopilotBannerGoalRow;

  @NonNull
  public final ImageView autopilotBannerIcon;

  @NonNull
  public final TextView autopilotBannerState;

  @NonNull
  public final TextView autopilotBannerStop;

  /**
   * A nested binding built from the container_toolbar view, so callers reach the toolbar's own
   * children through it rather than through a plain view reference.
   */
  @NonNull
  public final ViewMainToolbarBinding containerToolbar;

  @NonNull
  public final ViewPager contentFrame;

  @NonNull
  public final ConstraintLayout root;

  /**
   * Holds the ViewStub as it was found when bind ran.
   */
  @NonNull
  public final ViewStub simpleShowcaseViewStub;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so each field is
   * assigned a found view.
   */
  private ActivityPagerFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout autopilotBanner, @NonNull ImageView autopilotBannerChevron,
      @NonNull ImageView autopilotBannerGoalIcon, @NonNull TextView autopilotBannerGoalLabel,
      @NonNull LinearLayout autopilotBannerGoalRow, @NonNull ImageView autopilotBannerIcon,
      @NonNull TextView autopilotBannerState, @NonNull TextView autopilotBannerStop,
      @NonNull ViewMainToolbarBinding containerToolbar, @NonNull ViewPager contentFrame,
      @NonNull ConstraintLayout root, @NonNull ViewStub simpleShowcaseViewStub) {
    this.rootView = rootView;
    this.autopilotBanner = autopilotBanner;
    this.autopilotBannerChevron = autopilotBannerChevron;
    this.autopilotBannerGoalIcon = autopilotBannerGoalIcon;
    this.autopilotBannerGoalLabel = autopilotBannerGoalLabel;
    this.autopilotBannerGoalRow = autopilotBannerGoalRow;
    this.autopilotBannerIcon = autopilotBannerIcon;
    this.autopilotBannerState = autopilotBannerState;
    this.autopilotBannerStop = autopilotBannerStop;
    this.containerToolbar = containerToolbar;
    this.contentFrame = contentFrame;
    this.root = root;
    this.simpleShowcaseViewStub = simpleShowcaseViewStub;
  }

  @NonNull
  public static ActivityPagerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPagerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater never attaches; a non-null parent only
    // supplies layout parameters. Attaching is done below instead, so bind receives the layout's
    // own root in both cases.
    View root = inflater.inflate(R.layout.activity_pager_fragment, parent, false);
    // When this flag is true the parent must be non-null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPagerFragmentBinding bind(@NonNull View rootView) {
    // id is set before each lookup so a missing view can be reported by name.
    int id;
    // Labeled block: any failed lookup breaks out to the throw below with id still holding the ID
    // that was not found, and only a full pass reaches the return. For example, if
    // autopilot_banner_chevron is absent, the first lookup succeeds, the second breaks, the
    // message names autopilot_banner_chevron, and later IDs are never checked.
    missingId: {
      id = R.id.autopilot_banner;
      // findChildViewById searches below the root rather than the root itself. Its generic result
      // is assigned to the declared type, so a view with this ID but another class throws
      // ClassCastException.
      LinearLayout autopilotBanner = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBanner == null) {
        break missingId;
      }

      id = R.id.autopilot_banner_chevron;
      ImageView autopilotBannerChevron = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBannerChevron == null) {
        break missingId;
      }

      id = R.id.autopilot_banner_goal_icon;
      ImageView autopilotBannerGoalIcon = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBannerGoalIcon == null) {
        break missingId;
      }

      id = R.id.autopilot_banner_goal_label;
      TextView autopilotBannerGoalLabel = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBannerGoalLabel == null) {
        break missingId;
      }

      id = R.id.autopilot_banner_goal_row;
      LinearLayout autopilotBannerGoalRow = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBannerGoalRow == null) {
        break missingId;
      }

      id = R.id.autopilot_banner_icon;
      ImageView autopilotBannerIcon = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBannerIcon == null) {
        break missingId;
      }

      id = R.id.autopilot_banner_state;
      TextView autopilotBannerState = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBannerState == null) {
        break missingId;
      }

      id = R.id.autopilot_banner_stop;
      TextView autopilotBannerStop = ViewBindings.findChildViewById(rootView, id);
      if (autopilotBannerStop == null) {
        break missingId;
      }

      id = R.id.container_toolbar;
      View containerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (containerToolbar == null) {
        break missingId;
      }
      // The toolbar's children are resolved by the nested binding as soon as the container is
      // found, before the remaining lookups run.
      ViewMainToolbarBinding binding_containerToolbar = ViewMainToolbarBinding.bind(containerToolbar);

      id = R.id.content_frame;
      ViewPager contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // The root is cast rather than looked up because it is the layout's outermost view; a root
      // that is not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.simple_showcase_view_stub;
      ViewStub simpleShowcaseViewStub = ViewBindings.findChildViewById(rootView, id);
      if (simpleShowcaseViewStub == null) {
        break missingId;
      }

      return new ActivityPagerFragmentBinding((ConstraintLayout) rootView, autopilotBanner,
          autopilotBannerChevron, autopilotBannerGoalIcon, autopilotBannerGoalLabel,
          autopilotBannerGoalRow, autopilotBannerIcon, autopilotBannerState, autopilotBannerStop,
          binding_containerToolbar, contentFrame, root, simpleShowcaseViewStub);
    }
    // Turns the numeric ID into its resource name, so the message names the missing view. For
    // example, "Missing required view with ID: com.zenrilor:id/content_frame".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
