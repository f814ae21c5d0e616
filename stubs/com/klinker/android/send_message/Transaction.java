package com.klinker.android.send_message;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;
import com.zenrilor.messaging.model.CMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the extended fork of klinker android-smsmms's Transaction that the app was written
 * against (the served 5.2.6 lacks the message types, update-uri resends, data-message storing, the
 * send/main thread posting and the listener forms of sendNewMessage). Build-time this class
 * replaces the served Transaction (tools/AndroidPrep.java leaves the served one out of
 * target/classes); the served library's other classes keep using its static settings and
 * NOTIFY_SMS_FAILURE. Written from the app's callers, over the Android APIs and the served
 * library's lower pieces (Settings, SmsManagerFactory, StripAccents, Utils, the PDU classes).
 *
 * SMS go through SmsManager (multipart, sent and delivered PendingIntents carrying the message's
 * provider uri) after the message is stored in the SMS provider's outbox; MMS are stored in the
 * MMS outbox with PduPersister, composed with PduComposer and handed to
 * SmsManager.sendMultimediaMessage through the library's MmsFileProvider.
 */
public class Transaction {

    private static final String TAG = "Transaction";

    /** The settings of the latest transaction; the served library's MMS classes read them. */
    public static Settings settings = new Settings();

    public static String NOTIFY_SMS_FAILURE = ".NOTIFY_SMS_FAILURE";
    public static final String SENT_SMS_BUNDLE = "com.klinker.android.send_message.SENT_SMS_BUNDLE";
    public static final String DELIVERED_SMS_BUNDLE = "com.klinker.android.send_message.DELIVERED_SMS_BUNDLE";
    public static final String MMS_SENT = "com.klinker.android.messaging.MMS_SENT";
    public static final long NO_THREAD_ID = 0L;
    public static final long DEFAULT_EXPIRY_TIME = 7 * 24 * 60 * 60;
    public static final int DEFAULT_PRIORITY = PduHeaders.PRIORITY_NORMAL;

    /** Message type of a plain data message (sent through the app's server, not the carrier). */
    public static final int DATA_MESSAGE = 2;

    /** Told once a follow-conversation message went out, with its thread. */
    public interface FollowSendListener {
        void onFollowSend(long threadId);
    }

    /** Told once a message went out. */
    public interface SentListener {
        void onSent();
    }

    public String SMS_SENT = ".SMS_SENT";
    public String SMS_DELIVERED = ".SMS_DELIVERED";

    private final Context context;

    private static final AtomicInteger requestCodes = new AtomicInteger();
    private static HandlerThread sendThread;
    private static Handler sendHandler;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** SMS fallbacks of data messages still waiting for the server's confirmation, by channel. */
    private static final Map<Long, Runnable> pendingFallbacks = new HashMap<>();

    public Transaction(Context context) {
        this(context, new Settings());
    }

    public Transaction(Context context, Settings settings) {
        this.context = context;
        Transaction.settings = settings;
        SMS_SENT = context.getPackageName() + SMS_SENT;
        SMS_DELIVERED = context.getPackageName() + SMS_DELIVERED;
        if (NOTIFY_SMS_FAILURE.equals(".NOTIFY_SMS_FAILURE")) {
            NOTIFY_SMS_FAILURE = context.getPackageName() + NOTIFY_SMS_FAILURE;
        }
    }

    /** Runs the task on the one background thread that sending and its provider work share. */
    public static synchronized void postToSendThread(Runnable task) {
        if (sendHandler == null) {
            sendThread = new HandlerThread("send-thread");
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }
        sendHandler.post(task);
    }

    public static void postToMainThread(Runnable task) {
        mainHandler.post(task);
    }

    /** Schedules an SMS fallback for a data message until the server confirms it (see cancel). */
    public static synchronized void schedulePendingSmsFallback(long channelId, Runnable fallback, long delayMillis) {
        cancelPendingSmsFallback(channelId);
        Runnable run = () -> {
            synchronized (Transaction.class) {
                pendingFallbacks.remove(channelId);
            }
            fallback.run();
        };
        pendingFallbacks.put(channelId, run);
        mainHandler.postDelayed(run, delayMillis);
    }

    /** The server confirmed the data message of this channel: its SMS fallback is dropped. */
    public static synchronized void cancelPendingSmsFallback(long channelId) {
        Runnable pending = pendingFallbacks.remove(channelId);
        if (pending != null) mainHandler.removeCallbacks(pending);
    }

    public void sendNewMessage(Message message, long threadId) {
        sendNewMessage(message, threadId, null, null);
    }

    /**
     * Sends the message as MMS when it has attachments, is a group message with group sending on,
     * or is longer than the settings allow as SMS; else as one SMS per recipient. A message with
     * an update uri rewrites that provider row instead of adding one. A scheduled message (type 7
     * or 8) is not sent now: its alarm sends it. An expiring or disappearing one carries its marker and delay.
     */
    public void sendNewMessage(Message message, long threadId, FollowSendListener followListener, SentListener sentListener) {
        String text = message.getText() == null ? "" : message.getText();
        if (settings.getSignature() != null && !settings.getSignature().isEmpty()) {
            text = text + "\n" + settings.getSignature();
        }
        // the receiving app reads "text [Expire] millis" / "text [Disappearing] millis" (SmsReceivedHandler)
        if (message.getType() == 5 || message.getType() == 6) text = text + " [Expire] " + message.getDelay();
        if (message.getType() == 9 || message.getType() == 10) text = text + " [Disappearing] " + message.getDelay();
        if (message.getType() == 7 || message.getType() == 8) {
            // a scheduled message goes when its alarm fires (ScheduledMessageReceiver sends it then)
        } else if (checkMMS(message)) {
            sendMmsMessage(message, text, threadId);
        } else {
            sendSmsMessage(message, text, threadId);
        }
        if (followListener != null) followListener.onFollowSend(threadId);
        if (sentListener != null) sentListener.onSent();
    }

    /** Whether the message has to go as MMS. */
    public boolean checkMMS(Message message) {
        if (!message.getParts().isEmpty() || message.getImages().length > 0) return true;
        if (message.getAddresses().length > 1 && settings.getGroup()) return true;
        if (settings.getSendLongAsMms() && message.getText() != null) {
            return Utils.getNumPages(settings, message.getText()) > settings.getSendLongAsMmsAfter();
        }
        return false;
    }

    /**
     * Stores a data message (sent through the app's server, not the carrier) in the SMS provider's
     * outbox, or rewrites the row to update, and hands back the sent broadcast for that row: its
     * sender broadcasts it with the send's result code, as SmsManager does for an SMS.
     */
    public static Intent storeDataMessaging(CMessage message, String fromAddress, String addresses, long threadId,
                                            Context context, boolean updateMessageUri, Uri messageUriToUpdate,
                                            Uri messageUri, boolean save) {
        Intent sent = new Intent(context.getPackageName() + ".SMS_SENT");
        BroadcastUtils.addClassName(context, sent, sent.getAction());
        Uri uri = messageUri;
        if (save) {
            long time;
            try {
                time = Long.parseLong(message.getCreatedAt());
            } catch (NumberFormatException e) {
                time = System.currentTimeMillis();
            }
            uri = storeOutgoingSms(context, addresses, message.getContent(), time, threadId,
                    settings.getSubscriptionId(), updateMessageUri ? messageUriToUpdate : null);
        }
        if (uri != null) sent.putExtra("message_uri", uri.toString());
        if (fromAddress != null) sent.putExtra("from_address", fromAddress);
        return sent;
    }

    private void sendSmsMessage(Message message, String text, long threadId) {
        String body = settings.getStripUnicode() ? StripAccents.stripAccents(text) : text;
        if (settings.getPreText() != null && !settings.getPreText().isEmpty()) {
            body = settings.getPreText() + " " + body;
        }
        SmsManager smsManager = SmsManagerFactory.createSmsManager(settings);
        String[] addresses = message.getAddresses();
        for (int i = 0; i < addresses.length; i++) {
            String address = addresses[i];
            long thread = threadId != NO_THREAD_ID ? threadId : Utils.getOrCreateThreadId(context, address);
            Uri reuse = i == 0 && message.isUpdateMessageUri() ? message.getMessageUriToUpdate() : null;
            Uri uri = storeOutgoingSms(context, address, text, System.currentTimeMillis(), thread,
                    settings.getSubscriptionId(), reuse);

            ArrayList<String> parts = smsManager.divideMessage(body);
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            ArrayList<PendingIntent> deliveredIntents = new ArrayList<>();
            for (int p = 0; p < parts.size(); p++) {
                sentIntents.add(statusIntent(SMS_SENT, uri));
                if (settings.getDeliveryReports()) deliveredIntents.add(statusIntent(SMS_DELIVERED, uri));
            }
            try {
                if (settings.getSplit()) {
                    for (int p = 0; p < parts.size(); p++) {
                        smsManager.sendTextMessage(address, null, parts.get(p), sentIntents.get(p),
                                deliveredIntents.isEmpty() ? null : deliveredIntents.get(p));
                    }
                } else {
                    smsManager.sendMultipartTextMessage(address, null, parts, sentIntents,
                            deliveredIntents.isEmpty() ? null : deliveredIntents);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "sending to " + address + " failed", e);
                markFailed(context, uri);
            }
        }
    }

    private PendingIntent statusIntent(String action, Uri uri) {
        Intent intent = new Intent(action);
        BroadcastUtils.addClassName(context, intent, action);
        if (uri != null) intent.putExtra("message_uri", uri.toString());
        return PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Puts an outgoing SMS in the provider's outbox (rewriting reuse when given); null without a provider. */
    private static Uri storeOutgoingSms(Context context, String address, String body, long time, long threadId,
                                        int subscriptionId, Uri reuse) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, time);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
        if (threadId != NO_THREAD_ID) values.put(Telephony.Sms.THREAD_ID, threadId);
        if (subscriptionId != Settings.DEFAULT_SUBSCRIPTION_ID) values.put(Telephony.Sms.SUBSCRIPTION_ID, subscriptionId);
        try {
            if (reuse != null && "sms".equals(reuse.getAuthority())
                    && context.getContentResolver().update(reuse, values, null, null) > 0) {
                return reuse;
            }
            Uri uri = context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
            // a resend of a row kept elsewhere (an MMS row) replaces it
            if (reuse != null && uri != null) context.getContentResolver().delete(reuse, null, null);
            return uri;
        } catch (RuntimeException e) {
            Log.w(TAG, "the SMS provider did not take the message", e);
            return null;
        }
    }

    private static void markFailed(Context context, Uri uri) {
        if (uri == null) return;
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
        try {
            context.getContentResolver().update(uri, values, null, null);
        } catch (RuntimeException ignored) {
        }
        BroadcastUtils.sendExplicitBroadcast(context, new Intent(), NOTIFY_SMS_FAILURE);
    }

    private void sendMmsMessage(Message message, String text, long threadId) {
        SendReq req = new SendReq();
        String from = Utils.getMyPhoneNumber(context);
        if (from != null && !from.isEmpty()) req.setFrom(new EncodedStringValue(from));
        EncodedStringValue[] to = EncodedStringValue.extract(String.join(";", message.getAddresses()));
        if (to != null) req.setTo(to);
        req.setDate(System.currentTimeMillis() / 1000);

        PduBody body = new PduBody();
        long size = 0;
        int n = 0;
        if (!text.trim().isEmpty()) {
            size += addPart(body, text.getBytes(StandardCharsets.UTF_8), "text/plain", "text_" + n++ + ".txt");
        }
        for (Bitmap image : message.getImages()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            size += addPart(body, out.toByteArray(), "image/jpeg", "image_" + n++ + ".jpg");
        }
        for (Message.Part part : message.getParts()) {
            byte[] media = part.getMedia() != null ? part.getMedia() : read(part.getUri());
            if (media == null) continue;
            String name = part.getName() != null ? part.getName() : "part_" + n;
            n++;
            size += addPart(body, media, part.getContentType(), name);
        }
        req.setBody(body);
        req.setMessageSize(size);
        req.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
        req.setExpiry(DEFAULT_EXPIRY_TIME);
        try {
            req.setPriority(DEFAULT_PRIORITY);
            req.setDeliveryReport(settings.getDeliveryReports() ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
            req.setReadReport(PduHeaders.VALUE_NO);
        } catch (Exception e) {
            Log.w(TAG, "header", e);
        }

        Uri mmsUri = null;
        try {
            mmsUri = PduPersister.getPduPersister(context).persist(req, Telephony.Mms.Outbox.CONTENT_URI, true,
                    settings.getGroup(), null, settings.getSubscriptionId());
            Uri reuse = message.isUpdateMessageUri() ? message.getMessageUriToUpdate() : null;
            if (reuse != null && mmsUri != null) context.getContentResolver().delete(reuse, null, null);
        } catch (Exception e) {
            Log.w(TAG, "the MMS provider did not take the message", e);
        }

        String fileName = "send." + Math.abs(System.nanoTime()) + ".dat";
        File file = new File(context.getCacheDir(), fileName);
        Intent sent = new Intent(MMS_SENT);
        sent.setPackage(context.getPackageName());
        if (mmsUri != null) sent.putExtra("content_uri", mmsUri.toString());
        sent.putExtra("file_path", file.getPath());
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(), sent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new PduComposer(context, req).make());
        } catch (Exception e) {
            Log.e(TAG, "the MMS could not be composed", e);
            return;
        }
        Uri contentUri = new Uri.Builder().scheme("content").authority(context.getPackageName() + ".MmsFileProvider")
                .path(fileName).build();
        SmsManagerFactory.createSmsManager(settings).sendMultimediaMessage(context, contentUri, null, null, sentIntent);
    }

    private static long addPart(PduBody body, byte[] data, String contentType, String name) {
        PduPart part = new PduPart();
        if (contentType != null && contentType.startsWith("text")) part.setCharset(106); // UTF-8
        part.setContentType((contentType == null ? "application/octet-stream" : contentType).getBytes());
        part.setContentLocation(name.getBytes());
        part.setContentId(("<" + name + ">").getBytes());
        part.setName(name.getBytes());
        part.setFilename(name.getBytes());
        part.setData(data);
        body.addPart(part);
        return data.length;
    }

    private byte[] read(Uri uri) {
        if (uri == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int r; (r = in.read(buffer)) > 0; ) out.write(buffer, 0, r);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
