/*
 * Builds one semicolon-separated export row for a call, SMS or MMS event, and getHeaders gives the
 * matching header row. The constructor does all processing up front: it hashes the number through
 * EncryptUtils, shortens and escapes the name, escapes the body and captures the current time-zone
 * offset. toString joins the stored fields with the Call, Sms and Mms cells in exactly the column
 * order getHeaders lists, so a new column must be added to both. Records sort by date.
 */
package com.zenrilor.messaging.crushh.models;

import com.zenrilor.messaging.common.utils.EncryptUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Record implements Comparable {

    private static final String TAG = Record.class.getSimpleName();

    /**
     * These six are never assigned after initialization in this class, so each shows as an empty
     * cell in every row.
     */
    private String g_polarity = "";
    private String g_magnitude = "";
    private String w_mixed = "";
    private String w_score = "";
    private String w_type = "";
    private String keyword_count = "";

    private Call call;
    private Sms sms;
    private Mms mms;

    private Date date;
    private String address;
    private String name;
    private String type;

    private String originalBody;
    private String body;
    private String timezone_offset;
    private String source;
    private String upload_type;
    private String local_message_id;
    private String flag;
    private String flag_text;
    private String is_unmasked;
    private String timestamp;
    private String phoneNumber;

    private static final SimpleDateFormat DATE_RECORD_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    /**
     * name and body must be non-null: wrapping name in a StringBuilder and looping over body both
     * throw NullPointerException on null.
     */
    public Record(Call call, Sms sms, Mms mms, long date, String number, String name, String type, String body, String source, String upload_type, String local_message_id, String flag, String flag_text, String phoneNumber) {
        this.call = call;
        this.sms = sms;
        this.mms = mms;
        this.date = new Date(date);
        this.address = EncryptUtils.hashThis(number);
        this.name = getNameAndShortLastName(new StringBuilder(name).toString());
        this.type = type;
        this.originalBody = body;

        // Carriage returns, newlines and double quotes become spaces and single quotes gain a
        // backslash, so the body cannot end its quoted cell or the row early; for example He said
        // "hi", a newline, then ok's becomes He said  hi  ok\'s.
        StringBuilder processedSMS = new StringBuilder();
        for (int idx = 0; idx < body.length(); idx++) {
            char singleChar = body.charAt(idx);

            if ((singleChar == '\r') || (singleChar == '\n') || (singleChar == '"')) {
                processedSMS.append(" ");
            } else if (singleChar == '\'') {
                processedSMS.append("\\'");
            } else {
                processedSMS.append(singleChar);
            }
        }

        this.body = processedSMS.toString();

        // The offset is in milliseconds and taken for the moment of construction, not for the
        // record's own date; a UTC-5 zone gives -18000000.
        TimeZone tz = TimeZone.getDefault();
        this.timezone_offset = String.valueOf(tz.getOffset(System.currentTimeMillis()));

        this.source = source;
        this.upload_type = upload_type;
        this.local_message_id = local_message_id;
        this.flag = flag;
        this.flag_text = flag_text;
        this.is_unmasked = "True";
        // Here date is the long parameter, which shadows the field, so timestamp holds raw epoch
        // milliseconds alongside the formatted Date column.
        this.timestamp = String.valueOf(date);
        this.phoneNumber = phoneNumber;
    }

    public Date getDate() {
        return date;
    }

    public String getHash() {
        return address;
    }

    public static String getHeaders() {
       return "Date;Address;Name;Type;Body" +
               Call.getHeaders() +
               Sms.getHeaders() +
               Mms.getHeaders() +
               ";timezone_offset" +
               ";source" +
               ";upload_type" +
               ";local_message_id" +
               ";flag" +
               ";flag_text" +
               ";g_polarity" +
               ";g_magnitude" +
               ";w_mixed" +
               ";w_score" +
               ";w_type" +
               ";keyword_count" +
               ";is_unmasked" +
               ";timestamp";
    }

    /**
     * Returns the unhashed phoneNumber argument, whereas the Address column written by toString,
     * and returned by getHash, holds the hashed number.
     */
    public String getAddress() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {

        // call, sms and mms must be non-null here; only the body is wrapped in quotes, while name
        // and the other fields are written raw.
        return DATE_RECORD_FORMAT.format(date) +
                ";" + address +
                ";" + name +
                ";" + type +
                String.format(";\"%s\"", body) +
                call.getCallValues() +
                sms.getSmsValues() +
                mms.getMmsValues() +
                ";" + timezone_offset +
                ";" + source +
                ";" + upload_type +
                ";" + local_message_id +
                ";" + flag +
                ";" + flag_text +
                ";" + g_polarity +
                ";" + g_magnitude +
                ";" + w_mixed +
                ";" + w_score +
                ";" + w_type +
                ";" + keyword_count +
                ";" + is_unmasked +
                ";" + timestamp;
    }

    @Override
    public int compareTo(Object obj) {
        // Throws ClassCastException for a non-Record argument; otherwise orders by ascending date.
        Record other = (Record) obj;
        return getDate().compareTo(other.getDate());
    }

    /**
     * Unlike the body, tabs also become spaces here. After runs of spaces collapse, the first word
     * is kept, a second word is cut to its capitalised first letter and later words are dropped:
     * john, a tab, then doe smith gives john D; a single word such as Cher comes back unchanged;
     * an empty or all-blank name gives No Name.
     */
    public static String getNameAndShortLastName(String name) {
        StringBuilder fixedName = new StringBuilder();

        for (int idx = 0; idx < name.length(); idx++) {
            char singleChar = name.charAt(idx);
            if (singleChar == '\r' || singleChar == '\n' || singleChar == '\t' || singleChar == '"') {
                fixedName.append(" ");
            } else if (singleChar == '\'') {
                fixedName.append("\\'");
            } else {
                fixedName.append(singleChar);
            }
        }

        String nameStr = fixedName.toString().trim().replaceAll(" +", " ").trim();

        if (!nameStr.isEmpty()){
            String[] fullNameArr = (nameStr).split(" ");
            int idx = 0;
            for (String s : fullNameArr) {
                fullNameArr[idx] = s.trim();
                idx++;
            }
            if (fullNameArr.length != 0){
                if (fullNameArr.length == 1){
                    return fullNameArr[0];
                } else {
                    if (!fullNameArr[1].isEmpty()){
                        return fullNameArr[0] + " " + fullNameArr[1].substring(0,1).toUpperCase();
                    } else {
                        return fullNameArr[0];
                    }
                }
            }
        }

        return "No Name";
    }
}
