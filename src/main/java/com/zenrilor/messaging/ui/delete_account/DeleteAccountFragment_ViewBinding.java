/*
 * Connects DeleteAccountFragment's annotated fields and click handler to its inflated view. The
 * constructor looks up the two text views, the button and the input container by id.
 * findRequiredView throws if an id is missing or a view has the wrong type. A click on the button
 * reaches onDeleteButtonClick through a debouncing listener. unbind nulls every bound field,
 * removes the listener, and may run only once.
 */
package com.zenrilor.messaging.ui.delete_account;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public class DeleteAccountFragment_ViewBinding implements Unbinder {
  private DeleteAccountFragment target;

  /**
   * The button is kept here because unbind nulls the target's field but still needs the view to
   * remove its listener.
   */
  private View deleteAccountButtonView;

  @UiThread
  public DeleteAccountFragment_ViewBinding(final DeleteAccountFragment target, View source) {
    this.target = target;

    View view;
    target.onceDeleteList = Utils.findRequiredViewAsType(source, R.id.once_delete_list_help, "field 'onceDeleteList'", CATextView.class);
    target.deletingAccountList = Utils.findRequiredViewAsType(source, R.id.deleting_your_account_help, "field 'deletingAccountList'", CATextView.class);
    // A single lookup serves both the field and the click binding. The quoted text appears in the
    // exception message if the view is missing.
    view = Utils.findRequiredView(source, R.id.btn_delete_account, "field 'deleteAccountButton' and method 'onDeleteButtonClick'");
    target.deleteAccountButton = Utils.castView(view, R.id.btn_delete_account, "field 'deleteAccountButton'", AppCompatButton.class);
    deleteAccountButtonView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled,
    // which limits repeated confirmation dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteButtonClick();
      }
    });
    target.inputLayout = Utils.findRequiredViewAsType(source, R.id.input_container, "field 'inputLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeleteAccountFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onceDeleteList = null;
    target.deletingAccountList = null;
    target.deleteAccountButton = null;
    target.inputLayout = null;

    deleteAccountButtonView.setOnClickListener(null);
    deleteAccountButtonView = null;
  }
}
