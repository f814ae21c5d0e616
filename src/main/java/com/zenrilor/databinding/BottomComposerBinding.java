/*
 * Binds the bottom composer layout, whose root is a ComposeView, to typed references for each of
 * its required child views. bind() looks the children up one at a time beneath the root and stops
 * at the first one that is not found. On a miss it turns the ID into a resource name and throws a
 * NullPointerException; when every lookup succeeds it passes all references to the private
 * constructor, which stores them in final fields. Callers get an instance only through bind() and
 * then read the public fields or getRoot(). The root itself also fills messageContainer, so that
 * field and getRoot() return one and the same view.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.view.ViewStub;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.zenrilor.R;
import com.zenrilor.messaging.submanagement.SubscriptionView;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.ComposeView;
import com.zenrilor.messaging.ui.views.HidingLinearLayout;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView;

/**
 * Each reference stays tied to the views that existed when bind ran, so a freshly inflated root
 * needs its own bind call rather than reuse of an older binding.
 */
public final class BottomComposerBinding {
  /**
   * Kept private and exposed through getRoot(). It is the object passed to bind, cast to
   * ComposeView, and the same instance is stored in messageContainer.
   */
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ImageButton advancedButton;

  @NonNull
  public final AppCompatImageView advancedIndicator;

  /**
   * Holds a ViewStub placeholder, not the inflated content. After inflation Android removes the
   * stub from its parent, but this field keeps pointing at the stub, so code that needs the
   * inflated view must keep the view returned by inflate().
   */
  @NonNull
  public final ViewStub advancedLayoutStub;

  @NonNull
  public final ImageButton attatchmentButton;

  @NonNull
  public final GridLayout attatchmentLayout;

  @NonNull
  public final AppCompatImageButton autopilotButton;

  @NonNull
  public final AppCompatImageButton autopilotButtonExpanded;

  @NonNull
  public final ImageButton cameraButton;

  @NonNull
  public final CATextView composeLetterCount;

  @NonNull
  public final ImageButton contactButton;

  @NonNull
  public final View dragBar;

  @NonNull
  public final View dragBar2;

  @NonNull
  public final ImageButton emoticonButton;

  @NonNull
  public final ConstraintLayout extraLayoutWrapper;

  @NonNull
  public final ImageButton galleryButton;

  @NonNull
  public final RecyclerView imageLayout;

  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final ImageButton locationButton;

  /**
   * Like advancedLayoutStub, this field and the next two hold ViewStub placeholders whose
   * references do not follow the layout they inflate into.
   */
  @NonNull
  public final ViewStub meiHintPillStub;

  @NonNull
  public final ViewStub meiMentionCardStub;

  @NonNull
  public final ViewStub meiModeHeaderStub;

  @NonNull
  public final AppCompatImageButton meiSend;

  @NonNull
  public final TextView meiSheetPrivateBar;

  /**
   * Not a child found by ID: bind assigns the root itself here, so messageContainer == getRoot(),
   * and changes made through either reference are seen through the other.
   */
  @NonNull
  public final ComposeView messageContainer;

  @NonNull
  public final MAEmojiEditText messageEditText;

  /**
   * A separate view from messageEditText even though both share the MAEmojiEditText class, because
   * each is looked up by its own ID.
   */
  @NonNull
  public final MAEmojiEditText messageEditTextFake;

  @NonNull
  public final CATextView messageType;

  @NonNull
  public final LinearLayout messageTypeContainer;

  @NonNull
  public final CATextView messageTypePreview;

  @NonNull
  public final ImageButton moreOptionsButton;

  @NonNull
  public final ImageButton notesButton;

  @NonNull
  public final HidingLinearLayout quickAttachmentToggle;

  @NonNull
  public final ImageView quickAudioFab;

  @NonNull
  public final ImageButton quickAudioToggle;

  @NonNull
  public final HidingLinearLayout quickOptionsLayout;

  @NonNull
  public final TextView recordTime;

  @NonNull
  public final MicrophoneRecorderView recorderView;

  @NonNull
  public final LinearLayout recordingContainer;

  @NonNull
  public final BallView rewriteDraft;

  @NonNull
  public final AppCompatImageButton sendButton;

  @NonNull
  public final TextView slideToCancel;

  @NonNull
  public final TextView smartComposeGhost;

  @NonNull
  public final ImageView smartComposeSwipeAcceptReveal;

  @NonNull
  public final ImageView smartComposeSwipeDismissReveal;

  @NonNull
  public final TextView smartComposeThinking;

  @NonNull
  public final ChipGroup smartReply;

  @NonNull
  public final ConstraintLayout smartReplyContainer;

  @NonNull
  public final SubscriptionView subView;

  @NonNull
  public final ConstraintLayout upperInputLayout;

  @NonNull
  public final ImageButton videoButton;

  /**
   * Private, so instances come only from bind(), which has already checked that every argument is
   * non-null. Neighbouring parameters often share a type, such as the many ImageButtons. A swap
   * between this list and the argument list at the end of bind would still compile but would bind
   * the wrong view, so the two orders must stay in step.
   */
  private BottomComposerBinding(@NonNull ComposeView rootView, @NonNull ImageButton advancedButton,
      @NonNull AppCompatImageView advancedIndicator, @NonNull ViewStub advancedLayoutStub,
      @NonNull ImageButton attatchmentButton, @NonNull GridLayout attatchmentLayout,
      @NonNull AppCompatImageButton autopilotButton,
      @NonNull AppCompatImageButton autopilotButtonExpanded, @NonNull ImageButton cameraButton,
      @NonNull CATextView composeLetterCount, @NonNull ImageButton contactButton,
      @NonNull View dragBar, @NonNull View dragBar2, @NonNull ImageButton emoticonButton,
      @NonNull ConstraintLayout extraLayoutWrapper, @NonNull ImageButton galleryButton,
      @NonNull RecyclerView imageLayout, @NonNull ConstraintLayout linearLayout,
      @NonNull ImageButton locationButton, @NonNull ViewStub meiHintPillStub,
      @NonNull ViewStub meiMentionCardStub, @NonNull ViewStub meiModeHeaderStub,
      @NonNull AppCompatImageButton meiSend, @NonNull TextView meiSheetPrivateBar,
      @NonNull ComposeView messageContainer,
      @NonNull MAEmojiEditText messageEditText, @NonNull MAEmojiEditText messageEditTextFake,
      @NonNull CATextView messageType, @NonNull LinearLayout messageTypeContainer,
      @NonNull CATextView messageTypePreview, @NonNull ImageButton moreOptionsButton,
      @NonNull ImageButton notesButton, @NonNull HidingLinearLayout quickAttachmentToggle,
      @NonNull ImageView quickAudioFab, @NonNull ImageButton quickAudioToggle,
      @NonNull HidingLinearLayout quickOptionsLayout, @NonNull TextView recordTime,
      @NonNull MicrophoneRecorderView recorderView, @NonNull LinearLayout recordingContainer,
      @NonNull BallView rewriteDraft, @NonNull AppCompatImageButton sendButton,
      @NonNull TextView slideToCancel, @NonNull TextView smartComposeGhost,
      @NonNull ImageView smartComposeSwipeAcceptReveal,
      @NonNull ImageView smartComposeSwipeDismissReveal, @NonNull TextView smartComposeThinking,
      @NonNull ChipGroup smartReply, @NonNull ConstraintLayout smartReplyContainer,
      @NonNull SubscriptionView subView, @NonNull ConstraintLayout upperInputLayout,
      @NonNull ImageButton videoButton) {
    // Only stores references; no view is inspected, changed or validated here.
    this.rootView = rootView;
    this.advancedButton = advancedButton;
    this.advancedIndicator = advancedIndicator;
    this.advancedLayoutStub = advancedLayoutStub;
    this.attatchmentButton = attatchmentButton;
    this.attatchmentLayout = attatchmentLayout;
    this.autopilotButton = autopilotButton;
    this.autopilotButtonExpanded = autopilotButtonExpanded;
    this.cameraButton = cameraButton;
    this.composeLetterCount = composeLetterCount;
    this.contactButton = contactButton;
    this.dragBar = dragBar;
    this.dragBar2 = dragBar2;
    this.emoticonButton = emoticonButton;
    this.extraLayoutWrapper = extraLayoutWrapper;
    this.galleryButton = galleryButton;
    this.imageLayout = imageLayout;
    this.linearLayout = linearLayout;
    this.locationButton = locationButton;
    this.meiHintPillStub = meiHintPillStub;
    this.meiMentionCardStub = meiMentionCardStub;
    this.meiModeHeaderStub = meiModeHeaderStub;
    this.meiSend = meiSend;
    this.meiSheetPrivateBar = meiSheetPrivateBar;
    this.messageContainer = messageContainer;
    this.messageEditText = messageEditText;
    this.messageEditTextFake = messageEditTextFake;
    this.messageType = messageType;
    this.messageTypeContainer = messageTypeContainer;
    this.messageTypePreview = messageTypePreview;
    this.moreOptionsButton = moreOptionsButton;
    this.notesButton = notesButton;
    this.quickAttachmentToggle = quickAttachmentToggle;
    this.quickAudioFab = quickAudioFab;
    this.quickAudioToggle = quickAudioToggle;
    this.quickOptionsLayout = quickOptionsLayout;
    this.recordTime = recordTime;
    this.recorderView = recorderView;
    this.recordingContainer = recordingContainer;
    this.rewriteDraft = rewriteDraft;
    this.sendButton = sendButton;
    this.slideToCancel = slideToCancel;
    this.smartComposeGhost = smartComposeGhost;
    this.smartComposeSwipeAcceptReveal = smartComposeSwipeAcceptReveal;
    this.smartComposeSwipeDismissReveal = smartComposeSwipeDismissReveal;
    this.smartComposeThinking = smartComposeThinking;
    this.smartReply = smartReply;
    this.smartReplyContainer = smartReplyContainer;
    this.subView = subView;
    this.upperInputLayout = upperInputLayout;
    this.videoButton = videoButton;
  }

  /**
   * Returns the ComposeView that bind received, which is the top of the bound hierarchy and the
   * same object as messageContainer.
   */
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  /**
   * Expects rootView to be an already inflated instance of this layout with a ComposeView at its
   * root; nothing is inflated here. Each ID is resolved with ViewBindings.findChildViewById, which
   * searches the root's children and their descendants rather than matching the root itself. The
   * result is assigned to the declared type, so a view of another class under a matching ID fails
   * with ClassCastException.
   */
  @NonNull
  public static BottomComposerBinding bind(@NonNull View rootView) {
    // Always holds the ID most recently looked up, so after a break it names exactly the view that
    // was not found.
    int id;
    // Labelled block: any break skips the return and falls through to the throw below. Only a
    // complete run of successful lookups reaches the constructor call.
    missingId: {
      id = R.id.advanced_button;
      // Lookups run in this fixed order and stop at the first null, so when several views are
      // missing only the first in this order is reported. Example: if advanced_button is present
      // but advanced_indicator is absent, the second check breaks with id =
      // R.id.advanced_indicator, and the exception names that view.
      ImageButton advancedButton = ViewBindings.findChildViewById(rootView, id);
      if (advancedButton == null) {
        break missingId;
      }

      id = R.id.advanced_indicator;
      AppCompatImageView advancedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (advancedIndicator == null) {
        break missingId;
      }

      id = R.id.advanced_layout_stub;
      ViewStub advancedLayoutStub = ViewBindings.findChildViewById(rootView, id);
      if (advancedLayoutStub == null) {
        break missingId;
      }

      id = R.id.attatchmentButton;
      ImageButton attatchmentButton = ViewBindings.findChildViewById(rootView, id);
      if (attatchmentButton == null) {
        break missingId;
      }

      id = R.id.attatchmentLayout;
      GridLayout attatchmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (attatchmentLayout == null) {
        break missingId;
      }

      id = R.id.autopilot_button;
      AppCompatImageButton autopilotButton = ViewBindings.findChildViewById(rootView, id);
      if (autopilotButton == null) {
        break missingId;
      }

      id = R.id.autopilot_button_expanded;
      AppCompatImageButton autopilotButtonExpanded = ViewBindings.findChildViewById(rootView, id);
      if (autopilotButtonExpanded == null) {
        break missingId;
      }

      id = R.id.cameraButton;
      ImageButton cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.compose_letter_count;
      CATextView composeLetterCount = ViewBindings.findChildViewById(rootView, id);
      if (composeLetterCount == null) {
        break missingId;
      }

      id = R.id.contactButton;
      ImageButton contactButton = ViewBindings.findChildViewById(rootView, id);
      if (contactButton == null) {
        break missingId;
      }

      id = R.id.dragBar;
      View dragBar = ViewBindings.findChildViewById(rootView, id);
      if (dragBar == null) {
        break missingId;
      }

      id = R.id.dragBar2;
      View dragBar2 = ViewBindings.findChildViewById(rootView, id);
      if (dragBar2 == null) {
        break missingId;
      }

      id = R.id.emoticonButton;
      ImageButton emoticonButton = ViewBindings.findChildViewById(rootView, id);
      if (emoticonButton == null) {
        break missingId;
      }

      id = R.id.extra_layout_wrapper;
      ConstraintLayout extraLayoutWrapper = ViewBindings.findChildViewById(rootView, id);
      if (extraLayoutWrapper == null) {
        break missingId;
      }

      id = R.id.galleryButton;
      ImageButton galleryButton = ViewBindings.findChildViewById(rootView, id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.imageLayout;
      RecyclerView imageLayout = ViewBindings.findChildViewById(rootView, id);
      if (imageLayout == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      ConstraintLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.locationButton;
      ImageButton locationButton = ViewBindings.findChildViewById(rootView, id);
      if (locationButton == null) {
        break missingId;
      }

      id = R.id.mei_hint_pill_stub;
      ViewStub meiHintPillStub = ViewBindings.findChildViewById(rootView, id);
      if (meiHintPillStub == null) {
        break missingId;
      }

      id = R.id.mei_mention_card_stub;
      ViewStub meiMentionCardStub = ViewBindings.findChildViewById(rootView, id);
      if (meiMentionCardStub == null) {
        break missingId;
      }

      id = R.id.mei_mode_header_stub;
      ViewStub meiModeHeaderStub = ViewBindings.findChildViewById(rootView, id);
      if (meiModeHeaderStub == null) {
        break missingId;
      }

      id = R.id.mei_send;
      AppCompatImageButton meiSend = ViewBindings.findChildViewById(rootView, id);
      if (meiSend == null) {
        break missingId;
      }

      id = R.id.mei_sheet_private_bar;
      TextView meiSheetPrivateBar = ViewBindings.findChildViewById(rootView, id);
      if (meiSheetPrivateBar == null) {
        break missingId;
      }

      // The root is cast here rather than found by ID. If rootView is not a ComposeView this
      // throws ClassCastException before the remaining lookups run, not the NullPointerException
      // used for missing views. The result later fills messageContainer.
      ComposeView composeRoot = (ComposeView) rootView;

      // Lookups resume after the root cast. The order of these checks, not the order of the
      // fields, decides which missing view gets reported.
      id = R.id.messageEditText;
      MAEmojiEditText messageEditText = ViewBindings.findChildViewById(rootView, id);
      if (messageEditText == null) {
        break missingId;
      }

      id = R.id.messageEditTextFake;
      MAEmojiEditText messageEditTextFake = ViewBindings.findChildViewById(rootView, id);
      if (messageEditTextFake == null) {
        break missingId;
      }

      id = R.id.message_type;
      CATextView messageType = ViewBindings.findChildViewById(rootView, id);
      if (messageType == null) {
        break missingId;
      }

      id = R.id.message_type_container;
      LinearLayout messageTypeContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageTypeContainer == null) {
        break missingId;
      }

      id = R.id.message_type_preview;
      CATextView messageTypePreview = ViewBindings.findChildViewById(rootView, id);
      if (messageTypePreview == null) {
        break missingId;
      }

      id = R.id.more_options_button;
      ImageButton moreOptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (moreOptionsButton == null) {
        break missingId;
      }

      id = R.id.notes_button;
      ImageButton notesButton = ViewBindings.findChildViewById(rootView, id);
      if (notesButton == null) {
        break missingId;
      }

      id = R.id.quick_attachment_toggle;
      HidingLinearLayout quickAttachmentToggle = ViewBindings.findChildViewById(rootView, id);
      if (quickAttachmentToggle == null) {
        break missingId;
      }

      id = R.id.quick_audio_fab;
      ImageView quickAudioFab = ViewBindings.findChildViewById(rootView, id);
      if (quickAudioFab == null) {
        break missingId;
      }

      id = R.id.quick_audio_toggle;
      ImageButton quickAudioToggle = ViewBindings.findChildViewById(rootView, id);
      if (quickAudioToggle == null) {
        break missingId;
      }

      id = R.id.quick_options_layout;
      HidingLinearLayout quickOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (quickOptionsLayout == null) {
        break missingId;
      }

      id = R.id.record_time;
      TextView recordTime = ViewBindings.findChildViewById(rootView, id);
      if (recordTime == null) {
        break missingId;
      }

      id = R.id.recorder_view;
      MicrophoneRecorderView recorderView = ViewBindings.findChildViewById(rootView, id);
      if (recorderView == null) {
        break missingId;
      }

      id = R.id.recording_container;
      LinearLayout recordingContainer = ViewBindings.findChildViewById(rootView, id);
      if (recordingContainer == null) {
        break missingId;
      }

      id = R.id.rewrite_draft;
      BallView rewriteDraft = ViewBindings.findChildViewById(rootView, id);
      if (rewriteDraft == null) {
        break missingId;
      }

      id = R.id.sendButton;
      AppCompatImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.slide_to_cancel;
      TextView slideToCancel = ViewBindings.findChildViewById(rootView, id);
      if (slideToCancel == null) {
        break missingId;
      }

      id = R.id.smart_compose_ghost;
      TextView smartComposeGhost = ViewBindings.findChildViewById(rootView, id);
      if (smartComposeGhost == null) {
        break missingId;
      }

      id = R.id.smart_compose_swipe_accept_reveal;
      ImageView smartComposeSwipeAcceptReveal = ViewBindings.findChildViewById(rootView, id);
      if (smartComposeSwipeAcceptReveal == null) {
        break missingId;
      }

      id = R.id.smart_compose_swipe_dismiss_reveal;
      ImageView smartComposeSwipeDismissReveal = ViewBindings.findChildViewById(rootView, id);
      if (smartComposeSwipeDismissReveal == null) {
        break missingId;
      }

      id = R.id.smart_compose_thinking;
      TextView smartComposeThinking = ViewBindings.findChildViewById(rootView, id);
      if (smartComposeThinking == null) {
        break missingId;
      }

      id = R.id.smart_reply;
      ChipGroup smartReply = ViewBindings.findChildViewById(rootView, id);
      if (smartReply == null) {
        break missingId;
      }

      id = R.id.smart_reply_container;
      ConstraintLayout smartReplyContainer = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyContainer == null) {
        break missingId;
      }

      id = R.id.sub_view;
      SubscriptionView subView = ViewBindings.findChildViewById(rootView, id);
      if (subView == null) {
        break missingId;
      }

      id = R.id.upperInputLayout;
      ConstraintLayout upperInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (upperInputLayout == null) {
        break missingId;
      }

      // Last check: id was updated just before this lookup, so a miss here still reports
      // R.id.videoButton rather than the previous ID.
      id = R.id.videoButton;
      ImageButton videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. rootView is cast again for the private
      // root field, giving the same object as composeRoot, and the argument order must match the
      // constructor's parameter order.
      return new BottomComposerBinding((ComposeView) rootView, advancedButton, advancedIndicator,
          advancedLayoutStub, attatchmentButton, attatchmentLayout, autopilotButton,
          autopilotButtonExpanded, cameraButton, composeLetterCount, contactButton, dragBar,
          dragBar2, emoticonButton, extraLayoutWrapper, galleryButton, imageLayout, linearLayout,
          locationButton, meiHintPillStub, meiMentionCardStub, meiModeHeaderStub, meiSend,
          meiSheetPrivateBar, composeRoot, messageEditText, messageEditTextFake, messageType,
          messageTypeContainer, messageTypePreview, moreOptionsButton, notesButton,
          quickAttachmentToggle, quickAudioFab, quickAudioToggle, quickOptionsLayout, recordTime,
          recorderView, recordingContainer, rewriteDraft, sendButton, slideToCancel,
          smartComposeGhost, smartComposeSwipeAcceptReveal, smartComposeSwipeDismissReveal,
          smartComposeThinking, smartReply, smartReplyContainer, subView, upperInputLayout,
          videoButton);
    }
    // getResourceName turns the integer ID into its full package:type/entry name, so the message
    // shows the view's resource name rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind never receive a partly filled
    // binding: they either get every reference or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
