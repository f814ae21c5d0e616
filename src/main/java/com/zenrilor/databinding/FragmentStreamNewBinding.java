/*
 * Holds typed references to the views of a screen layout whose root is a ConstraintLayout, so
 * callers use fields instead of repeated id lookups. Instances come only from the static bind
 * method, which takes a root view that was inflated elsewhere. bind looks up each required child
 * by id in a fixed order and stops at the first one it cannot find. If one is missing it throws an
 * exception naming that id; otherwise it hands every view to the private constructor. Every public
 * field is final and non-null once bind returns, and root is the same object as the private
 * rootView.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;
import com.zenrilor.R;
import com.zenrilor.messaging.crushh.views.ChipTagsView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MessageListRecyclerView;
import com.zenrilor.personality.SciProgress;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.robertlevonyan.views.chip.Chip;

/**
 * Immutable holder whose public fields can be read directly after bind succeeds, with no further
 * null checks needed.
 */
public final class FragmentStreamNewBinding {
  /**
   * Root that was passed to bind, stored after being cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout adContainer;

  @NonNull
  public final Chip addTag;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final CircularRevealCardView cardView;

  @NonNull
  public final ChipTagsView chipLayout;

  @NonNull
  public final CATextView emptyStateAction;

  @NonNull
  public final AppCompatImageView emptyStateIcon;

  @NonNull
  public final CATextView emptyStateText;

  @NonNull
  public final CATextView enableButton;

  @NonNull
  public final AppCompatRadioButton enableRadioButton;

  @NonNull
  public final ImageButton fab;

  @NonNull
  public final CATextView hideButton;

  @NonNull
  public final AppCompatRadioButton hideRadioButton;

  @NonNull
  public final View line;

  @NonNull
  public final MessageListRecyclerView messageList;

  @NonNull
  public final CATextView previewBody;

  @NonNull
  public final CATextView previewBody2;

  @NonNull
  public final ConstraintLayout previewRoot;

  @NonNull
  public final ScrollView previewRootParent;

  @NonNull
  public final SciProgress progressOptimization;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final LinearLayout richCardContainer;

  @NonNull
  public final LinearLayout richCardContainer2;

  /**
   * Not found by id: bind assigns it from the cast root, so it refers to the same ConstraintLayout
   * as rootView rather than to a separate child view.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final CATextView streamContentPreview;

  @NonNull
  public final SwipyRefreshLayout swipeToRefresh;

  @NonNull
  public final LinearLayout tagHeader;

  @NonNull
  public final ImageButton tagsHelp;

  @NonNull
  public final CATextView titleStreamPreview;

  /**
   * Private so that only bind can create instances, which ensures every view was found before the
   * object exists; the constructor only stores references and checks nothing itself.
   */
  private FragmentStreamNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout adContainer, @NonNull Chip addTag,
      @NonNull ConstraintLayout bottomBar, @NonNull CircularRevealCardView cardView,
      @NonNull ChipTagsView chipLayout, @NonNull CATextView emptyStateAction,
      @NonNull AppCompatImageView emptyStateIcon, @NonNull CATextView emptyStateText,
      @NonNull CATextView enableButton, @NonNull AppCompatRadioButton enableRadioButton,
      @NonNull ImageButton fab, @NonNull CATextView hideButton,
      @NonNull AppCompatRadioButton hideRadioButton, @NonNull View line,
      @NonNull MessageListRecyclerView messageList, @NonNull CATextView previewBody,
      @NonNull CATextView previewBody2, @NonNull ConstraintLayout previewRoot,
      @NonNull ScrollView previewRootParent, @NonNull SciProgress progressOptimization,
      @NonNull RadioGroup radioGroup, @NonNull LinearLayout richCardContainer,
      @NonNull LinearLayout richCardContainer2, @NonNull ConstraintLayout root,
      @NonNull CATextView streamContentPreview, @NonNull SwipyRefreshLayout swipeToRefresh,
      @NonNull LinearLayout tagHeader, @NonNull ImageButton tagsHelp,
      @NonNull CATextView titleStreamPreview) {
    // Assignments only copy references, so each field points at the live view inside the inflated
    // hierarchy, and changes made through a field show on screen.
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.addTag = addTag;
    this.bottomBar = bottomBar;
    this.cardView = cardView;
    this.chipLayout = chipLayout;
    this.emptyStateAction = emptyStateAction;
    this.emptyStateIcon = emptyStateIcon;
    this.emptyStateText = emptyStateText;
    this.enableButton = enableButton;
    this.enableRadioButton = enableRadioButton;
    this.fab = fab;
    this.hideButton = hideButton;
    this.hideRadioButton = hideRadioButton;
    this.line = line;
    this.messageList = messageList;
    this.previewBody = previewBody;
    this.previewBody2 = previewBody2;
    this.previewRoot = previewRoot;
    this.previewRootParent = previewRootParent;
    this.progressOptimization = progressOptimization;
    this.radioGroup = radioGroup;
    this.richCardContainer = richCardContainer;
    this.richCardContainer2 = richCardContainer2;
    this.root = root;
    this.streamContentPreview = streamContentPreview;
    this.swipeToRefresh = swipeToRefresh;
    this.tagHeader = tagHeader;
    this.tagsHelp = tagsHelp;
    this.titleStreamPreview = titleStreamPreview;
  }

  /**
   * Builds the binding by id lookups, in field order, under the given root. Example: if the layout
   * lacks the chip_layout child, the lookups for ad_container, add_tag, bottom_bar and card_view
   * succeed. id is then left at R.id.chip_layout, the break skips to the throw, and the message
   * names that resource.
   */
  @NonNull
  public static FragmentStreamNewBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after any break it still holds the id of the
    // lookup that failed, which the error path reads.
    int id;
    // Labeled block: break missingId jumps past the return to the error path, and falling through
    // to the return is the only way to succeed.
    missingId: {
      id = R.id.ad_container;
      // findChildViewById searches the children of rootView and returns null when none has this
      // id. Its generic result is cast to the declared type, so a view of another class under this
      // id fails with ClassCastException instead of taking the null path.
      RelativeLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.add_tag;
      Chip addTag = ViewBindings.findChildViewById(rootView, id);
      if (addTag == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.card_view;
      CircularRevealCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.chip_layout;
      ChipTagsView chipLayout = ViewBindings.findChildViewById(rootView, id);
      if (chipLayout == null) {
        break missingId;
      }

      id = R.id.empty_state_action;
      CATextView emptyStateAction = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateAction == null) {
        break missingId;
      }

      id = R.id.empty_state_icon;
      AppCompatImageView emptyStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateIcon == null) {
        break missingId;
      }

      id = R.id.empty_state_text;
      CATextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateText == null) {
        break missingId;
      }

      id = R.id.enable_button;
      CATextView enableButton = ViewBindings.findChildViewById(rootView, id);
      if (enableButton == null) {
        break missingId;
      }

      id = R.id.enable_radio_button;
      AppCompatRadioButton enableRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (enableRadioButton == null) {
        break missingId;
      }

      id = R.id.fab;
      ImageButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.hide_button;
      CATextView hideButton = ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.hide_radio_button;
      AppCompatRadioButton hideRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (hideRadioButton == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.message_list;
      MessageListRecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.preview_body;
      CATextView previewBody = ViewBindings.findChildViewById(rootView, id);
      if (previewBody == null) {
        break missingId;
      }

      id = R.id.preview_body_2;
      CATextView previewBody2 = ViewBindings.findChildViewById(rootView, id);
      if (previewBody2 == null) {
        break missingId;
      }

      id = R.id.preview_root;
      ConstraintLayout previewRoot = ViewBindings.findChildViewById(rootView, id);
      if (previewRoot == null) {
        break missingId;
      }

      id = R.id.preview_root_parent;
      ScrollView previewRootParent = ViewBindings.findChildViewById(rootView, id);
      if (previewRootParent == null) {
        break missingId;
      }

      id = R.id.progress_optimization;
      SciProgress progressOptimization = ViewBindings.findChildViewById(rootView, id);
      if (progressOptimization == null) {
        break missingId;
      }

      id = R.id.radio_group;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.rich_card_container;
      LinearLayout richCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (richCardContainer == null) {
        break missingId;
      }

      id = R.id.rich_card_container_2;
      LinearLayout richCardContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (richCardContainer2 == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so id is not updated here. If rootView is not a
      // ConstraintLayout this throws ClassCastException, even though the remaining lookups have
      // not run yet.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.stream_content_preview;
      CATextView streamContentPreview = ViewBindings.findChildViewById(rootView, id);
      if (streamContentPreview == null) {
        break missingId;
      }

      id = R.id.swipe_to_refresh;
      SwipyRefreshLayout swipeToRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeToRefresh == null) {
        break missingId;
      }

      id = R.id.tag_header;
      LinearLayout tagHeader = ViewBindings.findChildViewById(rootView, id);
      if (tagHeader == null) {
        break missingId;
      }

      id = R.id.tags_help;
      ImageButton tagsHelp = ViewBindings.findChildViewById(rootView, id);
      if (tagsHelp == null) {
        break missingId;
      }

      id = R.id.title_stream_preview;
      CATextView titleStreamPreview = ViewBindings.findChildViewById(rootView, id);
      if (titleStreamPreview == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The root cast is repeated for the first
      // argument, so the rootView and root fields end up as the same object.
      return new FragmentStreamNewBinding((ConstraintLayout) rootView, adContainer, addTag,
          bottomBar, cardView, chipLayout, emptyStateAction, emptyStateIcon, emptyStateText,
          enableButton, enableRadioButton, fab, hideButton, hideRadioButton, line, messageList,
          previewBody, previewBody2, previewRoot, previewRootParent, progressOptimization, radioGroup,
          richCardContainer, richCardContainer2, root, streamContentPreview, swipeToRefresh,
          tagHeader, tagsHelp, titleStreamPreview);
    }
    // getResourceName turns the numeric id into its readable package:type/name form; this runs
    // only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout lacking a required view ends here, so callers get either a complete binding or this
    // exception, never a partly filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
