/*
 * Binds PersonalityDetailsEditActivity's root view from the source in the constructor and clears
 * it in unbind, which throws if it is called a second time.
 */
package com.zenrilor.personality;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

/**
 * Fills PersonalityDetailsEditActivity's bound fields from its layout.
 */
public class PersonalityDetailsEditActivity_ViewBinding implements Unbinder {
  private PersonalityDetailsEditActivity target;

  public PersonalityDetailsEditActivity_ViewBinding(PersonalityDetailsEditActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id, and the message names the field.
    target.mRoot = Utils.findRequiredView(source, R.id.activity_personality_details_root, "field 'mRoot'");
  }

  @Override
  public void unbind() {
    PersonalityDetailsEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
  }
}
