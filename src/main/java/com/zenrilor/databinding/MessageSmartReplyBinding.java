/*
 * Binds the views of the message_smart_reply layout, whose root is a ConstraintLayout. The layout
 * holds close and icon images, a dots container, label, regenerate and use text views, and an
 * emoji text view. inflate builds the layout and passes its root to bind, which casts the root
 * first and then looks up the seven children by id in order. If a child is missing, bind throws an
 * exception naming the first missing id. getRoot reads the private rootView_ field, while the
 * public rootView field holds the same object.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

public final class MessageSmartReplyBinding {
  /**
   * Backs getRoot; the trailing underscore keeps it apart from the public rootView field, which
   * stores the same view.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView smartReplyClose;

  @NonNull
  public final LinearLayout smartReplyDots;

  @NonNull
  public final ImageView smartReplyIcon;

  @NonNull
  public final AppCompatTextView smartReplyLabel;

  @NonNull
  public final AppCompatTextView smartReplyRegenerate;

  @NonNull
  public final MAEmojiTextView smartReplyText;

  @NonNull
  public final AppCompatTextView smartReplyUse;

  /**
   * bind passes the same ConstraintLayout for both rootView_ and rootView, so the two are
   * identical in every instance it creates.
   */
  private MessageSmartReplyBinding(@NonNull ConstraintLayout rootView_,
      @NonNull ConstraintLayout rootView,
      @NonNull ImageView smartReplyClose, @NonNull LinearLayout smartReplyDots,
      @NonNull ImageView smartReplyIcon, @NonNull AppCompatTextView smartReplyLabel,
      @NonNull AppCompatTextView smartReplyRegenerate, @NonNull MAEmojiTextView smartReplyText,
      @NonNull AppCompatTextView smartReplyUse) {
    this.rootView_ = rootView_;
    this.rootView = rootView;
    this.smartReplyClose = smartReplyClose;
    this.smartReplyDots = smartReplyDots;
    this.smartReplyIcon = smartReplyIcon;
    this.smartReplyLabel = smartReplyLabel;
    this.smartReplyRegenerate = smartReplyRegenerate;
    this.smartReplyText = smartReplyText;
    this.smartReplyUse = smartReplyUse;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static MessageSmartReplyBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout root that bind casts; with
    // attach true inflate would return the parent. The view is added to parent manually when
    // requested.
    View root = inflater.inflate(R.layout.message_smart_reply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageSmartReplyBinding bind(@NonNull View rootView) {
    // The layout's root view is also exposed as the public rootView field.
    ConstraintLayout rootView_ = (ConstraintLayout) rootView;
    // Because the root cast above runs before any lookup, a root of the wrong type throws
    // ClassCastException before a missing child can be reported. id then tracks each lookup for
    // the error path.
    int id;
    missingId: {
      id = R.id.smart_reply_close;
      // Inside this static method rootView means the View parameter, not the field of that name,
      // so lookups search the children of the view passed in.
      ImageView smartReplyClose = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyClose == null) {
        break missingId;
      }

      id = R.id.smart_reply_dots;
      LinearLayout smartReplyDots = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyDots == null) {
        break missingId;
      }

      id = R.id.smart_reply_icon;
      ImageView smartReplyIcon = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyIcon == null) {
        break missingId;
      }

      id = R.id.smart_reply_label;
      AppCompatTextView smartReplyLabel = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyLabel == null) {
        break missingId;
      }

      id = R.id.smart_reply_regenerate;
      AppCompatTextView smartReplyRegenerate = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyRegenerate == null) {
        break missingId;
      }

      id = R.id.smart_reply_text;
      MAEmojiTextView smartReplyText = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyText == null) {
        break missingId;
      }

      id = R.id.smart_reply_use;
      AppCompatTextView smartReplyUse = ViewBindings.findChildViewById(rootView, id);
      if (smartReplyUse == null) {
        break missingId;
      }

      // The same cast root is given for both root arguments; this is reached only when all seven
      // children were found.
      return new MessageSmartReplyBinding(rootView_, rootView_, smartReplyClose,
          smartReplyDots, smartReplyIcon, smartReplyLabel, smartReplyRegenerate, smartReplyText,
          smartReplyUse);
    }
    // Turns the id left from the failed lookup into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
