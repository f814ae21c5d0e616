/*
 * Binds an inflated inbox layout with a ConstraintLayout root into one object with typed fields
 * for eight of its views. Two of those views are ViewStub placeholders that stay uninflated here.
 * bind finds each child by ID in a fixed order and passes them all to the private constructor. The
 * first absent child ends binding with a NullPointerException naming its resource.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public final class FragmentInbox2Binding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the stub itself; once ViewStub.inflate() runs, the stub is removed from its parent and
   * this field then refers to a detached view.
   */
  @NonNull
  public final ViewStub classifyProgressArea;

  @NonNull
  public final CoordinatorLayout contentLayout;

  @NonNull
  public final CATextView emptyStateAction;

  @NonNull
  public final AppCompatImageView emptyStateIcon;

  @NonNull
  public final CATextView emptyStateText;

  @NonNull
  public final RecyclerView inboxRecyclerView;

  /**
   * Set by casting the bind argument, so it is the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final ViewStub syncFooterContainer;

  private FragmentInbox2Binding(@NonNull ConstraintLayout rootView,
      @NonNull ViewStub classifyProgressArea, @NonNull CoordinatorLayout contentLayout,
      @NonNull CATextView emptyStateAction, @NonNull AppCompatImageView emptyStateIcon,
      @NonNull CATextView emptyStateText, @NonNull RecyclerView inboxRecyclerView,
      @NonNull ConstraintLayout root, @NonNull ViewStub syncFooterContainer) {
    this.rootView = rootView;
    this.classifyProgressArea = classifyProgressArea;
    this.contentLayout = contentLayout;
    this.emptyStateAction = emptyStateAction;
    this.emptyStateIcon = emptyStateIcon;
    this.emptyStateText = emptyStateText;
    this.inboxRecyclerView = inboxRecyclerView;
    this.root = root;
    this.syncFooterContainer = syncFooterContainer;
  }

  @NonNull
  public static FragmentInbox2Binding bind(@NonNull View rootView) {
    // Each lookup breaks out with the ID of the first required view that is missing.
    int id;
    // A break leaves id at the first missing view's ID; falling through to the return means all
    // seven looked-up children were found.
    missingId: {
      id = R.id.classify_progress_area;
      ViewStub classifyProgressArea = ViewBindings.findChildViewById(rootView, id);
      if (classifyProgressArea == null) {
        break missingId;
      }

      id = R.id.content_layout;
      CoordinatorLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.empty_state_action;
      CATextView emptyStateAction = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateAction == null) {
        break missingId;
      }

      id = R.id.empty_state_icon;
      AppCompatImageView emptyStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateIcon == null) {
        break missingId;
      }

      id = R.id.empty_state_text;
      CATextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateText == null) {
        break missingId;
      }

      id = R.id.inboxRecyclerView;
      RecyclerView inboxRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (inboxRecyclerView == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException, before the sync
      // footer stub is checked.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.sync_footer_container;
      ViewStub syncFooterContainer = ViewBindings.findChildViewById(rootView, id);
      if (syncFooterContainer == null) {
        break missingId;
      }

      return new FragmentInbox2Binding((ConstraintLayout) rootView, classifyProgressArea,
          contentLayout, emptyStateAction, emptyStateIcon, emptyStateText, inboxRecyclerView, root,
          syncFooterContainer);
    }
    // Example: if only the sync footer stub is absent, every earlier lookup and the cast succeed.
    // id still holds R.id.sync_footer_container, so the message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
