/*
 * Binds the create-stream card layout to six typed view fields plus its CardView root. inflate
 * builds the view tree and passes its root to bind. bind looks the views up by id in a fixed order
 * and either returns a binding that holds all of them or throws, naming the first view it could
 * not find.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

/**
 * Holds typed references to the views of adapter_create_stream_card_layout.xml, whose root is a CardView; every field is set
 * once in the constructor and never reassigned.
 */
public final class AdapterCreateStreamCardLayoutBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton addButton;

  @NonNull
  public final View addButtonShadow;

  @NonNull
  public final CATextView cardText;

  @NonNull
  public final ImageView galleryPreview;

  @NonNull
  public final CATextView previewDescription;

  @NonNull
  public final CATextView privacyText;

  private AdapterCreateStreamCardLayoutBinding(@NonNull CardView rootView, @NonNull ImageButton addButton, @NonNull View addButtonShadow, @NonNull CATextView cardText, @NonNull ImageView galleryPreview, @NonNull CATextView previewDescription, @NonNull CATextView privacyText) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.addButtonShadow = addButtonShadow;
    this.cardText = cardText;
    this.galleryPreview = galleryPreview;
    this.previewDescription = previewDescription;
    this.privacyText = privacyText;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterCreateStreamCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterCreateStreamCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching is wanted, so that the parent only
    // supplies layout params and the returned View is the layout's own root, which bind needs;
    // attaching happens afterwards by hand, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.adapter_create_stream_card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterCreateStreamCardLayoutBinding bind(@NonNull View rootView) {
    // The id of the latest lookup names the missing view in the exception below.
    int id;
    // Every lookup sits inside this labeled block, and a break jumps past the return to the throw,
    // so only a complete set of views ever reaches the constructor.
    missingId: {
      id = R.id.add_button;
      ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.add_button_shadow;
      View addButtonShadow = ViewBindings.findChildViewById(rootView, id);
      if (addButtonShadow == null) {
        break missingId;
      }

      id = R.id.card_text;
      CATextView cardText = ViewBindings.findChildViewById(rootView, id);
      if (cardText == null) {
        break missingId;
      }

      id = R.id.gallery_preview;
      ImageView galleryPreview = ViewBindings.findChildViewById(rootView, id);
      if (galleryPreview == null) {
        break missingId;
      }

      id = R.id.preview_description;
      CATextView previewDescription = ViewBindings.findChildViewById(rootView, id);
      if (previewDescription == null) {
        break missingId;
      }

      id = R.id.privacy_text;
      CATextView privacyText = ViewBindings.findChildViewById(rootView, id);
      if (privacyText == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a CardView; any other root type throws
      // ClassCastException here.
      return new AdapterCreateStreamCardLayoutBinding((CardView) rootView, addButton, addButtonShadow, cardText, galleryPreview, previewDescription, privacyText);
    }
    // Turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
