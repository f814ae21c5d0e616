/*
 * Binds a container holding a single ImageButton with ID fab; the root may be any View and is
 * never cast. bind returns the binding when the button is found below the root and otherwise
 * throws NullPointerException with the fab resource name.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;

public final class ViewFabContainerBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton fab;

  private ViewFabContainerBinding(@NonNull View rootView, @NonNull ImageButton fab) {
    this.rootView = rootView;
    this.fab = fab;
  }

  @NonNull
  public static ViewFabContainerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fab;
      // The child search only descends into a ViewGroup, so for a root that is a plain View it
      // finds nothing and bind throws.
      ImageButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      return new ViewFabContainerBinding(rootView, fab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
