/*
 * Looks up each view that WelcomeAdvFragment uses, by its layout id under a root view, and assigns
 * it to the matching field on the fragment; unbind later sets those fields back to null. All
 * lookups happen in the constructor, so every field is set when it returns. The fragment's
 * onCreateView reaches this constructor through ButterKnife.bind(this, view). Each binding can be
 * unbound once, and the fragment's fields are only usable between binding and unbinding.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;
import com.zenrilor.messaging.ui.views.MicrophoneRecorderView;

public class WelcomeAdvFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; unbind sets it to null, and that null is how a second unbind is
   * detected.
   */
  private WelcomeAdvFragment target;

  /**
   * Must run on the UI thread. The source must be the inflated fragment_welcome_adv root, which
   * must contain every id below; a missing id or a view of the wrong class stops binding with an
   * IllegalStateException that quotes the field description string.
   */
  @UiThread
  public WelcomeAdvFragment_ViewBinding(WelcomeAdvFragment target, View source) {
    this.target = target;

    // Each findRequiredViewAsType call both finds the view and casts it to the given class, so the
    // field types on the fragment must match the classes passed here.
    target.emoticonButton = Utils.findRequiredViewAsType(source, R.id.emoticonButton, "field 'emoticonButton'", ImageButton.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'sendButton'", ImageButton.class);
    target.messageEditText = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'messageEditText'", MAEmojiEditText.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.linearLayout, "field 'linearLayout'", ConstraintLayout.class);
    target.attatchmentButton = Utils.findRequiredViewAsType(source, R.id.attatchmentButton, "field 'attatchmentButton'", ImageButton.class);
    target.attatchmentLayout = Utils.findRequiredViewAsType(source, R.id.attatchmentLayout, "field 'attatchmentLayout'", GridLayout.class);
    target.cameraButton = Utils.findRequiredViewAsType(source, R.id.cameraButton, "field 'cameraButton'", ImageButton.class);
    target.videoButton = Utils.findRequiredViewAsType(source, R.id.videoButton, "field 'videoButton'", ImageButton.class);
    target.galleryButton = Utils.findRequiredViewAsType(source, R.id.galleryButton, "field 'galleryButton'", ImageButton.class);
    target.contactButton = Utils.findRequiredViewAsType(source, R.id.contactButton, "field 'contactButton'", ImageButton.class);
    // The imageLayout id goes to the RecyclerView field attachmentLayout, which is a different
    // field from the GridLayout attatchmentLayout bound a few lines above.
    target.attachmentLayout = Utils.findRequiredViewAsType(source, R.id.imageLayout, "field 'attachmentLayout'", RecyclerView.class);
    target.mLetterCount = Utils.findRequiredViewAsType(source, R.id.compose_letter_count, "field 'mLetterCount'", CATextView.class);
    target.mMessageType = Utils.findRequiredViewAsType(source, R.id.message_type, "field 'mMessageType'", CATextView.class);
    target.microphoneRecorderView = Utils.findRequiredViewAsType(source, R.id.recorder_view, "field 'microphoneRecorderView'", MicrophoneRecorderView.class);
    // This uses findRequiredView without a class, so the view is kept as a plain View and no cast
    // is checked.
    target.recordingContainer = Utils.findRequiredView(source, R.id.recording_container, "field 'recordingContainer'");
    target.quickAudioToggle = Utils.findRequiredViewAsType(source, R.id.quick_audio_toggle, "field 'quickAudioToggle'", ImageButton.class);
    // The fragment hides this layout and later reveals it with a circular animation, so it must be
    // present here and be a ConstraintLayout.
    target.advancedLayout = Utils.findRequiredViewAsType(source, R.id.advancedLayout, "field 'advancedLayout'", ConstraintLayout.class);
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.advDate, "field 'dateTextView'", MAEditText.class);
    target.timeTextView = Utils.findRequiredViewAsType(source, R.id.advTime, "field 'timeTextView'", MAEditText.class);
    target.dateInputLayout = Utils.findRequiredViewAsType(source, R.id.dateLayout, "field 'dateInputLayout'", TextInputLayout.class);
    target.timeInputLayout = Utils.findRequiredViewAsType(source, R.id.timeLayout, "field 'timeInputLayout'", TextInputLayout.class);
    target.advTextView = Utils.findRequiredViewAsType(source, R.id.advText, "field 'advTextView'", CATextView.class);
    target.relativeTimeLabel = Utils.findRequiredViewAsType(source, R.id.relativeTime, "field 'relativeTimeLabel'", CATextView.class);
    target.advSpinner = Utils.findRequiredViewAsType(source, R.id.relative_time_spinner, "field 'advSpinner'", AppCompatSpinner.class);
    target.closeAdvancedButton = Utils.findRequiredViewAsType(source, R.id.closeButton, "field 'closeAdvancedButton'", AppCompatImageButton.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.messageTypeRadioGroup, "field 'radioGroup'", RadioGroup.class);
    // These buttons are found by their layout ids; the fragment later changes their ids with
    // setId, which happens only after these lookups have run.
    target.scheduledRadioButton = Utils.findRequiredViewAsType(source, R.id.scheduledRadioButton, "field 'scheduledRadioButton'", AppCompatRadioButton.class);
    target.expiringRadioButton = Utils.findRequiredViewAsType(source, R.id.expiringRadioButton, "field 'expiringRadioButton'", AppCompatRadioButton.class);
    target.disappearingRadioButton = Utils.findRequiredViewAsType(source, R.id.disappearingRadioButton, "field 'disappearingRadioButton'", AppCompatRadioButton.class);
    // Both SIM buttons must exist in the layout even though the fragment hides them straight after
    // binding.
    target.sim1 = Utils.findRequiredViewAsType(source, R.id.sim1_button, "field 'sim1'", Button.class);
    target.sim2 = Utils.findRequiredViewAsType(source, R.id.sim2_button, "field 'sim2'", Button.class);
  }

  /**
   * Reverses the constructor by setting each field it assigned to null, in the same order, so the
   * fragment no longer holds these views.
   */
  @Override
  @CallSuper
  public void unbind() {
    WelcomeAdvFragment target = this.target;
    // A second call finds target already null and throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields are nulled, so any later unbind call fails at the
    // check above.
    this.target = null;

    // From here on the fragment's view fields are null, so any fragment code that reads them has
    // to run before unbind.
    target.emoticonButton = null;
    target.sendButton = null;
    target.messageEditText = null;
    target.linearLayout = null;
    target.attatchmentButton = null;
    target.attatchmentLayout = null;
    target.cameraButton = null;
    target.videoButton = null;
    target.galleryButton = null;
    target.contactButton = null;
    target.attachmentLayout = null;
    target.mLetterCount = null;
    target.mMessageType = null;
    target.microphoneRecorderView = null;
    target.recordingContainer = null;
    target.quickAudioToggle = null;
    target.advancedLayout = null;
    target.dateTextView = null;
    target.timeTextView = null;
    target.dateInputLayout = null;
    target.timeInputLayout = null;
    target.advTextView = null;
    target.relativeTimeLabel = null;
    target.advSpinner = null;
    target.closeAdvancedButton = null;
    target.radioGroup = null;
    target.scheduledRadioButton = null;
    target.expiringRadioButton = null;
    target.disappearingRadioButton = null;
    target.sim1 = null;
    target.sim2 = null;
  }
}
