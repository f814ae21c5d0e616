/*
 * Wires a ComposeView to the views under a given root and to its click handlers, using Butter
 * Knife helpers. The constructor looks up each required view (every one of them carries a
 * handler), casts it to its field type, keeps it in a private field and gives it listeners that
 * forward to methods on the target, while optional views are just assigned or left null. unbind
 * reverses this: it detaches the target, nulls every field the constructor set on it, then strips
 * the listeners from the retained views. The constructor must run before unbind, and a second call
 * to unbind throws.
 */
package com.zenrilor.messaging.ui.views;

import android.view.View;
import android.view.ViewStub;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.chip.ChipGroup;
import com.zenrilor.R;
import com.zenrilor.messaging.submanagement.SubscriptionView;

public final class ComposeView_ViewBinding implements Unbinder {
  /**
   * Bound component; unbind sets it to null so a repeated unbind can be detected.
   */
  private ComposeView target;

  /**
   * This field and the eleven like it below keep each view that got a listener, so unbind can
   * remove the listeners after the target's own fields have already been nulled.
   */
  private View sendButtonView;

  private View advancedButtonView;

  private View notesButtonView;

  private View moreOptionsButtonView;

  private View attatchmentButtonView;

  private View cameraButtonView;

  private View videoButtonView;

  private View galleryButtonView;

  private View contactButtonView;

  private View locationButtonView;

  private View checkMeiView;

  private View subscriptionButtonView;

  /**
   * target is final because the anonymous listeners capture it; each view therefore holds the
   * component through its listener until unbind clears it.
   */
  public ComposeView_ViewBinding(final ComposeView target, View source) {
    this.target = target;

    // Optional lookups return null when the layout lacks the id, so the component must cope with
    // these fields being null; none of them gets a listener.
    target.emoticonButton = Utils.findOptionalViewAsType(source, R.id.emoticon_button, "field 'emoticonButton'", ImageButton.class);
    // Required lookup: a missing send button throws, and the quoted description names the handlers
    // that needed it. castView then checks the view against the field type and also throws on a
    // mismatch.
    View view = Utils.findRequiredView(source, R.id.send_button, "method 'onSendButtonClick' and method 'onLongSendButtonClicked'");
    target.sendButton = Utils.castView(view, R.id.send_button, "field 'sendButton'", ImageButton.class);
    sendButtonView = view;
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself on the next
    // main-thread pass, and its flag is shared by all such listeners, so a fast double tap here or
    // on another debounced button calls only one handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendButtonClick(p0);
      }
    });
    // The handler's result is passed through: true consumes the press so no click follows on
    // release, false lets the normal click run as well.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongSendButtonClicked();
      }
    });
    // Both edit texts are optional, so a layout may supply either, both or neither of them.
    target.messageEditText = Utils.findOptionalViewAsType(source, R.id.message_edit_text, "field 'messageEditText'", MAEmojiEditText.class);
    target.messageEditTextFake = Utils.findOptionalViewAsType(source, R.id.message_edit_text_fake, "field 'messageEditTextFake'", MAEmojiEditText.class);
    view = Utils.findRequiredView(source, R.id.advanced_button, "method 'onAdvancedButtonClick'");
    target.advancedButton = Utils.castView(view, R.id.advanced_button, "field 'advancedButton'", ImageButton.class);
    advancedButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdvancedButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.notes_button, "method 'onNotesButtonClick'");
    target.notesButton = Utils.castView(view, R.id.notes_button, "field 'notesButton'", ImageButton.class);
    notesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNotesButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_options_button, "method 'onMoreOptionsButtonClick'");
    target.moreOptionsButton = Utils.castView(view, R.id.more_options_button, "field 'moreOptionsButton'", ImageButton.class);
    moreOptionsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreOptionsButtonClick(p0);
      }
    });
    target.moreOptionsLayout = Utils.findOptionalViewAsType(source, R.id.more_options_layout, "field 'moreOptionsLayout'", HidingLinearLayout.class);
    target.linearLayout = Utils.findOptionalViewAsType(source, R.id.linearLayout, "field 'linearLayout'", ConstraintLayout.class);
    target.upperInputLayout = Utils.findOptionalViewAsType(source, R.id.sms_attatchment_layout, "field 'upperInputLayout'", ConstraintLayout.class);
    target.extra_layout_wrapper = Utils.findOptionalViewAsType(source, R.id.extra_layout_wrapper, "field 'extra_layout_wrapper'", ConstraintLayout.class);
    // Unlike the send, advanced, notes and more-options handlers, the handlers from here to the
    // location button are called without the clicked view.
    view = Utils.findRequiredView(source, R.id.attatchment_button, "method 'onAttachClick'");
    target.attatchmentButton = Utils.castView(view, R.id.attatchment_button, "field 'attatchmentButton'", ImageButton.class);
    attatchmentButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttachClick();
      }
    });
    target.attatchmentLayout = Utils.findOptionalViewAsType(source, R.id.attatchment_layout, "field 'attatchmentLayout'", GridLayout.class);
    view = Utils.findRequiredView(source, R.id.button_camera, "method 'onCameraClick'");
    target.cameraButton = Utils.castView(view, R.id.button_camera, "field 'cameraButton'", ImageButton.class);
    cameraButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_video, "method 'onVideoClick'");
    target.videoButton = Utils.castView(view, R.id.button_video, "field 'videoButton'", ImageButton.class);
    videoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_gallery, "method 'onGalleryClick'");
    target.galleryButton = Utils.castView(view, R.id.button_gallery, "field 'galleryButton'", ImageButton.class);
    galleryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGalleryClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_contact, "method 'onContactClick'");
    target.contactButton = Utils.castView(view, R.id.button_contact, "field 'contactButton'", ImageButton.class);
    contactButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContactClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_location, "method 'onLocationClick'");
    target.locationButton = Utils.castView(view, R.id.button_location, "field 'locationButton'", ImageButton.class);
    locationButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLocationClick();
      }
    });
    target.imageLayout = Utils.findOptionalViewAsType(source, R.id.image_layout, "field 'imageLayout'", RecyclerView.class);
    target.mLetterCount = Utils.findOptionalViewAsType(source, R.id.letter_count, "field 'mLetterCount'", CATextView.class);
    target.mMessageType = Utils.findOptionalViewAsType(source, R.id.message_type, "field 'mMessageType'", CATextView.class);
    // Both the click and the long click on this view forward the view itself to the target.
    view = Utils.findRequiredView(source, R.id.check_mei, "method 'onCheckMeiClick' and method 'onCheckMeiLongClick'");
    target.checkMei = Utils.castView(view, R.id.check_mei, "field 'checkMei'", BallView.class);
    checkMeiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCheckMeiClick(p0);
      }
    });
    // Returns true whatever the handler does, so a long press on this view never also triggers its
    // click handler.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        target.onCheckMeiLongClick(p0);
        return true;
      }
    });
    target.microphoneRecorderView = Utils.findOptionalViewAsType(source, R.id.microphone_recorder, "field 'microphoneRecorderView'", MicrophoneRecorderView.class);
    // Plain findViewById: no type check and no error, so the field is null when the id is absent;
    // the same holds for the message type container, both drag bars and the smart reply container
    // below.
    target.recordingContainer = source.findViewById(R.id.recording_container);
    target.quickAudioToggle = Utils.findOptionalViewAsType(source, R.id.quick_audio_toggle, "field 'quickAudioToggle'", ImageButton.class);
    target.advancedViewStub = Utils.findOptionalViewAsType(source, R.id.advanced_view_stub, "field 'advancedViewStub'", ViewStub.class);
    target.advancedIndicator = Utils.findOptionalViewAsType(source, R.id.advanced_indicator, "field 'advancedIndicator'", ImageView.class);
    target.quickAttachmentToggle = Utils.findOptionalViewAsType(source, R.id.quick_attachment_toggle, "field 'quickAttachmentToggle'", HidingLinearLayout.class);
    // Required like the other buttons; castView fails if the layout puts a view that is not a
    // SubscriptionView under this id.
    view = Utils.findRequiredView(source, R.id.subscription_button, "method 'onSubscriptionButtonClick'");
    target.subscriptionView = Utils.castView(view, R.id.subscription_button, "field 'subscriptionView'", SubscriptionView.class);
    subscriptionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubscriptionButtonClick(p0);
      }
    });
    target.messageTypePreview = Utils.findOptionalViewAsType(source, R.id.message_type_preview, "field 'messageTypePreview'", CATextView.class);
    target.messageTypeContainer = source.findViewById(R.id.message_type_container);
    target.dragBar = source.findViewById(R.id.drag_bar);
    target.dragBar2 = source.findViewById(R.id.drag_bar2);
    target.smartReplyContainer = source.findViewById(R.id.smart_reply_container);
    // smartReply goes through the optional typed helper, so a view of the wrong type under this id
    // fails here, while its container was taken unchecked.
    target.smartReply = Utils.findOptionalViewAsType(source, R.id.smart_reply, "field 'smartReply'", ChipGroup.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before the field is cleared, so the nulling below still
    // reaches it while this binding no longer holds it.
    ComposeView target = this.target;
    // Guards against a second unbind; the field is nulled right after, so only the first call gets
    // past this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every view field set in the constructor is cleared, so the component stops referencing views
    // of a layout it is letting go of.
    target.emoticonButton = null;
    target.sendButton = null;
    target.messageEditText = null;
    target.messageEditTextFake = null;
    target.advancedButton = null;
    target.notesButton = null;
    target.moreOptionsButton = null;
    target.moreOptionsLayout = null;
    target.linearLayout = null;
    target.upperInputLayout = null;
    target.extra_layout_wrapper = null;
    target.attatchmentButton = null;
    target.attatchmentLayout = null;
    target.cameraButton = null;
    target.videoButton = null;
    target.galleryButton = null;
    target.contactButton = null;
    target.locationButton = null;
    target.imageLayout = null;
    target.mLetterCount = null;
    target.mMessageType = null;
    target.checkMei = null;
    target.microphoneRecorderView = null;
    target.recordingContainer = null;
    target.quickAudioToggle = null;
    target.advancedViewStub = null;
    target.advancedIndicator = null;
    target.quickAttachmentToggle = null;
    target.subscriptionView = null;
    target.messageTypePreview = null;
    target.messageTypeContainer = null;
    target.dragBar = null;
    target.dragBar2 = null;
    target.smartReplyContainer = null;
    target.smartReply = null;

    // Listeners are removed through the retained views because the target's fields are already
    // null; otherwise the views would keep the anonymous listeners and, through them, the
    // component alive. The two views that had long-click handlers get both kinds of listener
    // cleared.
    sendButtonView.setOnClickListener(null);
    sendButtonView.setOnLongClickListener(null);
    sendButtonView = null;
    advancedButtonView.setOnClickListener(null);
    advancedButtonView = null;
    notesButtonView.setOnClickListener(null);
    notesButtonView = null;
    moreOptionsButtonView.setOnClickListener(null);
    moreOptionsButtonView = null;
    attatchmentButtonView.setOnClickListener(null);
    attatchmentButtonView = null;
    cameraButtonView.setOnClickListener(null);
    cameraButtonView = null;
    videoButtonView.setOnClickListener(null);
    videoButtonView = null;
    galleryButtonView.setOnClickListener(null);
    galleryButtonView = null;
    contactButtonView.setOnClickListener(null);
    contactButtonView = null;
    locationButtonView.setOnClickListener(null);
    locationButtonView = null;
    checkMeiView.setOnClickListener(null);
    checkMeiView.setOnLongClickListener(null);
    checkMeiView = null;
    subscriptionButtonView.setOnClickListener(null);
    subscriptionButtonView = null;
  }
}
