/*
 * Inflates or binds the message-list layout, whose root must be a ConstraintLayout, into one
 * object with fifteen typed public fields, one of them the root. inflate builds the layout under a
 * parent and then calls bind. bind finds fourteen children by ID in a fixed order, wraps the
 * composer container in its own BottomComposerBinding, and passes everything to the private
 * constructor. The first missing child aborts binding with a NullPointerException naming its
 * resource, so callers never get a partly filled object.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public final class FragmentMessageListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ViewStub containerSearchResultsViewStub;

  @NonNull
  public final RecyclerView conversation;

  @NonNull
  public final CATextView disabledReplies;

  @NonNull
  public final CATextView emptyStateAction;

  @NonNull
  public final AppCompatImageView emptyStateIcon;

  @NonNull
  public final CATextView emptyStateText;

  @NonNull
  public final ViewStub meiPanelViewStub;

  /**
   * This is a nested binding rather than a View: the container found under R.id.message_container
   * is passed to BottomComposerBinding.bind, and only that result is kept.
   */
  @NonNull
  public final BottomComposerBinding messageContainer;

  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final LinearLayout scrollBottom;

  @NonNull
  public final ImageView scrollBottomButton;

  @NonNull
  public final ShimmerFrameLayout shimmerMessages;

  @NonNull
  public final CATextView skipView;

  @NonNull
  public final ViewStub viewMeiAlertViewStub;

  private FragmentMessageListBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout container, @NonNull ViewStub containerSearchResultsViewStub,
      @NonNull RecyclerView conversation, @NonNull CATextView disabledReplies,
      @NonNull CATextView emptyStateAction, @NonNull AppCompatImageView emptyStateIcon,
      @NonNull CATextView emptyStateText, @NonNull ViewStub meiPanelViewStub,
      @NonNull BottomComposerBinding messageContainer, @NonNull ConstraintLayout root,
      @NonNull LinearLayout scrollBottom, @NonNull ImageView scrollBottomButton,
      @NonNull ShimmerFrameLayout shimmerMessages, @NonNull CATextView skipView,
      @NonNull ViewStub viewMeiAlertViewStub) {
    this.rootView = rootView;
    this.container = container;
    this.containerSearchResultsViewStub = containerSearchResultsViewStub;
    this.conversation = conversation;
    this.disabledReplies = disabledReplies;
    this.emptyStateAction = emptyStateAction;
    this.emptyStateIcon = emptyStateIcon;
    this.emptyStateText = emptyStateText;
    this.meiPanelViewStub = meiPanelViewStub;
    this.messageContainer = messageContainer;
    this.root = root;
    this.scrollBottom = scrollBottom;
    this.scrollBottomButton = scrollBottomButton;
    this.shimmerMessages = shimmerMessages;
    this.skipView = skipView;
    this.viewMeiAlertViewStub = viewMeiAlertViewStub;
  }

  /**
   * parent is passed to the inflater so it can build layout params for the root even when the root
   * is not attached. attachToParent only decides whether the root is then added to parent.
   */
  @NonNull
  public static FragmentMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false, because inflating with true would
    // return parent instead of the layout root, and bind needs the layout root.
    View root = inflater.inflate(R.layout.fragment_message_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentMessageListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the ID of the first required view that is missing.
    int id;
    // id tracks the lookup in progress, so any break leaves it at the first missing ID for the
    // error path. Only a full set of fourteen children reaches the return.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.container_search_results_view_stub;
      ViewStub containerSearchResultsViewStub = ViewBindings.findChildViewById(rootView, id);
      if (containerSearchResultsViewStub == null) {
        break missingId;
      }

      id = R.id.conversation;
      RecyclerView conversation = ViewBindings.findChildViewById(rootView, id);
      if (conversation == null) {
        break missingId;
      }

      id = R.id.disabled_replies;
      CATextView disabledReplies = ViewBindings.findChildViewById(rootView, id);
      if (disabledReplies == null) {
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

      id = R.id.mei_panel_view_stub;
      ViewStub meiPanelViewStub = ViewBindings.findChildViewById(rootView, id);
      if (meiPanelViewStub == null) {
        break missingId;
      }

      id = R.id.message_container;
      // Found as a plain View because its typed children are bound by the nested binding on the
      // next step.
      View messageContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageContainer == null) {
        break missingId;
      }
      // This runs before the later lookups, so any exception from BottomComposerBinding.bind
      // surfaces here even when later views such as R.id.scrollBottom are also absent.
      BottomComposerBinding binding_messageContainer = BottomComposerBinding.bind(messageContainer);

      // Cast from rootView rather than looked up; a root of another type throws ClassCastException
      // here instead of reaching the missing-view path.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.scrollBottom;
      LinearLayout scrollBottom = ViewBindings.findChildViewById(rootView, id);
      if (scrollBottom == null) {
        break missingId;
      }

      id = R.id.scrollBottomButton;
      ImageView scrollBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (scrollBottomButton == null) {
        break missingId;
      }

      id = R.id.shimmer_messages;
      ShimmerFrameLayout shimmerMessages = ViewBindings.findChildViewById(rootView, id);
      if (shimmerMessages == null) {
        break missingId;
      }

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

      return new FragmentMessageListBinding((ConstraintLayout) rootView, container,
          containerSearchResultsViewStub, conversation, disabledReplies, emptyStateAction,
          emptyStateIcon, emptyStateText, meiPanelViewStub, binding_messageContainer, root,
          scrollBottom, scrollBottomButton, shimmerMessages, skipView, viewMeiAlertViewStub);
    }
    // Example: a layout without R.id.shimmer_messages passes eleven lookups, the nested bind and
    // the cast, then breaks with id set to that ID. getResourceName then supplies that resource's
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
