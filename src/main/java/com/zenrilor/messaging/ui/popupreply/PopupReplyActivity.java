/*
 * Shows one SMS/MMS thread in a popup with a composer below it, and closes when a reply is sent or
 * dismiss is called. onCreate reads the thread id and builds the title and composer from a
 * ConversationLegacy. It then registers the activity in the static sOpenPopups map and starts a
 * CursorLoader, whose cursor the loader callbacks hand to the adapter. dismiss and onDestroy share
 * that map and always lock on it.
 */
package com.zenrilor.messaging.ui.popupreply;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.data.ConversationLegacy;
import com.zenrilor.messaging.interfaces.ActivityLauncher;
import com.zenrilor.messaging.interfaces.PermissionLauncher;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.ui.views.ComposeView;
import com.zenrilor.messaging.ui.views.ComposeViewBase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The quick-reply popup that a notification opens for one thread ("thread_id"): the thread's
 * messages above a composer. Sending a reply, or the thread being read elsewhere (dismiss), closes it.
 */
public class PopupReplyActivity extends Hilt_PopupReplyActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ActivityLauncher, PermissionLauncher, RecipientProvider, ComposeViewBase.OnSendListener {

    /**
     * Loader id of the thread's message cursor, the only loader this activity starts.
     */
    private static final int LOADER_MESSAGES = 1;

    /** The open popups by thread, so a thread marked read elsewhere can close its popup. */
    private static final Map<Long, WeakReference<PopupReplyActivity>> sOpenPopups = new HashMap<>();

    /**
     * Not assigned in this class: onCreate uses it after ButterKnife.bind. onDestroy checks it for
     * null because an early finish skips that bind.
     */
    ComposeView mComposeView;

    private Unbinder mUnbinder;
    private CAPopupReplyAdapter mAdapter;
    private ConversationLegacy mConversationLegacy;
    /**
     * -1 means no thread, and onCreate finishes at once on it.
     */
    private long mThreadId = -1;

    /** Closes the popup open for this thread, if there is one. */
    public static void dismiss(long threadId) {
        WeakReference<PopupReplyActivity> ref;
        synchronized (sOpenPopups) {
            // Removing the entry rather than reading it means a second dismiss of the same thread
            // finds nothing.
            ref = sOpenPopups.remove(threadId);
        }
        // The weak reference is empty once the activity has been collected, and then there is
        // nothing to close.
        PopupReplyActivity activity = ref != null ? ref.get() : null;
        if (activity != null) {
            // finish runs on the activity's UI thread, because dismiss may be called from any
            // thread.
            activity.runOnUiThread(activity::finish);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, so the popup closes before any view, map entry or loader is
        // set up.
        mThreadId = getIntent().getLongExtra("thread_id", -1);
        if (mThreadId == -1) {
            finish();
            return;
        }
        setContentView(R.layout.activity_popup_reply);
        showToolbar(false);
        // Binding comes after setContentView so that the views exist for the binder.
        mUnbinder = ButterKnife.bind(this);

        mConversationLegacy = new ConversationLegacy(this, mThreadId);
        TextView title = findViewById(R.id.popup_title);
        // The thread's recipient names, joined with ", ", fill the popup_reply_title format.
        title.setText(getString(R.string.popup_reply_title, mConversationLegacy.getRecipients().formatNames(", ")));
        title.setTextColor(ThemeManager.getTextOnColorPrimary());
        title.setBackgroundColor(ThemeManager.getColor());
        findViewById(R.id.popup_root).setBackgroundColor(ThemeManager.getBackgroundColor());

        mAdapter = new CAPopupReplyAdapter(this);
        ListView list = findViewById(R.id.popup_messages);
        list.setAdapter(mAdapter);

        // The composer is first attached to the thread, then given this activity as launcher,
        // permission handler, recipient source and send listener.
        mComposeView.onOpenConversationLegacy(mConversationLegacy, null);
        mComposeView.setActivityLauncher(this);
        mComposeView.setPermissionLauncher(this);
        mComposeView.setRecipientProvider(this);
        mComposeView.setOnSendListener(this);
        mComposeView.setLabel("Popup Reply");

        synchronized (sOpenPopups) {
            // put replaces any earlier entry for the same thread, so dismiss reaches the newest
            // popup.
            sOpenPopups.put(mThreadId, new WeakReference<>(this));
        }
        // Started last, so onCreateLoader reads the thread id that is already set.
        LoaderManager.getInstance(this).initLoader(LOADER_MESSAGES, null, this);
    }

    @Override
    public String[] getRecipientAddresses() {
        // The recipients come from the thread opened in onCreate.
        return mConversationLegacy.getRecipients().getNumbers();
    }

    /** A sent reply closes the popup; the thread counts as read from then on. */
    @Override
    public void onSend(String[] recipients, long threadId) {
        mConversationLegacy.markRead();
        finish();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.withAppendedPath(Uri.parse("content://mms-sms/conversations/"), String.valueOf(mThreadId));
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The adapter takes each fresh cursor as it loads.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Null makes the list let go of the cursor before the loader releases it.
        mAdapter.changeCursor(null);
    }

    @Override
    protected void onDestroy() {
        synchronized (sOpenPopups) {
            WeakReference<PopupReplyActivity> ref = sOpenPopups.get(mThreadId);
            // Only this activity's own entry is removed, because a newer popup for the same thread
            // may have replaced it in onCreate.
            if (ref != null && ref.get() == this) sOpenPopups.remove(mThreadId);
        }
        // Any draft left in the composer is saved as the popup closes.
        if (mComposeView != null) mComposeView.saveDraftLegacy();
        if (mUnbinder != null) mUnbinder.unbind();
        super.onDestroy();
    }
}
