/*
 * Binds SubscriptionView's annotated view fields to children of a source view by id and clears
 * them again. The constructor looks each id up with its expected class, and unbind nulls each
 * bound field and the target reference.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public class SubscriptionView_ViewBinding implements Unbinder
{
    private SubscriptionView target;

    public SubscriptionView_ViewBinding(SubscriptionView target,
                                        View source)
    {
        this.target = target;

        // findRequiredViewAsType throws an IllegalStateException naming the field when the id is
        // missing or has another type, so binding fails at once instead of leaving a null field.
        target.buyButton = Utils.findRequiredViewAsType(source,
                R.id.buy_button, "field 'buyButton'", Button.class);
        target.title = Utils.findRequiredViewAsType(source,
                R.id.bundle_header, "field 'title'", CATextView.class);
        target.cost = Utils.findRequiredViewAsType(source,
                R.id.bundle_cost, "field 'cost'", CATextView.class);
        target.description = Utils.findRequiredViewAsType(source,
                R.id.bundle_description, "field 'description'", CATextView.class);
        target.unitCost = Utils.findRequiredViewAsType(source,
                R.id.bulk_unit, "field 'unitCost'", CATextView.class);
        target.iconView = Utils.findRequiredViewAsType(source,
                R.id.icon, "field 'iconView'", ImageView.class);
        target.expirationView = Utils.findRequiredViewAsType(source,
                R.id.bundle_expiration_date, "field 'expirationView'", CATextView.class);
    }

    @Override
    public void unbind()
    {
        SubscriptionView target = this.target;
        // Because target is cleared first, a second unbind call throws instead of nulling the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.buyButton = null;
        target.title = null;
        target.cost = null;
        target.description = null;
        target.unitCost = null;
        target.iconView = null;
        target.expirationView = null;
    }
}
