/*
 * Runs a two-part search screen: typing in the query box drives a message search against the
 * platform MmsSms search URI and a contacts phone-filter query. Message hits come back through
 * MyAsyncQueryHandler to mAsyncqueryListener, which re-sorts them by the stored sort preference
 * before handing them to the SearchAdapter. Contact rows come from LoaderManager loader id 2 into
 * MeiMembersAdapter, which onCreate builds from the formatted numbers of MeiUserContentProvider
 * rows whose userID is not -1. showEmptyState then decides which list, label and empty view are
 * visible and how the lists share the height. Views are bound by ButterKnife in onCreateView and
 * nulled again in onDestroyView, which is why the asynchronous callbacks check them first.
 */
package com.zenrilor.messaging.ui.search;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.SafeCursorLoader;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.MeiUserContentProvider;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.RowIdsParcelable;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.meimembers.MeiMembersAdapter;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.messaging.ui.views.MessageListRecyclerView;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;

import java.util.Objects;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SearchFragment extends CAFragment implements RecyclerCursorAdapter.ItemClickListener<SearchData>,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Held as a field because MyAsyncQueryHandler keeps only a weak reference to its listener;
     * without this strong reference the lambda could be collected and finished queries would just
     * close their cursor.
     */
    private MyAsyncQueryHandler.AsyncQueryListener              mAsyncqueryListener;
    private Cursor                                              mCursor;
    /**
     * Static, so all instances share it; holds the full text of the last search, which becomes the
     * search pattern, the adapter's query and the string passed along when a hit is opened.
     */
    private static String                                       mSearchString;
    private LinearLayoutManager                                 mLayoutManager, mLayoutManagerContacts;
    private MessageListRecyclerView mRecyclerView;
    /**
     * Static and replaced in each onCreateView, so the query listener always writes into the
     * adapter created last.
     */
    private static SearchAdapter                                mAdapter;
    private Permissions permissions;
    private MAEditText mQuery;
    private Timer timer;
    private HashMap<Contact, CATextView> mContactMap = new HashMap<>();

    /**
     * Called when a Contact changes; the view mapped to that contact gets its name and number, and
     * contacts with no entry in mContactMap are ignored. query() registers it and onStop removes
     * it.
     */
    Contact.UpdateListener                                      mContactListener = (contact) -> {
        CATextView item = mContactMap.get(contact);
        if (item != null)
            item.setText(contact.getNameAndNumber());
    };

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.empty_state)
    View mEmptyState;

    @BindView(R.id.contacts_label)
    CATextView contactsLabel;

    @BindView(R.id.text_conversations_label)
    CATextView conversationLabel;

    @BindView(R.id.empty_view_icon)
    ImageView mEmptyStateIcon;

    @BindView(R.id.empty_view_text)
    CATextView mEmptyStateText;

    @BindView(R.id.sort_button)
    ImageButton sortButton;

    Unbinder unbinder;
    private MeiMembersAdapter meiMembersAdapter;
    /**
     * When non-zero as the contacts loader finishes, the contacts list scrolls to it and it is
     * reset to 0.
     */
    private int mPosition;
    /**
     * The text appended to the contacts filter URI; starts empty and is changed only through
     * setQueryFilter.
     */
    private String cursorFilter ="";
    @BindView(R.id.contacts_recycler_view)
    RecyclerView contactsRecyclerView;

    /**
     * The three values stored under SEARCH_SORT_PREFERENCE; onSortButtonClick cycles them 0, 1, 2
     * and back to 0.
     */
    public static int SORT_DATE_DESC = 0;
    public static int SORT_DATE_ASC = 1;
    public static int SORT_BY_THREAD_ID = 2;

    public SearchFragment() {

    }

    /**
     * Stores the filter first, because onCreateLoader reads cursorFilter when the restarted loader
     * is built.
     */
    public void setQueryFilter(String query){
        this.cursorFilter = query;
        initLoaderManager();
    }

    /**
     * restartLoader, unlike initLoader, throws away loader 2's previous result so a changed
     * cursorFilter takes effect. permissions is set only in onCreateView, so calls made before
     * that do nothing.
     */
    private void initLoaderManager() {
        if (permissions != null && permissions.hasPermissionsToReadContacts())
            LoaderManager.getInstance(this).restartLoader(2, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Three columns in this order: contact id, display name and phone number.
        String[] MEI_MEMBERS_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        switch (id) {
            case 2:
                // Uri.encode keeps characters such as spaces or '/' inside the one path segment,
                // so "Ann Lee" is appended as "Ann%20Lee"; rows are ordered by display name.
                return new SafeCursorLoader(mContext, Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(cursorFilter)), MEI_MEMBERS_PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            default:
                // Only id 2 is ever started in this class; any other id gets no loader.
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 2) {
            if (meiMembersAdapter != null) {
                meiMembersAdapter.changeCursor(data);
                // The saved position is clamped to the last row, so a position of 10 with 4 rows
                // scrolls to row 3.
                if (mPosition != 0) {
                    contactsRecyclerView.scrollToPosition(Math.min(mPosition, data.getCount() - 1));
                    mPosition = 0;
                }
            }
            // With no contact rows, the empty-state icon is tinted and the contacts list gets its
            // layout manager and adapter attached again.
            if (data == null || data.getCount() <= 0) {
                mEmptyStateIcon.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
                contactsRecyclerView.setHasFixedSize(true);
                contactsRecyclerView.setLayoutManager(mLayoutManagerContacts);
                contactsRecyclerView.setAdapter(meiMembersAdapter);
            }
            // Contacts count as shown only when the new cursor has rows; messages count as shown
            // when the search adapter already holds items.
            showEmptyState((data != null && data.getCount() > 0), (mRecyclerView.getAdapter().getItemCount() > 0));
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter must stop pointing at it.
        if (meiMembersAdapter != null) {
            if (loader.getId() == 2) {
                meiMembersAdapter.changeCursor(null);
            }
        }
    }


    /**
     * A simple subclass of {@link AsyncQueryHandler} that is used for querying the mms-sms
     * ContentProvider.
     *
     */
    public static class MyAsyncQueryHandler extends AsyncQueryHandler {
        /**
         * Weak, so a pending query does not keep the listener, and the fragment its lambda
         * captures, reachable.
         */
        private WeakReference<AsyncQueryListener> mListener;


        public interface AsyncQueryListener {
            void onQueryComplete(Cursor cursor);
        }

        public MyAsyncQueryHandler(AsyncQueryListener listener, ContentResolver cr) {
            super(cr);
            mListener = new WeakReference<AsyncQueryListener>(listener);
        }

        /**
         * AsyncQueryHandler delivers this on the thread that created the handler. token and cookie
         * are ignored, and when the listener has been collected the cursor is closed here because
         * nobody else will own it.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            AsyncQueryListener listener = mListener.get();
            if (listener != null) {
                listener.onQueryComplete(cursor);
            } else if(cursor != null){
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * We use an async query handler so the heavy searching/joining of the database
         * happens on a different thread and doesn't block the UI.
         */
        mAsyncqueryListener = cursor -> {
            // contactsRecyclerView is a ButterKnife-bound view and is null before binding or after
            // unbind; a result arriving then is closed and dropped.
            if (contactsRecyclerView == null) {
                if (cursor != null)
                    cursor.close();
                return;
            }
            // The preference picks the order: SORT_DATE_DESC passes false and SORT_DATE_ASC passes
            // true to SmsHelper.getCursorSortedImproved, while SORT_BY_THREAD_ID keeps the
            // provider's cursor as is. With any other stored value the adapter keeps its earlier
            // cursor.
            if (cursor != null && cursor.getCount() > 0) {
                if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_DESC) {
                    Cursor cursorSorted = SmsHelper.getCursorSortedImproved(cursor, false);
                    mAdapter.changeCursor(cursorSorted);
                }
                else if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_ASC) {
                        Cursor cursorSorted = SmsHelper.getCursorSortedImproved(cursor, true);
                        mAdapter.changeCursor(cursorSorted);
                }
                else if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_BY_THREAD_ID) {
                    mAdapter.changeCursor(cursor);
                }
                // Set after the cursor swap, so the adapter binds the new rows with the current
                // search string.
                mAdapter.setQuery(mSearchString);
                showProgressbar(false);
                // Visibility is worked out from the item counts of both adapters, not from this
                // cursor alone.
                showEmptyState((contactsRecyclerView.getAdapter().getItemCount() > 0), (mRecyclerView.getAdapter().getItemCount() > 0));
            }
            else if (cursor != null) {
                showProgressbar(false);
                if(contactsRecyclerView.getAdapter().getItemCount()<=0)
                    showNotResult();
                mAdapter.notifyItemRangeRemoved(0,mAdapter.getCount());
                mAdapter.changeCursor(null);
                cursor.close();
            }
            else {
                showProgressbar(false);
                if(contactsRecyclerView.getAdapter().getItemCount()<=0)
                    showNotResult();
            }
        };

        // Collect the formatted phone numbers of registered members
        String[] projection = new String[] { "_id", "userID", "name"};
        // This local cursor is separate from the mCursor field and lives only for the scan below.
        Cursor mCursor = mContext.getContentResolver().query(MeiUserContentProvider.CONTENT_URI, projection, getCursorSelection(), null, "name ASC");
        // A set, so two member rows that format to the same number are stored once.
        HashSet<String> mei_members_contacts = new HashSet<>();

        if ( mCursor !=null && mCursor.moveToFirst() ) {
            do {
                // Column 1 is userID; rows with -1 are skipped even though the selection already
                // excludes them. Column 2, name, is what gets formatted as a phone number.
                if (mCursor.getLong(1) != -1){
                    mei_members_contacts.add(Utils.getFormattedPhoneNumber(mCursor.getString(2), mContext));
                }
            }
            while (mCursor.moveToNext());
        }
        if(mCursor != null)
            mCursor.close();

        // Built before any view exists; onCreateView attaches it to the contacts list.
        meiMembersAdapter = new MeiMembersAdapter(mContext, mei_members_contacts);
        meiMembersAdapter.setItemClickListener(new RecyclerCursorAdapter.ItemClickListener<Contact>() {
                @Override
                public void onItemClick(Contact object, View view) {
                    // Opening a contact's conversation needs SMS read permission; without it a
                    // snackbar offers the grant and nothing opens.
                    if(!permissions.hasPermissionsToReadSMS()){
                        askGrantSMSPermissions();
                        return;
                    }
                    // Gets the thread id for the contact's number, creating a thread when needed,
                    // then opens that conversation.
                    long threadId = Utils.getOrCreateThreadId(mContext, object.getNumber());
                    MessageListActivity.launchLegacy(mContext,threadId,-1,null, true,null,false, false, -1, "");
                }

                @Override
                public void onItemLongClick(Contact object, View view) {

                }
            }
        );

        // One layout manager, reused each time the contacts list gets its adapter attached again.
        mLayoutManagerContacts = new LinearLayoutManager(mContext);
        setHasOptionsMenu(true);
    }

    /**
     * Excludes member rows whose userID is -1; public and static so other code can use the same
     * selection.
     */
    public static String getCursorSelection() {
        return "userID != -1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The icon for the current mode is an animation towards the next mode, matching what
        // onSortButtonClick does. Any other stored value leaves the layout's own icon.
        if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_DESC)
            sortButton.setImageResource(R.drawable.animated_sort_date_desc_to_asc);
        else if (CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_ASC)
            sortButton.setImageResource(R.drawable.animated_sort_date_asc_to_thread);
        else if (CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_BY_THREAD_ID)
            sortButton.setImageResource(R.drawable.animated_sort_thread_to_date_desc);

        sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        // When the theme changes, the spinner is recoloured; the null check covers a view that has
        // already been unbound.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            if (progressBar != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            }
        });

        // The spinner stays hidden until a search starts.
        showProgressbar(false);

        mQuery = (MAEditText) view.findViewById(R.id.search_query);
        mQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending search, so only the last pause in typing
                // triggers one.
                if(timer != null)
                    timer.cancel();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Debounce: search only after typing pauses
                timer = new Timer();
                // Fires 800 ms after the last change on the Timer's background thread, so the work
                // is posted to the main thread through mContext before any view is touched.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The whole text goes to the message search. Only the last
                                // comma-separated entry, with one leading space cut, goes to the
                                // contacts filter: "Ann, Bob" searches messages for "Ann, Bob" and
                                // contacts for "Bob".
                                mSearchString = s.toString();
                                query();
                                mQuery.clearFocus();
                                // This local variable hides the static mSearchString, so the steps
                                // below change only the contacts filter text.
                                String mSearchString = s.toString();
                                String[] mSearchStringArray = mSearchString.split(",");
                                // split(",") drops trailing empty strings, so input ending in a
                                // comma yields the entry before it. Input made only of commas
                                // gives an empty array, which is treated as empty text.
                                mSearchString = mSearchStringArray.length > 0 ? mSearchStringArray[mSearchStringArray.length-1] : "";
                                // An empty last entry leaves the earlier contacts filter and its
                                // results in place, unlike the search key, which clears it.
                                if(!mSearchString.isEmpty()) {
                                    if (mSearchString.startsWith(" "))
                                        setQueryFilter(mSearchString.substring(1));
                                    else
                                        setQueryFilter(mSearchString);
                                }
                            }
                        });
                    }

                }, 800);

            }
        });

        // The keyboard search action does the same as the debounced path, but at once: it clears
        // the contacts filter when the last entry is empty and hides the keyboard.
        mQuery.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                mSearchString = mQuery.getText().toString();
                query();
                mQuery.clearFocus();
                String mSearchString = this.mSearchString;
                String[] mSearchStringArray = mSearchString.split(",");
                mSearchString = mSearchStringArray.length > 0 ? mSearchStringArray[mSearchStringArray.length-1] : "";
                if(mSearchString.isEmpty()) {
                    setQueryFilter("");
                }
                else {
                    if (mSearchString.startsWith(" "))
                        setQueryFilter(mSearchString.substring(1));
                    else
                        setQueryFilter(mSearchString);
                }
                KeyboardUtils.hide(mContext, mQuery);
                handled = true;
            }
            // true consumes the search action; any other action returns false and gets the default
            // handling.
            return handled;
        });

        mLayoutManager = new LinearLayoutManager(mContext);

        // A new adapter for each created view; clicks on hits come back to this fragment's
        // onItemClick.
        mAdapter = new SearchAdapter(mContext);
        mAdapter.setItemClickListener(SearchFragment.this);

        mRecyclerView = (MessageListRecyclerView) view.findViewById(R.id.search_list);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Created only here, so setQueryFilter calls made before this point do not start the
        // contacts loader.
        permissions = new Permissions(getActivity());
        // Both branches attach the contacts list. Without contacts permission the screen starts
        // with contacts hidden, and messages are shown only if the adapter already has items.
        if (permissions.hasPermissionsToReadContacts()) {
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManagerContacts);
            contactsRecyclerView.setAdapter(meiMembersAdapter);
        } else {
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManagerContacts);
            contactsRecyclerView.setAdapter(meiMembersAdapter);
            showEmptyState(false, (mRecyclerView.getAdapter().getItemCount() > 0));
        }
        // Posted 50 ms later on the main thread, after onCreateView has returned the view, to
        // focus the query box and show the keyboard.
        new Handler().postDelayed(() -> {
            KeyboardUtils.showAndFocus(mContext, mQuery);
        }, 50);
        return view;
    }

    /**
     * Each call shows the spinner, hides both lists and registers the contact listener again; that
     * listener is removed only in onStop.
     */
    private void query() {
        showProgressbar(true);
        showEmptyState(false, false);
        Contact.addListener(mContactListener);

        // The text is passed as the pattern query parameter of the platform search URI; the URI is
        // built before the empty check.
        Uri uri = Telephony.MmsSms.SEARCH_URI.buildUpon().appendQueryParameter("pattern", mSearchString).build();
        // Empty text runs no provider query: the screen goes back to the first hint and the
        // adapter is cleared.
        if(mSearchString.isEmpty()) {
            showProgressbar(false);
            showFirstEmptyState();
            mAdapter.notifyItemRangeRemoved(0,mAdapter.getCount());
            mAdapter.changeCursor(null);
            return;
        }
        else
            new MyAsyncQueryHandler(mAsyncqueryListener, MessagingApp.application.getContentResolver()).startQuery(0, null, uri, null, null, null, null);
    }

    /**
     * Stops contact updates while stopped; the next query() registers the listener again.
     */
    public void onStop() {
        super.onStop();
        Contact.removeListener(mContactListener);
    }

    /**
     * Walks the adapter's whole cursor, which moves its position, and collects the row id of every
     * hit in the clicked thread. If thread 12 has three hits, all three ids are passed on; with
     * one hit, null is passed. Errors during the walk are printed, and the launch still uses
     * whatever ids were gathered.
     */
    public void onItemClick(final SearchData data, View view) {
        Set<Long> rowIds = new HashSet<>();
        // The hits shown now (a later search replaces the adapter's cursor).
        if (mAdapter != null)
            mCursor = mAdapter.getCursor();
        try {
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    SearchData data1 = new SearchData(mCursor);
                    if (data1.threadId == data.threadId) {
                        rowIds.add(data1.rowId);
                    }
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rowIds.size() > 1) {
            MessageListActivity.launchLegacy(mContext, data.threadId, data.rowId, mSearchString, true, new RowIdsParcelable(rowIds),false, false, -1, "");
        } else {
            MessageListActivity.launchLegacy(mContext, data.threadId, data.rowId, mSearchString, true, null,false, false, -1, "");
        }
    }

    /**
     * INVISIBLE rather than GONE, so the spinner keeps its space in the layout.
     */
    private void showProgressbar(boolean show) {
        if (progressBar == null)
            return;
        if (show)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from the query callback, so it returns when the fragment is no longer attached. The
     * closing showEmptyState(false, false) hides both lists and leaves the empty view showing.
     */
    private void showNotResult() {
        if (getActivity() == null || !isAdded())
            return;
        mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary());
        mEmptyStateText.setText(R.string.hint_no_messages_found);
        mEmptyState.setVisibility(View.VISIBLE);
        showEmptyState(false, false);
    }

    /**
     * The hint shown for an empty query, before any search has run.
     */
    private void showFirstEmptyState() {
        mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary());
        mEmptyStateText.setText(R.string.hint_no_messages_searching);
        showEmptyState(false, false);
    }

    /**
     * Four layouts, chosen by which lists have content. With both, contacts sit between their
     * label and the conversations label at 43% of the height, and messages fill from their label
     * to the bottom. With one, that list takes 100% below its label. With neither, only the empty
     * view shows. Width -1 is MATCH_PARENT, height 0 means sized by constraints, and 0 as a
     * constraint target is the parent. Nothing happens while the views are unbound.
     */
    private void showEmptyState(boolean showContactList, boolean showSmsList) {
        if (mEmptyState != null) {
            if (showContactList && showSmsList) {
                mEmptyState.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                contactsLabel.setVisibility(View.VISIBLE);
                contactsRecyclerView.setVisibility(View.VISIBLE);
                conversationLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams contacts = new ConstraintLayout.LayoutParams(-1,0);
                contacts.topToBottom = R.id.contacts_label;
                contacts.matchConstraintPercentHeight = .43f;
                contacts.startToStart = 0;
                contacts.endToEnd = 0;
                contacts.bottomToTop = R.id.text_conversations_label;
                contacts.matchConstraintMaxHeight = -2;
                contactsRecyclerView.setLayoutParams(contacts);

                ConstraintLayout.LayoutParams conversations = new ConstraintLayout.LayoutParams(-1, 0);
                conversations.topToBottom = R.id.text_conversations_label;
                conversations.startToStart = 0;
                conversations.endToEnd = 0;
                conversations.bottomToBottom = 0;
                mRecyclerView.setLayoutParams(conversations);
            } else if (showContactList) {
                mEmptyState.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                contactsLabel.setVisibility(View.VISIBLE);
                contactsRecyclerView.setVisibility(View.VISIBLE);
                conversationLabel.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams contacts = new ConstraintLayout.LayoutParams(-1, 0);
                contacts.topToBottom = R.id.contacts_label;
                contacts.startToStart = 0;
                contacts.endToEnd = 0;
                contacts.bottomToBottom = 0;
                contacts.matchConstraintPercentHeight = 1f;
                contactsRecyclerView.setLayoutParams(contacts);
            } else if (showSmsList) {
                mEmptyState.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                contactsLabel.setVisibility(View.GONE);
                contactsRecyclerView.setVisibility(View.GONE);
                conversationLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams conversations = new ConstraintLayout.LayoutParams(-1, 0);
                conversations.topToBottom = R.id.text_conversations_label;
                conversations.startToStart = 0;
                conversations.endToEnd = 0;
                conversations.bottomToBottom = 0;
                conversations.matchConstraintPercentHeight = 1f;
                mRecyclerView.setLayoutParams(conversations);
            } else {
                mEmptyState.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                contactsLabel.setVisibility(View.GONE);
                contactsRecyclerView.setVisibility(View.GONE);
                conversationLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding sets the bound view fields back to null, which is what the null checks in the
        // asynchronous callbacks rely on.
        unbinder.unbind();
    }

    /**
     * Each branch sets and plays the animated icon for the current mode, stores the next mode
     * (date descending, then date ascending, then thread id, then back), shows a five-second
     * snackbar naming it and runs the search again with the current text. The snackbar action has
     * no listener, so tapping it only dismisses it.
     */
    @OnClick(R.id.sort_button)
    public void onSortButtonClick() {
        if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_DESC) {
            sortButton.setImageResource(R.drawable.animated_sort_date_desc_to_asc);
            sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            animateIcon();
            CAPreferences.setInt(CAPreference.SEARCH_SORT_PREFERENCE, SORT_DATE_ASC);
            Snackbar.make(requireView(), getString(R.string.sort_by_date_asc), (int) TimeUnit.SECONDS.toMillis(5))
                    .setAction(getString(R.string.action), null)
                    .show();
            startQuery();
        } else if (CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_ASC) {
            sortButton.setImageResource(R.drawable.animated_sort_date_asc_to_thread);
            sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            animateIcon();
            CAPreferences.setInt(CAPreference.SEARCH_SORT_PREFERENCE, SORT_BY_THREAD_ID);
            Snackbar.make(requireView(), getString(R.string.sort_by_thread), (int) TimeUnit.SECONDS.toMillis(5))
                    .setAction(getString(R.string.action), null)
                    .show();
            startQuery();
        } else if (CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_BY_THREAD_ID) {
            sortButton.setImageResource(R.drawable.animated_sort_thread_to_date_desc);
            sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            animateIcon();
            CAPreferences.setInt(CAPreference.SEARCH_SORT_PREFERENCE, SORT_DATE_DESC);
            Snackbar.make(requireView(), getString(R.string.sort_by_date), (int) TimeUnit.SECONDS.toMillis(5))
                    .setAction(getString(R.string.action), null)
                    .show();
            startQuery();
        }
    }

    /**
     * Tints the icon again before starting it; a drawable that is not Animatable stays still.
     */
    private void animateIcon() {
        Drawable drawable = sortButton.getDrawable();
        drawable.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /**
     * Runs the message search with the whole box text; the contacts filter is left as it is.
     */
    public void startQuery(){
        mSearchString = mQuery.getText().toString();
        query();
        mQuery.clearFocus();
        KeyboardUtils.hide(mContext, mQuery);
    }

    /**
     * With no background URI the view gets the theme colour. Otherwise the image is loaded as a
     * bitmap with Glide's disk cache turned off, so every call decodes the URI again.
     */
    public void bindBackground() {
        if (getView() == null)
            return;
        Uri backgroundUri = ThemeManager.getBackgroundUri();
        if (backgroundUri == null || backgroundUri == Uri.EMPTY) {
            getView().setBackground(null);
            getView().setBackgroundColor(ThemeManager.getBackgroundColor());
            return;
        }
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        Glide.with(mContext).asBitmap().load(backgroundUri).apply(options).into(new CustomTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                // The load finishes asynchronously, so it returns if the UI is gone by then.
                if (!isUiAlive())
                    return;
                Drawable drawableBackground;
                drawableBackground = new BitmapDrawable(mContext.getResources(), resource);
                // Alpha 65 of 255, about a quarter opacity, and applied to the message list only,
                // not to the whole view.
                drawableBackground.setAlpha(65);
                if (mRecyclerView != null)
                    mRecyclerView.setBackground(drawableBackground);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // A failed load falls back to the theme colour on the whole view, as when there is
                // no URI.
                if (!isUiAlive())
                    return;
                getView().setBackground(null);
                getView().setBackgroundColor(ThemeManager.getBackgroundColor());
                super.onLoadFailed(errorDrawable);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    @Override
    public void onItemLongClick(SearchData object, View view) {
    }

    /**
     * The snackbar is anchored to the empty-state view, and requireNonNull throws if that view is
     * unbound. Its action asks the permissions helper to request permissions.
     */
    public void askGrantSMSPermissions() {
        Snackbar.make(Objects.requireNonNull(mEmptyState), R.string.read_sms_permission, (int) TimeUnit.SECONDS.toMillis(5))
                .setAction(mContext.getString(R.string.mGrantPermissions), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        permissions.requestLoginPermission(mContext);
                    }
                })
                .show();
    }
}
