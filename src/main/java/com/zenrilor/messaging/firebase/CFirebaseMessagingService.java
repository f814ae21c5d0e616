package com.zenrilor.messaging.firebase;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony.Sms;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.mms.ContentType;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MMSPart;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.smil.SmilHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.klinker.android.send_message.BroadcastUtils;
import com.klinker.android.send_message.Transaction;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.api.MainMessagingAPI;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.autopilot.AutopilotHelper;
import com.zenrilor.messaging.blocking.BlockingFunnel;
import com.zenrilor.messaging.common.BlockedConversationHelper;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.CursorUtil;
import com.zenrilor.messaging.common.PollFollowConversationHelper;
import com.zenrilor.messaging.common.SmsMmsUtils;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.common.utils.MmsContentTypes;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.CreditsDebitEvent;
import com.zenrilor.messaging.crushh.events.PollReceivedEvent;
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;
import com.zenrilor.messaging.crushh.events.SubscriptionChangeEvent;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.services.UploadAndStatsService;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.handler.InsertMessageNotifyHandler;
import com.zenrilor.messaging.handler.PopupNotificationHandler;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.interfaces.GetMessageResponseListener;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.UpdateUserStateResponseListener;
import com.zenrilor.messaging.jobs.RescheduleDownloadJob;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CConfirmedMessage;
import com.zenrilor.messaging.model.CExplodeMessage;
import com.zenrilor.messaging.model.CFile;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CMessageConversion;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.messaging.receiver.DeliveredReceiver;
import com.zenrilor.messaging.receiver.MmsReceivedReceiver;
import com.zenrilor.messaging.receiver.MmsStatusMarker;
import com.zenrilor.messaging.receiver.ReadReceiptMarker;
import com.zenrilor.messaging.service.SyncContactsService;
import com.zenrilor.messaging.service.UnreadBadgeService;
import com.zenrilor.messaging.submanagement.SubscriptionUtils;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.credits.CreditsUtil;
import com.zenrilor.messaging.ui.credits.SubscriptionActivity;
import com.zenrilor.messaging.ui.messagelist.MessageColumns;
import com.zenrilor.messaging.ui.messagelist.MessageItem;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.FileUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.PhoneUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.models.PollDiscussionsItem;
import com.zenrilor.poll.models.PollNotification;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because this extends FirebaseMessagingService, the platform calls onMessageReceived for each
 * delivered message and onNewToken when the registration token changes. A service object can be
 * destroyed and recreated between deliveries, so state that must carry over from one message to
 * the next lives in the static fields below and not in instance fields.
 */
public class CFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Allocated once and passed as the associated-data argument of every hybridDecrypt call in
     * attemptDecrypt.
     */
    private static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];
    /** The users table's status (1 is online) of this device user when offline. */
    public static final int FIREBASE_CFMS_STATUS_OFFLINE = 0;
    /**
     * msgIDs for which this device, as a recipient, has already asked the sender to resend.
     * requestResendDueToDecryptFail adds the id before posting and removes it only when the
     * request fails or cannot be sent, so each msgID is requested at most once while the process
     * lives. The set is synchronized so that when two callers race, only one add returns true.
     */
    private static final Set<Long> sResendRequested;
    /**
     * Maps a channelID to the Runnable that will insert a decryption-failed row for that channel.
     * There is at most one entry per channel: a new failure replaces the old entry, and the entry
     * is removed when the Runnable runs or when a later message on the channel decrypts.
     */
    private static final Map<Long, Runnable> sPendingDecryptFail;
    /**
     * Bound to the main looper, so each delayed decryption-failed Runnable executes on the main
     * thread, whichever thread scheduled it.
     */
    private static final Handler sDecryptFailHandler;
    /**
     * msgIDs for which this device, as the sender, has already re-sent content after a recipient
     * reported a decrypt failure. Nothing in this class removes entries, so a repeated report for
     * the same msgID only refreshes the stored public key and sends nothing.
     */
    private static final Set<Long> sResendHandled;

    static {
        // The initializer runs once when the class loads, so every service instance in the process
        // shares the same two sets, the map and the handler.
        sResendRequested = Collections.synchronizedSet(new HashSet<>());
        sPendingDecryptFail = Collections.synchronizedMap(new HashMap<>());
        sDecryptFailHandler = new Handler(Looper.getMainLooper());
        sResendHandled = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * Application context, assigned at the start of onMessageReceived and null before that.
     * getFollowMessage, the insert and notify helpers and flagDataMessage all read it, so they
     * must run after at least one onMessageReceived on this instance.
     */
    Context mContext;
    /**
     * Action of the delivery broadcast sent by markDataMessageAsDelivered. It holds only the
     * suffix until onMessageReceived prefixes the package name.
     */
    public String SMS_DELIVERED = ".SMS_DELIVERED";
    private String TAG = CFirebaseMessagingService.class.getSimpleName();
    /**
     * Default shared preferences, reloaded on each message. They are read for the read-receipt
     * switch and, in notifyMessageInserted, for the global notification switch.
     */
    private SharedPreferences mPrefs;
    /**
     * Name of the private preferences file in which onNewToken stores the latest token under the
     * key "fcm_token".
     */
    private String PREFS_NAME = "crushh-data-messaging-pref";






    /**
     * Handles one FCM delivery and branches on data["type"]. A missing or non-numeric type, msgID,
     * channelID or other required field throws from Objects.requireNonNull or the parse call and
     * ends the handling of that message, with no later branch reached. Several branches call the
     * network synchronously, which relies on FCM invoking this method on a worker thread and not
     * on the main thread.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Time from the server's send stamp to arrival, for logging only. For example, sent at
        // 1000 ms and received at 1450 ms gives a logged delay of 450 ms.
        long deltat = System.currentTimeMillis()-remoteMessage.getSentTime();
        Log.i(TAG, "FCM message... Delay: "  + (deltat));

        // Both fields are assigned before anything else because every branch below reads mContext,
        // directly or through a helper, and the read-receipt branch reads mPrefs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext = getApplicationContext());

        // The action string is rebuilt on every message from the package name, for example
        // "com.zenrilor" + ".SMS_DELIVERED" gives "com.zenrilor.SMS_DELIVERED".
        if (mContext != null) {
            SMS_DELIVERED = mContext.getPackageName() + ".SMS_DELIVERED";
        } else {
            // Fallback used when getApplicationContext returned null: the package name is taken
            // from the application singleton instead.
            SMS_DELIVERED = MessagingApp.application.getApplicationContext().getPackageName() + ".SMS_DELIVERED";
        }

        // FCM priority of the message, one of RemoteMessage's PRIORITY_ constants. It is passed
        // down unchanged to the notification builders, where its parameter is named isSms,
        // priority or NOTIFICATION_ID.
        int mPriority = remoteMessage.getPriority();

        // Only data payloads are dispatched. A message with an empty data map goes straight to the
        // notification check at the end.
        if (remoteMessage.getData().size() > 0) {
            // FCM Data message

            String typeString = remoteMessage.getData().get("type");
            // Each requireNonNull here and below throws NullPointerException when the key is
            // absent, and Integer.parseInt or Long.parseLong throws NumberFormatException for
            // non-numeric text. Either way the rest of this delivery is skipped.
            Objects.requireNonNull(typeString);
            int type = Integer.parseInt(typeString);
            // Type 1 is a one-to-one or group chat message: the target's contact data is queued
            // for sync, and then the message body is fetched and inserted by getMessage.
            if (type == 1) {
                // message to contact

                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                String targetNumber = remoteMessage.getData().get("targetNumber");

                // start sync contact service
                ArrayList<String> contacts = new ArrayList<>();
                // The contact sync is queued through enqueueWork, which returns at once, so it
                // does not delay the getMessage call below.
                contacts.add(targetNumber);
                Intent syncServiceIntent = new Intent(mContext, SyncContactsService.class);
                syncServiceIntent.putExtra("EXTRA_CONTACT_LIST", contacts);
                syncServiceIntent.putExtra("EXTRA_CONTACT_BYDATE", false);
                SyncContactsService.enqueueWork(mContext, syncServiceIntent);

                String senderNumber = remoteMessage.getData().get("senderNumber");;
                String senderFCMID = remoteMessage.getData().get("senderFCMID");
                String strIsFirstConversation = remoteMessage.getData().get("isFirst");
                Objects.requireNonNull(strIsFirstConversation);
                // The payload's isFirst flag is forwarded to the server as isFirstConversation,
                // and the server's own copy of the flag later decides whether channel data is
                // stored.
                int isFirstConversation = Integer.parseInt(strIsFirstConversation);

                // In getMessage the arguments are renamed: targetNumber becomes recipients,
                // senderNumber becomes target, and senderFCMID becomes destID.
                getMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation, mPriority);

            } else if (type == 2) {
                // delivered receipt

                String strMsgID = remoteMessage.getData().get("msgID");
                // Type 2 is a delivery receipt for a message this device sent, identified by msgID
                // and channelID.
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                String senderNumber = remoteMessage.getData().get("senderNumber");

                // stop pending SMS fallback for this message
                removeConfirmMessage(msgID);

                // The SMS-fallback cancellation is given the channelID, not the msgID, whereas
                // removeConfirmMessage above works per msgID.
                Transaction.cancelPendingSmsFallback(channelID);

                // When the receipt's senderNumber is not this device's number, only delivery state
                // 2 is synced to the server. When it is this device's number, state 1 is synced
                // and the local sent row is also marked delivered.
                if(!PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber)){

                    syncMessage(msgID, 2, channelID, senderNumber);

                }else{

                    syncMessage(msgID, 1, channelID, senderNumber);

                    // Starts at attempt 0; if the sent row cannot be found yet, the lookup is
                    // retried after delays of 4, 8 and 12 seconds.
                    markDataMessageAsDelivered(msgID, channelID);

                }


            } else if (type == 4) {
                // read receipt

                if (mPrefs.getBoolean("pref_key_read_receipts", true)) {

                    // Type 4 is a read receipt. The whole branch is skipped when the
                    // "pref_key_read_receipts" preference is off; the preference defaults to on.
                    String strMsgID = remoteMessage.getData().get("msgID");
                    Objects.requireNonNull(strMsgID);
                    long msgID = Long.parseLong(strMsgID);
                    String strChannelID = remoteMessage.getData().get("channelID");
                    Objects.requireNonNull(strChannelID);
                    long channelID = Long.parseLong(strChannelID);
                    // Attempt 0 begins the same bounded retry schedule as delivery marking.
                    markDataMessageAsRead(msgID,channelID, 0);
                }
            }
            else if(type == 53) {
                // recipient could not decrypt the message

                String strMsgID = remoteMessage.getData().get("msgID");
                // Type 53 reaches the original sender when a recipient could not decrypt its
                // message.
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                // The recipient's number and public key come straight from the payload, and either
                // may be null. handleResendDueToDecryptFail checks both before using them.
                handleResendDueToDecryptFail(msgID, channelID,remoteMessage.getData().get("recipientNumber"),remoteMessage.getData().get("recipientPublicKey") );

            }
            else if (type == 50) {
                String strSenderID = remoteMessage.getData().get("senderID");
                Objects.requireNonNull(strSenderID);
                int senderID = Integer.parseInt(strSenderID);
                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);
                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);
                // Type 50 deletes a received message. removeMessage finds the inbox row by the
                // stored content of msgID and deletes it.
                removeMessage(msgID, channelID);

            } else if (type == 51) {
                String strNumber = remoteMessage.getData().get("number");
                String strContent = remoteMessage.getData().get("content");
                // Type 51 deletes a plain SMS matched by sender address and body, looking only at
                // the newest two rows for that address.
                removeSMS(strNumber, strContent);

            } else if (type == 52) {
                String senderNumber = remoteMessage.getData().get("senderNumber");;

                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                // Type 52 removes a duplicate only when the reported sender is someone else. The
                // -1 passed as the first argument is the type parameter of
                // removeDuplicatedMessage.
                if(!PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber)) {
                    removeDuplicatedMessage(-1, msgID, channelID);

                }
            }
            else if (type == 60) {
                String targetNumber = remoteMessage.getData().get("targetNumber");

                // start sync contact service
                ArrayList<String> contacts = new ArrayList<>();
                // Unlike type 1, a null or empty target is filtered out, and no sync work is
                // queued when nothing is left.
                if (targetNumber != null && !targetNumber.isEmpty()) {
                    contacts.add(targetNumber);
                }
                if (!contacts.isEmpty()) {
                    Intent syncServiceIntent = new Intent(mContext, SyncContactsService.class);
                    syncServiceIntent.putExtra("EXTRA_CONTACT_LIST", contacts);
                    syncServiceIntent.putExtra("EXTRA_FULL_CONTACT_SYNC", false);
                    syncServiceIntent.putExtra("EXTRA_CONTACT_BYDATE", false);
                    SyncContactsService.enqueueWork(mContext, syncServiceIntent);
                }

            }

            else if (type == 90) {

                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                String targetNumber = remoteMessage.getData().get("targetNumber");

                // target may hold several comma separated numbers
                ArrayList<String> contacts = new ArrayList<>();
                // A comma-separated target such as "+15550101,+15550102" becomes two entries for
                // the contact sync. The unsplit string still goes to getMessage as recipients,
                // where it is split again.
                if (targetNumber.contains(",")) {
                    contacts.addAll(Arrays.asList(targetNumber.split(",")));
                } else {
                    contacts.add(targetNumber);
                }

                // start sync contact service
                Intent syncServiceIntent = new Intent(mContext, SyncContactsService.class);
                syncServiceIntent.putExtra("EXTRA_CONTACT_LIST", contacts);
                syncServiceIntent.putExtra("EXTRA_CONTACT_BYDATE", false);
                SyncContactsService.enqueueWork(mContext, syncServiceIntent);

                String senderNumber = remoteMessage.getData().get("senderNumber");;
                String senderFCMID = remoteMessage.getData().get("senderFCMID");
                String strIsFirstConversation = remoteMessage.getData().get("isFirst");
                Objects.requireNonNull(strIsFirstConversation);
                int isFirstConversation = Integer.parseInt(strIsFirstConversation);

                // Same fetch as type 1; only the contact sync differs, covering every listed
                // number.
                getMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation, mPriority);

            } else if (type == 3) {

                // flag on a message
                String strMsgID = remoteMessage.getData().get("msgID");
                // Type 3 sets a flag on a message this device sent.
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);
                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);
                String senderNumber = remoteMessage.getData().get("senderNumber");
                String strFlag = remoteMessage.getData().get("flag");
                Objects.requireNonNull(strFlag);
                // The flag is parsed as an int and is required. flagText may be absent, in which
                // case null is passed on.
                int flag = Integer.parseInt(strFlag);
                String flagText = remoteMessage.getData().get("flagText");

                // only apply the flag when it was sent from your own number
                if (PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber)) {

                    // Applied only when the flag came from this device's own number, matching the
                    // guard just above. The row is found by content among sent SMS rows.
                    flagDataMessage(msgID, channelID, flag, flagText, mPriority);

                }
            }
            else if (type == 200) {
                // Type 200 stores its reply_text as a notification record without showing a system
                // notification, unlike types 209 and 219.
                ContactsDatabase mDb = new ContactsDatabase(getBaseContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(remoteMessage.getData().get("reply_text"));
                notification.setType(type);
                mDb.insertNotification(notification);
            }
            else if (type == 201) {

                // Type 201 announces a poll. Its numeric fields are normalized first, and then the
                // poll is fetched and shown.
                String strPollID = remoteMessage.getData().get("poll_id");
                Objects.requireNonNull(strPollID);
                long pollID = Long.parseLong(strPollID);
                String responses_required_str = remoteMessage.getData().get("number_of_responses_required");
                String expiry_time = remoteMessage.getData().get("poll_expiry_time");
                String credits_str = remoteMessage.getData().get("amount_paid_for_poll");
                String bint_per_response_str = remoteMessage.getData().get("credits_per_response");
                String notification_type = remoteMessage.getData().get("bid_type");
                String winner_pool_str = remoteMessage.getData().get("winner_pool");
                PollNotification notification;
                // Missing or empty numeric fields become "-1" so that Float.parseFloat does not
                // throw; for example, an absent amount_paid_for_poll becomes -1.0. expiry_time and
                // bid_type are passed on unchanged and may be null.
                if (responses_required_str == null || responses_required_str.isEmpty()) {
                    responses_required_str = "-1";
                }
                if (credits_str == null || credits_str.isEmpty()) {
                    credits_str = "-1";
                }
                if (bint_per_response_str == null || bint_per_response_str.isEmpty()) {
                    bint_per_response_str = "-1";
                }
                if (winner_pool_str == null || winner_pool_str.isEmpty()) {
                    winner_pool_str = "-1";
                }
                // The notification object is built here but only shown after getPoll has fetched
                // and stored the poll.
                notification = new PollNotification(expiry_time,
                        Float.parseFloat(responses_required_str),
                        Float.parseFloat(credits_str),
                        Float.parseFloat(bint_per_response_str), notification_type,
                        Float.parseFloat(winner_pool_str));
                try {
                    // getPoll can only throw UnsupportedEncodingException, which comes from
                    // URL-encoding the user id. It returns without doing anything when
                    // UploadUtil.hasDefaultAuth() is true.
                    getPoll(pollID, notification, mPriority);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (e.getCause() != null) {
                        e.getCause().getMessage();
                    }

                }

            }
            else if (type == 202) {

                // Type 202 carries the id of a server-side alert that getMeiMessage fetches and
                // stores.
                String mei_message_id = remoteMessage.getData().get("mei_message_id");
                Objects.requireNonNull(mei_message_id);
                long meiMessageID = Long.parseLong(mei_message_id);

                try {
                    getMeiMessage(meiMessageID);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }
            }
            else if (type == 203) {
                // Type 203 asks this user to moderate a poll.
                String strPollID = remoteMessage.getData().get("poll_id");
                Objects.requireNonNull(strPollID);
                long pollID = Long.parseLong(strPollID);
                // No network call is made here: moderatePoll only builds a notification pointing
                // at the moderation URL.
                moderatePoll(pollID, mPriority);
            }
            else if (type == 204 || type == 205 || type == 206 || type == 208) {
                // poll results
                String strPollID = remoteMessage.getData().get("poll_id");
                Objects.requireNonNull(strPollID);
                long pollID = Long.parseLong(strPollID);
                String pollTitle = remoteMessage.getData().get("poll_title");
                // Only type 205 carries a rejection reason; the other result types store an empty
                // string.
                String rejectionReason = type == 205 ? remoteMessage.getData().get("rejection_reason") : "";
                boolean winnerSelected;
                String bidType;
                // Winner data is read only for type 206. Types 204, 205 and 208 use false and the
                // bid type "general".
                if (type == 206) {
                    winnerSelected = Boolean.parseBoolean(remoteMessage.getData().get("winner_selected"));
                    bidType = remoteMessage.getData().get("bid_type");
                } else {
                    winnerSelected = false;
                    bidType = "general";
                }
                // Passes the poll id, title, event type, winner data, rejection text and FCM
                // priority, in that order, to the helper that stores moderation results and raises
                // a results notification.
                insertAndNotifyResults(pollID, pollTitle, type, winnerSelected, bidType, rejectionReason, mPriority);
            }
            else if (type == 209) {

                // Type 209 is a generic titled alert that is shown right away and also stored.
                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(remoteMessage.getData().get("text"));
                notification.setTitle(remoteMessage.getData().get("header"));
                notification.setType(type);
                // The notification is shown before the record is inserted, so its display does not
                // depend on the database write.
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);
            }
            else if (type == 219) {

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(remoteMessage.getData().get("text"));
                notification.setTitle(remoteMessage.getData().get("header"));
                // Type 219 additionally stores the poll id as the notification's data, which type
                // 209 does not.
                notification.setData(remoteMessage.getData().get("poll_id"));
                notification.setType(type);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);
            }
            else if (type == 212) {
                // color prediction
                String prediction = remoteMessage.getData().get("prediction");
                // Type 212 stores an AI colour prediction and clears COLOR_PREDICTION_SEEN, so a
                // new prediction is always marked unseen.
                CAPreferences.setBoolean(CAPreference.HAS_BEEN_COLOR_PREDICTED, true);
                CAPreferences.setString(CAPreference.AI_COLOR_PREDICTED, prediction);
                CAPreferences.setBoolean(CAPreference.COLOR_PREDICTION_SEEN, false);
            }
            else if(type == 213){
                // Types 213 to 217 concern follow-up chats around a poll. Each one shows and
                // stores a notification built from localized strings and then posts a sticky
                // RefreshNeededEvent.
                String pollID = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String creditsPerMessage = remoteMessage.getData().get("credits_per_message");

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(String.format(mContext.getString(R.string.creator_of_the_poll_like_to_chat), pollTitle, creditsPerMessage));
                notification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                notification.setType(type);
                // The poll id is stored as the notification's data; it may be null if the payload
                // lacks it.
                notification.setData(pollID);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);

                //eventbus
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

            } else if(type == 214) {
                // Type 214 names the poll respondent in the text and stores the nickname as the
                // notification's contact and the poll title as its response.
                String pollID = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String recipientUserID = remoteMessage.getData().get("recipient_user_id");
                String recipientNickname = remoteMessage.getData().get("recipient_nickname");

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(String.format(mContext.getString(R.string.respondent_of_the_poll_has), recipientNickname, pollTitle));
                notification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                notification.setType(type);
                notification.setData(pollID);
                // Contact and response fields are filled only for the respondent-related types
                // 214, 215 and 216.
                notification.setContact(recipientNickname);
                notification.setResponse(pollTitle);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);

                //eventbus
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

            } else if(type == 215) {
                String pollID = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String recipientUserID = remoteMessage.getData().get("recipient_user_id");
                String recipientNickname = remoteMessage.getData().get("recipient_nickname");

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(String.format(mContext.getString(R.string.respondent_of_the_poll_has_rejected), pollTitle, recipientNickname));
                notification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                notification.setType(type);
                notification.setData(pollID);
                notification.setContact(recipientNickname);
                notification.setResponse(pollTitle);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);

                //eventbus
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

            } else if(type == 216) {
                String pollID = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String recipientUserID = remoteMessage.getData().get("recipient_user_id");
                String recipientNickname = remoteMessage.getData().get("recipient_nickname");

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(String.format(mContext.getString(R.string.respondent_of_the_poll_has_ended), pollTitle, recipientNickname));
                notification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                notification.setType(type);
                notification.setData(pollID);
                notification.setContact(recipientNickname);
                notification.setResponse(pollTitle);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);
                // The hashed recipient user id is mapped to an active user id, then to that user's
                // follow number, then to the thread of that number. The resulting threadId drives
                // the ended event and the two state updates below.
                String followNumber = Utils.getFollowNumber(mDb.getActiveUserIDbyHash(recipientUserID));
                long threadId = Utils.getThreadId(mContext, followNumber);

                //eventbus
                EventBus.getDefault().postSticky(new RefreshNeededEvent("ended", threadId));

                // The poll discussion row is updated only if one exists for the thread, but the
                // conversation is marked ended either way.
                PollsDBHelper pollsDBHelper = PollsDBHelper.getInstance(mContext);
                PollDiscussionsItem pollDiscussionsItem = pollsDBHelper.getPollDiscussionItem(threadId);
                if (pollDiscussionsItem != null) {
                    pollDiscussionsItem.setStatus("recipient_ended_conversation");
                    pollsDBHelper.add(pollDiscussionsItem);
                }
                ConversationPrefsHelper conversationPrefsHelper = new ConversationPrefsHelper(mContext, threadId);
                conversationPrefsHelper.setConversationEnded(true);

            } else if(type == 217) {
                // Type 217: the poll creator ended the chat. Here the discussion row is looked up
                // by poll id and not by thread.
                String pollID = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(String.format(mContext.getString(R.string.creator_of_the_poll_has_ended), pollTitle));
                notification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                notification.setType(type);
                notification.setData(pollID);
                notification.setResponse(pollTitle);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);

                //eventbus
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

                // A null poll_id skips the state updates. A non-numeric one throws
                // NumberFormatException from Long.parseLong, which ends handling after the
                // notification and event have already gone out.
                if (pollID != null) {
                    PollsDBHelper pollsDbHelper = PollsDBHelper.getInstance(mContext);
                    PollDiscussionsItem pollDiscussionsItem = pollsDbHelper.getPollDiscussionItemByPollId(Long.parseLong(pollID));
                    if (pollDiscussionsItem != null) {
                        pollDiscussionsItem.setStatus("creator_ended_conversation");
                        pollsDbHelper.add(pollDiscussionsItem);
                        // The discussion item keeps its thread id as a string, so it is parsed
                        // back to a long before marking the conversation ended.
                        new ConversationPrefsHelper(mContext, Long.parseLong(pollDiscussionsItem.getThreadId())).setConversationEnded(true);
                    }
                }

            }

            else if (type == 207 || type == 92) {

                // refresh the credit balance on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    // Types 207 and 92 refresh the credit balance. The request is posted to the
                    // main looper, so it starts from the main thread and not from this FCM worker
                    // thread.
                    @Override
                    public void run() {
                        try {
                            // updateCreditBalance posts a CreditsDebitEvent only when a previous
                            // balance is known and the server reply contains a balance.
                            updateCreditBalance();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();

                        }
                    }
                });
            }
            else if (type == 91){
                // message to a follow conversation

                String strMsgID = remoteMessage.getData().get("msgID");
                // Type 91 is a message in a follow-up conversation. It is handled like type 1 but
                // goes through the asynchronous getFollowMessage.
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                String targetNumber = remoteMessage.getData().get("targetNumber");

                // start sync contact service
                ArrayList<String> contacts = new ArrayList<>();
                contacts.add(targetNumber);
                Intent syncServiceIntent = new Intent(mContext, SyncContactsService.class);
                syncServiceIntent.putExtra("EXTRA_CONTACT_LIST", contacts);
                syncServiceIntent.putExtra("EXTRA_CONTACT_BYDATE", false);
                SyncContactsService.enqueueWork(mContext, syncServiceIntent);

                String senderNumber = remoteMessage.getData().get("senderNumber");;
                String senderFCMID = remoteMessage.getData().get("senderFCMID");
                String strIsFirstConversation = remoteMessage.getData().get("isFirst");
                Objects.requireNonNull(strIsFirstConversation);
                int isFirstConversation = Integer.parseInt(strIsFirstConversation);

                // A null listener makes getFollowMessage schedule a RescheduleDownloadJob on most
                // failures instead of reporting them to a caller.
                getFollowMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation, null, mPriority);

            }
            else if (type == 218) {
                // Type 218 mirrors the server's subscription state into preferences.
                // Boolean.parseBoolean returns false for a missing value, but
                // subscription_renewal_count is required.
                boolean subscriber = Boolean.parseBoolean(remoteMessage.getData().get("subscriber"));
                String subscriptionStatus = remoteMessage.getData().get("subscription_status");
                String subscriptionStatusEndDate = remoteMessage.getData().get("subscription_end_timestamp");
                boolean isSubscriptionAutoRenewal = Boolean.parseBoolean(remoteMessage.getData().get("subscription_auto_renewal"));
                String strSubscriptionRenewalCount = remoteMessage.getData().get("subscription_renewal_count");
                Objects.requireNonNull(strSubscriptionRenewalCount);
                long subscriptionRenewalCount = Long.parseLong(strSubscriptionRenewalCount);

                CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, subscriber);
                CAPreferences.setString(CAPreference.SUBSCRIPTION_STATUS, subscriptionStatus);
                CAPreferences.setString(CAPreference.SUBSCRIPTION_END_TIMESTAMP, subscriptionStatusEndDate);
                CAPreferences.setBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL, isSubscriptionAutoRenewal);
                CAPreferences.setLong(CAPreference.SUBSCRIPTION_RENEWAL_COUNT, subscriptionRenewalCount);

                Log.d(SubscriptionActivity.TAG, "FIREBASE_TYPE_SUBSCRIPTION_CHANGED");

                // Sticky, so a subscriber that registers after this message arrives still receives
                // the change.
                EventBus.getDefault().postSticky(new SubscriptionChangeEvent());

            } else if (type == 93) {
                // insert the peer-to-peer message
                String targetNumber = remoteMessage.getData().get("targetNumber");
                String senderNumber = remoteMessage.getData().get("senderNumber");
                String messageBody = remoteMessage.getData().get("message_body");

                // Type 93 inserts a peer-to-peer message directly from the payload, creating the
                // sender's thread if none exists yet.
                long threadID = Utils.getOrCreateThreadId(mContext, senderNumber);

                // The provider insert is skipped entirely without READ_SMS; the thread id above is
                // still created.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                    // isVirtual is TRUE here, so the SMS is written with subscription id -2
                    // instead of the default SMS subscription. The empty CMessage is the record
                    // notifyMessageInserted later stores.
                    insertMessageAndNotify(senderNumber, com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(targetNumber, ","), null,messageBody, null, null, false, threadID, System.currentTimeMillis(), new CMessage(), new ContactsDatabase(MessagingApp.application.getApplicationContext()), Boolean.TRUE, mPriority);
                }

            } else if (type == 94) {
                // autopilot reply
                String autopilotReply = remoteMessage.getData().get("autopilot_reply");
                String autopilotMode = remoteMessage.getData().get("autopilot_mode");
                String autopilotSenderNumber = remoteMessage.getData().get("sender_number");
                String objectiveStatus = remoteMessage.getData().get("objective_status");
                String exchangesUsedStr = remoteMessage.getData().get("exchanges_used");
                String objectiveResult = remoteMessage.getData().get("objective_result");
                int exchangesUsed = 0;
                // A missing or non-numeric exchanges_used leaves the count at 0 instead of
                // throwing.
                try { exchangesUsed = Integer.parseInt(exchangesUsedStr != null ? exchangesUsedStr : "0"); } catch (NumberFormatException ignored) {}

                // A missing reply becomes empty, and a missing mode defaults to "ask_first", so
                // the switch below never sees null.
                if (autopilotReply == null) autopilotReply = "";
                if (autopilotMode == null) autopilotMode = "ask_first";

                // Resolve thread id from the sending contact hash
                Long autopilotThreadId = null;
                if (autopilotSenderNumber != null && !autopilotSenderNumber.isEmpty()) {
                    // sender_number holds a contact hash, not a phone number, and AutopilotHelper
                    // maps it to a thread id. If it is missing or cannot be resolved, the thread
                    // id stays -1.
                    autopilotThreadId = com.zenrilor.messaging.autopilot.AutopilotHelper.threadIdForContactHash(mContext, autopilotSenderNumber);
                }
                // A null result is mapped to -1, so the guards below, which require a value above
                // 0, skip every thread-specific action.
                long resolvedThreadId = autopilotThreadId != null ? autopilotThreadId : -1;

                // Log analytics for autopilot reply received
                android.os.Bundle rcvParams = new android.os.Bundle();
                // The analytics event is logged before any check on the reply, so it fires even
                // when no reply is sent.
                rcvParams.putString("mode", autopilotMode);
                rcvParams.putString("objective_status", objectiveStatus != null ? objectiveStatus : "in_progress");
                rcvParams.putLong("exchanges_used", exchangesUsed);
                com.zenrilor.messaging.common.AiAnalytics.log(mContext, "autopilot_reply_received", rcvParams);

                // Persist the objective result for the thread
                if (resolvedThreadId > 0 && objectiveResult != null && !objectiveResult.isEmpty()) {
                    // The objective result is persisted only for a resolved thread and non-empty
                    // text.
                    com.zenrilor.messaging.autopilot.AutopilotHelper.persistPendingEvent(mContext, resolvedThreadId, objectiveResult);
                }

                // An empty reply or an unresolved thread skips sending. The EventBus post at the
                // end of the branch still happens.
                if (!autopilotReply.isEmpty() && resolvedThreadId > 0) {
                    // The mode decides who sends: "full_auto" sends at once, "scheduled" sends
                    // later, and "ask_first" or any unknown mode shows a notification so the user
                    // can decide.
                    switch (autopilotMode) {
                        case "full_auto":
                            android.os.Bundle autoSentParams = new android.os.Bundle();
                            autoSentParams.putLong("auto", 1);
                            com.zenrilor.messaging.common.AiAnalytics.log(mContext, "autopilot_reply_sent", autoSentParams);
                            // The final true argument marks the reply as sent automatically,
                            // matching the "auto" value of 1 logged just above.
                            com.zenrilor.messaging.autopilot.AutopilotHelper.sendReply(mContext, resolvedThreadId, autopilotReply, true);
                            // After an automatic send, the helper may also record a scheduled
                            // event for the thread.
                            com.zenrilor.messaging.autopilot.AutopilotHelper.maybeWriteScheduledEvent(mContext, resolvedThreadId);
                            break;
                        case "scheduled":
                            // The delayed path also receives the contact hash, which the immediate
                            // paths do not.
                            com.zenrilor.messaging.autopilot.AutopilotHelper.sendReplyDelayed(mContext, resolvedThreadId, autopilotReply, autopilotSenderNumber);
                            break;
                        case "ask_first":
                        default:
                            // Any mode string other than the two above, including misspellings,
                            // falls through to asking the user first.
                            com.zenrilor.messaging.autopilot.AutopilotHelper.showAskFirstNotification(mContext, resolvedThreadId, autopilotReply);
                            break;
                    }
                }

                // The thread id travels as a string, so an unresolved thread reaches subscribers
                // as "-1". A missing objective status is reported as "in_progress", the same
                // default used for analytics.
                com.zenrilor.messaging.crushh.events.AutopilotReplyEvent autopilotEvent = new com.zenrilor.messaging.crushh.events.AutopilotReplyEvent(String.valueOf(resolvedThreadId), autopilotReply, autopilotMode, objectiveStatus != null ? objectiveStatus : "in_progress", exchangesUsed);
                // Posted as a regular event, not sticky, so only subscribers registered at this
                // moment receive it.
                org.greenrobot.eventbus.EventBus.getDefault().post(autopilotEvent);
            }

        }

        // Messages that also carry a notification block only have its body logged; no notification
        // is built here.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " +
                    remoteMessage.getNotification().getBody());

            Collection<String> notificationMessages = (Collection<String>) remoteMessage.getData().values();

        }
    }


    /**
     * Columns fetched when searching for a message row by body; getSmsMessageId reads only _ID
     * from them.
     */
    private interface SmsMessageIdQuery {
        String[] PROJECTION = new String[]{
                Sms._ID,
                Sms.THREAD_ID,
                Sms.BODY,
                Sms.ADDRESS,
        };

    }

    /**
     * Asks the credits API for the current balance. When the reply contains a "balance" key and a
     * previous balance is known, the new value is stored and a sticky CreditsDebitEvent carries
     * the signed change. Failures are ignored.
     */
    public static void updateCreditBalance() throws UnsupportedEncodingException {
        CreditsUtil.getTokensBalance(new BalanceCreditsResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The key is found by a text search of the serialized JSON, so a "balance" key
                    // nested anywhere in the reply also passes this check.
                    if (response.toString().contains("\"balance\":")) {
                        String old = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE);
                        String newBal = response.getString("balance");

                        // "-" means no balance is known yet. In that case nothing is stored or
                        // posted, so the stored value stays "-" until it is set somewhere else.
                        if (!old.equalsIgnoreCase("-")) {

                            // Worked example: old "10" and new "7.5" give a difference of -2.5.
                            // Either string failing to parse as a double throws
                            // NumberFormatException, which this catch does not handle.
                            double difference = Double.parseDouble(newBal) - Double.parseDouble(old);

                            CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, newBal);
                            // Posted after the preference is updated, so a subscriber that reads
                            // TOKEN_BALANCE_VALUE sees the new balance.
                            EventBus.getDefault().postSticky(new CreditsDebitEvent(difference, newBal));

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(String responseString) {

            }
        });
    }

    /**
     * Stores the moderation result first and raises the results notification afterwards, so the
     * notification refers to a row that already exists.
     */
    private void insertAndNotifyResults(long poll_id, String imageUrl, long totalVotesCount, boolean isWinner, String bidType, String mMessage, int isSms) {
        insertPollModerationResults(mContext, poll_id, imageUrl, totalVotesCount, isWinner, bidType, mMessage);
        NotificationManager.createPollResultsNotification(mContext, poll_id, totalVotesCount, isSms);
    }

    /**
     * Adds the result row through the shared PollsDBHelper instance; the log line records only the
     * poll id.
     */
    private void insertPollModerationResults(Context mContext, long poll_id, String imageUrl, long totalVotesCount, boolean isWinner, String bidType, String mMessage) {
        PollsDBHelper.getInstance(mContext).addPollModerationResults(poll_id, imageUrl
                , totalVotesCount, isWinner, bidType, mMessage);
        Log.d(CFirebaseMessagingService.class.getSimpleName(), "Inserted Poll to Moderate in DB -> " + poll_id);
    }

    /**
     * Builds the moderation URL and hands it to the notification; nothing is fetched.
     */
    private void moderatePoll(long poll_id, int isSms) {
        // The {tag_poll_id} token is replaced with the decimal id; for example, poll 42 puts "42"
        // at that position in the template.
        String url = APIConstants.MEI_POLL_MODERATION_URL.replace("{tag_poll_id}", String.valueOf(poll_id));
        NotificationManager.createPollToModerateNotification(mContext, poll_id, url, isSms);
    }

    /**
     * Fetches one poll and, when the reply checks out, stores it and then shows the poll
     * notification. Failures are only logged.
     */
    private void getPoll(final long poll_id, final PollNotification pollNotification, final int isSms) throws UnsupportedEncodingException {
        Log.d(TAG, "Fetching Poll -> " + poll_id);
        // Returns before any request while UploadUtil.hasDefaultAuth() is true.
        if (UploadUtil.hasDefaultAuth()) {
            return;
        }
        // Three template tokens are replaced. Only the encrypted user id is URL-encoded as UTF-8,
        // which is the only source of the declared exception.
        String url = APIConstants.MEI_POLL_URL.
                replace("{tag_user_id}", CAPreferences.getString(CAPreference.HASHED_USER_ID)).
                replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8")).
                replace("{tag_poll_id}", String.valueOf(poll_id));
        final RequestParams params = new RequestParams();
        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);
        CACompatActivity.getSyncHttpClient2().get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "Success Fetch Poll -> " + poll_id);
                if (response != null) {
                    Log.d(TAG, response.toString());
                    try {
                        // Any "error" key in the serialized reply makes it count as a failure, so
                        // nothing is stored.
                        if (response.toString().contains("\"error\":")) {
                            Log.d(TAG, "Poll Fetch Error -> " + response.toString());
                        } else if (response.get("poll_id").toString().equalsIgnoreCase(String.valueOf(poll_id)) & response.get("questions") != null) {
                            insertPollInDB(mContext, poll_id, response);
                            NotificationManager.createPollNotification(mContext, poll_id, pollNotification, isSms);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse errors are reported to Crashlytics; no notification is shown for a
                        // reply that failed to parse.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (e.getCause() != null)
                            e.getCause().getMessage();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String errorMessage = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                Log.d(TAG, "Failed Poll Fetching -> " + errorMessage);
            }
        });
    }

    /**
     * Fetches one alert message by id and inserts it into the alert table. The early return, the
     * URL building and the "error" check follow getPoll.
     */
    private void getMeiMessage(final long mei_message_id) throws UnsupportedEncodingException {
        Log.d(TAG, "Fetching Mei Alerts -> " + mei_message_id);
        if (UploadUtil.hasDefaultAuth()) {
            return;
        }

        // Read before the request so the callback uses the number stored when the fetch began.
        final String mySplitIdentifier = CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER);
        String url = APIConstants.MEI_FOLLOW_ON_MESSAGE.
                replace("{tag_user_id}", CAPreferences.getString(CAPreference.HASHED_USER_ID)).
                replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8")).
                replace("{tag_mei_message_id}", String.valueOf(mei_message_id));
        RequestParams params = new RequestParams();
        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);
        CACompatActivity.getSyncHttpClient2().get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "Success Fetch Mei Alerts -> " + mei_message_id);
                if (response != null) {
                    Log.d(TAG, response.toString());
                    try {
                        if (response.toString().contains("\"error\":")) {
                            Log.d(TAG, "Mei Alerts Fetch Error -> " + response.toString());
                        } else if (response.get("mei_message_id").toString().equalsIgnoreCase(String.valueOf(mei_message_id))) {
                            // The insert helper takes an array, so the single reply object is
                            // wrapped in a one-element JSONArray.
                            UploadUtil.insertMeiMessagesInDB(mContext, mySplitIdentifier, new JSONArray().put(response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        });
    }

    /**
     * Maps the reply onto Poll with Gson's field mapping, stores it, and posts a sticky
     * PollReceivedEvent so a screen opened later still learns of the new poll.
     */
    private void insertPollInDB(Context mContext, long pollId, JSONObject pollOb) {

        Gson gson = new Gson();
        Poll myPoll = gson.fromJson(pollOb.toString(), Poll.class);

        PollsDBHelper.getInstance(mContext).add(myPoll);
        EventBus.getDefault().postSticky(new PollReceivedEvent());

        Log.d(CFirebaseMessagingService.class.getSimpleName(), "Inserted Poll in DB -> " + pollId);
    }


    /**
     * Applies a flag to a message this device sent. The sent SMS row (type 2) is found by the
     * stored content of the data message, the flag is written there with a notification, and when
     * the app database is synced the app's own Message copy is updated and the message list is
     * refreshed.
     */
    private void flagDataMessage(long cMessageId, long channelMessageId, int flag, String flagText, int isSms) {
        // getSmsMessageId returns 0 when no row matches, in which case the query below targets id
        // 0.
        final Uri messageUri = MessageUtils.getMessageUriById(getSmsMessageId(cMessageId, channelMessageId, true, 2));
        try {
            final Cursor cursor = mContext.getContentResolver().query(messageUri,
                    new String[]{"_id", "thread_id", "address", "body", "date", "date_sent", "read", "type", "status", "locked", "error_code"}, null, null, "date ASC");

            if (null != cursor) {
                try {
                    // Only the first row is used; the query selects one row by id.
                    if (cursor.moveToFirst()) {
                        MessageColumns.ColumnsMap mColumnsMap = new MessageColumns.ColumnsMap(cursor);

                        MessageItem smsMessageItem = null;
                        try {
                            smsMessageItem = new MessageItem(mContext, "sms", cursor, mColumnsMap,
                                    null, true);
                        } catch (MmsException e) {
                            e.printStackTrace();
                        }
                        // Column 1 is thread_id in the projection above. It is read before the
                        // cursor is closed because the MessageItem no longer needs the cursor.
                        final long threadId = cursor.getLong(1);
                        cursor.close();
                        if (smsMessageItem != null) {
                            MessageUtils.flagMessage(mContext, smsMessageItem, flag, flagText);
                            NotificationManager.createFlagNotification(mContext, smsMessageItem, threadId, flag, flagText, isSms);
                            // The synced app database keeps its own message copies, so the flag is
                            // applied there too and a sticky UpdateMessageListEvent refreshes any
                            // open list.
                            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                //Get local database message and update flag.
                                Message message = DataSource.INSTANCE.getMessage(mContext, smsMessageItem, threadId);
                                if (message != null) {
                                    MessageUtils.flagMessage(mContext, message, flag, flagText);
                                    NotificationManager.createFlagNotification(mContext, message, flag, flagText, isSms);
                                    EventBus.getDefault().postSticky(new UpdateMessageListEvent(message));
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including a provider error, is printed and swallowed, so a flag that
            // cannot be applied produces no notification.
            e.printStackTrace();
        }
    }


    /**
     * Entry point with the attempt counter at 0.
     */
    private void markDataMessageAsDelivered(long cMessageId, long channelMessageId) {
        markDataMessageAsDelivered(cMessageId, channelMessageId, 0);
    }

    /**
     * Marks a data message as delivered. The matching row may not be in the
     * SMS provider yet, so the lookup is retried a few times before giving up.
     */
    private void markDataMessageAsDelivered(final long cMessageId, final long channelMessageId, final int attempt) {
        // The row is looked up among sent messages (type 2) by content. A value of 0 means it is
        // not in the provider yet, for example when the receipt arrives before the sent row is
        // written.
        long messageId = getSmsMessageId(cMessageId, channelMessageId, true, 2);
        Uri messageUri = MessageUtils.getMessageUriById(messageId);

        // MMS status is tried first. Only when MmsStatusMarker returns false is the row treated as
        // SMS and marked through DeliveredReceiver.
        if (messageId > 0 && messageUri != null) {
            if (MmsStatusMarker.markDelivered(mContext, messageId,
                    resolveThreadId(cMessageId, channelMessageId))) {
                Log.d(TAG, "markDataMessageAsDelivered (mms): msgID=" + cMessageId
                        + " -> " + messageId);
                return;
            }
            Log.d(TAG, "markDataMessageAsDelivered: msgID=" + cMessageId
                    + " -> " + messageUri);
            // The SMS row is updated directly first; the broadcast below then carries the same URI
            // to any receivers of the delivered action.
            DeliveredReceiver.markDeliveredByUri(mContext, messageUri);
            // Send an ordered delivery broadcast for the message uri.
            Intent broadcast = new Intent(SMS_DELIVERED).putExtra("message_uri", messageUri.toString());
            // Sent as an implicit ordered broadcast with the action built in onMessageReceived,
            // carrying the row URI as the "message_uri" extra.
            BroadcastUtils.sendImplicitOrderedBroadcast(mContext, broadcast, null, null, null, -1, null, null);
            return;
        }

        // Retry with increasing delay: 4s, 8s, 12s.
        final int maxAttempts = 3;
        // Worked schedule: attempt 0 fails and retries after 4 s, attempt 1 after 8 s, attempt 2
        // after 12 s. If attempt 3 also fails it gives up, after four lookups spread over 24
        // seconds.
        if (attempt < maxAttempts) {
            Log.d(TAG, "markDataMessageAsDelivered: row for msgID=" + cMessageId
                    + " not resolvable yet, retry " + (attempt + 1));
            // The retry runs on the main looper, so later lookups and provider updates happen on
            // the main thread, not the FCM worker.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> markDataMessageAsDelivered(cMessageId, channelMessageId, attempt + 1),
                    4000L * (attempt + 1));
        } else {
            Log.d(TAG, "markDataMessageAsDelivered: giving up on msgID=" + cMessageId);
        }
    }

    /**
     * Marks a data message as read, retrying a few times while its row
     * cannot be resolved yet.
     */
    private void markDataMessageAsRead(final long cMessageId, final long channelMessageId, final int attempt) {
        // Same lookup among sent rows as delivery marking; a value of 0 means not found.
        long messageId = getSmsMessageId(cMessageId, channelMessageId, true, 2);
        // The URI is built only for a positive id, so a missing row takes the retry path below.
        Uri messageUri = messageId > 0 ? MessageUtils.getMessageUriById(messageId) : null;
        if (messageUri == null) {
            final int maxAttempts = 3;
            if (attempt < maxAttempts) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> markDataMessageAsRead(cMessageId, channelMessageId, attempt + 1),
                        4000L * (attempt + 1));
            } else {
                Log.d(TAG, "markDataMessageAsRead: giving up on msgID=" + cMessageId);
            }
            return;
        }

        // MMS first; on false the row is treated as SMS and marked read by URI.
        if (MmsStatusMarker.markRead(mContext, messageId,
                resolveThreadId(cMessageId, channelMessageId))) {
            Log.d(TAG, "markDataMessageAsRead (mms): msgID=" + cMessageId
                    + " -> " + messageId);
            return;
        }

        // Reached only when the row was found and MmsStatusMarker did not handle it as MMS.
        ReadReceiptMarker.markMessageRead(mContext, messageUri);
    }

    /**
     * Resolves the thread id of the channel, falling back to the message's
     * thread id as getSmsMessageId does. Returns 0 when none is found.
     */
    private long resolveThreadId(long cMessageId, long channelMessageId) {
        // A new ContactsDatabase is opened for each call. Any exception, such as a missing message
        // record, yields 0 instead of propagating.
        try {
            ContactsDatabase db = new ContactsDatabase(mContext);
            long threadId = db.getThreadIDFromChannelID(channelMessageId);
            // A return of -1 means no thread is mapped to the channel, so the thread recorded on
            // the message itself is used.
            if (threadId == -1) {
                threadId = db.getMessageFromMessageID(cMessageId).getThreadID();
            }
            // Zero and negative results are all returned as 0, so callers see one "no thread"
            // value.
            return threadId > 0 ? threadId : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Finds the provider row id for a data message. A cached local id wins; otherwise the stored
     * content is rebuilt as it was written to the provider and searched for among rows of the
     * given Telephony type (1 inbox, 2 sent), newest first, limited to 10. Returns 0 when nothing
     * matches.
     */
    private long getSmsMessageId(long cMessageId, long channelMessageId, boolean isDataMessage, int type) {
        long messageId = 0;
        // Uses the application singleton's context, not mContext, so this works even before
        // onMessageReceived has set the field.
        Context context = MessagingApp.application.getApplicationContext();
        ContactsDatabase db = new ContactsDatabase(context);

        long threadId = db.getThreadIDFromChannelID(channelMessageId);
        CMessage cMessage = db.getMessageFromMessageID(cMessageId);
        // A local id recorded when the message was inserted avoids the body search entirely. -1
        // means none was recorded.
        if (cMessage.getLocalMessageId() != -1) {
            return cMessage.getLocalMessageId();
        }
        // A channel without a thread mapping falls back to the message's own thread, the same rule
        // resolveThreadId follows.
        if (threadId == -1) {
            threadId = cMessage.getThreadID();
        }

        // Rebuilds the body exactly as inserted, for example content "hi" with flag 3 becomes "hi
        // [Data Messaging][Flag:3]". A mismatch in spaces or suffix finds no row.
        String message = cMessage.getContent();
        if (isDataMessage) {
            message += " [Data Messaging]";
        }

        String where = null;
        String values[] = null;

        // The flag suffix is appended after the data suffix, with no space before it.
        if (cMessage.getFlag() != 0) {
            message += "[Flag:" + cMessage.getFlag() + "]";
        }

        values = new String[]{
                String.valueOf(message)
        };

        // With a known thread the match is narrowed to that thread. The body is passed as a
        // selection argument; type and thread are numbers joined into the clause.
        if (threadId != -1) {
            where = Sms.TYPE + " = " + type + " AND " +
                    Sms.BODY + " = ? AND " +
                    Sms.THREAD_ID + " = " + threadId;

            //Query 10 rows only.
            Cursor cursor = context.getContentResolver().query(SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION, where, values, "date desc LIMIT 10");

            // The newest matching row wins, per the "date desc" order.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    messageId = cursor.getLong(cursor.getColumnIndex(Sms._ID));
                }
                cursor.close();
                return messageId;
            }
        } else {
            where = Sms.TYPE + " = " + type + " AND " + Sms.BODY + " = ?";
            // Without a thread the body match runs across the whole provider, still limited to the
            // 10 newest rows.
            Cursor cursor = context.getContentResolver().query(SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION, where, values, "date desc LIMIT 10");
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    messageId = cursor.getLong(cursor.getColumnIndex(Sms._ID));
                }
                cursor.close();
            }
        }
        // 0 here means no row matched in either branch.
        return messageId;
    }


    /**
     * Fetches one chat message with a blocking HTTP POST and stores it. The content is decrypted
     * unless it is a group message (type 2), the thread is resolved, channel and group image data
     * are stored on the first message, expiry or disappearing markers are handled, attachments are
     * downloaded, the provider row is inserted and the server is confirmed. The parameters are
     * renamed from the caller: recipients is the payload targetNumber, target is the sender's
     * number, destID is the sender's FCM id and groupNum is the isFirst flag.
     */
    private void getMessage(long msgID, long channelID, String recipients, String target, String destID, int groupNum, int priority) {
        Log.d(TAG, "Getting the message");
        ContactsDatabase contactsDatabase = new ContactsDatabase(MessagingApp.application);
        CUser activeUser = contactsDatabase.getMyActiveUserInfo();
        // A fresh client is created for each call and closed in the finally block, including on
        // the early returns.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            String URLString = QuickCommonAPIs.GET_MESSAGE_URL;
            HttpPost htmlPost = new HttpPost(URLString);
            // Seven form fields: ids, credentials and the hashed and encrypted user ids held in
            // preferences.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
            nameValuePairs.add(new BasicNameValuePair("msgID", msgID + ""));
            nameValuePairs.add(new BasicNameValuePair("channelID", channelID + ""));
            nameValuePairs.add(new BasicNameValuePair("userID", activeUser.getUserID() + ""));
            nameValuePairs.add(new BasicNameValuePair("apiKey", activeUser.getApiKey()));
            nameValuePairs.add(new BasicNameValuePair("isFirstConversation", groupNum + ""));
            nameValuePairs.add(new BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID)));
            nameValuePairs.add(new BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)));

            // Sent as application/x-www-form-urlencoded; the entity constructor can throw the
            // UnsupportedEncodingException that the IOException catch handles.
            htmlPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Blocks this thread until the server answers, which FCM's worker thread allows.
            HttpResponse response = httpclient.execute(htmlPost);

            if (response != null) {
                String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(responseContent);

                Log.d("jsonObject: ", jsonObject + "");

                // Every field read here is required; a missing key throws JSONException, which is
                // caught at the end and leaves nothing stored.
                String state = jsonObject.getString("state");
                String message = jsonObject.getString("message");
                String data = jsonObject.getString("data");
                int errorCode = jsonObject.getInt("errorCode");

                // The message itself sits as a JSON string inside "data", so it is parsed twice:
                // data, then data.message.
                if (state.equals("Success")) {
                    Log.d(TAG, "getMesage() message: " + message);
                    JSONObject jsonObjectData = new JSONObject(data);
                    String dataMessage = jsonObjectData.getString("message");
                    JSONObject messageJsonObject = new JSONObject(dataMessage);

                    CMessage cMessage = new CMessage();
                    int messageTypeValue = messageJsonObject.getInt("messageType");
                    cMessage.setMessageID(messageJsonObject.getLong("messageID"));
                    cMessage.setUserID(messageJsonObject.getInt("userID"));
                    cMessage.setTopicID(messageJsonObject.getString("topicID"));
                    cMessage.setChannelID(messageJsonObject.getLong("channelID"));

                    // Group messages (type 2) carry plain text; every other type is base64
                    // ciphertext for this device's hybrid key.
                    if (messageTypeValue == 2) {
                        cMessage.setContent(messageJsonObject.getString("content"));
                    } else {
                        // Try to decrypt the ciphertext
                        String decryptedString = attemptDecrypt(messageJsonObject.getString("content"));
                        // A successful decrypt cancels any decryption-failed row still pending for
                        // this channel. setChannelID above must stay before this block, since both
                        // calls key on the channel.
                        if (decryptedString != null) {
                            cancelPendingDecryptFail(cMessage.getChannelID());
                            cMessage.setContent(decryptedString);
                        } else {
                            // On failure the sender is asked to resend and a decryption-failed row
                            // is scheduled for 30 seconds later. Nothing else is stored, and the
                            // server is not confirmed.
                            scheduleDecryptFailPlaceholder(cMessage, target);
                            return;
                        }
                    }

                    // Incognito is set for type 1 messages whose sender is not this device's
                    // number; every other case is cleared explicitly.
                    if((messageTypeValue == 1) && (!PhoneNumberUtils.compare(getYourPhoneNumber(),target))){
                        cMessage.setIncognito(true);
                    } else {
                        cMessage.setIncognito(false);
                    }

                    cMessage.setIsRead(messageJsonObject.getInt("isRead"));
                    cMessage.setIsError(messageJsonObject.getInt("isError"));

                    // isError 2 stops processing here, so no thread, provider row or confirmation
                    // is created.
                    if (cMessage.getIsError() == 2) {
                        // Message flagged as an error; nothing is stored
                        return;
                    }

                    cMessage.setHasAttachment(messageJsonObject.getInt("hasAttachment"));
                    cMessage.setMessageFrom(messageJsonObject.getInt("messageFrom"));
                    cMessage.setMessageType(messageTypeValue);
                    cMessage.setIsSync(messageJsonObject.getInt("isSync"));
                    cMessage.setCreatedAt(messageJsonObject.getString("createdAt"));
                    cMessage.setUpdatedAt(messageJsonObject.getString("updatedAt"));
                    cMessage.setFileId(messageJsonObject.getLong("fileId"));
                    cMessage.setImage(messageJsonObject.getBoolean("isImage"));

                    ArrayList<Parts> parts = null;

                    // parts is optional. A missing key throws JSONException, which is swallowed so
                    // parts stays null and the message is handled as text.
                    try {
                        Gson gson = new Gson();
                        String partString = messageJsonObject.getString("parts");
                        Type type = new TypeToken<ArrayList<Parts>>() {
                        }.getType();
                        parts = gson.fromJson(partString, type);
                    } catch (JSONException e) {

                    }

                    // The same parts list later drives MMS building in insertMessageAndNotify.
                    cMessage.setParts(parts);

                    long threadID = -1;
                    String[] numbersArray = null;
                    boolean isGroup = false;
                    // One-to-one messages use the sender's thread. Group messages use a thread for
                    // the set of recipients plus the sender, so the same members map to the same
                    // thread.
                    if (messageTypeValue != 2) {
                        numbersArray = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(recipients, ",");
                        threadID = Utils.getOrCreateThreadId(mContext, target);
                    } else {
                        // Both branches split recipients the same way; only the group branch adds
                        // the sender and builds a set.
                        numbersArray = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(recipients, ",");
                        List<String> numbersList = new ArrayList<>(com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayToList(numbersArray));
                        numbersList.add(target);
                        String[] updateRecipients = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersListToArray(numbersList);
                        HashSet<String> recipientsCCI = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersHashSet(updateRecipients);

                        // Built from a HashSet, so duplicate numbers collapse before the thread
                        // lookup.
                        threadID = Utils.getOrCreateThreadId(mContext, recipientsCCI);
                        isGroup = true;
                    }

                    cMessage.setThreadID(threadID);

                    cMessage.setFilePath(messageJsonObject.getString("filePath"));

                    // The server's own isFirstConversation flag, not the one from the payload,
                    // decides whether channel data is stored: 1 means store the channel, 2 on a
                    // group means refresh it.
                    int isFistConversation = jsonObjectData.getInt("isFirstConversation");

                    // First message on the channel: the channel record is added and, if it has a
                    // group image, the image is downloaded.
                    if (isFistConversation == 1) {
                        String channelObjectString = jsonObjectData.getString("channel");
                        JSONObject channelObject = new JSONObject(channelObjectString);
                        CChannel cChannel = new CChannel();
                        cChannel.setChannelID(channelObject.getLong("channelID"));
                        cChannel.setName(channelObject.getString("name"));
                        cChannel.setTopicID(channelObject.getString("topicID"));
                        cChannel.setUserIDs(channelObject.getString("userIDs"));
                        cChannel.setCreatedBy(channelObject.getInt("createdBy"));
                        cChannel.setCreatedAt(channelObject.getString("createdAt"));
                        cChannel.setUpdatedAt(channelObject.getString("updatedAt"));
                        cChannel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                        cChannel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));

                        contactsDatabase.addChannel(cChannel);

                        // -1 means the channel has no group image.
                        if (cChannel.getGroupProfileImageID() != -1) {
                            final CImage cImage = new CImage();
                            cImage.setImageID(cChannel.getGroupProfileImageID());
                            cImage.setName("");
                            cImage.setPathSmall("");
                            cImage.setPathLarge(cChannel.getGroupProfileImagePath());
                            cImage.setCreatedAt(cChannel.getCreatedAt());
                            cImage.setUpdatedAt(cChannel.getUpdatedAt());
                            cImage.setUserID(cChannel.getCreatedBy());
                            cImage.setChannelID(cChannel.getChannelID());

                            // The image row is added up front to get imageID; the download
                            // listener later writes the local path under that id.
                            final long imageID = contactsDatabase.addImage(cImage);

                            String ext = ImageUtils.getFileExt(cImage.getPathLarge());
                            // FileDownloader must be set up with a context before getImpl() is
                            // used.
                            FileDownloader.setup(mContext);
                            String download_file_url = "https://media-cdn.example/" + cImage.getPathLarge();
                            File imageDirectory;
                            try {
                                imageDirectory = ImageUtils.createImageFile(ext, false);
                                final String localPath = imageDirectory.getAbsolutePath();
                                ImageUtils.galleryAddPic(localPath, mContext);
                                Log.d(TAG, "Local Path " + localPath);
                                final ContactsDatabase db = contactsDatabase;
                                // The download runs asynchronously. Only completed() does any
                                // work; pending, progress, pause, error and warn callbacks are
                                // ignored.
                                FileDownloader.getImpl().create(download_file_url).setPath(localPath).setListener(new FileDownloadListener() {
                                    @Override
                                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void blockComplete(BaseDownloadTask task) {

                                    }

                                    @Override
                                    protected void completed(BaseDownloadTask task) {
                                        db.addImage(cImage);
                                        db.updateImageLocalPath(imageID, localPath);
                                    }

                                    @Override
                                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void error(BaseDownloadTask task, Throwable e) {

                                    }

                                    @Override
                                    protected void warn(BaseDownloadTask task) {

                                    }
                                }).start();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                                ex.printStackTrace();
                            }
                        }

                    } else if ((isGroup) && (isFistConversation == 2)) {
                        // A later message on a known group: the channel record is refreshed with
                        // the latest name, members and image data.
                        String channelObjectString = jsonObjectData.getString("channel");
                        JSONObject channelObject = new JSONObject(channelObjectString);
                        CChannel cChannel = new CChannel();
                        cChannel.setChannelID(channelObject.getLong("channelID"));
                        cChannel.setName(channelObject.getString("name"));
                        cChannel.setTopicID(channelObject.getString("topicID"));
                        cChannel.setUserIDs(channelObject.getString("userIDs"));
                        cChannel.setCreatedBy(channelObject.getInt("createdBy"));
                        cChannel.setCreatedAt(channelObject.getString("createdAt"));
                        cChannel.setUpdatedAt(channelObject.getString("updatedAt"));
                        cChannel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                        cChannel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));

                        contactsDatabase.addChannel(cChannel);

                        if (cChannel.getGroupProfileImageID() != -1) {
                            String existingPath = contactsDatabase.getGroupProfileImagePath(cChannel.getChannelID());
                            // The image is downloaded again only when the stored path differs from
                            // the server's, so an unchanged group image is not fetched twice.
                            if (!existingPath.equalsIgnoreCase(cChannel.getGroupProfileImagePath())) {
                                final CImage cImage = new CImage();
                                cImage.setImageID(cChannel.getGroupProfileImageID());
                                cImage.setName("");
                                cImage.setPathSmall("");
                                cImage.setPathLarge(cChannel.getGroupProfileImagePath());
                                cImage.setCreatedAt(cChannel.getCreatedAt());
                                cImage.setUpdatedAt(cChannel.getUpdatedAt());
                                cImage.setUserID(cChannel.getCreatedBy());
                                cImage.setChannelID(cChannel.getChannelID());

                                final long imageID = contactsDatabase.addImage(cImage);

                                String ext = ImageUtils.getFileExt(cImage.getPathLarge());
                                FileDownloader.setup(mContext);
                                String download_file_url = "https://media-cdn.example/" + cImage.getPathLarge();
                                File imageDirectory;
                                try {
                                    imageDirectory = ImageUtils.createImageFile(ext, false);
                                    final String localPath = imageDirectory.getAbsolutePath();
                                    ImageUtils.galleryAddPic(localPath, mContext);

                                    final ContactsDatabase db = contactsDatabase;
                                    FileDownloader.getImpl().create(download_file_url).setPath(localPath).setListener(new FileDownloadListener() {
                                        @Override
                                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void blockComplete(BaseDownloadTask task) {

                                        }

                                        @Override
                                        protected void completed(BaseDownloadTask task) {

                                            db.addImage(cImage);
                                            db.updateImageLocalPath(imageID, localPath);
                                        }

                                        @Override
                                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void error(BaseDownloadTask task, Throwable e) {

                                        }

                                        @Override
                                        protected void warn(BaseDownloadTask task) {

                                        }
                                    }).start();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                            }
                        }

                    } else {

                    }

                    // The server's createdAt is parsed as year-month-day hour:minute:second.millis
                    // in the device's locale. An unparseable value falls back to the current time
                    // instead of failing the message.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    long createdTime;
                    try {
                        createdTime = dateFormat.parse(cMessage.getCreatedAt()).getTime();
                    } catch (ParseException e) {
                        createdTime = System.currentTimeMillis();
                        e.printStackTrace();
                    }

                    // The " [Data Messaging]" suffix marks provider rows written from data
                    // messages. getSmsMessageId, removeDuplicatedMessage and removeSMS all rely on
                    // it when matching rows later.
                    String content = cMessage.getContent() + " [Data Messaging]";

                    ExpiredMessageUtils expiredMessageUtils = null;

                    DisappearingMessageUtils disappearingMessageUtils = null;

                    // An "[Expire]" marker ends with a delay. For example, "see you[Expire]60000"
                    // stores an explode record with content "see you" and delay 60000, and the
                    // provider body keeps the full marked text so insertMessageAndNotify can
                    // schedule the explosion.
                    if (SmsHelper.isExpiring(cMessage.getContent())) {
                        String mesageContent[] = cMessage.getContent().split(Pattern.quote("[Expire]"));
                        // The part after the marker must be a number; anything else throws
                        // NumberFormatException from Long.valueOf.
                        long expireAt = Long.valueOf(mesageContent[1].trim());
                        String createdAt = System.currentTimeMillis() + "";
                        String delayAt = DateFormatter.generateFutureTimestamp(expireAt);

                        CExplodeMessage cExplodeMessage = new CExplodeMessage();
                        cExplodeMessage.setContent(mesageContent[0].trim());
                        cExplodeMessage.setType(1);
                        cExplodeMessage.setDelay(delayAt);
                        cExplodeMessage.setDelayMillis(expireAt);
                        cExplodeMessage.setRecipientNumber(recipients);
                        cExplodeMessage.setCreatedBy(contactsDatabase.getMyActiveUserID());
                        cExplodeMessage.setChannelID(channelID);
                        cExplodeMessage.setThreadID(threadID);
                        cExplodeMessage.setCreatedAt(createdAt);
                        cExplodeMessage.setUpdatedAt(createdAt);
                        cExplodeMessage.setDataMessage(true);

                        // The local explode-record id is passed to ExpiredMessageUtils, which
                        // later schedules it against the inserted row's URI.
                        long id = contactsDatabase.addOrUpdateExplodeMessage(cExplodeMessage);

                        // From here content carries the marker without the data suffix, while
                        // cMessage keeps only the trimmed text for the app database.
                        expiredMessageUtils = new ExpiredMessageUtils(mContext, expireAt, id);
                        content = cMessage.getContent();
                        cMessage.setContent(mesageContent[0].trim());
                    } else if (SmsHelper.isDisappearingMessage(cMessage.getContent())) {
                        // Same split, storage and handling as "[Expire]", but for the
                        // disappearing-message marker and its own table.
                        String mesageContent[] = cMessage.getContent().split(Pattern.quote("[Disappearing]"));
                        long expireAt = Long.valueOf(mesageContent[1].trim());
                        String createdAt = System.currentTimeMillis() + "";
                        String delayAt = DateFormatter.generateFutureTimestamp(expireAt);

                        DisappearingMessage disappearingMessage = new DisappearingMessage();
                        disappearingMessage.setContent(mesageContent[0].trim());
                        disappearingMessage.setType(1);
                        disappearingMessage.setDelay(delayAt);
                        disappearingMessage.setDelayMillis(expireAt);
                        disappearingMessage.setRecipientNumber(recipients);
                        disappearingMessage.setCreatedBy(contactsDatabase.getMyActiveUserID());
                        disappearingMessage.setChannelID(channelID);
                        disappearingMessage.setThreadID(threadID);
                        disappearingMessage.setCreatedAt(createdAt);
                        disappearingMessage.setUpdatedAt(createdAt);
                        disappearingMessage.setDataMessage(true);

                        long id = contactsDatabase.addOrUpdateDisappearingMessage(disappearingMessage);

                        // The helper keeps the record id as dmID, which the insert path uses to
                        // attach the provider URI to this record.
                        disappearingMessageUtils = new DisappearingMessageUtils(mContext, expireAt, id);
                        content = cMessage.getContent();
                        cMessage.setContent(mesageContent[0].trim());
                    }

                    // check for attachment
                    if (cMessage.getHasAttachment() == 1) {
                        // isImage false means a file attachment. Its download URL is put into the
                        // text instead of downloading the file.
                        if (!cMessage.isImage()) {
                            // This is data attachment
                            final CFile cFile = new CFile();
                            cFile.setFileID(cMessage.getFileId());
                            cFile.setName("");
                            cFile.setPath(cMessage.getFilePath());
                            cFile.setUserID(cMessage.getUserID());
                            cFile.setChannelID(cMessage.getChannelID());
                            cFile.setCreatedAt(cMessage.getCreatedAt());
                            cFile.setUpdatedAt(cMessage.getUpdatedAt());
                            // The file record is stored even when READ_SMS is missing and no
                            // provider row is written.
                            contactsDatabase.addFile(cFile);

                            String orignalTextContent = cMessage.getContent();
                            String filePath = "https://media-cdn.example/" + cFile.getPath();

                            // The text becomes the media URL, a space, a newline, and then the
                            // original text; the data suffix is appended again on the next line.
                            cMessage.setContent(filePath + " \n" + orignalTextContent);

                            content = cMessage.getContent() + " [Data Messaging]";

                            // The conversation record is stored before the permission check, so it
                            // exists even without READ_SMS.
                            storeCMessageConversation(cMessage);
                            // Without READ_SMS neither the provider row nor the server
                            // confirmation is written.
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                // Messages sent from this device's own number are not inserted
                                // again, and their sender is not confirmed.
                                if (!isME(target)) {
                                    insertMessageAndNotify(target, numbersArray, null, content, expiredMessageUtils, disappearingMessageUtils, isGroup, threadID, createdTime, cMessage, contactsDatabase, priority);
                                }
                                // The server is confirmed after the insert. The sender's FCM id
                                // goes along as destID.
                                if (!isME(target)) {
                                    callConfirmMessageForSender(activeUser.getUserID(), activeUser.getApiKey(),
                                            msgID, channelID, target, destID);
                                }
                            }
                        } else {
                            // This is image attachment
                            CImage cImage = new CImage();
                            cImage.setImageID(cMessage.getFileId());
                            cImage.setName("");
                            cImage.setPathSmall("");
                            cImage.setPathLarge(cMessage.getFilePath());
                            cImage.setUserID(cMessage.getUserID());
                            cImage.setChannelID(cMessage.getChannelID());
                            cImage.setCreatedAt(cMessage.getCreatedAt());
                            cImage.setUpdatedAt(cMessage.getUpdatedAt());

                            // For an image sent from this device's own number, nothing is stored,
                            // inserted or confirmed; the method reaches the end of the branch.
                            if (PhoneNumberUtils.compare(getYourPhoneNumber(), target)) {
                                // Own image, nothing to download
                            } else {
                                // The image row gets its primary id now; the local path is filled
                                // in when the download completes.
                                final long imagePrimaryID = contactsDatabase.addImage(cImage);

                                String ext = getFileExt(cImage.getPathLarge());
                                FileDownloader.setup(MessagingApp.application);
                                String download_file_url = "https://media-cdn.example/" + cImage.getPathLarge();
                                File imageDirectory;
                                try {
                                    imageDirectory = ImageUtils.createImageFile(ext, false);
                                    final String local_path = imageDirectory.getAbsolutePath();
                                    galleryAddPic(local_path);

                                    // Effectively final copies for the download listener
                                    final String notifyContent = content;
                                    final String[] notifyNumbers = numbersArray;
                                    final ArrayList<Parts> notifyParts = parts;
                                    final ExpiredMessageUtils notifyExpired = expiredMessageUtils;
                                    final DisappearingMessageUtils notifyDisappearing = disappearingMessageUtils;
                                    final boolean notifyIsGroup = isGroup;
                                    final long notifyThreadID = threadID;
                                    final long notifyTime = createdTime;
                                    final ContactsDatabase db = contactsDatabase;
                                    // Storing, inserting and confirming all wait for the
                                    // download's completed() callback, so a failed image download
                                    // leaves the message unstored and unconfirmed.
                                    FileDownloader.getImpl().create(download_file_url).setPath(local_path).setListener(new FileDownloadListener() {
                                        @Override
                                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void completed(BaseDownloadTask task) {
                                            // The local path is written under the id obtained
                                            // before the download started.
                                            db.updateImageLocalPath(imagePrimaryID, local_path);
                                            storeCMessageConversation(cMessage);
                                            // The permission is checked again here because the
                                            // download finishes some time after the first checks.
                                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                                if (!isME(target)) {
                                                    insertMessageAndNotify(target, notifyNumbers, notifyParts, notifyContent, notifyExpired, notifyDisappearing, notifyIsGroup, notifyThreadID, notifyTime, cMessage, db, priority);
                                                }
                                                if (!isME(target)) {
                                                    callConfirmMessageForSender(activeUser.getUserID(), activeUser.getApiKey(),
                                                            msgID, channelID, target, destID);
                                                }
                                            }
                                        }

                                        @Override
                                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void error(BaseDownloadTask task, Throwable e) {

                                        }

                                        @Override
                                        protected void warn(BaseDownloadTask task) {

                                        }
                                    }).start();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                            }

                        }
                    } else {
                        // Plain text and marked messages, the most common path, follow the same
                        // store, insert and confirm order as file attachments.
                        storeCMessageConversation(cMessage);
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                            if(!isME(target)) {
                                insertMessageAndNotify(target, numbersArray, parts, content, expiredMessageUtils, disappearingMessageUtils, isGroup, threadID, createdTime, cMessage, contactsDatabase, priority);
                            }
                            if (!isME(target)) {
                                callConfirmMessageForSender(activeUser.getUserID(), activeUser.getApiKey(),
                                        msgID, channelID, target, destID);
                            }
                        }
                    }

                } else {
                    // Error code 11 on a failed reply logs the user out; other failures are
                    // dropped without a retry.
                    if ((state.equals("Fail")) && (errorCode == 11)) {
                        UploadUtil.logout(MessagingApp.application, "getMessage in " + this.TAG);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed reply or a network failure is only printed, and the message is not
            // rescheduled, unlike in getFollowMessage.
            e.printStackTrace();
        } catch (IOException e) {
            // writing exception to log
            e.printStackTrace();
        } finally {
            // Closing the client is guarded separately so a close failure does not mask the
            // outcome above.
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }





    /**
     * Asynchronous counterpart of getMessage for follow-up conversations. It posts the same
     * request, and on success decrypts, resolves the thread, updates follow-up and charging state,
     * handles channel data and markers, then stores, inserts and confirms. With a listener,
     * outcomes are reported to it; without one, most failures schedule a RescheduleDownloadJob
     * with the original arguments.
     */
    public void getFollowMessage(final long msgID, final long channelID, final String targetNumber, final String senderNumber, final String senderFCMID, final int isFirstConversation, final GetMessageResponseListener listener, final int priority) {
        // The application singleton is used for the database and user lookup, but thread creation
        // and preferences below use mContext, which onMessageReceived must already have set.
        final Context context = MessagingApp.application;
        ContactsDatabase contactsDB = new ContactsDatabase(context);
        CUser u = contactsDB.getMyActiveUserInfo();
        // Single-element arrays let the anonymous handler below overwrite values captured from
        // this method.
        final int[] finalIsFirstConversation = {isFirstConversation};

        // Holders for the expiry and disappearing helpers created inside the callback and passed
        // on to the insert.
        ExpiredMessageUtils[] emUtil = {null};
        DisappearingMessageUtils[] dmUtil = {null};

        RequestParams params = new RequestParams();
        params.put("msgID", "" + msgID);
        params.put("channelID", "" + channelID);
        params.put("userID", "" + u.getUserID());
        params.put("isFirstConversation", "" + isFirstConversation);
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        Log.d("CFirebaseMessaging", "Get Follow Message: passed msgID=" + msgID + " channelID=" + channelID);

        // Same endpoint and form fields as getMessage, minus apiKey, sent through the client from
        // getSyncHttpClient4 with a callback handler.
        CACompatActivity.getSyncHttpClient4().post(QuickCommonAPIs.GET_MESSAGE_URL, params, new JsonHttpResponseHandler() {

            // Per-request fields of the handler: the body to insert, the message time and the
            // resolved thread.
            private String mBody;
            private long mDate = 0;
            private long mThreadId = -1L;

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("CFirebaseMessaging", "Success Call to Get Follow Message -> ");

                // A null reply does nothing: no listener call and no reschedule.
                if (response != null) {

                    String state;
                    try {

                        // Any missing key throws JSONException, which the catch at the end turns
                        // into a listener failure or a reschedule.
                        state = response.getString("state");
                        String message = response.getString("message");
                        String data = response.getString("data");
                        int errorCode = response.getInt("errorCode");

                        // As in getMessage, the message is a JSON string nested inside the "data"
                        // string.
                        if (state.equals("Success")) {
                            Log.d(TAG, "getMesage() message: " + message);

                            boolean isGroup = false;
                            JSONObject dataObject = new JSONObject(data);

                            String messageString = dataObject.getString("message");
                            JSONObject messageObject = new JSONObject(messageString);

                            CMessage conversation = new CMessage();
                            int messageType = messageObject.getInt("messageType");

                            conversation.setMessageID(messageObject.getLong("messageID"));
                            conversation.setUserID(messageObject.getInt("userID"));
                            conversation.setTopicID(messageObject.getString("topicID"));
                            conversation.setChannelID(messageObject.getLong("channelID"));
                            // group messages (type 2) arrive unencrypted
                            if (messageType != 2) {
                                // Non-group content is decrypted. On failure the same resend
                                // request and 30-second decryption-failed row as in getMessage are
                                // used, and the listener is never called.
                                String decryptedContent = attemptDecrypt(messageObject.getString("content"));
                                if (decryptedContent == null) {
                                    scheduleDecryptFailPlaceholder(conversation, senderNumber);
                                    return;
                                }
                                // The channel id was set above, so a decrypted message clears any
                                // pending decryption-failed row for that channel.
                                cancelPendingDecryptFail(conversation.getChannelID());
                                conversation.setContent(decryptedContent);
                            } else {
                                conversation.setContent(messageObject.getString("content"));
                            }

                            // Incognito follows the same rule as getMessage: type 1 from a number
                            // other than this device's.
                            if (messageType == 1 && (!PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber))) {
                                conversation.setIncognito(true);
                            } else {
                                conversation.setIncognito(false);
                            }

                            conversation.setIsRead(messageObject.getInt("isRead"));
                            conversation.setIsError(messageObject.getInt("isError"));

                            // isError 2 ends handling without a listener call.
                            if (conversation.getIsError() == 2) {
                                return;
                            }

                            conversation.setHasAttachment(messageObject.getInt("hasAttachment"));
                            conversation.setMessageFrom(messageObject.getInt("messageFrom"));
                            conversation.setMessageType(messageType);
                            conversation.setIsSync(messageObject.getInt("isSync"));
                            conversation.setCreatedAt(messageObject.getString("createdAt"));
                            conversation.setUpdatedAt(messageObject.getString("updatedAt"));
                            conversation.setFileId(messageObject.getLong("fileId"));
                            conversation.setImage(messageObject.getBoolean("isImage"));

                            // A missing parts key is swallowed, and the message is then treated as
                            // text only.
                            ArrayList<Parts> parts = null;
                            try {
                                String parts_array = messageObject.getString("parts");
                                Type listType = new TypeToken<ArrayList<Parts>>() {
                                }.getType();
                                parts = new Gson().fromJson(parts_array, listType);
                            } catch (JSONException e) {
                            }
                            conversation.setParts(parts);

                            // thread ID
                            String[] recipients;

                            // Group threads are keyed on all target numbers plus the sender;
                            // one-to-one threads on the sender alone.
                            if (messageType == 2) {// is Group message
                                recipients = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(targetNumber, ",");
                                List<String> numList = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayToList(recipients);
                                List<String> numAll = new ArrayList<String>(numList);
                                numAll.add(senderNumber);

                                HashSet<String> recipientsArray = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersHashSet(com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersListToArray(numAll));
                                mThreadId = Utils.getOrCreateThreadId(mContext, recipientsArray);
                                isGroup = true;

                            } else { // 1 to 1
                                recipients = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(targetNumber, ",");
                                // One-to-one messages still split targetNumber into recipients,
                                // which becomes the addresses list for the insert.
                                mThreadId = Utils.getOrCreateThreadId(mContext, senderNumber);
                                isGroup = false;
                            }

                            conversation.setThreadID(mThreadId);

                            // Follow-up and charging state apply only to one-to-one threads whose
                            // sender number starts with "+859".
                            if (isGroup == false) {
                                if (senderNumber.startsWith("+859")) {
                                    // Marks the thread as a follow-up conversation in the default
                                    // preferences.
                                    PollFollowConversationHelper.setFollowConversation(PreferenceManager.getDefaultSharedPreferences(mContext), mThreadId);

                                    PollsDBHelper pollsDB = PollsDBHelper.getInstance(context);
                                    PollDiscussionsItem pollDiscussionItem = pollsDB.getPollDiscussionItem(mThreadId);

                                    // Without a poll discussion row for the thread, no charging or
                                    // answered-state change happens.
                                    if (pollDiscussionItem != null) {
                                        ConversationPrefsHelper conversationPrefsHelper = new ConversationPrefsHelper(mContext, mThreadId);
                                        // The creator is charged at most once per thread: the
                                        // answered flag is set before the charge, so later
                                        // messages skip this branch even if the charge fails.
                                        if (pollDiscussionItem.getParticipationType().equalsIgnoreCase("creator") &&
                                                !conversationPrefsHelper.getBoolean("pref_key_follow_message_answered", false)) {
                                            conversationPrefsHelper.putBoolean("pref_key_follow_message_answered", true);
                                            WebService.chargeForFollowConversation("creator", new OptPollingResponseListener() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    try {
                                                        // After a successful charge the balance is
                                                        // refreshed, which posts a CreditsDebitEvent.
                                                        updateCreditBalance();
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String failureMessage) {

                                                }
                                            });

                                        } else if (pollDiscussionItem.getParticipationType().equalsIgnoreCase("recipient")) {
                                            // For the recipient side the answered flag is cleared
                                            // on each incoming message.
                                            conversationPrefsHelper.putBoolean("pref_key_follow_message_answered", false);

                                        }
                                    }
                                }
                            }

                            conversation.setFilePath(messageObject.getString("filePath"));

                            // The server's isFirstConversation is written into the holder and
                            // decides whether channel data is stored.
                            finalIsFirstConversation[0] = dataObject.getInt("isFirstConversation");
                            if (finalIsFirstConversation[0] == 1) {

                                String channelString = dataObject.getString("channel");
                                JSONObject channelObject = new JSONObject(channelString);
                                CChannel channel = new CChannel();
                                channel.setChannelID(channelObject.getLong("channelID"));
                                channel.setName(channelObject.getString("name"));
                                channel.setTopicID(channelObject.getString("topicID"));
                                channel.setUserIDs(channelObject.getString("userIDs"));
                                channel.setCreatedBy(channelObject.getInt("createdBy"));
                                channel.setCreatedAt(channelObject.getString("createdAt"));
                                channel.setUpdatedAt(channelObject.getString("updatedAt"));
                                channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                                channel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));
                                contactsDB.addChannel(channel);

                                // As in getMessage, -1 means the channel has no group image to
                                // download.
                                if (channel.getGroupProfileImageID() != -1) {
                                    CImage cImageGroupProfile = new CImage();
                                    cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                                    cImageGroupProfile.setName("");
                                    cImageGroupProfile.setPathSmall("");
                                    cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                                    cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                                    cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                                    cImageGroupProfile.setUserID(channel.getCreatedBy());
                                    cImageGroupProfile.setChannelID(channel.getChannelID());
                                    long imageID = contactsDB.addImage(cImageGroupProfile);

                                    String fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                                    FileDownloader.setup(mContext);
                                    String localPath;
                                    try {
                                        File mFile = ImageUtils.createImageFile(fileExt, false);
                                        localPath = mFile.getAbsolutePath();
                                        ImageUtils.galleryAddPic(localPath, mContext);

                                        // The download listener only records the local path on
                                        // completion; errors are ignored.
                                        FileDownloader.getImpl().create("http://images.messenger-cdn.example/" + cImageGroupProfile.getPathLarge()).setPath(localPath).setListener(new FileDownloadListener() {
                                            @Override
                                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void completed(BaseDownloadTask task) {
                                                contactsDB.addImage(cImageGroupProfile);
                                                contactsDB.updateImageLocalPath(imageID, localPath);
                                            }

                                            @Override
                                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void error(BaseDownloadTask task, Throwable e) {

                                            }

                                            @Override
                                            protected void warn(BaseDownloadTask task) {

                                            }

                                            @Override
                                            protected void blockComplete(BaseDownloadTask task) {

                                            }
                                        }).start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                            } else if (isGroup && isFirstConversation == 2) {

                                // The group refresh branch tests the isFirstConversation parameter
                                // passed in, not the value the server returned above.
                                String channelString = dataObject.getString("channel");
                                JSONObject channelObject = new JSONObject(channelString);
                                CChannel channel = new CChannel();
                                channel.setChannelID(channelObject.getLong("channelID"));
                                channel.setName(channelObject.getString("name"));
                                channel.setTopicID(channelObject.getString("topicID"));
                                channel.setUserIDs(channelObject.getString("userIDs"));
                                channel.setCreatedBy(channelObject.getInt("createdBy"));
                                channel.setCreatedAt(channelObject.getString("createdAt"));
                                channel.setUpdatedAt(channelObject.getString("updatedAt"));
                                channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                                channel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));
                                contactsDB.addChannel(channel);

                                // The image is downloaded only when one exists and its path
                                // differs from the one already stored for the channel.
                                if (channel.getGroupProfileImageID() != -1 && !contactsDB.getGroupProfileImagePath(channel.getChannelID()).equalsIgnoreCase(channel.getGroupProfileImagePath())) {
                                    CImage cImageGroupProfile = new CImage();
                                    cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                                    cImageGroupProfile.setName("");
                                    cImageGroupProfile.setPathSmall("");
                                    cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                                    cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                                    cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                                    cImageGroupProfile.setUserID(channel.getCreatedBy());
                                    cImageGroupProfile.setChannelID(channel.getChannelID());
                                    long imageID = contactsDB.addImage(cImageGroupProfile);

                                    String fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                                    FileDownloader.setup(mContext);
                                    String localPath;
                                    try {
                                        File mFile = ImageUtils.createImageFile(fileExt, false);
                                        localPath = mFile.getAbsolutePath();
                                        ImageUtils.galleryAddPic(localPath, mContext);

                                        FileDownloader.getImpl().create("http://images.messenger-cdn.example/" + cImageGroupProfile.getPathLarge()).setPath(localPath).setListener(new FileDownloadListener() {
                                            @Override
                                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void completed(BaseDownloadTask task) {
                                                contactsDB.addImage(cImageGroupProfile);
                                                contactsDB.updateImageLocalPath(imageID, localPath);
                                            }

                                            @Override
                                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                            }

                                            @Override
                                            protected void error(BaseDownloadTask task, Throwable e) {

                                            }

                                            @Override
                                            protected void warn(BaseDownloadTask task) {

                                            }

                                            @Override
                                            protected void blockComplete(BaseDownloadTask task) {

                                            }
                                        }).start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                            // Same createdAt format and fallback to the current time as in
                            // getMessage.
                            String dateString = conversation.getCreatedAt();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                            try {
                                mDate = sdf.parse(dateString).getTime();
                            } catch (ParseException e) {
                                mDate = System.currentTimeMillis();
                                e.printStackTrace();
                            }

                            // A marker is honoured only when parseDelay also finds a numeric
                            // delay. "hi[Expire]" or "hi[Expire]soon" fall through to the plain
                            // branch and are stored with the data suffix.
                            if (SmsHelper.isExpiring(conversation.getContent()) && parseDelay(conversation.getContent(), "\\[Expire]") != null) {
                                String[] splitContentBody = conversation.getContent().split("\\[Expire]");
                                long explodeTime = Long.valueOf(splitContentBody[1].trim());
                                String startTime = "" + System.currentTimeMillis();
                                String endTime = DateFormatter.generateFutureTimestamp(explodeTime);
                                CExplodeMessage explodeMessage = new CExplodeMessage();
                                explodeMessage.setContent(splitContentBody[0].trim());
                                explodeMessage.setType(1);
                                explodeMessage.setDelay(endTime);
                                explodeMessage.setDelayMillis(explodeTime);
                                explodeMessage.setRecipientNumber(targetNumber);
                                explodeMessage.setCreatedBy(contactsDB.getMyActiveUserID());
                                explodeMessage.setChannelID(channelID);
                                explodeMessage.setThreadID(mThreadId);
                                explodeMessage.setCreatedAt(startTime);
                                explodeMessage.setUpdatedAt(startTime);
                                explodeMessage.setDataMessage(true);
                                // The explode record is stored before the insert, so its id can be
                                // handed to ExpiredMessageUtils.
                                long localId = contactsDB.addOrUpdateExplodeMessage(explodeMessage);

                                emUtil[0] = new ExpiredMessageUtils(mContext, explodeTime, localId);

                                // The inserted body keeps the marker, so insertMessageAndNotify
                                // recognises it and schedules the explosion on the new row.
                                mBody = conversation.getContent();
                                conversation.setContent(splitContentBody[0].trim());

                            } else if (SmsHelper.isDisappearingMessage(conversation.getContent()) && parseDelay(conversation.getContent(), "\\[Disappearing]") != null) {
                                // Disappearing messages follow the same steps with their own
                                // marker, table and helper.
                                String[] splitContentBody = conversation.getContent().split("\\[Disappearing]");
                                long explodeTime = Long.valueOf(splitContentBody[1].trim());
                                String startTime = "" + System.currentTimeMillis();
                                String endTime = DateFormatter.generateFutureTimestamp(explodeTime);
                                DisappearingMessage disappearMessage = new DisappearingMessage();
                                disappearMessage.setContent(splitContentBody[0].trim());
                                disappearMessage.setType(1);
                                disappearMessage.setDelay(endTime);
                                disappearMessage.setDelayMillis(explodeTime);
                                disappearMessage.setRecipientNumber(targetNumber);
                                disappearMessage.setCreatedBy(contactsDB.getMyActiveUserID());
                                disappearMessage.setChannelID(channelID);
                                disappearMessage.setThreadID(mThreadId);
                                disappearMessage.setCreatedAt(startTime);
                                disappearMessage.setUpdatedAt(startTime);
                                disappearMessage.setDataMessage(true);
                                long localId = contactsDB.addOrUpdateDisappearingMessage(disappearMessage);

                                dmUtil[0] = new DisappearingMessageUtils(mContext, explodeTime, localId);

                                mBody = conversation.getContent();
                                conversation.setContent(splitContentBody[0].trim());

                            } else {
                                // For example, content "hello" becomes "hello [Data Messaging]",
                                // the form later matched by getSmsMessageId.
                                mBody = conversation.getContent() + " [Data Messaging]";
                            }

                            ArrayList<Parts> fileList = conversation.getParts();
                            // The conversation record is written before the permission check, so
                            // it exists even when nothing is inserted.
                            storeCMessageConversation(conversation);

                            // Without READ_SMS nothing is inserted, the server is not confirmed
                            // and the listener is never called.
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                if (!isME(senderNumber)) {
                                    insertMessageAndNotify(senderNumber, recipients, fileList, mBody, emUtil[0], dmUtil[0], isGroup, mThreadId, mDate, conversation, contactsDB, priority);
                                }

                                if (!isME(senderNumber)) {
                                    callConfirmMessageForSender(u.getUserID(), u.getApiKey(), msgID, channelID, senderNumber, senderFCMID);
                                }

                                // Success is reported only after the insert and confirmation calls
                                // have been started.
                                if(listener != null) {
                                    listener.onSuccess("Message recovered successfully");
                                }

                            }
                        } else if (state.equals("Fail")) {
                            // Failure codes: 4 and 21 are reported to the listener or rescheduled,
                            // 11 logs the user out in every case, and any other code is treated as
                            // a server error and rescheduled when there is no listener.
                            switch (errorCode) {
                                case 4:
                                    if(listener != null) {
                                        listener.onFailure("Invalid User");
                                    } else {
                                        // The rescheduled job gets the original arguments,
                                        // including the isFirstConversation passed in, so it
                                        // repeats the same request.
                                        RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                                    }
                                    break;
                                case 21:
                                    if(listener != null) {
                                        listener.onFailure("User not belong to the conversation");
                                    } else {
                                        RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                                    }

                                    break;
                                case 11:
                                    if(listener != null) {
                                        listener.onFailure("Non Authentic Call");
                                    }
                                    // Logout happens even when a listener is present, after it has
                                    // been told of the failure.
                                    UploadUtil.logout(MessagingApp.application, "getFollowMessage in " + TAG);
                                    break;
                                default:
                                    if(listener != null) {
                                        listener.onFailure("Server Exception");
                                    } else {
                                        RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                                    }
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is treated like a failed request: reported to the
                        // listener, or rescheduled.
                        e.printStackTrace();
                        if(listener != null) {
                            listener.onFailure(e.getMessage());
                        } else {
                            RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                        }
                    }
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage, Throwable error) {
                // Transport failures follow the same listener-or-reschedule rule as failed
                // replies.
                if(listener != null) {
                    listener.onFailure(error.getMessage());
                } else {
                   RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation);
                }
                Log.d("CFirebaseMessaging", "Get Follow Message Failure -> " + new ApiErrorUtils().getErrorMessage(error, statusCode) + " " + error.getClass().getName());

            }
        });
    }

    /**
     * Returns the number after the marker, or null. For example, "hi[Expire]60000" split on
     * "\\[Expire]" gives {"hi", "60000"} and returns 60000. "hi[Expire]" splits to one element,
     * since trailing empty strings are dropped, and returns null, and "hi[Expire]x" fails to parse
     * and returns null.
     */
    private static Long parseDelay(String content, String marker) {
        String[] split = content.split(marker);
        // Fewer than two pieces means the marker is missing or nothing follows it.
        if (split.length < 2) {
            return null;
        }
        // Only the piece right after the first marker is parsed; any further pieces are ignored.
        try {
            return Long.valueOf(split[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }






    /**
     * Tells the server this device has received msgID so it can notify the sender. Success is not
     * acted on; a failed reply is logged to Crashlytics, and error code 11 also logs the user out.
     */
    final void callConfirmMessageForSender(final int userID,
                                    final String apiKey,
                                    final long msgID,
                                    final long channelID,
                                    final String senderNumber,
                                    final String senderFCMID){
        MainMessagingAPI.confirmMessage(
                userID,
                apiKey,
                msgID,
                channelID,
                senderNumber,
                senderFCMID,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response_json) {
                        Log.d("CFirebaseMessaging", "Success Call to confirm message -> ");

                        if(response_json!=null){
                            try {
                                String state = response_json.getString("state");
                                String message = response_json.getString("message");
                                String data = response_json.getString("data");
                                int errorCode = response_json.getInt("errorCode");

                                // The success case needs no local action.
                                if(state.equals("Success")){

                                }else if(state.equals("Fail")){
                                    String exex = "callConfirmMessageForSender";
                                    String err_msg;
                                    if (errorCode == 4) {
                                        err_msg = "Invalid User";
                                    } else if (errorCode == 11) {
                                        err_msg = "Non Authentic Call";
                                        // The logout reason names this method and the class tag.
                                        UploadUtil.logout(MessagingApp.application, exex + " in " + TAG);
                                    } else {
                                        err_msg = "Server Exception";
                                    }
                                    FirebaseCrashlytics.getInstance().log(err_msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        String error_message = new ApiErrorUtils().getErrorMessage(throwable,statusCode);
                        // A transport failure is only logged; the confirmation is not retried.
                        Log.d("CFirebaseMessaging", "Confirm DM Failure -> " + error_message + " " + throwable.getClass().getName());
                    }
                }
        );
    }


    /**
     * Removes the stored confirmed-message row for mID; a delivery receipt triggers this.
     */
    private void removeConfirmMessage(long mID) {
        Context context = MessagingApp.application.getApplicationContext();
        ContactsDatabase db = new ContactsDatabase(context);
        // handleResendDueToDecryptFail reads this same row, so after a delivery receipt has
        // removed it a resend request finds nothing to send.
        db.removeConfirmedMessageWithMID(mID);
    }

    // Asks the sender to resend a message we failed to decrypt, sending along
    // our current public key.
    private void requestResendDueToDecryptFail(final long msgID, final long channelID, final String senderNumber) {
        // A non-positive msgID or a missing sender number cannot be addressed, so no request is
        // made.
        if (msgID <= 0 || senderNumber == null || senderNumber.isEmpty()) return;
        // At most one outstanding request per msgID.
        if (!sResendRequested.add(msgID)) return;

        try {
            Context context = MessagingApp.application;
            ContactsDatabase db = new ContactsDatabase(context);
            CUser currentUser = db.getMyActiveUserInfo();
            // This device's current public keyset is sent along so the sender can encrypt the
            // resend for it.
            String myPublicKey = EncryptUtils.getMyPublicKeysetHandle(context);

            // The request carries credentials, the message and channel ids, the sender's number
            // and the public key.
            RequestParams params = new RequestParams();
            params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            params.put("apiKey", currentUser.getApiKey());
            params.put("userID", currentUser.getUserID());
            params.put("msgID", msgID);
            params.put("channelID", channelID);
            params.put("senderNumber", senderNumber);
            params.put("recipientPublicKey", myPublicKey);

            // getSyncHttpClient3 may return null.
            AsyncHttpClient client = CACompatActivity.getSyncHttpClient3();
            // When no client is available the msgID is removed from the set again, so a later
            // decrypt failure can try once more.
            if (client == null) {
                sResendRequested.remove(msgID);
                return;
            }
            // Success is only logged; the set entry stays, so the same msgID is not requested
            // again.
            client.post(QuickCommonAPIs.REQUEST_MESSAGE_RESEND_URL, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.d(TAG, "Resend request sent for msgID=" + msgID);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            // Allow a retry on the next decrypt-fail.
                            sResendRequested.remove(msgID);
                            Log.d(TAG, "Resend request failed for msgID=" + msgID);
                        }
                    });
        } catch (Exception e) {
            // Any exception while preparing the request also releases the msgID for a later retry.
            sResendRequested.remove(msgID);
            e.printStackTrace();
        }
    }

    // Requests a resend and schedules a "decryption failed" placeholder for the
    // conversation, replacing any placeholder still pending for it.
    private void scheduleDecryptFailPlaceholder(final CMessage message, final String senderNumber) {
        // Each conversation gets at most one delayed decryption-failed row: scheduling a new one
        // first cancels the one still pending for the channel.
        final long channelID = message.getChannelID();
        // The resend request goes out at once; the row below appears only if no message on the
        // channel decrypts within 30 seconds.
        requestResendDueToDecryptFail(message.getMessageID(), channelID, senderNumber);
        // Removing and cancelling the previous Runnable keeps the map and the handler queue in
        // step.
        Runnable pending = sPendingDecryptFail.remove(channelID);
        if (pending != null) sDecryptFailHandler.removeCallbacks(pending);
        // Runs on the main looper. It removes its own map entry first, so a later failure on the
        // channel schedules a fresh row.
        Runnable placeholder = () -> {
            sPendingDecryptFail.remove(channelID);
            try {
                Context context = MessagingApp.application;
                ContactsDatabase db = new ContactsDatabase(context);
                long mThreadID = Utils.getOrCreateThreadId(context, senderNumber);
                // The CMessage passed in is modified in place and stored; it is not copied.
                CMessage toInsert = message;
                toInsert.setThreadID(mThreadID);
                // The stored text is the localized decryption-failed string, with no attachment,
                // file path or parts.
                toInsert.setContent(context.getString(R.string.error_message_decrypt_failed));
                toInsert.setMessageType(1);
                toInsert.setIsRead(0);
                toInsert.setHasAttachment(0);
                toInsert.setIsSync(1);
                toInsert.setImage(false);
                toInsert.setFilePath("");
                toInsert.setParts(null);
                // Only a message without a server createdAt gets the current time, stored as epoch
                // milliseconds.
                if (toInsert.getCreatedAt() == null) {
                    // Default to the current time in epoch milliseconds.
                    toInsert.setCreatedAt(String.valueOf(System.currentTimeMillis()));
                }
                // Stored only in the app database; no provider row is written.
                db.addMessage(toInsert);
                // Sticky, so a message list opened later still refreshes for this thread.
                EventBus.getDefault().postSticky(new UpdateMessageListEvent(mThreadID, null, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        // The entry is registered before posting, so cancelPendingDecryptFail can find and remove
        // it as soon as the delay starts.
        sPendingDecryptFail.put(channelID, placeholder);
        // Shown after 30 seconds unless cancelled first.
        sDecryptFailHandler.postDelayed(placeholder, 30000);
    }

    // Cancels the pending decrypt-fail placeholder of a conversation.
    private void cancelPendingDecryptFail(long channelID) {
        // Called when a message on the channel decrypts; without a pending entry nothing happens.
        Runnable pending = sPendingDecryptFail.remove(channelID);
        if (pending != null) sDecryptFailHandler.removeCallbacks(pending);
    }

    // A recipient could not decrypt our message. Store the public key they sent,
    // then re-send the confirmed message's content to them, at most once per msgID.
    private void handleResendDueToDecryptFail(long msgID, long channelID, String recipientNumber, String recipientPublicKey) {
        // Sender side of the decrypt-fail exchange: first the recipient's public key is refreshed,
        // then the confirmed message is re-sent through the normal send path, at most once per
        // msgID.
        try {
            Context context = MessagingApp.application;
            ContactsDatabase db = new ContactsDatabase(context);

            // 1) Update the recipient's cached public key.
            if (recipientNumber != null && !recipientNumber.isEmpty()) {
                // The number is normalized first, so the key update and the resend use the same
                // format as stored contacts.
                recipientNumber = Utils.getExactFormattedPhoneNumber(recipientNumber, context);
            }
            // The key is updated even when the resend below is skipped, so later messages to this
            // recipient use the new key.
            if (recipientNumber != null && recipientPublicKey != null && !recipientPublicKey.isEmpty()) {
                db.updatePublicKeyByNumber(recipientNumber, recipientPublicKey);
            }

            // 2) At most once per msgID, re-send the message.
            if (!sResendHandled.add(msgID)) return;
            // Set.add returns false for a msgID already handled, so repeated reports do nothing
            // more.
            CConfirmedMessage confirmedMessage = db.getConfirmedMessageWithMID(msgID);
            // No stored confirmed message, an mID of 0, missing content or an unknown recipient
            // ends the resend here. The msgID stays marked as handled.
            if (confirmedMessage == null || confirmedMessage.getmID() == 0
                    || confirmedMessage.getContent() == null || recipientNumber == null) return;

            final CConfirmedMessage cm = confirmedMessage;
            // The resend goes only to the recipient who reported the failure, not to the whole
            // group.
            final String[] recipients = new String[]{recipientNumber};
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            // The send is posted to the main looper and runs after this method returns.
            mainHandler.post(() -> {
                com.klinker.android.send_message.Message message =
                        new com.klinker.android.send_message.Message(cm.getContent(), recipients);
                message.setType(2);
                // With a local row id, the send updates the existing sent row instead of adding a
                // new one.
                if (cm.getLocalMessageId() > 0) {
                    try {
                        // Update the existing row through the table it actually belongs to.
                        com.zenrilor.messaging.data.Message sentMessage =
                                new com.zenrilor.messaging.data.Message(context, cm.getLocalMessageId());
                        // The existing URI is taken from the MMS or the SMS table, depending on
                        // which one the local row belongs to.
                        Uri existingUri = sentMessage.isMms()
                                ? MessageUtils.getMMSMessageUriById(cm.getLocalMessageId())
                                : com.zenrilor.messaging.utils.MessageUtils.getMessageUriById(cm.getLocalMessageId());
                        // When no URI can be built, the resend creates a new row.
                        if (existingUri != null) {
                            message.setUpdateMessageUri(true);
                            message.setMessageUriToUpdate(existingUri);
                        }
                    } catch (Exception ignore) {
                    }
                }
                // The Transaction uses the app's current send settings and the thread stored with
                // the confirmed message.
                new com.klinker.android.send_message.Transaction(context, com.zenrilor.messaging.transaction.SmsHelper.getSendSettings(context))
                        .sendNewMessage(message, cm.getThreadID(), null, null);
            });
        } catch (Exception e) {
            // Any failure is printed; the msgID stays marked, so this message is not re-sent
            // again.
            e.printStackTrace();
        }
    }

    /**
     * Reports a delivery state for msgID to the server. Only error code 11 on a failed reply
     * causes local action, a logout; transport failures go to Crashlytics.
     */
    private void syncMessage(long msgID, int deliveryState, long channelID, String senderNumber) {

        String exex = "syncMessage";
        MessagingApp app = MessagingApp.application;
        ContactsDatabase db = new ContactsDatabase(app);
        CUser currentUser = db.getMyActiveUserInfo();

        MainMessagingAPI.syncMessage(
                currentUser,
                msgID,
                deliveryState,
                channelID,
                senderNumber,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response_json) {
                        Log.d("CFirebaseMessaging", "Success User State Updated -> ");
                        try {
                            if (response_json != null) {
                                String state = response_json.getString("state");
                                String message = response_json.getString("message");
                                String data = response_json.getString("data");
                                int errorCode = response_json.getInt("errorCode");

                                // On success with code 109 the returned msgID is parsed, which
                                // throws JSONException if it is missing; no other action follows.
                                if (state.equals("Success")) {
                                    if (errorCode == 109) {
                                        new JSONObject(data).getLong("msgID");
                                    }

                                } else if (state.equals("Fail")) {
                                    // Code 11 logs the user out; other failure codes are ignored.
                                    if(errorCode == 11) {
                                        UploadUtil.logout(MessagingApp.application, exex + " in " + TAG);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        String error_message = new ApiErrorUtils().getErrorMessage(throwable,statusCode);
                        // Transport failures are recorded in Crashlytics as well as logged.
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        Log.d("CFirebaseMessaging", "Sync DM Failure -> " + error_message + " " + throwable.getClass().getName());
                    }
                }
        );
    }

    /**
     * Upserts the conversation record for the message's thread: the existing record is read, and
     * its thread, channel and creation time are overwritten with the message's values.
     */
    final void storeCMessageConversation(CMessage message){

        ContactsDatabase db = new ContactsDatabase(mContext);
        // getMessageConversation returns the record to update, so fields not set here keep their
        // stored values.
        CMessageConversion messageConversion = db.getMessageConversation(message.getThreadID());
        messageConversion.setThreadID(message.getThreadID());
        messageConversion.setChannelID(message.getChannelID());
        messageConversion.setCreatedAt(message.getCreatedAt());

        // Written back through addMessageConversion, which receives the record whether it was
        // existing or new.
        db.addMessageConversion(messageConversion);
    }
    /**
     * Deletes the device message that belongs to the given data message.
     * @param deletedMessageId the data message id
     * @param channelID the channel of the message
     */
    private void removeMessage(long deletedMessageId, long channelID) {

        // Type 1 searches received (inbox) rows, unlike the sent-row lookups used for receipts and
        // flags.
        long androidSmsMessageId = getSmsMessageId(deletedMessageId, channelID, true, 1);

        // When the lookup found nothing, the id is 0.
        com.zenrilor.messaging.data.Message m =
                new com.zenrilor.messaging.data.Message(mContext, androidSmsMessageId);
        // Marked read before deletion.
        m.markRead();
        m.delete();
    }


    /**
     * Deletes the first of the 50 newest provider rows whose body equals the stored content of
     * msgID with the data suffix.
     */
    private void removeDuplicatedMessage(int type, long msgID, long channelID){

        Context context = MessagingApp.application.getApplicationContext();
        ContactsDatabase db = new ContactsDatabase(context);
        // The thread id is looked up but not used in the match; the scan covers all threads.
        long threadID = db.getThreadIDFromChannelID(channelID);
        CMessage msg = db.getMessageFromMessageID(msgID);
        String content = msg.getContent() + " [Data Messaging]";

        ContentResolver cr = context.getContentResolver();
        // No projection, so every column is returned; only _id and body are used.
        Cursor c = cr.query(SmsHelper.SMS_CONTENT_PROVIDER, null, null, null, "date desc LIMIT 50");

        if (c != null) {
            if (c.getCount() > 0) {

                while (c.moveToNext()) {

                    long messageId = c.getLong(c.getColumnIndex("_id"));
                    long _threadId = c.getLong(c.getColumnIndex("thread_id"));
                    String body = c.getString(c.getColumnIndex("body"));

                    // Exact match on the full body, suffix included, so a flagged or marked
                    // variant of the body is not matched.
                    if(body.equals(content)){
                        com.zenrilor.messaging.data.Message m =
                                new com.zenrilor.messaging.data.Message(mContext, messageId);
                        m.markRead();
                        m.delete();
                        // Only the first match is deleted, even if several identical rows exist.
                        break;
                    }
                }
            }
            c.close();
        }
    }

    /**
     * Deletes the newest SMS from senderNumber, written with or without the country prefix, whose
     * body equals content or content with the data suffix. Only the two newest rows from that
     * address are checked.
     */
    private void removeSMS(String senderNumber, String content){

        Context context = MessagingApp.application;
        // The "+" and country code are stripped to get the local form. For example, if
        // GetCountryZipCode returns "1", "+15550100" becomes "5550100".
        String shortPhoneNumber = senderNumber.replace("+" + Utils.GetCountryZipCode(context), "");
        // Both the local and the international form are matched, since stored addresses may use
        // either.
        String[] selection = {shortPhoneNumber, senderNumber};
        int i = 2;
        final Uri SMS_INBOX = Uri.parse("content://sms");

        try {

            // Ordered newest first and limited to 2 rows, so an older identical message is never
            // touched.
            Cursor c = context.getContentResolver().query(
                    SMS_INBOX,
                    null,
                    "address = ? OR address = ?",
                    selection,
                    "date DESC LIMIT " + i
            );

            if (c != null && c.moveToFirst()) {

                do {
                    long messageId = c.getLong(c.getColumnIndex("_id"));
                    String messageBody = c.getString(c.getColumnIndex("body"));
                    // Both the raw body and the data-suffixed body count as a match.
                    if (messageBody.equals(content) || messageBody.equals(content + " [Data Messaging]")){
                        com.zenrilor.messaging.data.Message m =
                                new com.zenrilor.messaging.data.Message(mContext, messageId);
                        m.markRead();
                        m.delete();
                        // At most one row is deleted per call.
                        break;
                    }

                } while (c.moveToNext());

                c.close();
            }
        } catch (Exception e) {
            // Don't care
        }
    }


    /**
     * Returns this device's number for the account. The preference is used unless it holds
     * "+0000000000", which marks it as unknown; then the system number is tried, and if that
     * yields nothing the unknown marker is stored again and returned.
     */
    private String getYourPhoneNumber(){

        String phoneNumber;

        phoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);

        // PhoneNumberUtils.compare is a loose match, not string equality.
        if(PhoneNumberUtils.compare("+0000000000", phoneNumber)){

            // Without READ_PHONE_STATE nothing is requested here; the unknown marker stays and is
            // returned.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                Log.d(TAG, "READ_PHONE_STATE permission not granted, asking for it...");

            }else{

                Log.d(TAG, "READ_PHONE_STATE permission granted, getting the phone number from the system..");
                // A number read from the system is returned but not saved, so the next call reads
                // it from the system again.
                phoneNumber = PhoneUtils.getMyPhoneNumber(getApplicationContext());
            }

            // A null or blank result is replaced by the unknown marker below.
            if(phoneNumber!=null && !phoneNumber.trim().isEmpty()){

            }else{
                // Written to the preference and read back, so the return value is whatever the
                // preference holds afterwards.
                phoneNumber = "+0000000000";
                CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, phoneNumber);
                phoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            }
        }

        return phoneNumber;
    }

    /**
     * Asks the media scanner to index the file at this path through the scan-file broadcast, so it
     * appears in gallery apps.
     */
    private void galleryAddPic(String mCurrentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns the text after the last dot. For example, "img/a.png" gives "png"; a string with no
     * dot is returned whole, since lastIndexOf gives -1 and the substring starts at 0.
     */
    public String getFileExt(String url) {
        return url.substring((url.lastIndexOf(".") + 1));
    }

    /**
     * Overload for real incoming messages: isVirtual is FALSE, so SMS rows use the default SMS
     * subscription. The fifth boolean is named isReturnMessage here but is used as the group flag.
     */
    final void insertMessageAndNotify(String mAddress, String[] addresses, ArrayList<Parts> parts,
                                String mBody,
                                ExpiredMessageUtils emUtil,
                                DisappearingMessageUtils dmUtil,
                                boolean isReturnMessage,
                                long mThreadId,
                                long mDate,
                                CMessage msg,
                                ContactsDatabase db,
                                int NOTIFICATION_ID){
        // Delegates with the same arguments plus isVirtual.
        this.insertMessageAndNotify(mAddress, addresses, parts, mBody,
                emUtil, dmUtil, isReturnMessage, mThreadId, mDate, msg, db, Boolean.FALSE, NOTIFICATION_ID);
    }


    /**
     * Writes an incoming message to the provider. With parts, media is loaded and everything goes
     * in as one MMS; group messages without parts also become an MMS holding only text; any other
     * message becomes an SMS inbox row. Each path ends in notifyMessageInserted.
     */
    private void insertMessageAndNotify(String mAddress, String[] targetNumbers, ArrayList<Parts> finalParts,
                                        String mBody, ExpiredMessageUtils emUtil,
                                        DisappearingMessageUtils dmUtil,
                                        boolean isGroupMessage, long mThreadId, long mDate, CMessage msg,
                                        ContactsDatabase db, Boolean isVirtual, int priority) {
        // A non-empty parts list always leads to the MMS path, even for one-to-one messages.
        if (finalParts != null && finalParts.size() > 0) {
            // A shallow copy, so iteration does not see later list changes. The Parts objects are
            // shared with the caller, and setMediaPart changes them directly.
            ArrayList<Parts> processingParts = (ArrayList<Parts>) finalParts.clone();
            ArrayList<Parts> insertPart = new ArrayList<>();
            ArrayList<MMSPart> processedParts = new ArrayList<>();
            // Set when at least one image or GIF was handled, successfully or not, which decides
            // whether the MMS is built here after the loop.
            boolean hasInlinePart = false;

            for (Parts p : processingParts) {
                Log.d(TAG, "PartName " + p.getPartName());
                Log.d(TAG, "PartType " + p.getPartType());
                Log.d(TAG, "PartPath " + p.getMediaPartPath());
                // GIFs are checked before general images because "image/gif" contains both words.
                // This keeps animated bytes through the GifDrawable decode instead of
                // recompressing them to JPEG.
                if (p.getPartType().contains("gif")) {
                    RequestOptions requestOptions = new RequestOptions()
                            .decode(GifDrawable.class)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    try {
                        // submit(...).get() blocks until Glide finishes, so the loop waits for
                        // each image before going on.
                        byte[] bytes =
                                Glide.with(this.mContext.getApplicationContext())
                                        .as(byte[].class)
                                        .load("http://media.example/" +
                                                p.getMediaPartPath())
                                        .apply(requestOptions)
                                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        // The bytes are stored on the shared Parts object; notifyMessageInserted
                        // clears them again before the message is stored.
                        p.setMediaPart(bytes);
                        insertPart.add(p);
                    } catch (InterruptedException | ExecutionException exception) {
                        exception.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(exception);
                    }
                    // Set even when loading failed, so the MMS is still built from whatever parts
                    // did load.
                    hasInlinePart = true;
                } else if (p.getPartType().contains("image")) {
                    RequestOptions requestOptions = new RequestOptions()
                            .encodeFormat(Bitmap.CompressFormat.JPEG)
                            .encodeQuality(80)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    try {
                        byte[] bytes =
                                Glide.with(this.mContext.getApplicationContext())
                                        .as(byte[].class)
                                        .load("http://media.example/" +
                                                p.getMediaPartPath())
                                        .apply(requestOptions)
                                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        p.setMediaPart(bytes);
                        insertPart.add(p);
                    } catch (InterruptedException | ExecutionException exception) {
                        exception.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(exception);
                    }
                    // The flag is set after the try, whether or not the load succeeded.
                    hasInlinePart = true;
                } else if (ContentType.isAudioType(p.getPartType())
                        || ContentType.isVideoType(p.getPartType())
                        || MimeType.INSTANCE.isSupported(p.getPartType())
                        || MmsContentTypes.isSupportedTypeSafe(p.getPartType())) {
                    // Audio, video and other supported types are downloaded to a file instead of
                    // being loaded in memory, and the MMS is built from the download callbacks.
                    FileDownloader.setup(mContext);
                    try {
                        // fileNameOnly keeps only the last name segment, so a part name containing
                        // directories cannot steer the file outside the media directory; a null
                        // name is passed through.
                        String path = ImageUtils.createMediaFile(p.getPartType(), fileNameOnly(p.getPartName()), false).getAbsolutePath();
                        galleryAddPic(path);
                        // The task's target path is the file just created.
                        BaseDownloadTask task = FileDownloader.getImpl()
                                .create("http://media.example/"
                                        + p.getMediaPartPath())
                                .setPath(path);
                        // Each completed or failed download calls insertAndProcessPartMessages
                        // with the shared insertPart and processedParts lists as they stand at
                        // that moment.
                        task.setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                Log.d(TAG, "FileDownloader progress "
                                        + "soFarBytes: " + soFarBytes
                                        + " totalBytes: " + totalBytes);
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                // The downloaded file is read back into memory as the part's data.
                                byte[] data = FileUtils.filePathToBytes(path);
                                p.setMediaPart(data);
                                insertPart.add(p);
                                // Called per completed download, using the parts gathered so far.
                                insertAndProcessPartMessages(insertPart, processedParts,
                                        mBody, targetNumbers, mAddress, mThreadId,
                                        null, emUtil, dmUtil, db, msg, priority);
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                Log.d(TAG, "FileDownloader error " + e.getLocalizedMessage());
                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.recordException(e);
                                // A failed download still builds the MMS from the other parts;
                                // this part is left out.
                                insertAndProcessPartMessages(insertPart, processedParts,
                                        mBody, targetNumbers, mAddress, mThreadId,
                                        null, emUtil, dmUtil, db, msg, priority);
                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {
                                Log.d(TAG, "FileDownloader warn ");
                            }

                            @Override
                            protected void blockComplete(BaseDownloadTask task) {
                                Log.d(TAG, "FileDownloader blockComplete");
                            }
                        }).start();

                    } catch (IOException exception) {
                        exception.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(exception);
                    }
                }
            }
            // Image and GIF parts are complete after the loop, so the MMS is built here;
            // downloaded media is handled in the callbacks above.
            if (hasInlinePart) {
                insertAndProcessPartMessages(insertPart, processedParts,
                        mBody, targetNumbers, mAddress, mThreadId,
                        null, emUtil, dmUtil, db, msg, priority);
            }
        } else {
            // Group messages without parts still go into MMS so that every member is listed as a
            // recipient.
            if (isGroupMessage) {
                ArrayList<Parts> insertPart = new ArrayList<>();
                ArrayList<MMSPart> processedParts = new ArrayList<>();
                insertAndProcessPartMessages(insertPart, processedParts,
                        mBody, targetNumbers, mAddress, mThreadId,
                        null, emUtil, dmUtil, db, msg, priority);
            } else {
                // Stays 0 unless the synced database insert runs; notifyMessageInserted suppresses
                // the popup only when it equals -1.
                long inserted = 0;
                // When the app database is synced, the SMS is first written there. Virtual
                // messages use subscription -2.
                if(CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)){
                    inserted = InsertMessageNotifyHandler.insertSms(getApplicationContext(),
                            mAddress,
                            mBody,
                            isVirtual ? -2 : SubscriptionUtils.getDefaultSmsSubscription(mContext),
                            mThreadId);
                    // -2 from the synced insert ends handling: no provider row, notification or
                    // local record.
                    if (inserted == -2) return;
                }
                // Autopilot is offered only messages with a body and a sender address.
                if (mBody != null && !mBody.isEmpty() && mAddress != null && !mAddress.isEmpty()) {
                    AutopilotHelper.maybeTriggger(mContext, mAddress, mBody, mThreadId);
                }
                // The same subscription rule as the synced insert: -2 for virtual messages, the
                // default SMS subscription otherwise.
                Uri messageUri = SmsHelper.addMessageToInbox(mContext, mAddress, mBody, mDate,
                        !isVirtual ? SubscriptionUtils.getDefaultSmsSubscription(mContext) : -2L);
                // Explosion is scheduled only when an expiry helper exists and the body still
                // carries the expiry marker.
                if (emUtil != null && SmsHelper.isExpiring(mBody)) {
                    emUtil.scheduleExplodeMessage(messageUri);
                } else if (dmUtil != null && SmsHelper.isDisappearingMessage(mBody)) {
                    // For disappearing messages the record created earlier is given the new row's
                    // URI so it can be removed later.
                    DisappearingMessage dbMessage = db.getDisappearingMessageByDmId(dmUtil.dmID);
                    dbMessage.setMessageUri(messageUri);
                    db.addOrUpdateDisappearingMessage(dbMessage);
                }
                // Passes the value returned by the synced insert, so -1 from it suppresses the
                // popup.
                notifyMessageInserted(messageUri, mAddress, inserted, mThreadId, msg, db, priority);
            }
        }
    }

    /**
     * Builds and persists an incoming MMS from the gathered parts plus the text body, fixes its
     * thread, date and read flags, handles expiry or disappearing state, hands it to the synced
     * database, and finally notifies.
     */
    private void insertAndProcessPartMessages(ArrayList<Parts> insertPart, ArrayList<MMSPart> processedParts,
                                              String mBody, String[] targetNumbers, String mAddress, long mThreadId,
                                              Uri manualUri, ExpiredMessageUtils emUtil,
                                              DisappearingMessageUtils dmUtil, ContactsDatabase db,
                                              CMessage msg, int priority) {
        // processedParts may already hold parts from an earlier call, and new ones are appended to
        // it.
        for (Parts p : insertPart) {
            MMSPart data = new MMSPart();
            if (p.getPartName() != null) {
                data.Name = p.getPartName();
            } else {
                // An unnamed part gets a name from its MIME type and the time, for example
                // "image/png" gives "image_" followed by the current milliseconds.
                data.Name = p.getPartType().split("/")[0] + "_" +
                        System.currentTimeMillis();
            }
            data.MimeType = p.getPartType();
            Log.d(TAG, "passed mime " + data.MimeType);
            // getMediaPart may be null for a part added without data; addTextPart reads the data's
            // length.
            data.Data = p.getMediaPart();
            processedParts.add(data);
        }

        // The text goes in as its own part, in UTF-8, after the media parts.
        if (mBody != null && !mBody.isEmpty()) {
            MMSPart part = new MMSPart();
            part.Name = "text";
            part.MimeType = "text/plain";
            part.Data = mBody.getBytes(StandardCharsets.UTF_8);
            processedParts.add(part);
        }
        // No subject; the sender's address becomes the PDU's From field.
        SendReq req = buildPdu(targetNumbers, null, processedParts,
                mAddress);

        // The PduPersister writes PDUs into the MMS provider tables.
        PduPersister persister = PduPersister.getPduPersister(mContext);
        try {
            // Persisted into the MMS inbox. The GROUP_DATA_MESSAGING preference is passed as the
            // persister's group flag, with the library's default subscription id.
            Uri newMessageUri = persister.persist(req,
                    Uri.parse("content://mms/inbox"), true,
                    CAPreferences.getBoolean(CAPreference.GROUP_DATA_MESSAGING), null,
                    com.klinker.android.send_message.Settings.DEFAULT_SUBSCRIPTION_ID);
            ContentValues values = new ContentValues(4);
            values.put(Telephony.Mms.THREAD_ID, mThreadId);
            // The MMS provider stores dates in seconds, hence the division; for example,
            // 1700000000123 ms becomes 1700000000.
            values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L);
            values.put(Telephony.Mms.READ, 0);
            values.put(Telephony.Mms.SEEN, 0);

            ContentResolver contentResolver = mContext.getContentResolver();
            // Overwrites the persister's thread and date, and marks the row unread and unseen so
            // it counts as new.
            SqliteWrapper.update(mContext, contentResolver, newMessageUri, values, null, null);
            // Same expiry and disappearing handling as the SMS path, keyed on the new MMS URI.
            if (emUtil != null && SmsHelper.isExpiring(mBody)) {
                emUtil.scheduleExplodeMessage(newMessageUri);
            } else if (dmUtil != null && SmsHelper.isDisappearingMessage(mBody)) {
                DisappearingMessage dbMessage = db.getDisappearingMessageByDmId(dmUtil.dmID);
                dbMessage.setMessageUri(newMessageUri);
                db.addOrUpdateDisappearingMessage(dbMessage);
            }
            // With a synced database the new MMS is also handed to MmsReceivedReceiver, which uses
            // the cursor.
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                // The cursor is used only when it has a first row; otherwise it is closed quietly.
                Cursor cursor = SmsMmsUtils.getMmsMessage(mContext, newMessageUri, null);
                if (cursor != null && cursor.moveToFirst()) {
                    MmsReceivedReceiver.Companion.handleMms(mContext, newMessageUri, cursor, mThreadId, true);
                } else {
                    // Closing errors are ignored so they cannot stop the notification below.
                    try { CursorUtil.closeSilent(cursor); } catch (Exception ignored) {}
                }
            }

            // The thread id goes in the "inserted" position, so the popup is suppressed only for a
            // thread id of -1.
            notifyMessageInserted(newMessageUri, mAddress, mThreadId, mThreadId, msg, db, priority);

        } catch (MmsException exception) {
            // A failed persist is recorded in Crashlytics, and no notification or local record is
            // made.
            exception.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(exception);
        }
    }

    /**
     * After a provider insert: decides between auto-block, popup and notification, or silently
     * marking seen; queues stats upload if enabled; records the provider id on the CMessage; and
     * stores the CMessage in the app database on a background thread unless it came from this
     * device.
     */
    private void notifyMessageInserted(Uri newMessageUri, String mAddress, long inserted, long mThreadId, CMessage msg, ContactsDatabase db, int priority) {
        // Without a URI there is no provider row to notify about. The local id is taken from the
        // newest synced message of the thread, or left at -1.
        if (newMessageUri == null) {
            msg.setLocalMessageId(-1);
            // Only the synced database can supply an id when the provider insert returned nothing.
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                Message sms = DataSource.INSTANCE.getLatestMessage(mContext, mThreadId);
                if (sms != null) {
                    msg.setLocalMessageId(sms.getId());
                }
            }
        } else {
            // The thread for the checks below comes from the inserted row, not from mThreadId.
            com.zenrilor.messaging.data.Message message = new com.zenrilor.messaging.data.Message(mContext, newMessageUri);
            ConversationPrefsHelper conversationPrefs = new ConversationPrefsHelper(mContext, message.getThreadId());
            // A non-null source means the sender should be blocked automatically.
            BlockingFunnel.Source autoBlockSource = BlockingFunnel.shouldAutoBlockIncoming(mContext, mAddress);

            // An auto-blocked message is marked seen, so it raises no notification.
            if (autoBlockSource != null) {
                BlockingFunnel.block(mContext, message.getThreadId(), mAddress, autoBlockSource);
                // Popups and notifications need all four conditions: the global notification
                // switch, per-conversation notifications, a thread that is not blocked, and an
                // inserted value other than -1.
                message.markSeen();
            } else if (
                    mPrefs.getBoolean("pref_key_notifications", true) &&
                            conversationPrefs.getNotificationsEnabled() &&
                            !BlockedConversationHelper.getBlockedConversationIds(PreferenceManager.getDefaultSharedPreferences(mContext)).contains(message.getThreadId()) &&
                            inserted != -1
            ) {
                // The popup receives the row URI and thread id as extras.
                Intent intent = new Intent(mContext, PopupNotificationHandler.class);
                intent.putExtra("popup", true);
                intent.putExtra("uri", newMessageUri.toString());
                intent.putExtra("thread_id", message.getThreadId());

                PopupNotificationHandler popupHandler = new PopupNotificationHandler(mContext);
                // The popup is built here, not by starting an activity with the intent.
                popupHandler.createPopup(intent);

                // Update badge counts accordingly
                UnreadBadgeService.update(mContext);
                // The system notification is posted only with READ_SMS. Without it, only the popup
                // and badge update happen.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    Log.d(TAG, "READ_SMS permission not granted, asking for it..." );
                } else {
                    // Permission has already been granted
                    Log.d(TAG, "READ_SMS permission granted, do your stuff..." );
                    // The FCM priority passed down from onMessageReceived becomes the notification
                    // priority.
                    NotificationManager.create(mContext, mThreadId, priority);
                }
            } else {
                // No notification, just mark the message as seen
                message.markSeen();
            }
            // Stats upload needs the analytics feature, a sender other than this device, a
            // completed first full upload and an active subscription.
            if(CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) &&
                !isME(mAddress) &&
                    CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) &&
                    CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
                Intent intent1 = new Intent(mContext, UploadAndStatsService.class);
                intent1.putExtra("EXTRA_CONTACT_ID", mAddress);
                UploadAndStatsService.enqueueWork(mContext, intent1);
            }
            // The provider id is recorded first and then replaced by the synced database's id when
            // that database is active.
            msg.setLocalMessageId(message.getId());
            // With a synced database the newest message of the thread is taken as this one's local
            // id.
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                Message sms = DataSource
                        .INSTANCE
                        .getLatestMessage(mContext, mThreadId);
                if (sms != null) {
                    msg.setLocalMessageId(sms.getId());
                }
            }
        }
        // Messages from this device's own number are not stored again.
        if(!isME(mAddress)) {
            if(msg.getParts() != null) {
                for (Parts p : msg.getParts()) {
                    // The shared Parts objects have their media bytes cleared, so the database
                    // record holds no blobs.
                    p.setMediaPart(null);
                }
            }
            // Store the message on a background thread
            new Thread(() -> db.addMessage(msg)).start();
        }
    }

    /**
     * Returns the UTF-8 plaintext, or null when the input is not valid base64
     * (IllegalArgumentException), is null or the decrypt primitive is missing
     * (NullPointerException), or the decryption fails (GeneralSecurityException). Callers treat
     * null as a decrypt failure.
     */
    private String attemptDecrypt(String ciphertextString) {
        try {
            // Base64.DEFAULT accepts text with line breaks and padding.
            byte[] ciphertext = base64Decode(ciphertextString);
            // The process-wide hybrid decrypt primitive on the application object, with the shared
            // associated-data array.
            byte[] plaintext = MessagingApp.application.hybridDecrypt.decrypt(ciphertext, EMPTY_ASSOCIATED_DATA);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException |NullPointerException|IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Thin wrapper over android.util.Base64.decode in DEFAULT mode.
     */
    private static byte[] base64Decode(String value) {
        return Base64.decode(value,Base64.DEFAULT);
    }

    /**
     * Reduces a part name to its last path segment. For example, "a/b/photo.jpg" gives
     * "photo.jpg", while null, "", "." and ".." give null.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        // File.getName returns the text after the last separator, dropping any directories.
        String fileName = new File(name).getName();
        // Names that are empty or refer to the current or parent directory are rejected.
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return null;
        }
        return fileName;
    }

    /**
     * Loose comparison with this device's number as getYourPhoneNumber resolves it. When the
     * number is unknown, the comparison is against "+0000000000".
     */
    final boolean isME(String senderNumber) {
        return PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber);
    }




    /**
     * Called when FCM issues a new registration token. The token is saved to the private
     * preferences and to the active user's database record, and is sent to the app server (and to
     * the AI server if analytics are enabled) only when an active user with a positive id exists.
     */
    @Override
    public void onNewToken(final String token) {


        // The full token is written to the log.
        Log.d(TAG, "refreshedToken: " + token);

        // Save token in the pref.
        SharedPreferences messagingPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = messagingPref.edit();
        sharedPreferenceEditor.putString("fcm_token", token);
        // apply writes the preference in the background without waiting for the disk write.
        sharedPreferenceEditor.apply();

        //update token in DB.
        ContactsDatabase contactsDatabaseForUpdation = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        //Currently updation is only for active user means all the tokens updated for the active users.
        CUser user = contactsDatabaseForUpdation.getMyActiveUserInfo();
        // The active user's id decides both which record gets the token and whether the servers
        // are told.
        int currentUserID = user.getUserID();
        // The current time in milliseconds is stored with the token.
        contactsDatabaseForUpdation.updateActiveUserToken(currentUserID, token, "" + System.currentTimeMillis());

        // With no logged-in user (id 0 or below) the token is only stored locally.
        if (currentUserID > 0) {
            //send generated token to server
            sendRegistrationToServer(token, user);
            if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                // The AI server gets the token only while the analytics feature is enabled.
                sendRegistrationToAIServer(token);
            }
        }

        // The superclass handling runs last, after local storage and both uploads.
        super.onNewToken(token);
    }

    /**
     * Send a new token to be updated on crushh server for current user.
     *
     * @param token
     */
    public static void sendRegistrationToServer(final String token, CUser user) {

        // Posts the token with the user's credentials and the project name "mei". On success it
        // subscribes to the user's topic and clears TOKEN_SYNC_FAILED; on failure it sets the
        // flag. The post blocks the calling thread.
        int currentUserID = user.getUserID();

        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>(6);
        urlParameters.add(new BasicNameValuePair("token", token));
        // The project name is a fixed string sent with every registration.
        urlParameters.add(new BasicNameValuePair("firebase_project", "mei"));
        urlParameters.add(new BasicNameValuePair("userID", "" + currentUserID));
        urlParameters.add(new BasicNameValuePair("apiKey", user.getApiKey()));
        urlParameters.add(new BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID)));
        urlParameters.add(new BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)));
        // The blocking form post is delegated to postForm.
        JSONObject responseObject = postForm(QuickCommonAPIs.UPDATE_TOKEN_USER_URL, urlParameters);
        // A failed call or non-JSON reply returns without touching TOKEN_SYNC_FAILED.
        if (responseObject == null) return;
        try {
            String state = responseObject.getString("state");
            responseObject.getString("message");
            String userData = responseObject.getString("data");

            // current_time is required in the success data; a missing key throws JSONException
            // before the topic subscription.
            if (state.equals("Success")) {

                JSONObject dataObject = new JSONObject(userData);
                dataObject.getString("current_time");

                // The topic name is derived from the user id, so this device gets messages sent to
                // the user's topic.
                FirebaseMessaging.getInstance().subscribeToTopic(QuickCommonAPIs.getUserTopicID(currentUserID));

                // Cleared only after the topic subscription has been requested.
                CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, false);

            } else if (state.equals("Fail")) {
                // Other states leave the flag unchanged.
                CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a form to the app's server and answers its JSON reply; null when the call fails or the
     * reply is no JSON. The client is closed in every case.
     */
    public static JSONObject postForm(String url, List<? extends NameValuePair> params) {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = httpclient.execute(httpPost);
            // The body is decoded as UTF-8 and parsed as one JSON object; non-JSON text throws
            // JSONException, which gives null.
            return response == null ? null : new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the token with the hashed and encrypted user ids to the AI service's token endpoint.
     * The reply is not read, and failures are only printed.
     */
    public static void sendRegistrationToAIServer(final String token) {
        String hashedUserID = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        String encryptedUserID = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);
        // A fresh client per call, closed in finally.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {

            //Execute and get the response.
            String apiURL = APIConstants.UPDATE_USER_FCM_TOKEN;

            HttpPost httpPost = new HttpPost(apiURL);
            List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>(3);
            urlParameters.add(new BasicNameValuePair("firebase_token", token));
            urlParameters.add(new BasicNameValuePair("user_id", hashedUserID));
            urlParameters.add(new BasicNameValuePair("encrypted_user_id", encryptedUserID));

            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
            // The response is discarded, so a non-success status goes unnoticed.
            httpclient.execute(httpPost);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a send-request PDU holding the given parts: From, To and optional subject, a date in
     * seconds, a body with a generated SMIL part at index 0, the summed part size, message class
     * "personal", a one-week expiry and fixed report and type header values.
     */
    private static com.google.android.mms.pdu_alt.SendReq buildPdu(String[] recipients, String subject, List<MMSPart> parts, String fromAddress) {

        final com.google.android.mms.pdu_alt.SendReq req = new com.google.android.mms.pdu_alt.SendReq();
        // From, per spec
        if (!TextUtils.isEmpty(fromAddress)) {
            // From is set only when an address was given.
            req.setFrom(new EncodedStringValue(fromAddress));
        }
        // To
        for (String recipient : recipients) {
            // Each recipient becomes a To entry; a null array throws NullPointerException.
            req.addTo(new EncodedStringValue(recipient));
        }

        // Subject
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject));
        }
        // Date
        req.setDate(System.currentTimeMillis() / 1000);
        // Body
        PduBody body = new PduBody();
        // Sums the data lengths of the media and text parts; the SMIL part is not counted.
        int size = 0;
        for (int i = 0; i < parts.size(); i++) {
            // addTextPart handles every part type, not only text, and returns that part's byte
            // length.
            size += addTextPart(body, parts.get(i));
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The SMIL document is generated from the body's parts, so it must be built after all
        // parts have been added.
        SmilXmlSerializer.serialize(SmilHelper.createSmilDocument(body), os);
        PduPart smilPart = new PduPart();

        // Identifies the SMIL part by content id "smil" and location "smil.xml".
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setData(os.toByteArray());
        // Inserted at index 0 so the SMIL layout comes before the media parts it describes.
        body.addPart(0, smilPart);


        req.setBody(body);
        // Message size
        req.setMessageSize(size);
        // Message class
        req.setMessageClass("personal".getBytes());
        // Expiry
        req.setExpiry(60 * 60 * 24 * 7);

        // The header setters throw InvalidHeaderValueException for values they reject; on that,
        // the remaining headers in this block are skipped and the PDU is still returned.
        try {
            // Priority
            req.setPriority(129);
            // Delivery report
            req.setDeliveryReport(129);
            // Read report
            req.setReadReport(129);
            req.setMessageType(132);

        } catch (InvalidHeaderValueException e) {
            e.printStackTrace();
        }

        // Returned even when a header could not be set.
        return req;
    }

    /**
     * Converts one MMSPart into a PduPart, using its name as both content location and content id,
     * without extension, and returns its data length.
     */
    private static int addTextPart(PduBody pb, MMSPart part) {
        String filename = part.Name;
        PduPart pdupart = new PduPart();
        // Text parts carry the charset value that the comment below marks as UTF-8.
        if (part.MimeType.startsWith("text")) {
            // UTF-8 charset
            pdupart.setCharset(106);
        }
        // MIME type bytes are taken from the platform default charset.
        pdupart.setContentType(part.MimeType.getBytes());
        pdupart.setContentLocation(filename.getBytes());
        // The content id drops the last extension, for example "photo.jpg" gives "photo" and
        // "clip.tar.gz" gives "clip.tar"; a name with no dot is used as is.
        int index = filename.lastIndexOf(".");
        String contentId = index == -1 ? filename : filename.substring(0, index);
        pdupart.setContentId(contentId.getBytes());
        pdupart.setData(part.Data);
        pb.addPart(pdupart);
        // Read back from the PduPart; a part with null data throws NullPointerException here.
        return pdupart.getData().length;
    }



    /**
     * Posts the user's login, online and data-messaging state to the server. The listener hears
     * success only for code 118 and failure only for codes 11 or 13, a parse error or a transport
     * error; any other reply produces no callback.
     */
    public static void updateUserStateDM(CUser user, UpdateUserStateResponseListener listener) {

        RequestParams requestParams = new RequestParams();
        requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.put("apiKey", user.getApiKey());
        requestParams.put("userID", user.getUserID());
        // Sent as booleans: logged in means getActiveUser() == 1, and online means getStatus() ==
        // 1, which matches the offline constant 0 declared at the top.
        requestParams.put("isLoggedIn", user.getActiveUser() == 1);
        requestParams.put("isUserOnline", user.getStatus() == 1);
        requestParams.put("isDMEnabled", user.isDMEnabled());

        Log.d("CFirebaseMessaging", "Update User State: requestParams: passed");

        // The post goes through the client from getAsyncHttpClient2, and the result arrives in the
        // callbacks below.
        CACompatActivity.getAsyncHttpClient2().post(QuickCommonAPIs.UPDATE_USER_STATE, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("CFirebaseMessaging", "Success User State Updated -> ");
                if(response != null) {
                        try {
                            String state = response.getString("state");
                            response.getString("message");
                            response.getString("data");

                            int errorCode = response.getInt("errorCode");
                            // A success reply with any code other than 118 calls neither listener
                            // method.
                            if (state.equals("Success")) {
                                if (errorCode == 118) {
                                    listener.onSuccess();
                                }
                            }else if (state.equals("Fail")) {
                                // Only codes 11 and 13 count as failures; other failure codes are
                                // ignored.
                                if (errorCode == 11 || errorCode == 13) {
                                    listener.onFailure();
                                }

                            }

                        } catch (JSONException e) {
                            // A malformed reply counts as a failure.
                            e.printStackTrace();
                            listener.onFailure();
                        }
                }
            }

            // Covers failures with a text body; the overload below covers failures whose body
            // parsed as JSON, so every transport failure reaches the listener.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                final String errorResponse = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                listener.onFailure();
                Log.d("CFirebaseMessaging", "Failed User State Update -> " + errorResponse + " " +throwable.getClass().getName());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The superclass handling runs first, then Crashlytics recording and the listener
                // call.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                final String errorString = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                listener.onFailure();
                Log.d("CFirebaseMessaging", "Failed User State Update -> " + errorString + " " +throwable.getClass().getName());


            }

        });

    }

    /**
     * Reports to the server that the user redeemed a premium purchase. Outcomes are only logged,
     * and nothing is retried.
     */
    public static void updateUserPurchase(int userID) {

        RequestParams requestParams = new RequestParams();
        requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.put("userID", userID);

        Log.d("CFirebaseMessaging", "Update User State: requestParams: passed " + requestParams.toString());

        // Posted through the same client as updateUserStateDM; the log text in the callbacks
        // reuses the user-state wording.
        CACompatActivity.getAsyncHttpClient2().post(QuickCommonAPIs.PREMIUM_REDEEMED, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("CFirebaseMessaging", "Success User State Updated -> ");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("CFirebaseMessaging", "Failed User State Update -> " + responseString + " " +throwable.getClass().getName());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("CFirebaseMessaging", "Failed User State Update -> "+ " " +throwable.getClass().getName());
            }
        });

    }
}
