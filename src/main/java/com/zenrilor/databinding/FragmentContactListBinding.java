/*
 * Wraps an already inflated contact-list layout, whose root must be a RelativeLayout, in one
 * object with typed references to nine of its views. The static bind method is the only way to
 * build one. It looks up each required child by resource ID in a fixed order and passes them all
 * to the private constructor, so every public field is set before a caller sees the object. The
 * first child that cannot be found stops binding with an exception naming its ID.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AutoCompleteContactView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;

public final class FragmentContactListBinding {
  /**
   * Holds the same object as root; it is set separately by the constructor.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AutoCompleteContactView composeMembers;

  @NonNull
  public final RecyclerView contactsRecyclerView;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final ImageView emptyStateIcon;

  @NonNull
  public final CATextView emptyStateText;

  @NonNull
  public final ImageButton fab;

  /**
   * The layout root itself, taken by cast from the view passed to bind rather than looked up as a
   * child.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ScrollView scrollMembersView;

  @NonNull
  public final MAEmojiEditText threadName;

  private FragmentContactListBinding(@NonNull RelativeLayout rootView,
      @NonNull AutoCompleteContactView composeMembers,
      @NonNull RecyclerView contactsRecyclerView, @NonNull LinearLayout emptyState,
      @NonNull ImageView emptyStateIcon, @NonNull CATextView emptyStateText,
      @NonNull ImageButton fab, @NonNull RelativeLayout root,
      @NonNull ScrollView scrollMembersView, @NonNull MAEmojiEditText threadName) {
    this.rootView = rootView;
    this.composeMembers = composeMembers;
    this.contactsRecyclerView = contactsRecyclerView;
    this.emptyState = emptyState;
    this.emptyStateIcon = emptyStateIcon;
    this.emptyStateText = emptyStateText;
    this.fab = fab;
    this.root = root;
    this.scrollMembersView = scrollMembersView;
    this.threadName = threadName;
  }

  @NonNull
  public static FragmentContactListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the ID of the first required view that is missing.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below, with id
    // still holding the ID just tried; only a complete set of views reaches the return.
    missingId: {
      // id is assigned before each lookup so that, on a break, the exception reports this view and
      // not the previous one.
      id = R.id.compose_members;
      AutoCompleteContactView composeMembers = ViewBindings.findChildViewById(rootView, id);
      if (composeMembers == null) {
        break missingId;
      }

      id = R.id.contactsRecyclerView;
      RecyclerView contactsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (contactsRecyclerView == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.empty_state_icon;
      ImageView emptyStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateIcon == null) {
        break missingId;
      }

      id = R.id.empty_state_text;
      CATextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateText == null) {
        break missingId;
      }

      id = R.id.fab;
      ImageButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      // The root is taken by cast, not lookup, so a root that is not a RelativeLayout throws
      // ClassCastException here rather than the missing-view error.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.scrollMembersView;
      ScrollView scrollMembersView = ViewBindings.findChildViewById(rootView, id);
      if (scrollMembersView == null) {
        break missingId;
      }

      id = R.id.thread_name;
      MAEmojiEditText threadName = ViewBindings.findChildViewById(rootView, id);
      if (threadName == null) {
        break missingId;
      }

      return new FragmentContactListBinding((RelativeLayout) rootView, composeMembers,
          contactsRecyclerView, emptyState, emptyStateIcon, emptyStateText, fab, root,
          scrollMembersView, threadName);
    }
    // getResourceName turns the numeric ID into a readable resource name for the message, and
    // throws Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
