/*
 * Holds typed references to the views of a fragment layout whose root is a ConstraintLayout. The
 * static bind() looks up each required child by id in a fixed order and stops at the first one it
 * cannot find. If all are found, it passes them to the private constructor. The class only binds,
 * so callers pass in a root view that was already inflated.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CASwitch;
import com.zenrilor.messaging.ui.views.CATextView;

/**
 * @noinspection ALL
 */
public final class AcquireNumberFragmentBinding {
    /**
     * Root passed to bind(); it is kept private, and acquireNumber refers to this same view.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Not a child lookup: bind() casts the root itself to ConstraintLayout and stores it here.
     */
    @NonNull
    public final ConstraintLayout acquireNumber;

    @NonNull
    public final CATextView acquireNumberLabelTitle;

    @NonNull
    public final CASwitch checkbox;

    @NonNull
    public final View div1;

    @NonNull
    public final RecyclerView numberList;

    @NonNull
    public final ImageView placeholderIcon;

    @NonNull
    public final TextView placeholderSubtitle;

    @NonNull
    public final TextView placeholderTitle;

    @NonNull
    public final CATextView yourNumbersLabelTitle;

    /**
     * Private, so bind() is the only way to build an instance; each looked-up child has already
     * been checked for null there.
     */
    private AcquireNumberFragmentBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout acquireNumber, @NonNull CATextView acquireNumberLabelTitle,
            @NonNull CASwitch checkbox, @NonNull View div1, @NonNull RecyclerView numberList,
            @NonNull ImageView placeholderIcon, @NonNull TextView placeholderSubtitle,
            @NonNull TextView placeholderTitle, @NonNull CATextView yourNumbersLabelTitle) {
        this.rootView = rootView;
        this.acquireNumber = acquireNumber;
        this.acquireNumberLabelTitle = acquireNumberLabelTitle;
        this.checkbox = checkbox;
        this.div1 = div1;
        this.numberList = numberList;
        this.placeholderIcon = placeholderIcon;
        this.placeholderSubtitle = placeholderSubtitle;
        this.placeholderTitle = placeholderTitle;
        this.yourNumbersLabelTitle = yourNumbersLabelTitle;
    }

    /**
     * Throws ClassCastException if the given root is not a ConstraintLayout, since the cast
     * happens before any child is searched, and NullPointerException naming the first required
     * child that is absent.
     */
    @NonNull
    public static AcquireNumberFragmentBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // Every break skips the return and jumps to the error code below, with id still holding
        // the view that was not found.
        missingId: {
            ConstraintLayout acquireNumber = (ConstraintLayout) rootView;

            id = R.id.acquire_number_label_title;
            // findChildViewById returns null when no view under the root has this id; the result
            // is cast to the declared type, so a view of another type fails with
            // ClassCastException.
            CATextView acquireNumberLabelTitle = ViewBindings.findChildViewById(rootView, id);
            if (acquireNumberLabelTitle == null) {
                break missingId;
            }

            id = R.id.checkbox;
            CASwitch checkbox = ViewBindings.findChildViewById(rootView, id);
            if (checkbox == null) {
                break missingId;
            }

            id = R.id.div1;
            View div1 = ViewBindings.findChildViewById(rootView, id);
            if (div1 == null) {
                break missingId;
            }

            id = R.id.number_list;
            RecyclerView numberList = ViewBindings.findChildViewById(rootView, id);
            if (numberList == null) {
                break missingId;
            }

            id = R.id.placeholder_icon;
            ImageView placeholderIcon = ViewBindings.findChildViewById(rootView, id);
            if (placeholderIcon == null) {
                break missingId;
            }

            id = R.id.placeholder_subtitle;
            TextView placeholderSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (placeholderSubtitle == null) {
                break missingId;
            }

            id = R.id.placeholder_title;
            TextView placeholderTitle = ViewBindings.findChildViewById(rootView, id);
            if (placeholderTitle == null) {
                break missingId;
            }

            // Checked last; if several views are absent, the error names the first one in this
            // order, e.g. a layout lacking both checkbox and number_list reports checkbox.
            id = R.id.your_numbers_label_title;
            CATextView yourNumbersLabelTitle = ViewBindings.findChildViewById(rootView, id);
            if (yourNumbersLabelTitle == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeeded.
            return new AcquireNumberFragmentBinding((ConstraintLayout) rootView, acquireNumber,
                    acquireNumberLabelTitle, checkbox, div1, numberList, placeholderIcon,
                    placeholderSubtitle, placeholderTitle, yourNumbersLabelTitle);
        }
        // Runs only after a break; getResourceName turns the failed id into its package:type/name
        // form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
