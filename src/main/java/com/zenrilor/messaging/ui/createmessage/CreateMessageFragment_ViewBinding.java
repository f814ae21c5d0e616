/*
 * Connects the fragment's ButterKnife fields to the views in the inflated layout. The constructor
 * finds each view by id, casts it to the field type and assigns it, and gives the add button a
 * debounced click listener that calls onViewClicked. The required lookups throw if a view is
 * missing or of the wrong type. unbind reverses all of this by clearing every field and removing
 * the listener.
 */
package com.zenrilor.messaging.ui.createmessage;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AutoCompleteContactView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.ComposeView;

public class CreateMessageFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which lets a second unbind be detected.
   */
  private CreateMessageFragment target;

  /**
   * Kept so unbind can remove the click listener after the fragment field is cleared.
   */
  private View addButtonView;

  public CreateMessageFragment_ViewBinding(final CreateMessageFragment target, View source) {
    this.target = target;

    target.toText = Utils.findRequiredViewAsType(source, R.id.toText, "field 'toText'", CATextView.class);
    View view = Utils.findRequiredView(source, R.id.addButton, "field 'addButton' and method 'onViewClicked'");
    target.addButton = Utils.castView(view, R.id.addButton, "field 'addButton'", ImageButton.class);
    addButtonView = view;
    // The debouncing listener drops rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.aboveLayout = Utils.findRequiredViewAsType(source, R.id.aboveLayout, "field 'aboveLayout'", RelativeLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollMembersView, "field 'scrollView'", ScrollView.class);
    target.messageRecyclerView = Utils.findRequiredViewAsType(source, R.id.messageRecyclerView, "field 'messageRecyclerView'", RecyclerView.class);
    target.mComposeView = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mComposeView'", ComposeView.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
    target.mMembers = Utils.findRequiredViewAsType(source, R.id.compose_members, "field 'mMembers'", AutoCompleteContactView.class);
  }

  @Override
  public void unbind() {
    CreateMessageFragment target = this.target;
    // Throws when unbind is called twice on the same binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toText = null;
    target.addButton = null;
    target.aboveLayout = null;
    target.scrollView = null;
    target.messageRecyclerView = null;
    target.mComposeView = null;
    target.rootView = null;
    target.mMembers = null;

    // Removing the listener means the button no longer holds a reference back to the fragment.
    addButtonView.setOnClickListener(null);
    addButtonView = null;
  }
}
