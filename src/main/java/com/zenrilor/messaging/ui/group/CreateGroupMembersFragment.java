/*
 * Lets the user pick members for a new group, either by tapping users in a list or by typing into
 * a contact chip field, and then opens the group setup screen. Creating the fragment sets up the
 * list adapter and a static reference to itself. Creating the view binds the widgets and, if
 * contacts may be read, starts a loader for the user list, whose results fill the adapter. The
 * chip field holds the chosen members, and the floating button reads names and addresses from it.
 * Static fields keep the host activity and the current instance, and only the instance that set
 * them clears them.
 */
package com.zenrilor.messaging.ui.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.SafeCursorLoader;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.database.MeiUserContentProvider;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.meimembers.MeiMembersAdapter;
import com.zenrilor.messaging.ui.meimembers.MeiMembersViewHolder;
import com.zenrilor.messaging.ui.views.AutoCompleteContactView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.utils.Permissions;

import java.util.HashSet;

public class CreateGroupMembersFragment extends CAFragment
                                implements LoaderManager.LoaderCallbacks<Cursor>,
        RecyclerCursorAdapter.ItemClickListener<Contact>,
        AdapterView.OnItemClickListener, RecipientProvider
{
    public static String TAG = "CreateGroupMembersFragment";
    public static int CREATE_GROUP = 2;
    private CreateGroupSetupFragment mCreateGroupSetupFragment;
    private LinearLayoutManager mLayoutManager;
    private static CACompatActivity mContext;
    public static CreateGroupMembersFragment createGroupMembersFragment;
    @BindView(R.id.empty_state) View mEmptyState;
    @BindView(R.id.empty_state_icon) ImageView mEmptyStateIcon;
    @BindView(R.id.empty_state_text) CATextView mEmptyStateText;
    @BindView(R.id.contactsRecyclerView) RecyclerView contactsRecyclerView;
    @BindView(R.id.compose_members) AutoCompleteContactView mMembers;
    @BindView(R.id.root) RelativeLayout mRoot;
    @BindView(R.id.fab) ImageButton fab;
    @BindView(R.id.scrollMembersView) ScrollView scrollView;
    MeiMembersAdapter meiMembersAdapter;
    Permissions permissions;
    /**
     * List position to scroll back to after the next load; zero means there is nothing to restore.
     */
    private int mPosition;
    Unbinder unbinder;

    /**
     * Stores the type and the recipients string in the arguments and keeps the context as the
     * static activity reference, so the context must be a CACompatActivity or the cast throws.
     */
    public static CreateGroupMembersFragment newInstance(Context context, int position, String recipients) {
        CreateGroupMembersFragment mFragment = new CreateGroupMembersFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_type", position);
        args.putString("recipients", recipients);
        mFragment.setArguments(args);
        mContext = (CACompatActivity) context;
        return mFragment;
    }

    /**
     * Makes an adapter with an empty selection set that reports item clicks here, and publishes
     * this instance through the static field that the floating button's handler reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = (CACompatActivity) getActivity();
        meiMembersAdapter = new MeiMembersAdapter(mContext, new HashSet<>());
        meiMembersAdapter.setItemClickListener(this);
        mLayoutManager = new LinearLayoutManager(mContext);
        setHasOptionsMenu(true);
        createGroupMembersFragment = this;
    }

    /**
     * Inflates and binds the layout, routes chip suggestion clicks here, and picks the list state
     * from the contacts permission. Without the permission, the empty adapter is attached and the
     * empty state shows the permission text; with it, the adapter is attached and the user loader
     * starts. It then registers theme and background callbacks and the floating button handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_members_group, container, false);
        unbinder = ButterKnife.bind(this, v);
        mMembers.setOnItemClickListener(this);
        permissions = new Permissions(getActivity());

        if (permissions.hasPermissionsToReadContacts()) {
            mEmptyStateIcon.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
        } else {//no permissions
            mEmptyStateIcon.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
            mEmptyStateText.setText(R.string.read_contacts_permission);
            // Fill with empty values
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManager);
            contactsRecyclerView.setAdapter(meiMembersAdapter);
            mEmptyState.setVisibility(View.VISIBLE);
        }

        if (permissions.hasPermissionsToReadContacts()) {
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManager);
            contactsRecyclerView.setAdapter(meiMembersAdapter);
            initLoaderManager();
        }

        LiveViewManager.registerView(CAPreference.THEME, this, key ->
                fab.setBackground(ThemeManager.getPressedColorRippleDrawable()));
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
            mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary());
        });

        // Joins the chip addresses and names with commas, in matching order. It reuses a setup
        // fragment already found under its tag and shows it; otherwise it creates one with the
        // adapter's count and an id of -1, and swaps it into the content frame.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String addresses = TextUtils.join(",", ((CreateGroupMembersFragment)createGroupMembersFragment).getRecipientAddresses());
                String names = TextUtils.join(",", ((CreateGroupMembersFragment)createGroupMembersFragment).getRecipientNames());
                FragmentManager manager = mContext.getSupportFragmentManager();
                mCreateGroupSetupFragment = (CreateGroupSetupFragment) manager.findFragmentByTag(CreateGroupSetupFragment.TAG);
                if (mCreateGroupSetupFragment == null) {
                    mCreateGroupSetupFragment = CreateGroupSetupFragment.newInstance(names, addresses, meiMembersAdapter.getCount(), (long)-1);
                    manager.beginTransaction().replace(R.id.content_frame, mCreateGroupSetupFragment, CreateGroupSetupFragment.TAG).commit();
                } else {
                    manager.beginTransaction().show(mCreateGroupSetupFragment).commit();
                }
            }
        });

        return v;
    }

    /**
     * Detaches each visible list row holder from Contact updates; errors during that walk are
     * ignored. The static references are cleared only when they still point at this instance, so a
     * newer instance keeps its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            for (int i = 0; i < contactsRecyclerView.getChildCount(); i++) {
                View childView = contactsRecyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = contactsRecyclerView.getChildViewHolder(childView);
                if (holder instanceof MeiMembersViewHolder) {
                    Contact.removeListener((MeiMembersViewHolder) holder);
                }
            }
        }catch (Exception e) {}
        if (createGroupMembersFragment == this) {
            createGroupMembersFragment = null;
            mContext = null;
        }
    }

    /**
     * Restarting rather than initing loader 2 makes it query again each time the view is created.
     */
    private void initLoaderManager(){
        LoaderManager.getInstance(CreateGroupMembersFragment.this).restartLoader(2, null, this);
    }

    /**
     * Only id 2 gets a loader: it reads id, user id and name from the user provider for rows whose
     * user id is not -1, sorted by name. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String projection[] = { "_id", "userID", "name" };
        SafeCursorLoader loader = null;
        if (id == 2) {
            loader = new SafeCursorLoader(mContext, MeiUserContentProvider.CONTENT_URI, projection,
                    getCursorSelection(), null,  "name ASC");
        }
        return loader;
    }

    public static String getCursorSelection() {
        return "userID != -1";
    }

    /**
     * Gives the new cursor to the adapter and restores a saved scroll position, clamped to the
     * last row. For example, mPosition 10 with 4 rows scrolls to index 3, and mPosition then
     * resets to 0 so it is applied once.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 2) {
            if (meiMembersAdapter != null) {
                meiMembersAdapter.changeCursor(data);
                if (mPosition != 0) {
                    contactsRecyclerView.scrollToPosition(Math.min(mPosition, data.getCount() - 1));
                    mPosition = 0;
                }
            }

            // A null or empty cursor switches the empty state text to the no-users hint and
            // reattaches the adapter.
            if (data == null || data.getCount() <= 0) {
                mEmptyStateIcon.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
                mEmptyStateText.setText(R.string.hint_no_users);
                contactsRecyclerView.setHasFixedSize(true);
                contactsRecyclerView.setLayoutManager(mLayoutManager);
                contactsRecyclerView.setAdapter(meiMembersAdapter);
            }

            mEmptyState.setVisibility(data != null && data.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Drops the adapter's cursor so it no longer reads from the one the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (meiMembersAdapter != null && loader.getId() == 2) {
            meiMembersAdapter.changeCursor(null);
        }
    }

    /**
     * In multi-select mode a tap toggles the contact's selection by recipient id; otherwise it
     * adds the contact as a chip with its name, number and photo.
     */
    @Override
    public void onItemClick(Contact Contact, View view) {
        if (meiMembersAdapter.isInMultiSelectMode()) {
            meiMembersAdapter.toggleSelection(Contact.getRecipientId(), Contact);
        } else {
            Uri photoUri = ContactHelper.getPhotoUri(mContext, Contact.getUri());
            mMembers.submitItem(Contact.getName(), Contact.getNumber(), photoUri);
        }
    }

    @Override
    public void onItemLongClick(Contact Contact, View view) {
        return;
    }

    /**
     * Handles a suggestion picked in the chip field. The suggestion's destination is compared with
     * each loaded user's number using PhoneNumberUtils.compare, stopping at the first match. A
     * match lets the chip field add the chip as usual. If nothing matches, a dialog offers to
     * invite that number instead.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, int i, final long id) {
        final String destination = mMembers.getAdapter().getItem(i).getDestination();
        boolean found = false;
        for(int j=0; !found && j<meiMembersAdapter.getItemCount(); j++) {
            String number = meiMembersAdapter.getItem(j).getNumber();
            if (PhoneNumberUtils.compare(destination,number)) found = true;

        }
        if (found)this.mMembers.onItemClick(adapterView,view,i,id);
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle(mContext.getString(R.string.invite_contact_mei));
            alertDialogBuilder.setMessage(mContext.getString(R.string.invite_contact_mei_info));

            // The buttons get null listeners here and real ones in onShow, since getButton only
            // returns the buttons once the dialog is shown.
            alertDialogBuilder.setPositiveButton(R.string.invite, null);

            alertDialogBuilder.setNegativeButton(R.string.action_back, null);

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
                    b.setTextColor(ContextCompat.getColor(mContext, R.color.white_pure));
                    // Opens the message composer with the prefilled invite text addressed to the
                    // picked destination, then closes the dialog.
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Intent callIntent = new Intent(mContext, CreateMessageActivity.class);
                            callIntent.putExtra("sms_body", getString(R.string.refer_friend_prefilled));
                            callIntent.putExtra("sms_recipient", destination);
                            startActivity(callIntent);
                            dialog.dismiss();
                        }
                    });
                    Button c = alertDialog.getButton(alertDialog.BUTTON_NEGATIVE);
                    c.setTextColor(ContextCompat.getColor(mContext,R.color.grey_light_mega_ultra));
                    c.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            // Showing the dialog on a finishing activity would fail, and the isShowing check keeps
            // it from being shown twice.
            if(!mContext.isFinishing() && !alertDialog.isShowing()) alertDialog.show();
        }
    }

    /**
     * Strips separators from each chip's destination, so for example "555-123 4567" becomes
     * "5551234567"; the result keeps the chip order.
     */
    @Override
    public String[] getRecipientAddresses() {
        DrawableRecipientChip[] chips = mMembers.getRecipients();
        String[] addresses = new String[chips.length];
        for (int i = 0; i < chips.length; i++) {
            addresses[i] = PhoneNumberUtils.stripSeparators(chips[i].getEntry().getDestination());
        }
        return addresses;
    }

    /**
     * Returns display names in the same chip order as getRecipientAddresses, so both arrays match
     * index by index.
     */
    public String[] getRecipientNames() {
        DrawableRecipientChip[] chips = mMembers.getRecipients();
        String[] addresses = new String[chips.length];
        for (int i = 0; i < chips.length; i++) {
            addresses[i] = chips[i].getEntry().getDisplayName();
        }
        return addresses;
    }

}
