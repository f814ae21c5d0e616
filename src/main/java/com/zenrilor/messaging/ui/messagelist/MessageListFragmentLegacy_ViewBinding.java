/*
 * Fills a message-list fragment's fields with views found under a given root view, wires one click
 * handler, and later undoes both. The constructor looks up each view by resource id through
 * ButterKnife's Utils. A required view that is missing, or of the wrong type, raises an exception
 * right away, so the layout must contain every id used here. The constructor must run before the
 * fragment reads any bound field, and unbind may run only once; after it, those fields are null
 * again.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.ComposeView;
import com.zenrilor.messaging.ui.views.MessageListRecyclerView;

public class MessageListFragmentLegacy_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in; unbind sets this to null, and that is how a second unbind
   * call is detected.
   */
  private MessageListFragmentLegacy target;

  /**
   * Keeps the empty-state action view so unbind can detach its click listener after the fragment's
   * own field for it has been cleared.
   */
  private View view7f090294;

  /**
   * Source is the root view that is searched for each id; the strings passed along only label the
   * field in the error raised when a lookup fails.
   */
  public MessageListFragmentLegacy_ViewBinding(final MessageListFragmentLegacy target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.conversation, "field 'mRecyclerView'", MessageListRecyclerView.class);
    target.mShimmerMessages = Utils.findRequiredViewAsType(source, R.id.shimmer_messages, "field 'mShimmerMessages'", ShimmerFrameLayout.class);
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRootView'", ConstraintLayout.class);
    target.mComposeView = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mComposeView'", ComposeView.class);
    target.mDisabledReplies = Utils.findRequiredViewAsType(source, R.id.disabled_replies, "field 'mDisabledReplies'", CATextView.class);
    target.alertLayoutViewStub = Utils.findRequiredViewAsType(source, R.id.view_mei_alert_view_stub, "field 'alertLayoutViewStub'", ViewStub.class);
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.container_search_results, "field 'searchLayout'", ConstraintLayout.class);
    target.goForwardImage = Utils.findRequiredViewAsType(source, R.id.go_forward_image, "field 'goForwardImage'", ImageView.class);
    target.goPreviousImage = Utils.findRequiredViewAsType(source, R.id.go_previous_image, "field 'goPreviousImage'", ImageView.class);
    target.closeSearch = Utils.findRequiredViewAsType(source, R.id.close_search, "field 'closeSearch'", AppCompatImageView.class);
    target.resultsSummary = Utils.findRequiredViewAsType(source, R.id.search_results_summary, "field 'resultsSummary'", CATextView.class);
    target.scrollToBottom = Utils.findRequiredViewAsType(source, R.id.scrollBottomButton, "field 'scrollToBottom'", ImageView.class);
    target.scrollBottomView = Utils.findRequiredViewAsType(source, R.id.scrollBottom, "field 'scrollBottomView'", LinearLayout.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'sendButton'", AppCompatImageButton.class);
    target.skipView = Utils.findRequiredViewAsType(source, R.id.skip_view, "field 'skipView'", CATextView.class);
    target.mEmptyStateIcon = Utils.findRequiredViewAsType(source, R.id.empty_state_icon, "field 'mEmptyStateIcon'", ImageView.class);
    target.mEmptyStateText = Utils.findRequiredViewAsType(source, R.id.empty_state_text, "field 'mEmptyStateText'", CATextView.class);
    // Looked up as a plain View first so the same object can be cast into the field and also given
    // the click listener; the label names both uses, so a missing-view error points at each.
    view = Utils.findRequiredView(source, R.id.empty_state_action, "field 'mEmptyStateAction' and method 'onActionClick'");
    target.mEmptyStateAction = Utils.castView(view, R.id.empty_state_action, "field 'mEmptyStateAction'", CATextView.class);
    view7f090294 = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
    // handled, so a quick double tap calls onActionClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionClick();
      }
    });
  }

  @Override
  public void unbind() {
    MessageListFragmentLegacy target = this.target;
    // A second unbind fails loudly here instead of clearing an already cleared fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mShimmerMessages = null;
    target.mRootView = null;
    target.mComposeView = null;
    target.mDisabledReplies = null;
    target.alertLayoutViewStub = null;
    target.searchLayout = null;
    target.goForwardImage = null;
    target.goPreviousImage = null;
    target.closeSearch = null;
    target.resultsSummary = null;
    target.scrollToBottom = null;
    target.scrollBottomView = null;
    target.sendButton = null;
    target.skipView = null;
    target.mEmptyStateIcon = null;
    target.mEmptyStateText = null;
    target.mEmptyStateAction = null;

    // Removing the listener drops the anonymous class's reference to the fragment, so this view no
    // longer keeps the fragment reachable after unbinding.
    view7f090294.setOnClickListener(null);
    view7f090294 = null;
  }
}
