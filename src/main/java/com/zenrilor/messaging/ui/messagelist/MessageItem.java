/*
 * Reads one SMS or MMS row of a message cursor into public fields, using the column indexes of a
 * ColumnsMap. SMS values come straight from the row. For MMS the constructor also queries the
 * provider's addr table for the address, then loads the PDU to get either a download location or a
 * slideshow whose text becomes the body. The is... methods then classify the message from its
 * type, box, status and error fields.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPersister;
import com.zenrilor.messaging.model.SlideshowModel;

import java.util.regex.Pattern;

/**
 * One row of a conversation's message cursor (SMS or MMS), read through a ColumnsMap. An MMS row
 * loads its PDU from the MMS provider and turns its parts into a slideshow; its text parts become
 * the body.
 */
public class MessageItem {
    public final Context mContext;
    public final String mType;
    public final long mMsgId;
    /** The SMS type or the MMS box: 1 is the inbox, higher values are sent, draft, outbox, failed. */
    public final int mBoxId;
    /** The MMS message type (m_type); 0 for SMS. */
    public int mMessageType;
    public String mAddress;
    public String mBody;
    public String mSubject;
    /** When the message was sent or received, in milliseconds. */
    public long mDate;
    public long mDateSent;
    public int mStatus;
    public boolean mLocked;
    public int mErrorCode;
    public int mSubId = -1;
    public SlideshowModel mSlideshow;
    /** Where a not yet downloaded MMS can be fetched from. */
    public String mContentLocation;
    public final Pattern mHighlight;

    public MessageItem(Context context, String type, Cursor cursor, MessageColumns.ColumnsMap columnsMap,
                       Pattern highlight, boolean canBlock) throws MmsException {
        mContext = context;
        mType = type;
        mHighlight = highlight;
        // Read first because both branches use it, including the MMS address and PDU lookups.
        mMsgId = cursor.getLong(columnsMap.mColumnMsgId);

        if ("sms".equals(type)) {
            mBoxId = cursor.getInt(columnsMap.mColumnSmsType);
            mAddress = cursor.getString(columnsMap.mColumnSmsAddress);
            mBody = cursor.getString(columnsMap.mColumnSmsBody);
            mDate = cursor.getLong(columnsMap.mColumnSmsDate);
            mDateSent = cursor.getLong(columnsMap.mColumnSmsDateSent);
            mStatus = cursor.getInt(columnsMap.mColumnSmsStatus);
            mLocked = cursor.getInt(columnsMap.mColumnSmsLocked) != 0;
            mErrorCode = cursor.getInt(columnsMap.mColumnSmsErrorCode);
        } else if ("mms".equals(type)) {
            mBoxId = cursor.getInt(columnsMap.mColumnMmsMessageBox);
            mMessageType = cursor.getInt(columnsMap.mColumnMmsMessageType);
            // The MMS provider keeps dates in seconds.
            mDate = cursor.getLong(columnsMap.mColumnMmsDate) * 1000L;
            mStatus = cursor.getInt(columnsMap.mColumnMmsStatus);
            mLocked = cursor.getInt(columnsMap.mColumnMmsLocked) != 0;
            mErrorCode = cursor.getInt(columnsMap.mColumnMmsErrorType);
            String subject = cursor.getString(columnsMap.mColumnMmsSubject);
            if (subject != null && !subject.isEmpty()) {
                int charset = cursor.getInt(columnsMap.mColumnMmsSubjectCharset);
                // A charset of 0 means none was stored, and UTF-8 is assumed.
                mSubject = new EncodedStringValue(charset == 0 ? CharacterSets.UTF_8 : charset,
                        PduPersister.getBytes(subject)).getString();
            }
            mAddress = loadMmsAddress(context, mMsgId, mBoxId);

            // A notification (not yet downloaded) has no parts to show, only where to fetch them.
            Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
            // Loading the PDU can throw MmsException, which leaves the constructor just as an
            // unknown type does.
            GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
            if (pdu instanceof NotificationInd) {
                byte[] location = ((NotificationInd) pdu).getContentLocation();
                // The location bytes become a String in the platform default charset.
                mContentLocation = location != null ? new String(location) : null;
            } else if (pdu instanceof MultimediaMessagePdu) {
                mSlideshow = SlideshowModel.createFromPduBody(context, ((MultimediaMessagePdu) pdu).getBody());
                // Only a full message sets mBody here; a notification leaves it null.
                mBody = mSlideshow.getText();
            }
        } else {
            // Any type other than "sms" or "mms" fails the whole row, so callers must handle
            // MmsException.
            throw new MmsException("Unknown type of the message: " + type);
        }

        int subColumn = columnsMap.mColumnSubscriptionId;
        // The index is checked against the column count because the map may name a column this
        // cursor lacks; in that case, or on a read error, mSubId keeps -1.
        if (subColumn >= 0 && subColumn < cursor.getColumnCount()) {
            try {
                mSubId = cursor.getInt(subColumn);
            } catch (RuntimeException ignored) {
                // The cursor has no subscription column.
            }
        }
    }

    /** The sender of a received MMS, or the first recipient of a sent one. */
    private static String loadMmsAddress(Context context, long msgId, int boxId) {
        // Inbox rows carry the sender as FROM, and every other box carries recipients as TO; only
        // the first matching row is read, and any query failure yields null.
        int addressType = boxId == Telephony.Mms.MESSAGE_BOX_INBOX ? PduHeaders.FROM : PduHeaders.TO;
        Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"address"},
                "type=?", new String[]{String.valueOf(addressType)}, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
            // No address rows for this message.
        }
        return null;
    }

    public long getMessageId() {
        return mMsgId;
    }

    public boolean isSms() {
        return "sms".equals(mType);
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    /** Whether the user sent (or is sending) this message rather than received it. */
    public boolean isMe() {
        // Telephony.Sms.MESSAGE_TYPE_INBOX and Telephony.Mms.MESSAGE_BOX_INBOX are both 1, so one
        // test serves SMS and MMS: every other box counts as the user's.
        return mBoxId != Telephony.Sms.MESSAGE_TYPE_INBOX;
    }

    /** Whether an MMS still waits to be downloaded. */
    public boolean isDownloaded() {
        // An SMS keeps mMessageType 0, so this is true for every SMS.
        return mMessageType != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND;
    }

    public boolean isFailedMessage() {
        if (isSms()) return mBoxId == Telephony.Sms.MESSAGE_TYPE_FAILED;
        // An MMS counts as failed when its error type is 10 or more.
        return mErrorCode >= 10;
    }

    public boolean isSending() {
        if (isSms()) return mBoxId == Telephony.Sms.MESSAGE_TYPE_OUTBOX || mBoxId == Telephony.Sms.MESSAGE_TYPE_QUEUED;
        return mBoxId == Telephony.Mms.MESSAGE_BOX_OUTBOX;
    }

    /** Whether an SMS the user sent has its delivery report. */
    public boolean isDelivered() {
        return isSms() && isMe() && mStatus == Telephony.Sms.STATUS_COMPLETE;
    }
}
