/*
 * Static helpers that act on one message at a time, either the app's own Message rows or the
 * phone's SMS and MMS stores reached through the ContentResolver. The helpers that start another
 * app build an intent, add FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, and show a
 * short toast when no app can handle it. A reaction is kept as a marker appended to the message
 * text; app messages also store a flag type and text.
 */
package com.zenrilor.messaging.utils;

import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.messagelist.MessageItem;
import android.content.ContentValues;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Actions on messages: their uris in the phone's store, copy, forward, open an attachment, add the
 * sender to the contacts, links in the text, reactions (flags) and the details text.
 */
public class MessageUtils {

    public static Uri getMessageUriById(long messageId) {
        // Appends the id to the SMS content uri; the MMS version below does the same for MMS rows.
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
    }

    public static Uri getMMSMessageUriById(long messageId) {
        return ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
    }

    public static void copyToClipboard(Context context, String text) {
        // A null context or text does nothing; the clip has no label.
        if (context == null || text == null) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** Opens the phone's screen that adds the number to a new or existing contact. */
    public static void addToContacts(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact
        // or create a new one, with the number filled in.
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, number, Toast.LENGTH_SHORT).show();
        }
    }

    /** The first web link in a text, or null. */
    public static String extractLink(String text) {
        if (text == null) return null;
        Matcher m = Patterns.WEB_URL.matcher(text);
        // The match may lack a scheme, since Patterns.WEB_URL also matches bare host names.
        return m.find() ? m.group() : null;
    }

    /** The targets of the links of a text (tel:, mailto:, http: ...). */
    public static List<String> extractUris(URLSpan[] spans) {
        List<String> uris = new ArrayList<>();
        // Null spans give an empty list, so callers never get null.
        if (spans == null) return uris;
        for (URLSpan span : spans) uris.add(span.getURL());
        return uris;
    }

    /** The host of a link, as a footer shows it. */
    public static String parseUrl(String url) throws MalformedURLException {
        String full = url.contains("://") ? url : "http://" + url;
        return new URL(full).getHost();
    }

    public static void openBrowser(String url, View view, Context context) {
        if (url == null) return;
        String full = url.contains("://") ? url : "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(full));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, full, Toast.LENGTH_SHORT).show();
        }
    }

    /** The contact with this email address, or null. */
    public static Uri getContactUriForEmail(Context context, String email) {
        // try-with-resources accepts a null cursor and closes a real one; any failure, such as a
        // missing contacts permission, yields null.
        try (Cursor c = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
            }
        } catch (Exception ignored) {
            // No contacts to ask.
        }
        return null;
    }

    /** The contact with this phone number, or null. */
    public static Uri getContactUriForPhoneNumber(String number) {
        Contact contact = Contact.get(number, true, false);
        // Returns null unless existsInDatabase() holds for the looked-up Contact.
        return contact.existsInDatabase() ? contact.getUri() : null;
    }

    /** Puts a reaction (flag) on a message: its marker in the text and its flag type. */
    public static void flagMessage(Context context, Message message, int flagType, String flagText) {
        if (message == null) return;
        // Any earlier marker of the form [Flag:x], with one character between colon and bracket,
        // is removed first. So "ok[Flag:2]" flagged 3 becomes "ok[Flag:3]", and flagged 0 becomes
        // "ok".
        String data = message.getData() == null ? "" : message.getData().replaceAll("\\[Flag:.]", "");
        // A flag type of 0 or less clears the reaction.
        if (flagType > 0) data = data + "[Flag:" + flagType + "]";
        message.setData(data);
        message.setFlagType(flagType);
        message.setMessageFlag(flagText);
        // The store gets both the rewritten text and the flag, matching the fields just set on the
        // object.
        DataSource.INSTANCE.updateMessageData(context, message.getId(), data);
        DataSource.INSTANCE.updateMessageFlag(context, message.getId(), flagType, flagText);
    }

    /** Puts a reaction (flag) on a phone SMS: its marker in the stored text. */
    public static void flagMessage(Context context, MessageItem item, int flagType, String flagText) {
        // Only SMS items are flagged; anything else is left alone.
        if (item == null || !item.isSms()) return;
        String body = item.mBody == null ? "" : item.mBody.replaceAll("\\[Flag:.]", "");
        if (flagType > 0) body = body + "[Flag:" + flagType + "]";
        item.mBody = body;
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.BODY, body);
        // Rewrites the body in the phone's SMS store at this message's uri; no separate flag
        // fields are written.
        context.getContentResolver().update(getMessageUriById(item.getMessageId()), values, null, null);
    }

    /** Hands a message's text (or attachment) to a new message. */
    public static void forwardMessage(Activity activity, Message message) {
        if (activity == null || message == null) return;
        // setClass sends the share to this app's composer rather than to a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND).setClass(activity, CreateMessageActivity.class);
        // A null or text/plain type forwards the data as text. Any other type treats the data as a
        // content uri and grants the composer read access to it.
        if (message.getMimeType() == null || message.getMimeType().equals("text/plain")) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message.getData());
        } else {
            intent.setType(message.getMimeType());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getData()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }

    /** Opens a message's attachment in the app that shows its type. */
    public static void viewMessageAttachment(Activity activity, Message message) {
        if (activity == null || message == null || message.getData() == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The stored data is read as the attachment's uri.
        intent.setDataAndType(Uri.parse(message.getData()), message.getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for the type, the toast shows the type itself.
            Toast.makeText(activity, message.getMimeType(), Toast.LENGTH_SHORT).show();
        }
    }

    /** The details of a message: its type, who sent it or to whom, when, and its state. */
    public static String getMessageDetails(Context context, Message message, boolean isGroup, String phoneNumbers) {
        StringBuilder details = new StringBuilder();
        // A null type reads "sms"; any other is upper-cased.
        details.append("Type: ").append(message.getMessageType() == null ? "sms" : message.getMessageType().toUpperCase());
        if (message.isOutgoingMessage()) {
            details.append("\nTo: ").append(phoneNumbers);
        } else {
            // The sender is the stored from-number if there is one, else getFrom() in a group,
            // else the conversation's numbers.
            details.append("\nFrom: ").append(message.getFromNumber() != null ? message.getFromNumber()
                    : (isGroup ? message.getFrom() : phoneNumbers));
        }
        details.append("\n").append(message.isOutgoingMessage() ? "Sent: " : "Received: ")
                .append(DateFormatter.getMessageTimestamp(context, message.getTimestamp()));
        // The status checks run in order, so a failed message never reads delivered; a message in
        // none of these states gets no status line.
        if (message.isFailedMessage()) details.append("\nStatus: not sent (error ").append(message.getErrorCode()).append(")");
        else if (message.getType() == Message.TYPE_DELIVERED) details.append("\nStatus: delivered");
        else if (message.isSending()) details.append("\nStatus: sending");
        if (message.getSimPhoneNumber() != null) details.append("\nSIM: ").append(message.getSimPhoneNumber());
        return details.toString();
    }

    /**
     * Whether the MMS with this id has a part worth saving: one with data that is neither its
     * text nor its SMIL layout.
     */
    public static boolean haveSomethingToCopyToSDCard(Context context, long msgId) {
        // Reads each part's content type (ct) and file path (_data) for the parts whose mid is
        // this message's id.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/part"),
                new String[]{"ct", "_data"}, "mid=?", new String[]{String.valueOf(msgId)}, null)) {
            // A null cursor means nothing to copy.
            if (cursor == null) return false;
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                // E.g. with parts SMIL, text/plain, and image/jpeg with data, the image makes this
                // true; a message of only text and SMIL gives false.
                if (!"text/plain".equals(type) && !"application/smil".equals(type) && cursor.getString(1) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
