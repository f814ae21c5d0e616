/*
 * Binds the six bundle-card views by id into the CreditBundleView's public fields; each lookup
 * throws, naming the field, if the id is missing or the view has the wrong type. unbind clears
 * those fields and its own reference, and a second unbind throws IllegalStateException.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public class CreditBundleView_ViewBinding implements Unbinder {
  /**
   * Null after unbind; the null check in unbind depends on this.
   */
  private CreditBundleView target;

  public CreditBundleView_ViewBinding(CreditBundleView target, View source) {
    this.target = target;

    target.buyButton = Utils.findRequiredViewAsType(source, R.id.buy_button, "field 'buyButton'", Button.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.bundle_header, "field 'title'", CATextView.class);
    target.cost = Utils.findRequiredViewAsType(source, R.id.bundle_cost, "field 'cost'", CATextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.bundle_description, "field 'description'", CATextView.class);
    target.unitCost = Utils.findRequiredViewAsType(source, R.id.bulk_unit, "field 'unitCost'", CATextView.class);
    target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
  }

  @Override
  public void unbind() {
    CreditBundleView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the view fields, so a later unbind on this binder fails
    // fast.
    this.target = null;

    target.buyButton = null;
    target.title = null;
    target.cost = null;
    target.description = null;
    target.unitCost = null;
    target.iconView = null;
  }
}
