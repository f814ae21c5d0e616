/*
 * The constructor looks up each view by id under the source view and stores it in the matching
 * SearchFragment field; unbind undoes this. The sort button view is also kept here, so unbind can
 * remove its click listener. One instance serves one binding: after unbind it cannot be used
 * again.
 */
package com.zenrilor.messaging.ui.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

/**
 * Binds the fragment's fields to views in the inflated layout, and the sort button to
 * onSortButtonClick. Any missing required view fails at bind time.
 */
public class SearchFragment_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind, which uses it to catch a second call.
   */
  private SearchFragment target;

  private View sortButtonView;

  public SearchFragment_ViewBinding(final SearchFragment target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.mEmptyState = Utils.findRequiredView(source, R.id.empty_state, "field 'mEmptyState'");
    target.contactsLabel = Utils.findRequiredViewAsType(source, R.id.contacts_label, "field 'contactsLabel'", CATextView.class);
    target.conversationLabel = Utils.findRequiredViewAsType(source, R.id.text_conversations_label, "field 'conversationLabel'", CATextView.class);
    target.mEmptyStateIcon = Utils.findRequiredViewAsType(source, R.id.empty_view_icon, "field 'mEmptyStateIcon'", ImageView.class);
    target.mEmptyStateText = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'mEmptyStateText'", CATextView.class);
    // Looked up once for both the field and the click handler, and the description names both so a
    // lookup failure says which binding failed.
    View view = Utils.findRequiredView(source, R.id.sort_button, "field 'sortButton' and method 'onSortButtonClick'");
    target.sortButton = Utils.castView(view, R.id.sort_button, "field 'sortButton'", ImageButton.class);
    sortButtonView = view;
    // DebouncingOnClickListener drops clicks that follow one another too quickly, so a double tap
    // runs onSortButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSortButtonClick();
      }
    });
    target.contactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.contacts_recycler_view, "field 'contactsRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SearchFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field is nulled so the fragment keeps no views after its view is gone.
    target.progressBar = null;
    target.mEmptyState = null;
    target.contactsLabel = null;
    target.conversationLabel = null;
    target.mEmptyStateIcon = null;
    target.mEmptyStateText = null;
    target.sortButton = null;
    target.contactsRecyclerView = null;

    // The listener is removed because it refers to the fragment.
    sortButtonView.setOnClickListener(null);
    sortButtonView = null;
  }
}
