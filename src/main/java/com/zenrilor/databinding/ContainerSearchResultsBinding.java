/*
 * Binds the search results bar layout, rooted at a ConstraintLayout, to typed references for its
 * close control, forward and previous images and summary text. bind() looks each child up by ID
 * and stops at the first missing one, throwing a NullPointerException that names it. Otherwise the
 * private constructor stores every reference in a final field.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public final class ContainerSearchResultsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView closeSearch;

  @NonNull
  public final ConstraintLayout containerSearchResults;

  @NonNull
  public final ImageView goForwardImage;

  @NonNull
  public final ImageView goPreviousImage;

  @NonNull
  public final CATextView searchResultsSummary;

  private ContainerSearchResultsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView closeSearch, @NonNull ConstraintLayout containerSearchResults,
      @NonNull ImageView goForwardImage, @NonNull ImageView goPreviousImage,
      @NonNull CATextView searchResultsSummary) {
    this.rootView = rootView;
    this.closeSearch = closeSearch;
    this.containerSearchResults = containerSearchResults;
    this.goForwardImage = goForwardImage;
    this.goPreviousImage = goPreviousImage;
    this.searchResultsSummary = searchResultsSummary;
  }

  @NonNull
  public static ContainerSearchResultsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.close_search;
      AppCompatImageView closeSearch = ViewBindings.findChildViewById(rootView, id);
      if (closeSearch == null) {
        break missingId;
      }

      // The root itself fills containerSearchResults instead of being searched for by ID, so that
      // field and the private rootView field refer to the same view. A root that is not a
      // ConstraintLayout fails here with ClassCastException.
      ConstraintLayout containerSearchResults = (ConstraintLayout) rootView;

      id = R.id.go_forward_image;
      ImageView goForwardImage = ViewBindings.findChildViewById(rootView, id);
      if (goForwardImage == null) {
        break missingId;
      }

      id = R.id.go_previous_image;
      ImageView goPreviousImage = ViewBindings.findChildViewById(rootView, id);
      if (goPreviousImage == null) {
        break missingId;
      }

      id = R.id.search_results_summary;
      CATextView searchResultsSummary = ViewBindings.findChildViewById(rootView, id);
      if (searchResultsSummary == null) {
        break missingId;
      }

      return new ContainerSearchResultsBinding((ConstraintLayout) rootView, closeSearch,
          containerSearchResults, goForwardImage, goPreviousImage, searchResultsSummary);
    }
    // Reached only through a break, with id still holding the ID whose lookup returned null, for
    // example R.id.go_previous_image when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
