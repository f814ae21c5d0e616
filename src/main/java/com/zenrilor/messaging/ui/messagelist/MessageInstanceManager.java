/*
 * Builds a conversation fragment with its arguments and reads those arguments back for that
 * fragment. newInstance copies a Conversation and the opening options into a Bundle. An instance
 * holds the fragment weakly, and every getter reads the fragment's current arguments, so values
 * written by setArgPollId and setArgRecipientType are seen by later reads. When the fragment is
 * gone or has no arguments, getters read an empty bundle and setters do nothing.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenrilor.messaging.database.model.Conversation;
import com.zenrilor.messaging.database.model.UIMessages;
import com.zenrilor.messaging.model.RowIdsParcelable;

import java.lang.ref.WeakReference;

/**
 * Reads the arguments a conversation screen fragment was created with (see {@link #newInstance}):
 * the thread, its title and numbers, its look and settings, and what to open it at (a search hit,
 * a text or attachment to send, a poll discussion). Missing values read as -1 for ids and colours,
 * false for flags (true for limiting the messages) and null otherwise.
 */
public class MessageInstanceManager {

    public static final String ARG_CONVERSATION_ID = "conversation_id";
    public static final String ARG_TITLE = "title";
    public static final String ARG_PHONE_NUMBERS = "phone_numbers";
    public static final String ARG_IS_GROUP = "is_group";
    public static final String ARG_LIMIT_MESSAGES = "limit_messages";
    public static final String ARG_BACKGROUND_COLOR = "background_color";
    public static final String ARG_BACKGROUND_IMAGE = "background_uri";
    public static final String ARG_CONVERSATION_IMAGE = "conversation_image_uri";
    public static final String ARG_NOTIFICATIONS_MUTE = "conversation_notifications_mute";
    public static final String ARG_CONVERSATION_INCOGNITO = "conversation_incognito";
    public static final String ARG_CONVERSATION_BLOCKED = "conversation_blocked";
    public static final String ARG_MEI_MESSAGES = "conversation_mei_messages";
    static final String ARG_COLOR = "color";
    static final String ARG_SUBSCRIPTION_ID = "sim_subscription_id";
    static final String ARG_ROW_ID = "row_id";
    static final String ARG_HIGHLIGHT = "highlight";
    static final String ARG_SHOW_IMMEDIATE = "show_immediate";
    static final String ARG_ROW_IDS = "row_ids";
    static final String ARG_BODY = "sms_body";
    static final String ARG_ATTACHMENT = "sms_attachment";
    static final String ARG_POLL_ID = "poll_id";
    static final String ARG_RECIPIENT_TYPE = "recipient_type";
    static final String ARG_MESSAGES = "conversation_messages";
    static final String ARG_OPEN_KEYBOARD = "open_keyboard";

    /**
     * Weak, so this helper never keeps the fragment alive; every read goes through args() and
     * every write through writableArgs().
     */
    private final WeakReference<Fragment> fragment;

    public MessageInstanceManager(WeakReference<Fragment> fragment) {
        this.fragment = fragment;
    }

    /**
     * A conversation screen for the thread, opened at rowId (with highlight marked) when one is
     * given, with body or the attachment at uri put into the composer.
     */
    public static MessageListFragment newInstance(Conversation conversation, long rowId, String highlight,
                                                  boolean showImmediate, RowIdsParcelable rowIds, String body,
                                                  Uri uri, long pollId, String recipientType) {
        // Each key written here is read by a getter with a default; a value added here must use
        // the same key and type as its getter, or the getter falls back to its default.
        Bundle args = new Bundle();
        args.putLong(ARG_CONVERSATION_ID, conversation.getId());
        args.putString(ARG_TITLE, conversation.getTitle());
        args.putString(ARG_PHONE_NUMBERS, conversation.getPhoneNumbers());
        args.putBoolean(ARG_IS_GROUP, conversation.isGroup());
        // Always true here, and the getter's default is also true, so a bundle without the key
        // limits the messages too.
        args.putBoolean(ARG_LIMIT_MESSAGES, true);
        args.putInt(ARG_COLOR, conversation.getColor());
        args.putString(ARG_BACKGROUND_IMAGE, conversation.getBackgroundImageUri());
        args.putString(ARG_CONVERSATION_IMAGE, conversation.getImageUri());
        args.putBoolean(ARG_NOTIFICATIONS_MUTE, conversation.getNotificationsMute());
        args.putBoolean(ARG_CONVERSATION_INCOGNITO, conversation.getIncognito());
        args.putBoolean(ARG_CONVERSATION_BLOCKED, conversation.getBlocked());
        Integer subId = conversation.getSimSubscriptionId();
        // A thread without a SIM choice stores -1, the same value getSubscriptionId returns when
        // the key is missing.
        args.putInt(ARG_SUBSCRIPTION_ID, subId == null ? -1 : subId);
        args.putParcelable(ARG_MESSAGES, conversation.getMessages());
        args.putLong(ARG_ROW_ID, rowId);
        args.putString(ARG_HIGHLIGHT, highlight);
        args.putBoolean(ARG_SHOW_IMMEDIATE, showImmediate);
        args.putParcelable(ARG_ROW_IDS, rowIds);
        args.putString(ARG_BODY, body);
        args.putParcelable(ARG_ATTACHMENT, uri);
        args.putLong(ARG_POLL_ID, pollId);
        args.putString(ARG_RECIPIENT_TYPE, recipientType);
        MessageListFragment f = new MessageListFragment();
        // Arguments are set before the fragment is added, so they are saved with its state and
        // read again after recreation.
        f.setArguments(args);
        return f;
    }

    private Bundle args() {
        Fragment f = fragment.get();
        Bundle b = f == null ? null : f.getArguments();
        // Bundle.EMPTY stands in for a missing fragment or bundle so no getter needs a null check;
        // it is only ever read here.
        return b == null ? Bundle.EMPTY : b;
    }

    public long getConversationId() { return args().getLong(ARG_CONVERSATION_ID, -1); }

    public String getTitle() { return args().getString(ARG_TITLE); }

    /** The title shown before the thread's own title is read again. */
    public String getConversationTitle() { return getTitle(); }

    public String getPhoneNumbers() { return args().getString(ARG_PHONE_NUMBERS); }

    public boolean isGroup() { return args().getBoolean(ARG_IS_GROUP, false); }

    public boolean getLimitMessages() { return args().getBoolean(ARG_LIMIT_MESSAGES, true); }

    public int getColor() { return args().getInt(ARG_COLOR, -1); }

    /**
     * newInstance stores nothing under this key, so a fragment built there reads -1 unless its
     * arguments gain the key.
     */
    public int getBackGroundColor() { return args().getInt(ARG_BACKGROUND_COLOR, -1); }

    public String getBackGroundImageUri() { return args().getString(ARG_BACKGROUND_IMAGE); }

    public String getConversationImageUri() { return args().getString(ARG_CONVERSATION_IMAGE); }

    public boolean isMute() { return args().getBoolean(ARG_NOTIFICATIONS_MUTE, false); }

    public boolean isIncognito() { return args().getBoolean(ARG_CONVERSATION_INCOGNITO, false); }

    public boolean isBlocked() { return args().getBoolean(ARG_CONVERSATION_BLOCKED, false); }

    /**
     * Also absent from newInstance, so this is null unless the arguments gain the key.
     */
    public String getMeiMessages() { return args().getString(ARG_MEI_MESSAGES); }

    public int getSubscriptionId() { return args().getInt(ARG_SUBSCRIPTION_ID, -1); }

    public UIMessages getMessages() { return args().getParcelable(ARG_MESSAGES); }

    public long getArgRowId() { return args().getLong(ARG_ROW_ID, -1); }

    public String getArgHighlight() { return args().getString(ARG_HIGHLIGHT); }

    public boolean getArgShowImmediate() { return args().getBoolean(ARG_SHOW_IMMEDIATE, false); }

    public RowIdsParcelable getArgRowIds() { return args().getParcelable(ARG_ROW_IDS); }

    public String getArgBody() { return args().getString(ARG_BODY); }

    public Uri getArgUri() { return args().getParcelable(ARG_ATTACHMENT); }

    public long getArgPollId() { return args().getLong(ARG_POLL_ID, -1L); }

    public String getArgRecipientType() { return args().getString(ARG_RECIPIENT_TYPE); }

    /** The poll the thread follows on, once its details are known. */
    public void setArgPollId(long pollId) {
        Bundle b = writableArgs();
        // The write goes into the fragment's own arguments, so later getters and a recreated
        // fragment see it; with no fragment or bundle it is dropped.
        if (b != null) b.putLong(ARG_POLL_ID, pollId);
    }

    public void setArgRecipientType(String recipientType) {
        Bundle b = writableArgs();
        if (b != null) b.putString(ARG_RECIPIENT_TYPE, recipientType);
    }

    /** Whether the screen was opened to type at once. */
    public boolean getShouldOpenKeyboard() { return args().getBoolean(ARG_OPEN_KEYBOARD, false); }

    private Bundle writableArgs() {
        Fragment f = fragment.get();
        // Unlike args(), this returns null rather than Bundle.EMPTY, so the setters can tell there
        // is nothing to write into.
        return f == null ? null : f.getArguments();
    }
}
