/*
 * Represents one message row three ways: as SQLite DDL from getCreateStatement and
 * getIndexStatements, as an object filled by name through fillFromCursor, and as a Parcelable
 * whose constructor reads the fields in exactly the order writeToParcel writes them. The int type
 * drives the predicates: isOutgoingMessage groups the sending, sent, failed, delivered, scheduled,
 * expiring and disappearing codes. messageType, compared case-insensitively, names the transport.
 * DIFF_CALLBACK lets a RecyclerView list match items by id and redraw one only when equals finds a
 * changed field, so the fields equals compares decide which edits reach the screen. Field
 * initializers mirror the column defaults, so an unfilled object starts like a row inserted
 * without those columns.
 */
package com.zenrilor.messaging.database.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

/**
 * A row of the app's message table: one text or one attachment of a conversation.
 * Types: 0 received, 1 sent, 2 sending, 3 failed, 4 delivered, 5 info, 6 media, 7 image sending,
 * 8 image sent, 9 image received, 11 note, 12 scheduled, 13 expiring, 14 disappearing,
 * 15 smart reply. messageType names the transport: "sms", "mms", "rcs", "dm", "whatsapp", ...
 */
public class Message implements DatabaseTable, Parcelable {

    /**
     * These column names are shared by the DDL and fillFromCursor, so a projection built from them
     * maps back onto the fields by name.
     */
    public static final String TABLE = "message";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONVERSATION_ID = "conversation_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_MIME_TYPE = "mime_type";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_FROM = "message_from";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_SIM_NUMBER = "sim_phone_number";
    public static final String COLUMN_SENT_DEVICE = "sent_device";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_STREAM_CARDS = "stream_cards";
    public static final String COLUMN_STREAM_CARDS_PROCESSED = "stream_cards_processed";
    public static final String COLUMN_STREAM_CARDS_DISPLAYED_COUNTER = "stream_cards_displayed_counter";
    public static final String COLUMN_FROM_NUMBER = "message_from_number";
    public static final String COLUMN_SIM_SUBSCRIPTION_ID = "sim_subscription_id";
    public static final String COLUMN_SIM_SUBSCRIPTION_SLOT = "sim_subscription_slot";
    public static final String COLUMN_MESSAGE_FLAG = "message_flag";
    public static final String COLUMN_ERROR_CODE = "error_code";
    public static final String COLUMN_DELAY_ADVANCED = "delay_advanced";
    public static final String COLUMN_MESSAGE_FLAG_TYPE = "message_flag_type";
    public static final String COLUMN_MEDIA_WIDTH = "media_width";
    public static final String COLUMN_MEDIA_HEIGHT = "media_height";

    /**
     * Type codes stored in the type column. The values skip 10, so a stored 10 matches no
     * constant, and every predicate below treats it as neither outgoing nor sending.
     */
    public static final int TYPE_RECEIVED = 0;
    public static final int TYPE_SENT = 1;
    public static final int TYPE_SENDING = 2;
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_DELIVERED = 4;
    public static final int TYPE_INFO = 5;
    public static final int TYPE_MEDIA = 6;
    public static final int TYPE_IMAGE_SENDING = 7;
    public static final int TYPE_IMAGE_SENT = 8;
    public static final int TYPE_IMAGE_RECEIVED = 9;
    public static final int TYPE_NOTE = 11;
    public static final int TYPE_SCHEDULED = 12;
    public static final int TYPE_EXPIRING = 13;
    public static final int TYPE_DISAPPEARING = 14;
    public static final int TYPE_SMART_REPLY = 15;

    /**
     * Holds no state, so one shared instance can serve every list adapter.
     */
    public static final DiffUtil.ItemCallback<Message> DIFF_CALLBACK = new DiffUtil.ItemCallback<Message>() {
        @Override
        public boolean areItemsTheSame(@NonNull Message oldItem, @NonNull Message newItem) {
            // A matching id means the same message, possibly moved or edited, so DiffUtil keeps
            // its view and goes on to check the contents.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Message oldItem, @NonNull Message newItem) {
            // Delegates to equals, so only the fields equals compares can make a row redraw.
            return oldItem.equals(newItem);
        }
    };

    private long id;
    private long conversationId;
    private int type;
    private String data;
    private long timestamp;
    private String mimeType;
    private boolean read;
    private boolean seen;
    private String from;
    /**
     * Boxed so a null column stays null instead of becoming a number; fillFromCursor checks isNull
     * for it.
     */
    private Integer color;
    private String simPhoneNumber;
    /**
     * -1 matches the sent_device column default.
     */
    private long sentDeviceId = -1;
    /**
     * "sms" matches the message_type column default, so a new Message reports isSms() true until
     * messageType is set.
     */
    private String messageType = "sms";
    private String streamCards;
    private boolean streamCardsProcessed;
    private int streamCardsDisplayedCounter;
    private String fromNumber;
    /**
     * Boxed, with -1 defaults like the sim_subscription_id and sim_subscription_slot columns.
     * fillFromCursor maps a null column back to -1, so a fill never leaves these null, though a
     * setter or a parcel can carry null.
     */
    private Integer simSubscriptionId = -1;
    private Integer simSubscriptionSlot = -1;
    private String messageFlag;
    private int errorCode;
    private long delayAdvanced;
    /**
     * Read from the message_flag_type column; hasFlag counts any value above 0 as a set flag.
     */
    private int flagType;
    private int mediaWidth;
    private int mediaHeight;

    /**
     * Every field starts at its declared default, and callers fill it through the setters or
     * fillFromCursor.
     */
    public Message() {
    }

    @Override
    public String getCreateStatement() {
        // Booleans become integer not null columns holding 0/1, which fillFromCursor's == 1 test
        // decodes. The column defaults (sent_device -1, message_type 'sms', both SIM columns -1)
        // agree with the field initializers, so a row inserted without them reads back like a
        // fresh object.
        return "create table if not exists " + TABLE + " ("
                + COLUMN_ID + " integer primary key, "
                + COLUMN_CONVERSATION_ID + " integer not null, "
                + COLUMN_TYPE + " integer not null, "
                + COLUMN_DATA + " text not null, "
                + COLUMN_TIMESTAMP + " integer not null, "
                + COLUMN_MIME_TYPE + " text not null, "
                + COLUMN_READ + " integer not null, "
                + COLUMN_SEEN + " integer not null, "
                + COLUMN_FROM + " varchar(255), "
                + COLUMN_COLOR + " integer, "
                + COLUMN_SIM_NUMBER + " varchar(255), "
                + COLUMN_SENT_DEVICE + " integer default -1, "
                + COLUMN_MESSAGE_TYPE + " text default 'sms', "
                + COLUMN_STREAM_CARDS + " text, "
                + COLUMN_STREAM_CARDS_PROCESSED + " integer not null default 0, "
                + COLUMN_STREAM_CARDS_DISPLAYED_COUNTER + " integer not null default 0, "
                + COLUMN_FROM_NUMBER + " text, "
                + COLUMN_SIM_SUBSCRIPTION_ID + " integer default -1, "
                + COLUMN_SIM_SUBSCRIPTION_SLOT + " integer default -1, "
                + COLUMN_MESSAGE_FLAG + " text, "
                + COLUMN_ERROR_CODE + " integer default 0, "
                + COLUMN_DELAY_ADVANCED + " integer default 0, "
                + COLUMN_MESSAGE_FLAG_TYPE + " integer default 0, "
                + COLUMN_MEDIA_WIDTH + " integer default 0, "
                + COLUMN_MEDIA_HEIGHT + " integer default 0);";
    }

    @Override
    public String[] getIndexStatements() {
        // Indexes on conversation_id and timestamp speed queries that pick one conversation's
        // messages and sort them by time.
        return new String[]{
                "create index if not exists conversation_id_message_index on " + TABLE + " (" + COLUMN_CONVERSATION_ID + ");",
                "create index if not exists timestamp_message_index on " + TABLE + " (" + COLUMN_TIMESTAMP + ");"
        };
    }

    /** Copies the columns the cursor has; the others keep their values. */
    public void fillFromCursor(Cursor cursor) {
        // Any subset of columns in any order fills the object; unknown or unnamed columns are
        // skipped, and fields with no column keep their prior values.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            if (column == null) continue;
            switch (column) {
                case COLUMN_ID: id = cursor.getLong(i); break;
                case COLUMN_CONVERSATION_ID: conversationId = cursor.getLong(i); break;
                case COLUMN_TYPE: type = cursor.getInt(i); break;
                case COLUMN_DATA: data = cursor.getString(i); break;
                case COLUMN_TIMESTAMP: timestamp = cursor.getLong(i); break;
                case COLUMN_MIME_TYPE: mimeType = cursor.getString(i); break;
                case COLUMN_READ: read = cursor.getInt(i) == 1; break;
                case COLUMN_SEEN: seen = cursor.getInt(i) == 1; break;
                case COLUMN_FROM: from = cursor.getString(i); break;
                // isNull is checked first so a null column leaves color null instead of reading a
                // number.
                case COLUMN_COLOR: color = cursor.isNull(i) ? null : cursor.getInt(i); break;
                case COLUMN_SIM_NUMBER: simPhoneNumber = cursor.getString(i); break;
                case COLUMN_SENT_DEVICE: sentDeviceId = cursor.getLong(i); break;
                case COLUMN_MESSAGE_TYPE: messageType = cursor.getString(i); break;
                case COLUMN_STREAM_CARDS: streamCards = cursor.getString(i); break;
                case COLUMN_STREAM_CARDS_PROCESSED: streamCardsProcessed = cursor.getInt(i) == 1; break;
                case COLUMN_STREAM_CARDS_DISPLAYED_COUNTER: streamCardsDisplayedCounter = cursor.getInt(i); break;
                case COLUMN_FROM_NUMBER: fromNumber = cursor.getString(i); break;
                // A null SIM id or slot becomes -1, the same as the column default.
                case COLUMN_SIM_SUBSCRIPTION_ID: simSubscriptionId = cursor.isNull(i) ? -1 : cursor.getInt(i); break;
                case COLUMN_SIM_SUBSCRIPTION_SLOT: simSubscriptionSlot = cursor.isNull(i) ? -1 : cursor.getInt(i); break;
                case COLUMN_MESSAGE_FLAG: messageFlag = cursor.getString(i); break;
                case COLUMN_ERROR_CODE: errorCode = cursor.getInt(i); break;
                case COLUMN_DELAY_ADVANCED: delayAdvanced = cursor.getLong(i); break;
                case COLUMN_MESSAGE_FLAG_TYPE: flagType = cursor.getInt(i); break;
                case COLUMN_MEDIA_WIDTH: mediaWidth = cursor.getInt(i); break;
                case COLUMN_MEDIA_HEIGHT: mediaHeight = cursor.getInt(i); break;
            }
        }
    }

    // ---- what the type tells ----

    public boolean isOutgoingMessage() {
        // Example: type 12 (scheduled) returns true and type 9 (image received) returns false.
        // Codes 0, 5, 6, 11 and 15, and any value no constant names, also return false.
        switch (type) {
            case TYPE_SENT: case TYPE_SENDING: case TYPE_ERROR: case TYPE_DELIVERED:
            case TYPE_IMAGE_SENDING: case TYPE_IMAGE_SENT:
            case TYPE_SCHEDULED: case TYPE_EXPIRING: case TYPE_DISAPPEARING:
                return true;
            default:
                return false;
        }
    }

    /** Sent by the user of this phone (drawn on the sent side). */
    public boolean isMe() {
        // Defined by isOutgoingMessage, so the two always agree, and a change to that switch moves
        // which side a message is drawn on.
        return isOutgoingMessage();
    }

    public boolean isSending() {
        // Covers text and image sends still in progress. A failed send (3) is not counted as
        // sending.
        return type == TYPE_SENDING || type == TYPE_IMAGE_SENDING;
    }

    public boolean isFailedMessage() {
        return type == TYPE_ERROR;
    }

    public boolean isScheduledMessage() {
        return type == TYPE_SCHEDULED;
    }

    public boolean isExpiring() {
        return type == TYPE_EXPIRING;
    }

    public boolean isDisappearing() {
        return type == TYPE_DISAPPEARING;
    }

    public boolean isSms() {
        // The call runs on the literal, so a null messageType returns false instead of throwing,
        // and "SMS" or "Sms" also match; the same holds for isMms and isDM.
        return "sms".equalsIgnoreCase(messageType);
    }

    public boolean isMms() {
        return "mms".equalsIgnoreCase(messageType);
    }

    /** Sent over the app's own direct messages ("dm") rather than by SMS/MMS. */
    public boolean isDM() {
        return "dm".equalsIgnoreCase(messageType);
    }

    /** A reaction flag (like, love, ...) is set on the message. */
    public boolean hasFlag() {
        // 0, the column default, and any negative value both mean no flag.
        return flagType > 0;
    }

    // ---- fields ----

    public long getId() { return id; }
    /**
     * Plain accessors with no checks. A setter can store values that no fill would, such as a null
     * messageType or a type code outside the constants.
     */
    public void setId(long id) { this.id = id; }
    public long getConversationId() { return conversationId; }
    public void setConversationId(long conversationId) { this.conversationId = conversationId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    /**
     * Named getRead and getSeen, not isRead and isSeen; Kotlin callers still reach them as the
     * properties read and seen.
     */
    public boolean getRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public boolean getSeen() { return seen; }
    public void setSeen(boolean seen) { this.seen = seen; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public Integer getColor() { return color; }
    public void setColor(Integer color) { this.color = color; }
    public String getSimPhoneNumber() { return simPhoneNumber; }
    public void setSimPhoneNumber(String simPhoneNumber) { this.simPhoneNumber = simPhoneNumber; }
    public long getSentDeviceId() { return sentDeviceId; }
    public void setSentDeviceId(long sentDeviceId) { this.sentDeviceId = sentDeviceId; }
    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public String getStreamCards() { return streamCards; }
    public void setStreamCards(String streamCards) { this.streamCards = streamCards; }
    public boolean getStreamCardsProcessed() { return streamCardsProcessed; }
    public void setStreamCardsProcessed(boolean streamCardsProcessed) { this.streamCardsProcessed = streamCardsProcessed; }
    public int getStreamCardsDisplayedCounter() { return streamCardsDisplayedCounter; }
    public void setStreamCardsDisplayedCounter(int counter) { this.streamCardsDisplayedCounter = counter; }
    public String getFromNumber() { return fromNumber; }
    public void setFromNumber(String fromNumber) { this.fromNumber = fromNumber; }
    public Integer getSimSubscriptionId() { return simSubscriptionId; }
    public void setSimSubscriptionId(Integer simSubscriptionId) { this.simSubscriptionId = simSubscriptionId; }
    public Integer getSimSubscriptionSlot() { return simSubscriptionSlot; }
    public void setSimSubscriptionSlot(Integer simSubscriptionSlot) { this.simSubscriptionSlot = simSubscriptionSlot; }
    public String getMessageFlag() { return messageFlag; }
    public void setMessageFlag(String messageFlag) { this.messageFlag = messageFlag; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public long getDelayAdvanced() { return delayAdvanced; }
    public void setDelayAdvanced(long delayAdvanced) { this.delayAdvanced = delayAdvanced; }
    public int getFlagType() { return flagType; }
    public void setFlagType(int flagType) { this.flagType = flagType; }
    public int getMediaWidth() { return mediaWidth; }
    public void setMediaWidth(int mediaWidth) { this.mediaWidth = mediaWidth; }
    public int getMediaHeight() { return mediaHeight; }
    public void setMediaHeight(int mediaHeight) { this.mediaHeight = mediaHeight; }

    @Override
    public boolean equals(Object o) {
        // Same reference returns true at once; null or a non-Message fails the instanceof test and
        // returns false.
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        Message m = (Message) o;
        // simPhoneNumber, sentDeviceId, streamCardsDisplayedCounter, fromNumber and
        // simSubscriptionSlot are not compared. Two messages that differ only there are equal, and
        // DIFF_CALLBACK leaves their row as it is.
        return id == m.id && conversationId == m.conversationId && type == m.type && timestamp == m.timestamp
                && read == m.read && seen == m.seen && errorCode == m.errorCode && flagType == m.flagType
                && delayAdvanced == m.delayAdvanced && streamCardsProcessed == m.streamCardsProcessed
                && mediaWidth == m.mediaWidth && mediaHeight == m.mediaHeight
                && Objects.equals(data, m.data) && Objects.equals(mimeType, m.mimeType)
                && Objects.equals(from, m.from) && Objects.equals(color, m.color)
                && Objects.equals(messageType, m.messageType) && Objects.equals(streamCards, m.streamCards)
                && Objects.equals(messageFlag, m.messageFlag) && Objects.equals(simSubscriptionId, m.simSubscriptionId);
    }

    @Override
    public int hashCode() {
        // Hashes only id, conversationId, type, timestamp, data and mimeType, all of which equals
        // also compares, so equal messages always hash alike.
        return Objects.hash(id, conversationId, type, timestamp, data, mimeType);
    }

    // ---- Parcelable ----

    protected Message(Parcel in) {
        // Reads each field with the same type and in the same position as writeToParcel. Adding or
        // moving a field in one method but not the other shifts every later read.
        id = in.readLong();
        conversationId = in.readLong();
        type = in.readInt();
        data = in.readString();
        timestamp = in.readLong();
        mimeType = in.readString();
        // Booleans travel as the ints 1 and 0, matching the writes.
        read = in.readInt() == 1;
        seen = in.readInt() == 1;
        from = in.readString();
        // readValue restores the boxed Integer, null included, as writeValue wrote it; the two SIM
        // fields below work the same way.
        color = (Integer) in.readValue(Integer.class.getClassLoader());
        simPhoneNumber = in.readString();
        sentDeviceId = in.readLong();
        messageType = in.readString();
        streamCards = in.readString();
        streamCardsProcessed = in.readInt() == 1;
        streamCardsDisplayedCounter = in.readInt();
        fromNumber = in.readString();
        simSubscriptionId = (Integer) in.readValue(Integer.class.getClassLoader());
        simSubscriptionSlot = (Integer) in.readValue(Integer.class.getClassLoader());
        messageFlag = in.readString();
        errorCode = in.readInt();
        delayAdvanced = in.readLong();
        flagType = in.readInt();
        mediaWidth = in.readInt();
        mediaHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor follows field for field.
        dest.writeLong(id);
        dest.writeLong(conversationId);
        dest.writeInt(type);
        dest.writeString(data);
        dest.writeLong(timestamp);
        dest.writeString(mimeType);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(seen ? 1 : 0);
        dest.writeString(from);
        dest.writeValue(color);
        dest.writeString(simPhoneNumber);
        dest.writeLong(sentDeviceId);
        dest.writeString(messageType);
        dest.writeString(streamCards);
        dest.writeInt(streamCardsProcessed ? 1 : 0);
        dest.writeInt(streamCardsDisplayedCounter);
        dest.writeString(fromNumber);
        dest.writeValue(simSubscriptionId);
        dest.writeValue(simSubscriptionSlot);
        dest.writeString(messageFlag);
        dest.writeInt(errorCode);
        dest.writeLong(delayAdvanced);
        dest.writeInt(flagType);
        dest.writeInt(mediaWidth);
        dest.writeInt(mediaHeight);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; the framework calls it to rebuild single messages
     * and arrays of them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            // Returns an array of nulls for the caller to fill.
            return new Message[size];
        }
    };
}
