/*
 * Builds the app's confirmation and consent dialogs on CADialog and wires their buttons to the
 * work. Delete actions hand their work to runThenRefresh. It queues the work on one background
 * thread and afterwards posts a sticky UpdateConversationListEvent so conversation lists reload.
 * Deletions that close the screen post finish back to the UI thread. Consent dialogs store the
 * answer in CAPreferences, the message-delete dialog only reports the answer to a listener, and
 * the changelog dialog parses its JSON before showing anything.
 */
package com.zenrilor.messaging.common;

import android.content.ContentUris;
import android.content.Context;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;

import com.zenrilor.R;
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's confirmation and consent dialogs: deleting conversations, failed messages and selected
 * messages, the consents for contact sync and location polls, and the release notes. Deletions run
 * off the main thread, then the conversation lists reload.
 */
public class DialogHelper {
    private static final String TAG = "DialogHelper";

    /**
     * One worker thread: deletions confirmed in several dialogs run one after another in the order
     * queued, never in parallel.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /** Deletes the conversations (from the phone's store and the app's) once the user confirms. */
    public static void showDeleteConversationsDialog(CACompatActivity context, Collection<Long> threadIds) {
        // Copies the ids when the dialog opens, so later changes to the caller's collection (a
        // cleared selection, say) do not change what gets deleted.
        final ArrayList<Long> ids = new ArrayList<>(threadIds);
        // The count goes to getQuantityString twice, once to pick the plural form and once as the
        // format argument, so 3 ids give the plural text with 3 in it.
        new CADialog()
                .setContext(context)
                .setTitle(R.string.delete_conversations_title)
                .setMessage(context.getResources().getQuantityString(R.plurals.delete_conversations_message, ids.size(), ids.size()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, v -> runThenRefresh(() -> {
                    // Each id goes through deleteConversation, which clears both stores and
                    // carries on when the phone's store refuses.
                    for (long id : ids) deleteConversation(context, id);
                }))
                .show();
    }

    /** Deletes one conversation once the user confirms. */
    public static void showDeleteConversationDialog(CACompatActivity context, long threadId) {
        new CADialog()
                .setContext(context)
                .setTitle(R.string.menu_delete_conversation)
                .setMessage(R.string.delete_conversation_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, v -> runThenRefresh(() -> {
                    // This lambda runs on the worker thread, so finish is posted back to the UI
                    // thread once the deletion has returned.
                    deleteConversation(context, threadId);
                    context.runOnUiThread(context::finish);
                }))
                .show();
    }

    /** Deletes an imported (WhatsApp or LINE) conversation, which only the app's store holds. */
    public static void showDeleteImportedConversationDialog(CACompatActivity context, long conversationId) {
        new CADialog()
                .setContext(context)
                .setTitle(R.string.menu_delete_imported_conversation)
                .setMessage(R.string.delete_imported_conversation_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, v -> runThenRefresh(() -> {
                    // Only the app's store is touched here; unlike deleteConversation, no thread
                    // uri of the phone's store is deleted.
                    DataSource.INSTANCE.deleteConversation(context, conversationId);
                    context.runOnUiThread(context::finish);
                }))
                .show();
    }

    /** Deletes the failed messages of the threads once the user confirms. */
    public static void showDeleteFailedMessagesDialog(CACompatActivity context, Collection<Long> threadIds) {
        final ArrayList<Long> ids = new ArrayList<>(threadIds);
        new CADialog()
                .setContext(context)
                .setTitle(R.string.menu_delete_failed_messages)
                .setMessage(R.string.delete_failed_messages_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, v -> runThenRefresh(() -> {
                    for (long id : ids) {
                        try {
                            // A failure in the phone's store is logged and skipped, so the app's
                            // copy of that thread's failed messages is still removed and the loop
                            // moves on to the next id.
                            SmsHelper.deleteFailedMessagesImp(context, id);
                        } catch (RuntimeException e) {
                            Log.w(TAG, "failed messages of thread " + id + " stay in the phone's store", e);
                        }
                        DataSource.INSTANCE.deleteFailedMessage(context, id);
                    }
                }))
                .show();
    }

    /**
     * Asks before the selected messages go: the listener hears onSuccess with the count when the
     * user confirms and onFailure when not; the caller deletes.
     */
    public static void showDeleteMessagesDialog(CACompatActivity context, String count, OptPollingResponseListener listener) {
        // Cancelling the dialog reports onFailure just as the Cancel button does, so the caller
        // hears the same outcome either way.
        new CADialog()
                .setContext(context)
                .setTitle(R.string.delete_messages_title)
                .setMessage(context.getString(R.string.delete_messages_message, count))
                .setOnDialogCancelListener(() -> listener.onFailure(count))
                .setNegativeButton(R.string.cancel, v -> listener.onFailure(count))
                .setPositiveButton(R.string.delete, v -> listener.onSuccess(count))
                .show();
    }

    /**
     * Asks whether Mei may use the location for polls near the user. Agreeing stores the consent
     * so it is not asked again, then runs onAgree; declining runs onDecline.
     */
    public static void showLocationPollingConsent(CACompatActivity context, View.OnClickListener onDecline,
                                                  View.OnClickListener onAgree) {
        // Touching outside does not dismiss the dialog, so it ends through one of the two buttons.
        new CADialog()
                .setContext(context)
                .setTitle(R.string.location_polling_consent_title)
                .setMessage(R.string.location_polling_consent_message)
                .setCancelOnTouchOutside(false)
                .setNegativeButton(R.string.no_thanks, onDecline)
                .setPositiveButton(R.string.agree, v -> {
                    // Both preferences are written before onAgree runs, so onAgree already sees
                    // the consent stored and the question turned off. Declining stores nothing.
                    CAPreferences.setBoolean(CAPreference.SHOW_LOCATION_POLLING_CONSENT, false);
                    CAPreferences.setBoolean(CAPreference.OPT_INTO_LOCATION_POLLING, true);
                    onAgree.onClick(v);
                })
                .show();
    }

    /**
     * Asks whether the contacts' numbers may be matched with Mei users. Agreeing stores the consent,
     * which the contact sync of the next start reads; "don't ask again" stops the question.
     */
    public static void showContactSyncConsent(CACompatActivity context) {
        // Each button writes its own flag. "Don't ask again" sets only
        // DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT, "agree" records the consent and turns
        // SHOW_CONTACTS_SYNC_CONSENT off, and "no thanks" writes nothing.
        new CADialog()
                .setContext(context)
                .setTitle(R.string.contacts_sync_consent_title)
                .setMessage(R.string.contacts_sync_consent_message)
                .setNeutralButton(R.string.dont_ask_again, v ->
                        CAPreferences.setBoolean(CAPreference.DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT, true))
                .setNegativeButton(R.string.no_thanks, null)
                .setPositiveButton(R.string.agree, v -> {
                    CAPreferences.setBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED, true);
                    CAPreferences.setBoolean(CAPreference.SHOW_CONTACTS_SYNC_CONSENT, false);
                })
                .show();
    }

    /** Shows the release notes: a JSON array of {version_name, changes_title, changes[], release_date}. */
    public static void showChangelog(CACompatActivity context, String changeLog) {
        // The title stays the generic "what's new" unless the first release entry carries a
        // version_name.
        StringBuilder text = new StringBuilder();
        String title = context.getString(R.string.whats_new);
        try {
            JSONArray releases = new JSONArray(changeLog);
            // Example: [{"changes_title":"T","changes":["a","b"]}] yields "T", "• a" and "• b" on
            // three lines, and the trailing newline is trimmed before display.
            for (int i = 0; i < releases.length(); i++) {
                JSONObject release = releases.getJSONObject(i);
                // Only the first entry can set the title; later entries add to the text only.
                if (i == 0 && release.has("version_name")) {
                    title = context.getString(R.string.whats_new_in_version, release.optString("version_name"));
                }
                // optString gives an empty string when changes_title is missing, so such a release
                // adds no heading line.
                String changesTitle = release.optString("changes_title");
                if (!changesTitle.isEmpty()) text.append(changesTitle).append('\n');
                JSONArray changes = release.optJSONArray("changes");
                // A release without a changes array adds no bullets, and each change becomes one
                // bullet line.
                for (int j = 0; changes != null && j < changes.length(); j++) {
                    text.append("\u2022 ").append(changes.getString(j)).append('\n');
                }
            }
        } catch (JSONException e) {
            // Any malformed entry cancels the whole dialog: nothing is shown, not even the
            // releases read before the error.
            Log.w(TAG, "release notes could not be read", e);
            return;
        }
        new CADialog()
                .setContext(context)
                .setTitle(title)
                .setMessage(text.toString().trim())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Removes the thread from the phone's Telephony store first, then from the app's own store.
     */
    private static void deleteConversation(Context context, long threadId) {
        try {
            // A RuntimeException from the provider is logged and the app's copy is still deleted.
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId), null, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "thread " + threadId + " stays in the phone's store", e);
        }
        DataSource.INSTANCE.deleteConversation(context, threadId);
    }

    /**
     * Queues the work on sExecutor and posts the refresh only after it returns, so lists reload
     * once the deletion is done.
     */
    private static void runThenRefresh(Runnable work) {
        sExecutor.execute(() -> {
            work.run();
            // The event is sticky, so a conversation list that subscribes after the post still
            // receives the latest refresh request.
            EventBus.getDefault().postSticky(new UpdateConversationListEvent(-1L, null, false));
        });
    }
}
