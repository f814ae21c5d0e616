package com.zenrilor.messaging.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.zenrilor.messaging.database.DataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A thread of the phone's SMS/MMS store: its recipients, unread state and time, read from the
 * Telephony provider and cached by thread id. Master listeners hear when a thread is read again.
 */
public class Conversation {
    private static final String TAG = "Conversation";

    public interface OnUpdateListener {
        void onUpdate();
    }

    public static final Uri sAllThreadsUri =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    public static final String[] ALL_THREADS_PROJECTION = {
            Telephony.Threads._ID, Telephony.Threads.DATE, Telephony.Threads.MESSAGE_COUNT,
            Telephony.Threads.RECIPIENT_IDS, Telephony.Threads.SNIPPET, Telephony.Threads.SNIPPET_CHARSET,
            Telephony.Threads.READ, Telephony.Threads.ERROR, Telephony.Threads.HAS_ATTACHMENT
    };

    private static final int ID = 0;
    private static final int DATE = 1;
    private static final int MESSAGE_COUNT = 2;
    private static final int RECIPIENT_IDS = 3;
    private static final int SNIPPET = 4;
    private static final int READ = 6;
    private static final int ERROR = 7;

    private static Context sContext;
    private static final Map<Long, Conversation> sCache = new HashMap<>();
    private static final Set<OnUpdateListener> sMasterListeners = new HashSet<>();

    private long mThreadId;
    private ContactList mRecipients = new ContactList();
    private long mDate;
    private int mMessageCount;
    private String mSnippet;
    private boolean mHasUnreadMessages;
    private boolean mHasError;

    private Conversation(long threadId) {
        mThreadId = threadId;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Contact.init(context);
    }

    /** The thread with this id; with allowQuery it is read from the store again. */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        Conversation conversation;
        synchronized (sCache) {
            conversation = sCache.get(threadId);
            if (conversation == null) {
                conversation = new Conversation(threadId);
                sCache.put(threadId, conversation);
                allowQuery = true;
            }
        }
        if (allowQuery && threadId > 0) {
            conversation.load(context);
        }
        return conversation;
    }

    /** The thread of a row of ALL_THREADS_PROJECTION (a conversation list's cursor), cached by id. */
    public static Conversation from(Context context, Cursor cursor) {
        long threadId = cursor.getLong(ID);
        Conversation conversation;
        synchronized (sCache) {
            conversation = sCache.get(threadId);
            if (conversation == null) {
                conversation = new Conversation(threadId);
                sCache.put(threadId, conversation);
            }
        }
        conversation.fillFromCursor(cursor);
        return conversation;
    }

    private synchronized void fillFromCursor(Cursor cursor) {
        mDate = cursor.getLong(DATE);
        mMessageCount = cursor.getInt(MESSAGE_COUNT);
        mSnippet = cursor.getString(SNIPPET);
        mHasUnreadMessages = cursor.getInt(READ) == 0;
        mHasError = cursor.getInt(ERROR) != 0;
        mRecipients = ContactList.getByIds(cursor.getString(RECIPIENT_IDS), false);
    }

    public static void addMasterListener(OnUpdateListener listener) {
        synchronized (sMasterListeners) {
            sMasterListeners.add(listener);
        }
    }

    public static void removeMasterListener(OnUpdateListener listener) {
        synchronized (sMasterListeners) {
            sMasterListeners.remove(listener);
        }
    }

    /** The recipients of an sms:/smsto:/mms: uri, as its text after the scheme (";" separated). */
    public static String getRecipients(Uri uri) {
        if (uri == null) return null;
        String base = uri.getSchemeSpecificPart();
        int pos = base.indexOf('?');
        return (pos == -1) ? base : base.substring(0, pos);
    }

    private void load(Context context) {
        Context c = context != null ? context : sContext;
        if (c == null) return;
        try (Cursor cursor = c.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION,
                Telephony.Threads._ID + " = ?", new String[]{String.valueOf(mThreadId)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                fillFromCursor(cursor);
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read thread " + mThreadId, e);
        }
        OnUpdateListener[] listeners;
        synchronized (sMasterListeners) {
            listeners = sMasterListeners.toArray(new OnUpdateListener[0]);
        }
        for (OnUpdateListener l : listeners) l.onUpdate();
    }

    public long getThreadId() {
        return mThreadId;
    }

    public synchronized ContactList getRecipients() {
        return mRecipients;
    }

    public synchronized long getDate() {
        return mDate;
    }

    public synchronized int getMessageCount() {
        return mMessageCount;
    }

    public synchronized String getSnippet() {
        return mSnippet;
    }

    /** A message of the thread failed to send. */
    public synchronized boolean hasError() {
        return mHasError;
    }

    public synchronized boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    /** The number of unread received messages of the thread. */
    public int getUnreadMessageCount() {
        if (sContext == null) return mHasUnreadMessages ? 1 : 0;
        try (Cursor c = sContext.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms._ID},
                Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.READ + " = 0", new String[]{String.valueOf(mThreadId)}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** Whether every number is a Mei user's (the app's contact store knows them as such). */
    public boolean areAllMeiUsers(String[] numbers) {
        List<com.zenrilor.messaging.database.model.Contact> known = knownContacts(numbers);
        if (known == null || known.size() < numbers.length) return false;
        for (com.zenrilor.messaging.database.model.Contact c : known) {
            if (c.getMeiUserId() == -1) return false;
        }
        return true;
    }

    /** Whether every number is a Mei user's who takes data messages. */
    public boolean allHaveDMEnabled(String[] numbers) {
        List<com.zenrilor.messaging.database.model.Contact> known = knownContacts(numbers);
        if (known == null || known.size() < numbers.length) return false;
        for (com.zenrilor.messaging.database.model.Contact c : known) {
            if (c.getMeiUserId() == -1 || !c.getMeiUserRcsStatus()) return false;
        }
        return true;
    }

    private List<com.zenrilor.messaging.database.model.Contact> knownContacts(String[] numbers) {
        if (numbers == null || numbers.length == 0 || sContext == null) return null;
        return DataSource.INSTANCE.getContacts(sContext, TextUtils.join(",", numbers));
    }
}
