/*
 * Binds a ConstraintLayout-rooted activity layout that holds an included toolbar, a content frame,
 * a SciProgress bar inside its own layout, a text view and a ViewStub. inflate() creates the view
 * tree and delegates to bind(). bind() checks the six required children in declaration order and
 * reports the first absent one by resource name. The toolbar is wrapped in a
 * ViewMainToolbarBinding so its children are reachable through containerToolbar.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.personality.SciProgress;

/**
 * @noinspection ALL
 */
public final class ActivityFragmentBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Bound from the included layout's root view, so toolbar children are reached through this
     * nested binding.
     */
    @NonNull
    public final ViewMainToolbarBinding containerToolbar;

    @NonNull
    public final FrameLayout contentFrame;

    @NonNull
    public final SciProgress progressBar;

    @NonNull
    public final ConstraintLayout progressBarLayout;

    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final CATextView sciText;

    /**
     * Holds the stub itself; once inflated, a ViewStub replaces itself in the hierarchy, so this
     * reference then no longer points at a view in the layout.
     */
    @NonNull
    public final ViewStub simpleShowcaseViewStub;

    private ActivityFragmentBinding(@NonNull ConstraintLayout rootView,
            @NonNull ViewMainToolbarBinding containerToolbar, @NonNull FrameLayout contentFrame,
            @NonNull SciProgress progressBar, @NonNull ConstraintLayout progressBarLayout,
            @NonNull ConstraintLayout root, @NonNull CATextView sciText,
            @NonNull ViewStub simpleShowcaseViewStub) {
        this.rootView = rootView;
        this.containerToolbar = containerToolbar;
        this.contentFrame = contentFrame;
        this.progressBar = progressBar;
        this.progressBarLayout = progressBarLayout;
        this.root = root;
        this.sciText = sciText;
        this.simpleShowcaseViewStub = simpleShowcaseViewStub;
    }

    @NonNull
    public static ActivityFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates the layout with no parent and leaves it unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attach is always false here; when attachToParent is true the root is added to parent
        // afterwards, so parent must be non-null in that case.
        View root = inflater.inflate(R.layout.activity_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFragmentBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.container_toolbar;
            View containerToolbar = ViewBindings.findChildViewById(rootView, id);
            if (containerToolbar == null) {
                break missingId;
            }
            // Binds the toolbar right after its view is found, before the remaining children are
            // checked.
            ViewMainToolbarBinding binding_containerToolbar = ViewMainToolbarBinding.bind(containerToolbar);

            id = R.id.content_frame;
            FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
            if (contentFrame == null) {
                break missingId;
            }

            id = R.id.progressBar;
            SciProgress progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.progressBarLayout;
            ConstraintLayout progressBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (progressBarLayout == null) {
                break missingId;
            }

            // The root needs no lookup; it is cast here and later passed twice, as rootView and as
            // root.
            ConstraintLayout root = (ConstraintLayout) rootView;

            id = R.id.sciText;
            CATextView sciText = ViewBindings.findChildViewById(rootView, id);
            if (sciText == null) {
                break missingId;
            }

            id = R.id.simple_showcase_view_stub;
            // Last required view; a layout lacking both this and sciText reports sciText, because
            // the lookups stop at the first absence.
            ViewStub simpleShowcaseViewStub = ViewBindings.findChildViewById(rootView, id);
            if (simpleShowcaseViewStub == null) {
                break missingId;
            }

            return new ActivityFragmentBinding((ConstraintLayout) rootView, binding_containerToolbar,
                    contentFrame, progressBar, progressBarLayout, root, sciText,
                    simpleShowcaseViewStub);
        }
        // id holds whichever lookup failed, e.g. content_frame if the toolbar was found but the
        // frame was not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
