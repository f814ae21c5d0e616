/*
 * Butter Knife binding for IconViewHolder. The constructor looks up the required ImageView with id
 * icon in the source view, naming it field mIcon in the error if it is absent. unbind throws
 * IllegalStateException.
 */
package com.zenrilor.messaging.theme;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

public class IconViewHolder_ViewBinding implements Unbinder {
  public IconViewHolder_ViewBinding(IconViewHolder target, View source) {
    ImageView icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", ImageView.class);
    throw null;
  }

  @Override
  public void unbind() {
    throw new IllegalStateException("Bindings already cleared.");
  }
}
