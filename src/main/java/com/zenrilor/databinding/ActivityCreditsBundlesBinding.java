/*
 * Binds the views of the credits bundles layout, whose root is a ConstraintLayout containing an
 * included toolbar. inflate() builds the layout and hands its root to bind(). bind() finds each
 * required child by id, wraps the toolbar view in its own ViewMainToolbarBinding, and throws
 * naming the first view it cannot find.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;

/**
 * @noinspection ALL
 */
public final class ActivityCreditsBundlesBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout bundlesLayout;

    /**
     * A binding, not a view: bind() finds the included toolbar's root and binds it through
     * ViewMainToolbarBinding.
     */
    @NonNull
    public final ViewMainToolbarBinding containerToolbar;

    @NonNull
    public final ProgressBar loading;

    /**
     * The same object as rootView, exposed publicly.
     */
    @NonNull
    public final ConstraintLayout root;

    private ActivityCreditsBundlesBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout bundlesLayout, @NonNull ViewMainToolbarBinding containerToolbar,
            @NonNull ProgressBar loading, @NonNull ConstraintLayout root) {
        this.rootView = rootView;
        this.bundlesLayout = bundlesLayout;
        this.containerToolbar = containerToolbar;
        this.loading = loading;
        this.root = root;
    }

    @NonNull
    public static ActivityCreditsBundlesBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and does not attach; the caller adds the root wherever it is
        // needed.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCreditsBundlesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false and then adds the root by hand, so bind()
        // receives the layout's root rather than the parent; attachToParent true requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_credits_bundles, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCreditsBundlesBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.bundles_layout;
            LinearLayout bundlesLayout = ViewBindings.findChildViewById(rootView, id);
            if (bundlesLayout == null) {
                break missingId;
            }

            id = R.id.container_toolbar;
            View containerToolbar = ViewBindings.findChildViewById(rootView, id);
            if (containerToolbar == null) {
                break missingId;
            }
            // The toolbar's own children are looked up by ViewMainToolbarBinding.bind before the
            // loading view here is checked.
            ViewMainToolbarBinding binding_containerToolbar = ViewMainToolbarBinding.bind(containerToolbar);

            id = R.id.loading;
            ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            // No lookup is needed: the root doubles as the public root field and is cast the same
            // way as rootView in the return.
            ConstraintLayout root = (ConstraintLayout) rootView;

            return new ActivityCreditsBundlesBinding((ConstraintLayout) rootView, bundlesLayout,
                    binding_containerToolbar, loading, root);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
