/*
 * Connects CreateGroupMembersFragment's view fields to the views in its inflated layout and later
 * clears them again. The constructor looks each field up by its layout id and stores it on the
 * fragment. unbind then sets those same fields back to null so the fragment holds no views after
 * its layout is gone.
 */
package com.zenrilor.messaging.ui.group;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AutoCompleteContactView;
import com.zenrilor.messaging.ui.views.CATextView;

public class CreateGroupMembersFragment_ViewBinding implements Unbinder {
    private CreateGroupMembersFragment target;

    /**
     * Each lookup is required: if an id is missing or its view has another type, ButterKnife
     * throws and names the field in the message.
     */
    public CreateGroupMembersFragment_ViewBinding(CreateGroupMembersFragment target, View source) {
        this.target = target;

        target.mEmptyState = Utils.findRequiredView(source, R.id.empty_state, "field 'mEmptyState'");
        target.mEmptyStateIcon = Utils.findRequiredViewAsType(source, R.id.empty_state_icon, "field 'mEmptyStateIcon'", ImageView.class);
        target.mEmptyStateText = Utils.findRequiredViewAsType(source, R.id.empty_state_text, "field 'mEmptyStateText'", CATextView.class);
        target.contactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.contactsRecyclerView, "field 'contactsRecyclerView'", RecyclerView.class);
        target.mMembers = Utils.findRequiredViewAsType(source, R.id.compose_members, "field 'mMembers'", AutoCompleteContactView.class);
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", RelativeLayout.class);
        target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", ImageButton.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollMembersView, "field 'scrollView'", ScrollView.class);
    }

    /**
     * The target is cleared first, so a second call throws instead of quietly clearing the fields
     * again.
     */
    @Override
    public void unbind() {
        CreateGroupMembersFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEmptyState = null;
        target.mEmptyStateIcon = null;
        target.mEmptyStateText = null;
        target.contactsRecyclerView = null;
        target.mMembers = null;
        target.mRoot = null;
        target.fab = null;
        target.scrollView = null;
    }
}
