/*
 * Binds the views of a SelectPollLocationFragment layout to the fragment's fields, following
 * ButterKnife's Unbinder pattern. The constructor looks up each view by id under the given root
 * view and assigns it to the fragment. unbind clears those fields again. Each binding allows one
 * unbind, because the first call drops the target reference that later calls depend on.
 */
package com.zenrilor.surveyui.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAAutoCompleteTextView;

import io.apptik.widget.MultiSlider;

public class SelectPollLocationFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; it is set to null once unbind has run, which marks this
   * binding as spent.
   */
  private SelectPollLocationFragment target;

  /**
   * Every lookup is required: findRequiredViewAsType throws if the id is missing under source, or
   * if the view is not of the given class, and puts the quoted field description in its message. A
   * layout change that drops or retypes one of these views therefore fails here, when the binding
   * is made.
   */
  public SelectPollLocationFragment_ViewBinding(SelectPollLocationFragment target, View source) {
    this.target = target;

    target.specificLocationLabelContainer = Utils.findRequiredViewAsType(source, R.id.specific_location_label_container, "field 'specificLocationLabelContainer'", LinearLayout.class);
    target.allLocationsLabelContainer = Utils.findRequiredViewAsType(source, R.id.all_locations_label_container, "field 'allLocationsLabelContainer'", LinearLayout.class);
    target.myLocationLabelContainer = Utils.findRequiredViewAsType(source, R.id.my_location_label_container, "field 'myLocationLabelContainer'", LinearLayout.class);
    target.pollLocationRadioGroup = Utils.findRequiredViewAsType(source, R.id.pollLocationRadioGroup, "field 'pollLocationRadioGroup'", RadioGroup.class);
    target.pollLocationAll = Utils.findRequiredViewAsType(source, R.id.pollLocationAll, "field 'pollLocationAll'", AppCompatRadioButton.class);
    target.pollLocationSearch = Utils.findRequiredViewAsType(source, R.id.pollLocationSearch, "field 'pollLocationSearch'", AppCompatRadioButton.class);
    target.pollMyLocation = Utils.findRequiredViewAsType(source, R.id.pollMyLocation, "field 'pollMyLocation'", AppCompatRadioButton.class);
    target.placeAutoCompleteSearchTV = Utils.findRequiredViewAsType(source, R.id.places_autocomplete_search, "field 'placeAutoCompleteSearchTV'", MAAutoCompleteTextView.class);
    target.titlePollRadius = Utils.findRequiredViewAsType(source, R.id.title_poll_radius, "field 'titlePollRadius'", CATextView.class);
    target.tvValueRadius = Utils.findRequiredViewAsType(source, R.id.tv_value_radius, "field 'tvValueRadius'", CATextView.class);
    target.sliderRadius = Utils.findRequiredViewAsType(source, R.id.slider_radius, "field 'sliderRadius'", MultiSlider.class);
    target.leftMinRadiusValue = Utils.findRequiredViewAsType(source, R.id.left_min_possible_radius_value, "field 'leftMinRadiusValue'", CATextView.class);
    target.rightMaxRadiusValue = Utils.findRequiredViewAsType(source, R.id.right_max_possible_radius_value, "field 'rightMaxRadiusValue'", CATextView.class);
    // The overlay is bound as a plain View, so a view of any type with this id is accepted.
    target.comingSoonView = Utils.findRequiredView(source, R.id.overlay, "field 'comingSoonView'");
    target.comingSoonText = Utils.findRequiredViewAsType(source, R.id.coming_soon_text, "field 'comingSoonText'", CATextView.class);
  }

  @Override
  public void unbind() {
    SelectPollLocationFragment target = this.target;
    // A second call throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so this binding keeps no reference to the fragment
    // afterwards.
    this.target = null;

    // Setting each view field to null keeps the fragment from holding on to the old view tree
    // after the bindings are cleared.
    target.specificLocationLabelContainer = null;
    target.allLocationsLabelContainer = null;
    target.myLocationLabelContainer = null;
    target.pollLocationRadioGroup = null;
    target.pollLocationAll = null;
    target.pollLocationSearch = null;
    target.pollMyLocation = null;
    target.placeAutoCompleteSearchTV = null;
    target.titlePollRadius = null;
    target.tvValueRadius = null;
    target.sliderRadius = null;
    target.leftMinRadiusValue = null;
    target.rightMaxRadiusValue = null;
    target.comingSoonView = null;
    target.comingSoonText = null;
  }
}
