/*
 * Binds a list item for a second phone number: a delete icon and four text views for the number,
 * its ISO country, its locality and its region, all under a ConstraintLayout root. Callers either
 * inflate the layout through inflate, which then calls bind, or pass an already inflated view to
 * bind. Both paths return a binding with every field set or throw.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public final class SecondNumberItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView deleteNumber;

  @NonNull
  public final CATextView secondNumber;

  @NonNull
  public final CATextView secondNumberIsoCountry;

  @NonNull
  public final CATextView secondNumberLocality;

  @NonNull
  public final CATextView secondNumberRegion;

  private SecondNumberItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView deleteNumber, @NonNull CATextView secondNumber,
      @NonNull CATextView secondNumberIsoCountry, @NonNull CATextView secondNumberLocality,
      @NonNull CATextView secondNumberRegion) {
    this.rootView = rootView;
    this.deleteNumber = deleteNumber;
    this.secondNumber = secondNumber;
    this.secondNumberIsoCountry = secondNumberIsoCountry;
    this.secondNumberLocality = secondNumberLocality;
    this.secondNumberRegion = secondNumberRegion;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SecondNumberItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the parent supply layout parameters while
    // the new view stays detached. addView then runs only when the caller asked for it, and the
    // root handed to bind is the item view, not the parent.
    View root = inflater.inflate(R.layout.second_number_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SecondNumberItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order delete_number, second_number, iso country, locality, region; if
    // several are absent, only the first in this order is reported.
    missingId: {
      id = R.id.delete_number;
      AppCompatImageView deleteNumber = ViewBindings.findChildViewById(rootView, id);
      if (deleteNumber == null) {
        break missingId;
      }

      id = R.id.second_number;
      CATextView secondNumber = ViewBindings.findChildViewById(rootView, id);
      if (secondNumber == null) {
        break missingId;
      }

      id = R.id.second_number_iso_country;
      CATextView secondNumberIsoCountry = ViewBindings.findChildViewById(rootView, id);
      if (secondNumberIsoCountry == null) {
        break missingId;
      }

      id = R.id.second_number_locality;
      CATextView secondNumberLocality = ViewBindings.findChildViewById(rootView, id);
      if (secondNumberLocality == null) {
        break missingId;
      }

      id = R.id.second_number_region;
      CATextView secondNumberRegion = ViewBindings.findChildViewById(rootView, id);
      if (secondNumberRegion == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout passes all five lookups and then fails here with
      // ClassCastException, not with the missing-ID error.
      return new SecondNumberItemBinding((ConstraintLayout) rootView, deleteNumber, secondNumber,
          secondNumberIsoCountry, secondNumberLocality, secondNumberRegion);
    }
    // For example, if second_number is missing, id still holds R.id.second_number and the message
    // ends with its full resource name, of the form package:id/second_number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
