/*
 * Shows one SMS/MMS thread from the phone's provider and handles what the user does with it.
 * onCreate reads the arguments, and onCreateView builds the views and adapter. onViewCreated then
 * starts two background jobs. loadMessages queries the thread and passes the cursor to
 * onMessagesLoaded on the main-thread handler. LoadConversationTask syncs contacts, decides
 * whether replies are allowed, resolves a follow-on poll and posts the group picture. All UI work
 * from background threads goes through mShowRecyclerHandler, whose pending posts onDestroyView
 * drops. Search hits are row positions in mSearchResults, walked with a Position. Message options
 * and reactions go through MsgListMenuClickListener, and deletes and reactions end by reloading
 * the thread.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.app.role.RoleManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.DialogHelper;
import com.zenrilor.messaging.common.PollFollowConversationHelper;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.data.ContactSync;
import com.zenrilor.messaging.data.ConversationLegacy;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.RowIdsParcelable;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.ComposeView;
import com.zenrilor.messaging.ui.views.FlagMessageView;
import com.zenrilor.messaging.ui.views.MessageListRecyclerView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.models.PollDiscussionsItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import dagger.hilt.android.AndroidEntryPoint;

/**
 * The older conversation screen, for a thread of the phone's own SMS/MMS store by thread id: the
 * thread's messages read from the mms-sms provider, the composer, find in thread, multi-select
 * delete, and the message options and reactions.
 */
@AndroidEntryPoint
public class MessageListFragmentLegacy extends Hilt_MessageListFragmentLegacy
        implements RecyclerCursorAdapter.ItemClickListener<MessageItem>, RecyclerCursorAdapter.MultiSelectListener {
    public static final String TAG = "MessageListFragmentLegacy";
    final int DELAY_TO_SCROLL = 250;

    private static final String ARG_THREAD_ID = "thread_id";
    private static final String ARG_ROW_ID = "row_id";
    private static final String ARG_HIGHLIGHT = "highlight";
    private static final String ARG_SHOW_IMMEDIATE = "show_immediate";
    private static final String ARG_ROW_IDS = "row_ids";
    private static final String ARG_BODY = "sms_body";
    private static final String ARG_URI = "sms_attachment";
    private static final String ARG_IS_GROUP = "is_group";
    private static final String ARG_POLL_ID = "poll_id";
    private static final String ARG_RECIPIENT_TYPE = "recipient_type";

    /**
     * Ids given to the options menu items and compared in MsgListMenuClickListener.onItemClick.
     */
    private static final long MENU_COPY_MESSAGE_TEXT = 24L;
    private static final long MENU_FORWARD = 21L;
    private static final long MENU_SHOW_DELIVERY_REPORT = 17L;
    private static final long MENU_DELETE = 18L;
    /**
     * Request code for the default-SMS prompt; onActivityResult reloads the thread when it comes
     * back.
     */
    private static final int SET_DEFAULT_REQUEST_CODE = 2354;

    MessageListRecyclerView mRecyclerView;
    ShimmerFrameLayout mShimmerMessages;
    ConstraintLayout mRootView;
    ComposeView mComposeView;
    CATextView mDisabledReplies;
    ViewStub alertLayoutViewStub;
    ConstraintLayout searchLayout;
    ImageView goForwardImage;
    ImageView goPreviousImage;
    AppCompatImageView closeSearch;
    CATextView resultsSummary;
    ImageView scrollToBottom;
    LinearLayout scrollBottomView;
    AppCompatImageButton sendButton;
    CATextView skipView;
    ImageView mEmptyStateIcon;
    CATextView mEmptyStateText;
    CATextView mEmptyStateAction;

    /**
     * -1 means no thread id was passed; the same default is used for the row and poll ids.
     */
    long mThreadId = -1L;
    long mRowId = -1L;
    String mHighlight;
    boolean mShowImmediate;
    RowIdsParcelable mRowIds;
    String mBody;
    Uri mUri;
    boolean mIsGroup;
    long mPollId = -1L;
    String mRecipientType;

    public ConversationLegacy mConversation;
    /** The group's picture, read off the main thread when the thread opens. */
    String mConversationImageUri;
    ConversationPrefsHelper mConversationPrefs;
    Cursor mCursor;
    MessageListAdapterLegacy mAdapter;

    /**
     * Set once the shimmer has been swapped for the list.
     */
    boolean mRecyclerShown = false;
    boolean mFallbackScheduled = false;
    /**
     * Posts from background work and search navigation run on the main thread here. onDestroyView
     * clears all of them together.
     */
    final Handler mShowRecyclerHandler = new Handler(Looper.getMainLooper());
    final Runnable mShowRecyclerRunnable = () -> {
        // Does nothing once the views are gone, because a post can arrive after the view is
        // destroyed.
        if (mRecyclerView == null) return;
        mRecyclerShown = true;
        mRecyclerView.setVisibility(View.VISIBLE);
        mShimmerMessages.stopShimmer();
        mShimmerMessages.setVisibility(View.GONE);
    };

    private Unbinder mUnbinder;
    /**
     * Adapter positions of the rows that match the current search, in list order, oldest first.
     */
    private List<Integer> mSearchResults = new ArrayList<>();
    private Position mSearchPosition;

    public static MessageListFragmentLegacy newInstance(long threadId, long rowId, String highlight,
                                                        boolean showImmediate, RowIdsParcelable rowIds,
                                                        String body, Uri uri, boolean isGroup,
                                                        long pollId, String recipientType) {
        Bundle args = new Bundle();
        args.putLong(ARG_THREAD_ID, threadId);
        args.putLong(ARG_ROW_ID, rowId);
        args.putString(ARG_HIGHLIGHT, highlight);
        args.putBoolean(ARG_SHOW_IMMEDIATE, showImmediate);
        args.putParcelable(ARG_ROW_IDS, rowIds);
        args.putString(ARG_BODY, body);
        args.putParcelable(ARG_URI, uri);
        args.putBoolean(ARG_IS_GROUP, isGroup);
        args.putLong(ARG_POLL_ID, pollId);
        args.putString(ARG_RECIPIENT_TYPE, recipientType);
        MessageListFragmentLegacy fragment = new MessageListFragmentLegacy();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read only when the fragment has no arguments. Arguments always win after
        // recreation, and onSaveInstanceState doesn't store showImmediate, row ids, body or URI.
        Bundle args = getArguments() != null ? getArguments() : savedInstanceState;
        if (args != null) {
            mThreadId = args.getLong(ARG_THREAD_ID, -1L);
            mRowId = args.getLong(ARG_ROW_ID, -1L);
            mHighlight = args.getString(ARG_HIGHLIGHT);
            mShowImmediate = args.getBoolean(ARG_SHOW_IMMEDIATE, false);
            mRowIds = args.getParcelable(ARG_ROW_IDS);
            mBody = args.getString(ARG_BODY);
            mUri = args.getParcelable(ARG_URI);
            mIsGroup = args.getBoolean(ARG_IS_GROUP, false);
            mPollId = args.getLong(ARG_POLL_ID, -1L);
            mRecipientType = args.getString(ARG_RECIPIENT_TYPE);
        }
        // Both helpers are keyed by mThreadId, so they see -1 if no thread id was given.
        mConversation = new ConversationLegacy(requireContext(), mThreadId);
        mConversationPrefs = new ConversationPrefsHelper(requireContext(), mThreadId);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list_legacy, container, false);
        mUnbinder = ButterKnife.bind(this, view);

        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        // The rows are sorted oldest first, so stacking from the end opens the list at the newest
        // message.
        manager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setItemAnimator(new MessageAnimator());
        // Starts with no cursor; onMessagesLoaded supplies the thread's cursor later.
        mAdapter = new MessageListAdapterLegacy(mContext, null);
        mAdapter.setItemClickListener(this);
        mAdapter.setMultiSelectListener(this);
        mAdapter.registerAdapterDataObserver(new MessageListDataObserver(this));
        mRecyclerView.setAdapter(mAdapter);

        // Without showImmediate the list stays invisible behind the shimmer until
        // mShowRecyclerRunnable runs.
        if (mShowImmediate) {
            mShowRecyclerRunnable.run();
        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mShimmerMessages.startShimmer();
        }

        // The go-to-newest button shows while the newest messages are scrolled out of sight.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int last = manager.findLastVisibleItemPosition();
                // With 20 rows, a last visible position of 16 leaves 3 rows hidden below it, so
                // the button shows; at 17 it hides.
                scrollBottomView.setVisibility(last != RecyclerView.NO_POSITION && last < mAdapter.getItemCount() - 3 ? View.VISIBLE : View.GONE);
            }
        });
        scrollToBottom.setOnClickListener(v -> {
            if (mAdapter.getItemCount() > 0) mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
        });
        goForwardImage.setOnClickListener(v -> showSearchResult(true));
        goPreviousImage.setOnClickListener(v -> showSearchResult(false));
        // Closing the search also clears mHighlight, so a later reload doesn't run the search
        // again.
        closeSearch.setOnClickListener(v -> {
            searchLayout.setVisibility(View.GONE);
            mHighlight = null;
            mAdapter.setHighlight(null);
        });

        // The composer is tied to this thread first, then filled with any body or attachment
        // passed in.
        mComposeView.onOpenConversationLegacy(mConversation, mConversationPrefs);
        mComposeView.loadMessageFromIntent(mBody, mUri);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadMessages();
        // The conversation details load in parallel with the messages, on the same executor.
        MessagingApp.application.mExecutor.execute(new LoadConversationTask());
    }

    /** Reads the thread's messages (SMS and MMS, oldest first) and shows them. */
    void loadMessages() {
        // The application context is used in the background job so that it doesn't hold on to the
        // activity.
        final Context context = mContext.getApplicationContext();
        MessagingApp.application.mExecutor.execute(() -> {
            Uri uri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, mThreadId);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, MessageColumns.getProjectionForUri(uri),
                        null, null, "normalized_date ASC");
            } catch (RuntimeException e) {
                Log.w(TAG, "messages of thread " + mThreadId + " could not be read", e);
            }
            final Cursor result = cursor;
            // The cursor is handed back on the main thread, because the adapter and views may only
            // be touched there.
            mShowRecyclerHandler.post(() -> onMessagesLoaded(result));
        });
    }

    private void onMessagesLoaded(Cursor cursor) {
        // If the view has gone, nothing will own the cursor, so it is closed here.
        if (mAdapter == null || !isUiAlive()) {
            if (cursor != null) cursor.close();
            return;
        }
        mCursor = cursor;
        mAdapter.changeCursor(cursor);
        boolean empty = mAdapter.getItemCount() == 0;
        // An empty thread shows the list at once. It explains that there are no messages, or, when
        // this app is not the default SMS app, offers the set-default action.
        if (empty) {
            mShowRecyclerRunnable.run();
            boolean isDefault = Utils.isDefaultSmsApp(mContext);
            mEmptyStateText.setText(isDefault ? R.string.no_messages_in_thread : R.string.default_info);
            mEmptyStateAction.setText(R.string.set_default);
            mEmptyStateAction.setVisibility(isDefault ? View.GONE : View.VISIBLE);
        }
        mEmptyStateIcon.setVisibility(empty ? View.VISIBLE : View.GONE);
        mEmptyStateText.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) mEmptyStateAction.setVisibility(View.GONE);
        // A highlight from the arguments, or a search still open, is applied again after every
        // reload.
        if (mHighlight != null && !mHighlight.isEmpty()) findInThread(mHighlight);
    }

    /** Marks and counts the rows whose text holds the query, and shows the first hit from the end. */
    void findInThread(String query) {
        // The query is quoted so that regex characters in it match literally, and it matches
        // case-insensitively. setHighlight also empties the item cache, so the loop below rebuilds
        // the items.
        mAdapter.setHighlight(java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(query), java.util.regex.Pattern.CASE_INSENSITIVE));
        mSearchResults = new ArrayList<>();
        String needle = query.toLowerCase(Locale.getDefault());
        // Builds an item for every row through getItem, comparing lowercased text in the default
        // locale; rows without text never match.
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            MessageItem item = mAdapter.getItem(i);
            if (item != null && item.mBody != null && item.mBody.toLowerCase(Locale.getDefault()).contains(needle)) {
                mSearchResults.add(i);
            }
        }
        searchLayout.setVisibility(View.VISIBLE);
        if (mSearchResults.isEmpty()) {
            resultsSummary.setText(R.string.no_results);
            goForwardImage.setEnabled(false);
            goPreviousImage.setEnabled(false);
            return;
        }
        // Starts at the last hit, which is the newest message. That is why forward is disabled and
        // previous is enabled.
        mSearchPosition = new Position(mSearchResults.size());
        goForwardImage.setEnabled(false);
        goPreviousImage.setEnabled(true);
        new MessageListPreviousResultRunnable(this, (LinearLayoutManager) mRecyclerView.getLayoutManager(),
                mSearchResults.get(mSearchPosition.position), mSearchPosition, mSearchResults).run();
    }

    private void showSearchResult(boolean next) {
        if (mSearchPosition == null) return;
        // Stops at either end of the hit list rather than wrapping.
        if (next ? !mSearchPosition.hasNext() : !mSearchPosition.hasPrevious()) return;
        // From position 3 of 4 hits, previous moves to 2 and next does nothing; the row shown is
        // mSearchResults at that index.
        mSearchPosition.position += next ? 1 : -1;
        LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int position = mSearchResults.get(mSearchPosition.position);
        mShowRecyclerHandler.post(next
                ? new MessageListNextResultRunnable(this, manager, position, mSearchPosition, mSearchResults)
                : new MessageListPreviousResultRunnable(this, manager, position, mSearchPosition, mSearchResults));
    }

    /** The empty state's action: asks to become the default SMS app. */
    public void onActionClick() {
        // From Android Q on, the SMS role is requested only when it exists and is not yet held;
        // otherwise nothing happens. Older versions use the change-default intent with this
        // package's name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = requireActivity().getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS), SET_DEFAULT_REQUEST_CODE);
            }
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, requireContext().getPackageName());
            startActivityForResult(intent, SET_DEFAULT_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the result, since becoming the default SMS app changes what the empty
        // state and the provider show.
        if (requestCode == SET_DEFAULT_REQUEST_CODE) loadMessages();
    }

    /** Shows the group's picture in the toolbar. */
    void setProfileImage() {
        // Only groups have a picture here, and mConversationImageUri must already be set by
        // LoadConversationTask.
        if (!mIsGroup || !isUiAlive()) return;
        String image = mConversationImageUri;
        if (image == null || image.isEmpty()) return;
        // Loads a 50 by 50 bitmap and passes it to the activity's toolbar. Nothing keeps the
        // bitmap, so clearing needs no work.
        Glide.with(this).asBitmap().load(Uri.parse(image)).into(new CustomTarget<Bitmap>(50, 50) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (mContext != null) mContext.setProfileImage(resource, false, false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /************************
     * Items and selection
     ************************/

    @Override
    public void onItemClick(MessageItem item, View view) {
        if (item == null) return;
        // In multi-select mode a tap toggles the row; otherwise it opens the message options.
        if (mAdapter.isInMultiSelectMode()) {
            mAdapter.toggleSelection(item.getMessageId(), item);
        } else {
            showMessageOptions(item, view);
        }
    }

    @Override
    public void onItemLongClick(MessageItem item, View view) {
        // Selection is keyed by message id, and the item is passed along with it.
        if (item != null) mAdapter.toggleSelection(item.getMessageId(), item);
    }

    @Override
    public void onMultiSelectStateChanged(boolean enabled) {
        // Rebuilds the options menu, so onCreateOptionsMenu can switch to the selection menu or
        // back.
        if (mContext != null) mContext.invalidateOptionsMenu();
    }

    @Override
    public void onItemAdded(long id) {
    }

    @Override
    public void onItemRemoved(long id) {
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // While rows are selected, the whole menu is replaced by the selection menu.
        if (mAdapter != null && mAdapter.isInMultiSelectMode()) {
            menu.clear();
            inflater.inflate(R.menu.messages_selection, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_delete_message) {
            // The dialog gets the selected count as text; MessageListDeleteSelectedListener
            // handles the answer.
            DialogHelper.showDeleteMessagesDialog(mContext, String.valueOf(mAdapter.getSelectedItems().size()),
                    new MessageListDeleteSelectedListener(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Deletes one message from the phone's store and reloads the thread. */
    void deleteMessageItem(MessageItem messageItem) {
        // The store is picked by the message's type, and the message id is appended to that
        // table's URI.
        Uri uri = ContentUris.withAppendedId(messageItem.isSms() ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI,
                messageItem.getMessageId());
        mContext.getContentResolver().delete(uri, null, null);
        // The reload is posted, so it runs after the current click handling.
        mShowRecyclerHandler.post(this::loadMessages);
    }

    private void showMessageOptions(MessageItem msgItem, View view) {
        CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        dialog.setTitle(R.string.message_options);
        MsgListMenuClickListener listener = new MsgListMenuClickListener(msgItem);
        // Copy and forward are offered only for messages with text; details and delete are always
        // offered.
        if (msgItem.mBody != null && !msgItem.mBody.isEmpty()) {
            dialog.addMenuItem(R.string.copy_message_text, MENU_COPY_MESSAGE_TEXT);
            dialog.addMenuItem(R.string.menu_forward, MENU_FORWARD);
        }
        dialog.addMenuItem(R.string.view_message_details, MENU_SHOW_DELIVERY_REPORT);
        dialog.addMenuItem(R.string.delete_message, MENU_DELETE);
        dialog.buildMenu(listener);

        // Reactions are offered in one-to-one threads while logged in, preset to the message's flag.
        if (!mIsGroup && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            FlagMessageView flagView = (FlagMessageView) LayoutInflater.from(mContext).inflate(R.layout.view_flag_message_option, null);
            dialog.setCustom2View(flagView);
            // An unflagged message presets the reaction row to 0.
            int flag = msgItem.mBody != null && SmsHelper.isFlaggedMessage(msgItem.mBody) ? SmsHelper.getFlagMessage(msgItem.mBody) : 0;
            dialog.buildCustom2View(listener, flag);
        }
        dialog.show();
    }

    private void flagMessage(MessageItem msgItem, int flagType, String flagString) {
        // The flag is stored locally first, on the calling thread; the upload, reload and sender
        // notice run on a new thread.
        MessageUtils.flagMessage(mContext, msgItem, flagType, "");
        new Thread(() -> {
            // The reaction is uploaded only when logged in, with analytics features on and the
            // full database uploaded once.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                    && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
                UploadUtil.flagMessage(flagString, "", String.valueOf(msgItem.getMessageId()));
            }
            mShowRecyclerHandler.post(this::loadMessages);
            ContactsDatabase database = new ContactsDatabase(mContext);
            CUser myUser = database.getMyActiveUserInfo();
            // The sender is told only for data messages from someone else, while the user is active;
            // the same reaction again takes it back (flag 0).
            if (SmsHelper.isDataMessage(msgItem.mBody) && myUser != null && myUser.getActiveUser() == 1 && !msgItem.isMe()) {
                // The body is the one captured when the menu opened, so this compares against the
                // flag the message had before this tap.
                boolean same = SmsHelper.isFlaggedMessage(msgItem.mBody) && SmsHelper.getFlagMessage(msgItem.mBody) == flagType;
                // The local message id is mapped to the stored message, and its sender is looked
                // up to address the notice.
                CMessage message = database.getMessageFromMessageID(database.getMessageIDFromLocalMessageId(msgItem.getMessageId()));
                CUser msgSender = database.getActiveUserInfoById(message.getUserID());
                flagMessageForSender(myUser.getUserID(), myUser.getApiKey(), message.getMessageID(), message.getChannelID(),
                        msgSender.getName(), msgSender.getFCMID(), same ? 0 : flagType, "");
            }
        }, "Thread_flagMessage").start();
    }

    /** Tells the sender's app of a reaction to their message, through the server. */
    void flagMessageForSender(int userID, String apiKey, long msgID, long channelID, String senderNumber,
                              String senderFCMID, int flag, String flagText) {
        // Builds the form fields for the reaction post: the message and channel, the user's id and
        // key, the sender's number and messaging id, the flag and text, and the hashed and
        // encrypted user ids from preferences. It runs on flagMessage's background thread.
        List<NameValuePair> params = new ArrayList<>(10);
        params.add(new BasicNameValuePair("msgID", "" + msgID));
        params.add(new BasicNameValuePair("channelID", "" + channelID));
        params.add(new BasicNameValuePair("userID", "" + userID));
        params.add(new BasicNameValuePair("apiKey", apiKey));
        params.add(new BasicNameValuePair("senderNumber", senderNumber));
        params.add(new BasicNameValuePair("senderFCMID", senderFCMID));
        params.add(new BasicNameValuePair("flag", "" + flag));
        params.add(new BasicNameValuePair("flagText", "" + flagText));
        params.add(new BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID)));
        params.add(new BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)));
        JSONObject jsonObject = CFirebaseMessagingService.postForm(QuickCommonAPIs.FLAG_MESSAGE_URL, params);
        // The server's answer is only logged; a null answer is ignored.
        if (jsonObject != null) {
            Log.d(TAG, "Message reaction: " + jsonObject.optString("state") + " " + jsonObject.optString("message"));
        }
    }

    @Override
    public void onDestroyView() {
        // Pending posts are dropped first, so none of them touch views after they are unbound
        // below.
        mShowRecyclerHandler.removeCallbacksAndMessages(null);
        // The cursor is detached from the adapter before the adapter itself is removed from the
        // list.
        if (mAdapter != null) mAdapter.changeCursor(null);
        mCursor = null;
        if (mRecyclerView != null) mRecyclerView.setAdapter(null);
        if (mUnbinder != null) mUnbinder.unbind();
        mUnbinder = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are read back by onCreate only when the fragment has no arguments.
        outState.putLong(ARG_THREAD_ID, mThreadId);
        outState.putLong(ARG_ROW_ID, mRowId);
        outState.putString(ARG_HIGHLIGHT, mHighlight);
        outState.putBoolean(ARG_IS_GROUP, mIsGroup);
        outState.putLong(ARG_POLL_ID, mPollId);
        outState.putString(ARG_RECIPIENT_TYPE, mRecipientType);
    }

    /** A place in the list of search hits. */
    static class Position {
        int position;
        final int size;

        Position(int size) {
            this.size = size;
            // Starts at the last hit: with 4 hits, position is 3, hasNext is false and hasPrevious
            // is true.
            this.position = size - 1;
        }

        boolean hasNext() {
            return position < size - 1;
        }

        boolean hasPrevious() {
            return position > 0;
        }
    }

    /**
     * Background work on opening the thread: syncs its contacts with the server, looks up a
     * follow-on poll discussion, then shows the group picture.
     */
    class LoadConversationTask implements Runnable {
        @Override
        public void run() {
            // Runs on the app executor, so everything that touches the UI below is posted to
            // mShowRecyclerHandler.
            ContactList recipients = mConversation.getRecipients();
            Context context = MessagingApp.application;
            // Contacts are synced only when logged in with an active user; any sync failure is
            // printed and the task carries on.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && new ContactsDatabase(context).getMyActiveUserID() != -1) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                try {
                    ContactSync.syncContacts(recipients, editor, false, false, new MessageTypeUpdateListener(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A thread with a number that can't take an SMS, or a follow-on chat that has ended,
            // takes no replies.
            String[] numbers = recipients.getNumbers();
            // Any recipient that isn't a well-formed SMS address disables replies, even when the
            // chat hasn't ended.
            boolean repliesDisabled = mConversationPrefs.isConversationEnded();
            for (String number : numbers) {
                if (!PhoneNumberUtils.isWellFormedSmsAddress(number)) repliesDisabled = true;
            }
            final boolean ended = mConversationPrefs.isConversationEnded();
            if (repliesDisabled) {
                mShowRecyclerHandler.post(() -> {
                    if (mDisabledReplies == null) return;
                    // The ended-chat text replaces the default only when the chat has ended; a bad
                    // number keeps the layout's own text.
                    if (ended) mDisabledReplies.setText(R.string.follow_conversation_chat_ended);
                    mDisabledReplies.setVisibility(View.VISIBLE);
                    mComposeView.setVisibility(View.GONE);
                });
            }

            // Follow-on conversations of a poll run with the poll's numbers (+859...).
            if (!mIsGroup && numbers.length > 0 && numbers[0] != null && numbers[0].startsWith("+859")) {
                mConversationPrefs.putBoolean("pref_key_is_follow_conversation", true);
                PollFollowConversationHelper.setFollowConversation(PreferenceManager.getDefaultSharedPreferences(context), mThreadId);
                // The poll id and participation type are looked up only when none were passed in.
                // Local data is tried first; if it is missing or incomplete, they are fetched from
                // the web service through PollDiscussionListener.
                if (mPollId == -1L || mRecipientType == null || mRecipientType.isEmpty()) {
                    PollDiscussionsItem[] pollDiscussionsItem = new PollDiscussionsItem[1];
                    pollDiscussionsItem[0] = PollsDBHelper.getInstance(context).getPollDiscussionItem(mThreadId);
                    PollDiscussionsItem found = pollDiscussionsItem[0];
                    if (found == null || found.getParticipationType() == null || found.getParticipationType().isEmpty() || found.getPollId() == -1) {
                        WebService.fetchFollowOnDiscussionsPollDetails(context, new PollDiscussionListener(this, pollDiscussionsItem, MessageListFragmentLegacy.this));
                    } else {
                        mRecipientType = found.getParticipationType();
                        mPollId = found.getPollId();
                    }
                }
            }
            // The stored conversation's image is read here, off the main thread, then
            // ProfileImageRunnable is posted to the main thread.
            com.zenrilor.messaging.database.model.Conversation stored = DataSource.INSTANCE.getConversation(context, mThreadId);
            mConversationImageUri = stored != null ? stored.getImageUri() : null;
            mShowRecyclerHandler.post(new ProfileImageRunnable(this, MessageListFragmentLegacy.this));
        }
    }

    /**
     * Serves the message options menu (by item id) and the reaction buttons (by view id) for one
     * message.
     */
    class MsgListMenuClickListener implements AdapterView.OnItemClickListener, View.OnClickListener {
        final MessageListFragmentLegacy fragment = MessageListFragmentLegacy.this;
        final MessageItem mMsgItem;

        MsgListMenuClickListener(MessageItem msgItem) {
            mMsgItem = msgItem;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The ids are the MENU_ constants given to addMenuItem in showMessageOptions.
            if (id == MENU_COPY_MESSAGE_TEXT) {
                MessageUtils.copyToClipboard(mContext, mMsgItem.mBody);
            } else if (id == MENU_FORWARD) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, mMsgItem.mBody);
                startActivity(Intent.createChooser(intent, getString(R.string.menu_forward)));
            } else if (id == MENU_SHOW_DELIVERY_REPORT) {
                new CADialog().setContext(mContext)
                        .setTitle(R.string.message_details_title)
                        .setMessage(getMessageDetails(mMsgItem))
                        .setCancelOnTouchOutside(true)
                        .show();
            } else if (id == MENU_DELETE) {
                // Only the default SMS app may delete from the provider. Otherwise a snackbar
                // offers to become it through onActionClick.
                if (Utils.isDefaultSmsApp(mContext)) {
                    new CADialog().setContext(mContext)
                            .setTitle(R.string.delete_message)
                            .setMessage(R.string.confirm_delete_message)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.yes, v -> deleteMessageItem(mMsgItem))
                            .show();
                } else {
                    Console.showSnackBar(mContext, getString(R.string.default_info), 5, false,
                            getString(R.string.set_default), v -> onActionClick());
                }
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Each reaction view maps to a flag type from 1 to 6 and its upload string.
            if (id == R.id.like_view) flagMessage(mMsgItem, 1, UploadUtil.FLAG_LIKE);
            else if (id == R.id.love_view) flagMessage(mMsgItem, 2, UploadUtil.FLAG_LOVE);
            else if (id == R.id.haha_view) flagMessage(mMsgItem, 3, UploadUtil.FLAG_HAHA);
            else if (id == R.id.wow_view) flagMessage(mMsgItem, 4, UploadUtil.FLAG_WOW);
            else if (id == R.id.sad_view) flagMessage(mMsgItem, 5, UploadUtil.FLAG_SAD);
            else if (id == R.id.angry_view) flagMessage(mMsgItem, 6, UploadUtil.FLAG_ANGRY);
            else if (id == R.id.other_view) {
                EditText editText = new EditText(mContext);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                editText.setHint(R.string.hint_flag_other);
                // A custom reaction is limited to 10 characters; FlagOtherClickListener handles
                // the confirmed text.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                new CADialog().setContext(mContext)
                        .setTitle(R.string.flag_other_reaction)
                        .setMessage(R.string.flag_other_reaction_text)
                        .setCustom2View(editText)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.yes, new FlagOtherClickListener(this, editText))
                        .show();
            }
        }
    }

    private String getMessageDetails(MessageItem item) {
        StringBuilder details = new StringBuilder();
        details.append("Type: ").append(item.isMms() ? "MMS" : "SMS");
        // Sent messages show the recipient with To and Sent; received ones show the sender with
        // From and Received.
        details.append(item.isMe() ? "\nTo: " : "\nFrom: ").append(item.mAddress == null ? "" : item.mAddress);
        details.append(item.isMe() ? "\nSent: " : "\nReceived: ")
                .append(com.zenrilor.messaging.utils.DateFormatter.getMessageTimestamp(mContext, item.mDate));
        if (item.mSubject != null) details.append("\nSubject: ").append(item.mSubject);
        // A failure shows its error code, and failed takes precedence over delivered and sending.
        // A message in none of these states gets no status line.
        if (item.isFailedMessage()) details.append("\nStatus: not sent (error ").append(item.mErrorCode).append(")");
        else if (item.isDelivered()) details.append("\nStatus: delivered");
        else if (item.isSending()) details.append("\nStatus: sending");
        return details.toString();
    }
}
