/*
 * Binds the main screen layout, whose root must be a ConstraintLayout, into one object with typed
 * fields for eleven of its views. These include a tab strip and a manage button inside an app bar,
 * a ViewPager2, a shimmer loading overlay, a spacer, a text view and two unexpanded ViewStubs.
 * bind collects ten children by ID in a fixed order, takes the root itself by cast, and passes
 * everything to the private constructor. The first child not found aborts binding with a
 * NullPointerException carrying that child's resource name, so a returned object never holds a
 * null field.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.FolderTabLayout3;

public final class FragmentMainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CoordinatorLayout contentLayout;

  @NonNull
  public final AppBarLayout folderContainer;

  @NonNull
  public final FolderTabLayout3 folderTabs;

  /**
   * Stored as found; binding neither starts nor stops its shimmer animation.
   */
  @NonNull
  public final ShimmerFrameLayout loadingOverlay;

  @NonNull
  public final ImageButton manageTabsButton;

  @NonNull
  public final Space marginSpacer;

  /**
   * Both ViewStub fields hold the stubs, not the layouts they inflate. After ViewStub.inflate() a
   * stub is removed from its parent, so these references then point to detached views.
   */
  @NonNull
  public final ViewStub pollViewStub;

  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final CATextView skipView;

  @NonNull
  public final ViewStub viewMeiAlertViewStub;

  @NonNull
  public final ViewPager2 viewpager;

  private FragmentMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull CoordinatorLayout contentLayout, @NonNull AppBarLayout folderContainer,
      @NonNull FolderTabLayout3 folderTabs, @NonNull ShimmerFrameLayout loadingOverlay,
      @NonNull ImageButton manageTabsButton, @NonNull Space marginSpacer,
      @NonNull ViewStub pollViewStub, @NonNull ConstraintLayout root, @NonNull CATextView skipView,
      @NonNull ViewStub viewMeiAlertViewStub, @NonNull ViewPager2 viewpager) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.folderContainer = folderContainer;
    this.folderTabs = folderTabs;
    this.loadingOverlay = loadingOverlay;
    this.manageTabsButton = manageTabsButton;
    this.marginSpacer = marginSpacer;
    this.pollViewStub = pollViewStub;
    this.root = root;
    this.skipView = skipView;
    this.viewMeiAlertViewStub = viewMeiAlertViewStub;
    this.viewpager = viewpager;
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the ID of the first required view that is missing.
    int id;
    // Every lookup sets id first and breaks on null, so the error path reports the view that
    // failed. For example, a layout lacking only R.id.skip_view passes the first seven checks and
    // the cast, then breaks with id equal to R.id.skip_view.
    missingId: {
      id = R.id.content_layout;
      CoordinatorLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.folder_container;
      AppBarLayout folderContainer = ViewBindings.findChildViewById(rootView, id);
      if (folderContainer == null) {
        break missingId;
      }

      id = R.id.folder_tabs;
      FolderTabLayout3 folderTabs = ViewBindings.findChildViewById(rootView, id);
      if (folderTabs == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      ShimmerFrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.manage_tabs_button;
      ImageButton manageTabsButton = ViewBindings.findChildViewById(rootView, id);
      if (manageTabsButton == null) {
        break missingId;
      }

      id = R.id.marginSpacer;
      Space marginSpacer = ViewBindings.findChildViewById(rootView, id);
      if (marginSpacer == null) {
        break missingId;
      }

      id = R.id.poll_view_stub;
      ViewStub pollViewStub = ViewBindings.findChildViewById(rootView, id);
      if (pollViewStub == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so it is both rootView and root. A root of another
      // type throws ClassCastException here, ahead of the last three checks.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.skip_view;
      CATextView skipView = ViewBindings.findChildViewById(rootView, id);
      if (skipView == null) {
        break missingId;
      }

      id = R.id.view_mei_alert_view_stub;
      ViewStub viewMeiAlertViewStub = ViewBindings.findChildViewById(rootView, id);
      if (viewMeiAlertViewStub == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager2 viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // rootView is cast again for the private field, which gives the same object as root.
      return new FragmentMainBinding((ConstraintLayout) rootView, contentLayout, folderContainer,
          folderTabs, loadingOverlay, manageTabsButton, marginSpacer, pollViewStub, root, skipView,
          viewMeiAlertViewStub, viewpager);
    }
    // Reached only through a break; the thrown NullPointerException, not a null return, is how a
    // caller learns that the layout lacks a required view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
