package com.zenrilor.messaging.firebase;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.klinker.android.send_message.Transaction;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;
import com.zenrilor.messaging.crushh.events.SubscriptionChangeEvent;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.messaging.service.SyncContactsService;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.ui.credits.SubscriptionActivity;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.poll.models.PollDiscussionsItem;
import com.zenrilor.poll.models.PollNotification;
import j$.util.Objects;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;

/*
 * Receives Firebase push messages, reads the message data and dispatches it by its type code.
 */
public class CFirebaseMessagingService extends FirebaseMessagingService {

    private String TAG = CFirebaseMessagingService.class.getSimpleName();

    Context mContext;

    private SharedPreferences mPrefs;

    public String SMS_DELIVERED = ".SMS_DELIVERED";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Delay from send to receipt, in milliseconds, measured against the device clock; a skewed
        // clock can make it negative. Used only for logging.
        long deltat = System.currentTimeMillis()-remoteMessage.getSentTime();
        Log.i(TAG, "FCM message... Delay: "  + (deltat));

        // mContext is assigned inside this call and then used by every branch below, so this line
        // must run before any dispatch.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext = getApplicationContext());

        // The action string is rebuilt on every message from the package name, for example
        // "com.zenrilor" + ".SMS_DELIVERED" gives "com.zenrilor.SMS_DELIVERED".
        if (mContext != null) {
            SMS_DELIVERED = mContext.getPackageName() + ".SMS_DELIVERED";
        } else {
            SMS_DELIVERED = MessagingApp.application.getApplicationContext().getPackageName() + ".SMS_DELIVERED";
        }

        // The priority of the incoming message is passed on to the notification and fetch helpers,
        // so they can treat high and normal priority pushes differently.
        int mPriority = remoteMessage.getPriority();

        // Only data messages are dispatched. A notification-only push skips every branch and
        // reaches just the log at the end.
        if (remoteMessage.getData().size() > 0) {
            // FCM Data message

            String typeString = remoteMessage.getData().get("type");
            // A data message without "type", or with a non-numeric one, throws here and nothing
            // below runs. An unknown numeric type falls through every branch and is ignored.
            Objects.requireNonNull(typeString);
            int type = Integer.parseInt(typeString);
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
                // targetNumber is added even when it is null. The type 60 branch filters null and
                // empty values, but this one does not.
                contacts.add(targetNumber);
                Intent syncServiceIntent = new Intent(mContext, SyncContactsService.class);
                syncServiceIntent.putExtra("EXTRA_CONTACT_LIST", contacts);
                syncServiceIntent.putExtra("EXTRA_CONTACT_BYDATE", false);
                SyncContactsService.enqueueWork(mContext, syncServiceIntent);

                // Every key that is read with requireNonNull and then parsed must be present and
                // numeric, or the handler throws before getMessage is called.
                String senderNumber = remoteMessage.getData().get("senderNumber");;
                String senderFCMID = remoteMessage.getData().get("senderFCMID");
                String strIsFirstConversation = remoteMessage.getData().get("isFirst");
                Objects.requireNonNull(strIsFirstConversation);
                // isFirst is parsed as an int flag and passed through unchanged.
                int isFirstConversation = Integer.parseInt(strIsFirstConversation);

                getMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation, mPriority);

            } else if (type == 2) {
                // delivered receipt

                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                String senderNumber = remoteMessage.getData().get("senderNumber");

                // stop pending SMS fallback for this message
                removeConfirmMessage(msgID);

                Transaction.cancelPendingSmsFallback(channelID);

                // If the receipt names some other number as sender, the message is synced with
                // state 2. If the sender is this device's own number, it is synced with state 1
                // and also marked as delivered.
                if(!PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber)){

                    syncMessage(msgID, 2, channelID, senderNumber);

                }else{

                    syncMessage(msgID, 1, channelID, senderNumber);

                    markDataMessageAsDelivered(msgID, channelID);

                }


            } else if (type == 4) {
                // read receipt

                if (mPrefs.getBoolean("pref_key_read_receipts", true)) {

                    String strMsgID = remoteMessage.getData().get("msgID");
                    Objects.requireNonNull(strMsgID);
                    long msgID = Long.parseLong(strMsgID);
                    String strChannelID = remoteMessage.getData().get("channelID");
                    Objects.requireNonNull(strChannelID);
                    long channelID = Long.parseLong(strChannelID);
                    // The last argument is always 0 in this path.
                    markDataMessageAsRead(msgID,channelID, 0);
                }
            }
            else if(type == 53) {
                // recipient could not decrypt the message

                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                // Recipient number and public key are passed as they arrive and may be null. Only
                // msgID and channelID are required.
                handleResendDueToDecryptFail(msgID, channelID,remoteMessage.getData().get("recipientNumber"),remoteMessage.getData().get("recipientPublicKey") );

            }
            else if (type == 50) {
                String strSenderID = remoteMessage.getData().get("senderID");
                Objects.requireNonNull(strSenderID);
                // senderID is required and must parse, even though only msgID and channelID are
                // used afterwards.
                int senderID = Integer.parseInt(strSenderID);
                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);
                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);
                removeMessage(msgID, channelID);

            } else if (type == 51) {
                String strNumber = remoteMessage.getData().get("number");
                String strContent = remoteMessage.getData().get("content");
                // Both number and content may be null here. Nothing in this branch checks them.
                removeSMS(strNumber, strContent);

            } else if (type == 52) {
                String senderNumber = remoteMessage.getData().get("senderNumber");;

                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                // A duplicate is removed only when the notice comes from a number other than this
                // device's own. -1 is passed as the first argument.
                if(!PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber)) {
                    removeDuplicatedMessage(-1, msgID, channelID);

                }
            }
            else if (type == 60) {
                String targetNumber = remoteMessage.getData().get("targetNumber");

                // start sync contact service
                ArrayList<String> contacts = new ArrayList<>();
                // Unlike types 1 and 91, a null or empty target does not start a contact sync.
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
                // For example, "111,222" becomes the list ["111", "222"]. A null targetNumber
                // throws here. The full, unsplit string is still what gets passed to getMessage.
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

                getMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation, mPriority);

            } else if (type == 3) {

                // flag on a message
                String strMsgID = remoteMessage.getData().get("msgID");
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);
                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);
                String senderNumber = remoteMessage.getData().get("senderNumber");
                String strFlag = remoteMessage.getData().get("flag");
                Objects.requireNonNull(strFlag);
                int flag = Integer.parseInt(strFlag);
                String flagText = remoteMessage.getData().get("flagText");

                // only apply the flag when it was sent from your own number
                if (PhoneNumberUtils.compare(getYourPhoneNumber(), senderNumber)) {

                    flagDataMessage(msgID, channelID, flag, flagText, mPriority);

                }
            }
            else if (type == 200) {
                // This branch stores the notification but does not show it, unlike types 209 and
                // 219.
                ContactsDatabase mDb = new ContactsDatabase(getBaseContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(remoteMessage.getData().get("reply_text"));
                notification.setType(type);
                mDb.insertNotification(notification);
            }
            else if (type == 201) {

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
                // Numeric poll fields that are missing or empty default to -1 before parsing. A
                // value that is present but not numeric still makes parseFloat throw.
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
                // The expiry time and bid type are passed as raw strings and may be null.
                notification = new PollNotification(expiry_time,
                        Float.parseFloat(responses_required_str),
                        Float.parseFloat(credits_str),
                        Float.parseFloat(bint_per_response_str), notification_type,
                        Float.parseFloat(winner_pool_str));
                try {
                    getPoll(pollID, notification, mPriority);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // This call has no effect; the cause's message is read and then discarded.
                    if (e.getCause() != null) {
                        e.getCause().getMessage();
                    }

                }

            }
            else if (type == 202) {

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
                String strPollID = remoteMessage.getData().get("poll_id");
                Objects.requireNonNull(strPollID);
                long pollID = Long.parseLong(strPollID);
                moderatePoll(pollID, mPriority);
            }
            else if (type == 204 || type == 205 || type == 206 || type == 208) {
                // poll results
                String strPollID = remoteMessage.getData().get("poll_id");
                Objects.requireNonNull(strPollID);
                long pollID = Long.parseLong(strPollID);
                String pollTitle = remoteMessage.getData().get("poll_title");
                // Only type 205 carries a rejection reason. The other result types get an empty
                // string.
                String rejectionReason = type == 205 ? remoteMessage.getData().get("rejection_reason") : "";
                boolean winnerSelected;
                String bidType;
                // Only type 206 reads the winner flag and bid type from the payload. The other
                // result types use false and "general".
                if (type == 206) {
                    winnerSelected = Boolean.parseBoolean(remoteMessage.getData().get("winner_selected"));
                    bidType = remoteMessage.getData().get("bid_type");
                } else {
                    winnerSelected = false;
                    bidType = "general";
                }
                insertAndNotifyResults(pollID, pollTitle, type, winnerSelected, bidType, rejectionReason, mPriority);
            }
            else if (type == 209) {

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(remoteMessage.getData().get("text"));
                notification.setTitle(remoteMessage.getData().get("header"));
                notification.setType(type);
                // The notification is shown first and then stored in the database.
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);
            }
            else if (type == 219) {

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                notification.setBody(remoteMessage.getData().get("text"));
                notification.setTitle(remoteMessage.getData().get("header"));
                notification.setData(remoteMessage.getData().get("poll_id"));
                notification.setType(type);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);
            }
            else if (type == 212) {
                // color prediction
                String prediction = remoteMessage.getData().get("prediction");
                // The prediction is stored as it arrives, even if null. Seen is reset to false so
                // the new value counts as unseen.
                CAPreferences.setBoolean(CAPreference.HAS_BEEN_COLOR_PREDICTED, true);
                CAPreferences.setString(CAPreference.AI_COLOR_PREDICTED, prediction);
                CAPreferences.setBoolean(CAPreference.COLOR_PREDICTION_SEEN, false);
            }
            else if(type == 213){
                String pollID = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String creditsPerMessage = remoteMessage.getData().get("credits_per_message");

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                // The format arguments follow the order of the string resource: poll title first,
                // then credits per message.
                notification.setBody(String.format(mContext.getString(R.string.creator_of_the_poll_like_to_chat), pollTitle, creditsPerMessage));
                notification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                notification.setType(type);
                notification.setData(pollID);
                NotificationManager.createMeiNotification (mContext, notification, mPriority);
                mDb.insertNotification(notification);

                //eventbus
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

            } else if(type == 214) {
                String pollID = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String recipientUserID = remoteMessage.getData().get("recipient_user_id");
                String recipientNickname = remoteMessage.getData().get("recipient_nickname");

                ContactsDatabase mDb = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification notification = new MeiNotification();
                // Here the nickname comes before the title. Types 215 and 216 use the opposite
                // order, matching their own resources.
                notification.setBody(String.format(mContext.getString(R.string.respondent_of_the_poll_has), recipientNickname, pollTitle));
                notification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                notification.setType(type);
                notification.setData(pollID);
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
                // The thread is found from the recipient user hash through the follow number. That
                // threadId is used both for the event and for marking the conversation ended.
                String followNumber = Utils.getFollowNumber(mDb.getActiveUserIDbyHash(recipientUserID));
                long threadId = Utils.getThreadId(mContext, followNumber);

                //eventbus
                EventBus.getDefault().postSticky(new RefreshNeededEvent("ended", threadId));

                PollsDBHelper pollsDBHelper = PollsDBHelper.getInstance(mContext);
                PollDiscussionsItem pollDiscussionsItem = pollsDBHelper.getPollDiscussionItem(threadId);
                // The discussion status is updated only when a discussion item exists for the
                // thread. The conversation is marked ended in either case.
                if (pollDiscussionsItem != null) {
                    pollDiscussionsItem.setStatus("recipient_ended_conversation");
                    pollsDBHelper.add(pollDiscussionsItem);
                }
                ConversationPrefsHelper conversationPrefsHelper = new ConversationPrefsHelper(mContext, threadId);
                conversationPrefsHelper.setConversationEnded(true);

            } else if(type == 217) {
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

                // A poll_id that is present but not numeric throws in parseLong. A missing one
                // skips the status update.
                if (pollID != null) {
                    PollsDBHelper pollsDbHelper = PollsDBHelper.getInstance(mContext);
                    PollDiscussionsItem pollDiscussionsItem = pollsDbHelper.getPollDiscussionItemByPollId(Long.parseLong(pollID));
                    if (pollDiscussionsItem != null) {
                        pollDiscussionsItem.setStatus("creator_ended_conversation");
                        pollsDbHelper.add(pollDiscussionsItem);
                        // The stored thread id is a string and must parse as a long, or this line
                        // throws.
                        new ConversationPrefsHelper(mContext, Long.parseLong(pollDiscussionsItem.getThreadId())).setConversationEnded(true);
                    }
                }

            }

            else if (type == 207 || type == 92) {

                // refresh the credit balance on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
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
                Objects.requireNonNull(strMsgID);
                long msgID = Long.parseLong(strMsgID);

                String strChannelID = remoteMessage.getData().get("channelID");
                Objects.requireNonNull(strChannelID);
                long channelID = Long.parseLong(strChannelID);

                String targetNumber = remoteMessage.getData().get("targetNumber");

                // start sync contact service
                ArrayList<String> contacts = new ArrayList<>();
                // As in type 1, a null target is added to the sync list without a check.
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

                // Same flow as type 1 but for follow conversations. The extra argument is always
                // null here.
                getFollowMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation, null, mPriority);

            }
            else if (type == 218) {
                boolean subscriber = Boolean.parseBoolean(remoteMessage.getData().get("subscriber"));
                String subscriptionStatus = remoteMessage.getData().get("subscription_status");
                String subscriptionStatusEndDate = remoteMessage.getData().get("subscription_end_timestamp");
                boolean isSubscriptionAutoRenewal = Boolean.parseBoolean(remoteMessage.getData().get("subscription_auto_renewal"));
                String strSubscriptionRenewalCount = remoteMessage.getData().get("subscription_renewal_count");
                // The renewal count is required. The other subscription fields are stored even
                // when null, and a missing boolean parses as false.
                Objects.requireNonNull(strSubscriptionRenewalCount);
                long subscriptionRenewalCount = Long.parseLong(strSubscriptionRenewalCount);

                CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, subscriber);
                CAPreferences.setString(CAPreference.SUBSCRIPTION_STATUS, subscriptionStatus);
                CAPreferences.setString(CAPreference.SUBSCRIPTION_END_TIMESTAMP, subscriptionStatusEndDate);
                CAPreferences.setBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL, isSubscriptionAutoRenewal);
                CAPreferences.setLong(CAPreference.SUBSCRIPTION_RENEWAL_COUNT, subscriptionRenewalCount);

                Log.d(SubscriptionActivity.TAG, "FIREBASE_TYPE_SUBSCRIPTION_CHANGED");

                // Sticky, so a subscription screen opened later still sees the change.
                EventBus.getDefault().postSticky(new SubscriptionChangeEvent());

            } else if (type == 93) {
                // insert the peer-to-peer message
                String targetNumber = remoteMessage.getData().get("targetNumber");
                String senderNumber = remoteMessage.getData().get("senderNumber");
                String messageBody = remoteMessage.getData().get("message_body");

                // The thread is looked up or created from the sender number before the permission
                // check, so a thread can be created even when no message is inserted.
                long threadID = Utils.getOrCreateThreadId(mContext, senderNumber);

                // The message is inserted only when READ_SMS is granted. Without it the push is
                // dropped.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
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
                // A missing or malformed count becomes 0 instead of throwing.
                try { exchangesUsed = Integer.parseInt(exchangesUsedStr != null ? exchangesUsedStr : "0"); } catch (NumberFormatException ignored) {}

                if (autopilotReply == null) autopilotReply = "";
                // A missing mode falls back to ask_first, which never sends a reply without the
                // user.
                if (autopilotMode == null) autopilotMode = "ask_first";

                // Resolve thread id from the sending contact hash
                Long autopilotThreadId = null;
                if (autopilotSenderNumber != null && !autopilotSenderNumber.isEmpty()) {
                    autopilotThreadId = com.zenrilor.messaging.autopilot.AutopilotHelper.threadIdForContactHash(mContext, autopilotSenderNumber);
                }
                // -1 marks an unresolved thread. Every action below checks for a value above 0 and
                // is skipped when it is not.
                long resolvedThreadId = autopilotThreadId != null ? autopilotThreadId : -1;

                // Log analytics for autopilot reply received
                android.os.Bundle rcvParams = new android.os.Bundle();
                rcvParams.putString("mode", autopilotMode);
                rcvParams.putString("objective_status", objectiveStatus != null ? objectiveStatus : "in_progress");
                rcvParams.putLong("exchanges_used", exchangesUsed);
                com.zenrilor.messaging.common.AiAnalytics.log(mContext, "autopilot_reply_received", rcvParams);

                // Persist the objective result for the thread
                if (resolvedThreadId > 0 && objectiveResult != null && !objectiveResult.isEmpty()) {
                    com.zenrilor.messaging.autopilot.AutopilotHelper.persistPendingEvent(mContext, resolvedThreadId, objectiveResult);
                }

                // An empty reply or an unresolved thread skips sending, but the event below is
                // still posted.
                if (!autopilotReply.isEmpty() && resolvedThreadId > 0) {
                    switch (autopilotMode) {
                        case "full_auto":
                            android.os.Bundle autoSentParams = new android.os.Bundle();
                            autoSentParams.putLong("auto", 1);
                            com.zenrilor.messaging.common.AiAnalytics.log(mContext, "autopilot_reply_sent", autoSentParams);
                            com.zenrilor.messaging.autopilot.AutopilotHelper.sendReply(mContext, resolvedThreadId, autopilotReply, true);
                            com.zenrilor.messaging.autopilot.AutopilotHelper.maybeWriteScheduledEvent(mContext, resolvedThreadId);
                            break;
                        case "scheduled":
                            com.zenrilor.messaging.autopilot.AutopilotHelper.sendReplyDelayed(mContext, resolvedThreadId, autopilotReply, autopilotSenderNumber);
                            break;
                        // Unknown modes are treated like ask_first and only show a notification.
                        case "ask_first":
                        default:
                            com.zenrilor.messaging.autopilot.AutopilotHelper.showAskFirstNotification(mContext, resolvedThreadId, autopilotReply);
                            break;
                    }
                }

                // The event carries the thread id as a string, so an unresolved thread is sent as
                // "-1".
                com.zenrilor.messaging.crushh.events.AutopilotReplyEvent autopilotEvent = new com.zenrilor.messaging.crushh.events.AutopilotReplyEvent(String.valueOf(resolvedThreadId), autopilotReply, autopilotMode, objectiveStatus != null ? objectiveStatus : "in_progress", exchangesUsed);
                // This post is not sticky, unlike the refresh events above. Only subscribers that
                // are registered at this moment receive it.
                org.greenrobot.eventbus.EventBus.getDefault().post(autopilotEvent);
            }

        }

        // The notification part is only logged. Its data values are collected but not used.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " +
                    remoteMessage.getNotification().getBody());

            Collection<String> notificationMessages = (Collection<String>) remoteMessage.getData().values();

        }
    }
}
