/*
 * Runs the screen for writing a new message: it reads the starting body, attachment, recipients, a
 * share flag and a reward amount from its arguments, binds its views with ButterKnife, and
 * registers itself with the ComposeView as activity launcher, permission launcher, recipient
 * provider and send listeners. Recipients reach the chip field from the arguments or from the
 * system contact picker, and ComposeView reads them back through getRecipientAddresses. When
 * ComposeView calls onSend with a thread id, the fragment finds or creates that conversation,
 * opens the message list and finishes the hosting activity. Theme and background changes re-tint
 * views through LiveViewManager callbacks.
 */
package com.zenrilor.messaging.ui.createmessage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.klinker.android.send_message.Transaction;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.common.utils.TimeUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.database.model.Conversation;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.interfaces.ActivityLauncher;
import com.zenrilor.messaging.interfaces.OnRecipientChanged;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.PermissionLauncher;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.settings.SettingsActivity;
import com.zenrilor.messaging.ui.views.AutoCompleteContactView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.ComposeView;
import com.zenrilor.messaging.ui.views.ComposeViewBase;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.personality.WebService;

import java.io.UnsupportedEncodingException;

public class CreateMessageFragment extends Hilt_CreateMessageFragment
        implements ActivityLauncher, PermissionLauncher,RecipientProvider,
        ComposeViewBase.OnSendListener, ComposeViewBase.OnSentSuccessListener ,
                OnRecipientChanged {

    public static final String TAG = "CreateMessageFragment";

    /**
     * Holds one address or several joined by ", ", the form setNewRecipient splits on.
     */
    private String mRecipient;
    /**
     * When true, onSent asks the web service to adjust credits by sharingReward after a successful
     * send.
     */
    private boolean isShared;
    private String mBody;
    private Uri mUri;
    private double sharingReward;

    @BindView(R.id.toText)
    CATextView toText;

    @BindView(R.id.addButton)
    ImageButton addButton;

    @BindView(R.id.aboveLayout)
    RelativeLayout aboveLayout;

    @BindView(R.id.scrollMembersView)
    ScrollView scrollView;

    @BindView(R.id.messageRecyclerView)
    RecyclerView messageRecyclerView;

    @BindView(R.id.message_container)
    ComposeView mComposeView;

    @BindView(R.id.rootView)
    RelativeLayout rootView;

    @BindView(R.id.compose_members)
    AutoCompleteContactView mMembers;

    Unbinder unbinder;
    Permissions permissions;
    /**
     * The bundle keys written here must match the keys onCreate reads, or the values fall back to
     * their defaults.
     */
    protected static CreateMessageFragment getInstance(String smsBody,
                                                       Uri attachment,
                                                       String recipient,
                                                       boolean isShared,
                                                       double sharingReward) {
        Bundle bundle = new Bundle();

        bundle.putString("sms_body", smsBody);
        bundle.putParcelable("sms_attachment", attachment);
        bundle.putString("sms_recipient", recipient);
        bundle.putBoolean("is_shared", isShared);
        bundle.putDouble("sharing_reward", sharingReward);

        CreateMessageFragment fragment = new CreateMessageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority, and saved state is read only when no arguments were set; the
        // getString defaults also replace stored nulls with "".
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            mBody = arguments.getString("sms_body", "");
            mUri = arguments.getParcelable("sms_attachment");
            mRecipient = arguments.getString("sms_recipient", "");
            isShared = arguments.getBoolean("is_shared", false);
            // Uses 5.0 when the bundle has no reward value.
            sharingReward = arguments.getDouble("sharing_reward", 5.0);
        } else if (savedInstanceState != null) {
            mBody = savedInstanceState.getString("sms_body", "");
            mUri = savedInstanceState.getParcelable("sms_attachment");
            mRecipient = savedInstanceState.getString("sms_recipient", "");
            isShared = savedInstanceState.getBoolean("is_shared", false);
            sharingReward = savedInstanceState.getDouble("sharing_reward", 5.0);
        }

        // Needed for onOptionsItemSelected to receive the settings menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_message, container, false);

        unbinder = ButterKnife.bind(this, view);

        mComposeView.onOpenConversationLegacy(null, null);
        mComposeView.setActivityLauncher(this);
        mComposeView.setPermissionLauncher(this);
        mComposeView.setRecipientProvider(this);
        mComposeView.setOnSendListener(this);
        mComposeView.setOnSentSuccessListener(this);
        mComposeView.setLabel("Create Message");
        mComposeView.loadMessageFromIntent(mBody, mUri);
        // A body that begins with the referral text changes the activity title to the referral
        // title.
        if(!mBody.isEmpty() && mBody.startsWith(getString(R.string.refer_friend_prefilled))) {
            mContext.setTitle(getString(R.string.refer_friend_title));
        }

        Handler mHandler = new Handler();
        // Posts the focus and keyboard call 100 ms later on the main looper instead of running it
        // while the view is still being built.
        mHandler.postDelayed(() -> KeyboardUtils.showAndFocus(mContext, mMembers), 100);

        // Each theme change replaces the add button's ripple background; the null check is needed
        // because unbind in onDestroy sets the bound fields to null.
        LiveViewManager.registerView(CAPreference.CONVERSATION_THEME, this, o -> {
            if (addButton != null) {
                addButton.setBackground(ThemeManager.getPressedColorRippleDrawable());
            }
        });

        // SRC_ATOP tints the button icon in the text-on-primary color while keeping its shape.
        addButton.getDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        // Each background change re-tints both panels with the neutral bubble color, skipping any
        // field unbind has cleared.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, o -> {
            if (aboveLayout != null) {
                aboveLayout.getBackground().setColorFilter(ThemeManager.getNeutralBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }
            if(scrollView != null) {
                scrollView.getBackground().setColorFilter(ThemeManager.getNeutralBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }
        });

        // Lets chip changes reach onRecipientChanged, which forwards them to the compose view.
        mMembers.setOnItemChangedListener(this);
        if (mRecipient != null) {
            if (!mRecipient.isEmpty()) {
                // Adds the prefilled recipients as chips before the view is returned.
                setNewRecipient(mRecipient);
            }
        }
        return view;
    }

    @Override
    public void onSent() {
        // Only shared messages earn credit; for other sends this callback does nothing.
        if(isShared) {
            WebService.adjustCredits(sharingReward, new OptPollingResponseListener() {
                @Override
                public void onSuccess(String results) {
                    try {
                        // After the server accepts the adjustment, the credit balance is
                        // refreshed; an encoding error is only printed.
                        CFirebaseMessagingService.updateCreditBalance();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(String message) {
                }
            });
        }
    }

    @Override
    public void onSend(String[] recipients, long mThreadId) {
        // A thread id of 0 means there is no thread to open, so the screen just goes back.
        if (mThreadId != 0L) {
            // With the synced database the conversation is looked up in DataSource; otherwise the
            // legacy message list is opened straight from the thread id.
            if(CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                final Context applicationContext = mContext.getApplicationContext();
                // Database work runs on the send thread, and the result returns to the main thread
                // for the UI step.
                Transaction.postToSendThread(() -> {
                    DataSource dataSource = DataSource.INSTANCE;
                    Conversation conversation = dataSource.getConversation(applicationContext, mThreadId);
                    if (conversation == null) {
                        // No conversation yet: insert a placeholder message to create it, then remove the message
                        Message message = new Message();
                        message.setType(5);
                        message.setData("");
                        message.setTimestamp(TimeUtils.INSTANCE.getNow());
                        message.setMimeType(MimeType.INSTANCE.getTEXT_PLAIN());
                        message.setRead(true);
                        message.setSeen(true);
                        message.setSentDeviceId(-1L);
                        message.setConversationId(mThreadId);
                        message.setMessageType("sms");
                        message.setSimPhoneNumber(null);
                        message.setSimSubscriptionId(-1);
                        message.setSimSubscriptionSlot(-1);
                        message.setStreamCards("");
                        // The recipients are joined with ", ", the same separator setNewRecipient
                        // splits on, to name the new conversation; -1 signals failure.
                        long conversationId = dataSource.insertMessageUpdateOrCreateConvo(applicationContext, message, mThreadId, TextUtils.join(", ", recipients));
                        if (conversationId != -1L) {
                            conversation = dataSource.getConversation(applicationContext, conversationId);
                            if (conversation != null) {
                                // The latest message of the new conversation is taken to be the
                                // placeholder and is deleted, so the conversation stays with no
                                // messages.
                                Message oldMessage = dataSource.getLatestMessage(applicationContext, conversationId);
                                if (oldMessage != null) {
                                    dataSource.deleteMessage(applicationContext, oldMessage.getId());
                                }
                            }
                        }
                    }
                    // A final copy is needed because conversation is reassigned above and a lambda
                    // can only capture an effectively final local.
                    final Conversation lambdaConversation = conversation;
                    Transaction.postToMainThread(() -> {
                        // Skips all UI work if the fragment was detached while the database work
                        // ran.
                        if (isAdded()) {
                            if (lambdaConversation != null) {
                                MessageListActivity.launch(mContext, lambdaConversation, -1, null, true, null, false, -1, "");
                            } else {
                                Console.toastThemed(getString(R.string.toast_conversation_error), true, Toast.LENGTH_LONG);
                            }
                            // The activity finishes whether the list opened or the error toast was
                            // shown.
                            mContext.finish();
                        }
                    });
                });
            } else {
                // Group SMS is requested only for more than one recipient: two addresses give
                // true, while one address or a null array give false.
                boolean isRequireGroupSMS = recipients != null && recipients.length > 1;
                MessageListActivity.launchLegacy(mContext, mThreadId, -1, null, true, null, false, isRequireGroupSMS, -1, "");
                mContext.finish();
            }
        } else {
            mContext.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mComposeView != null) {
            // The draft must be saved before unbind, because unbind sets mComposeView and the
            // other bound fields to null.
            mComposeView.saveDraftLegacy();
        }


        // A second unbind on the same binding throws IllegalStateException, so this must run once
        // per bind.
        unbinder.unbind();
    }

    @Override
    public String[] getRecipientAddresses() {
        // Each chip becomes one address in the same order; no chips give an empty array.
        DrawableRecipientChip[] recipientList = mMembers.getRecipients();
        String addresses[] = new String[recipientList.length];
        for (int i = 0; i < recipientList.length; i++) {
            // Separators are stripped from the destination, so "(555) 123-4567" becomes
            // "5551234567".
            addresses[i] = PhoneNumberUtils.stripSeparators(recipientList[i].getEntry().getDestination());
        }
        return addresses;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissions = new Permissions(getActivity());
        // Both SMS permission requests are made each time the view is created.
        permissions.requestReceiveSmsPermission();
        permissions.requestSendSmspermisson();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @OnClick(R.id.addButton)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.addButton:
                // Without contact permission only the permission request is made, and the picker
                // does not open in this call.
                if (permissions.hasPermissionsToReadContacts()) {
                    pickContacts();
                } else {
                    permissions.requestReadContactsPermission();
                }
                break;
        }
    }

    public void pickContacts() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // The result comes back to onActivityResult under CONTACT_PICKER_RESULT.
        startActivityForResult(intent, Constants.CONTACT_PICKER_RESULT);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Only the contact picker result is handled here; every other request code goes to the
        // compose view.
        if (reqCode == Constants.CONTACT_PICKER_RESULT) {
            if (data != null) {
                Uri contactUri = data.getData();
                ContentResolver cr = requireActivity().getContentResolver();
                // A result with no contact URI leaves the cursor null, so nothing is added.
                Cursor cursor = contactUri != null ? cr.query(contactUri, null, null, null, null) : null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));

                        String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.
                                Contacts.HAS_PHONE_NUMBER));

                        String num = "";
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        // The number is looked up by the contact's _ID in a second query on the
                        // phone data table.
                        num = retrieveContactNumber(id);
                        // A null number means no matching phone row, shown to the user as a
                        // not-mobile-number message.
                        if (num != null) {

                            setNewRecipient(num);
                        } else {
                            Console.t(mContext.getResources().getString(R.string.not_mobile_number));
                        }
                    }
                }
                // The cursor is closed whether or not it had a first row.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            mComposeView.onActivityResult_2(reqCode, resultCode, data);
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        mComposeView.onRequestPermissionsResult(code, results);
    }

    public String retrieveContactNumber(String contactID) {
        String contactNumber = null;
        // When the MOBILE_ONLY preference is on, an extra condition on the data2 column narrows
        // which phone rows match.
        String where = CAPreferences.getBoolean(CAPreference.MOBILE_ONLY) ? " AND data2 = 2" : "";
        ContentResolver cr;
        Cursor cursor = (cr = requireActivity().getContentResolver()).query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?" + where,
                new String[]{contactID}, null);

        // Only the first matching row is used, so a contact with several numbers yields just one
        // of them.
        if (cursor != null && cursor.moveToFirst()) {
            contactNumber = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds
                            .Phone.NUMBER));
        }

        if (cursor != null) {
            cursor.close();
        }
        Log.d("", "Contact Phone Number: " + contactNumber);
        // Returns null when the query returned no cursor or no rows.
        return contactNumber;
    }

    public void setNewRecipient(@NonNull String recipient) {
        if (!recipient.isEmpty()) {
            // Splits only on comma plus space: "a, , b" gives "a", "" and "b", and the empty piece
            // is skipped below, while "a,b" stays one address.
            String[] addresses = recipient.split(", ");
            for (String address : addresses) {
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                // Addresses that Contact.get cannot resolve are left out of the chip field.
                Contact contact = Contact.get(address, true, true);
                if (contact != null) {
                    Uri contactUri = ContactHelper.getPhotoUri(mContext, contact.getUri());
                    mMembers.submitItem(contact.getName(), contact.getNumber(), contactUri);
                }
            }
        }
        // Runs even when nothing was added, so the compose view always rechecks its recipients.
        mComposeView.onRecipientChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the settings item is handled here; other items go to the superclass.
        if (item.getItemId() == R.id.menu_settings) {
            Intent preferencesIntent = new Intent(getActivity(),
                    SettingsActivity.class);
            startActivity(preferencesIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isReplyTextEmpty() {
        // Reports empty when the compose view is already unbound.
        return mComposeView == null || mComposeView.isReplyTextEmpty();
    }

    @Override
    public void onRecipientChanged() {
        mComposeView.onRecipientChanged();
    }
    @Override
    public void bindBackground() {
        View view = getView();
        if (view != null) {
            Uri backgroundImageUri = ThemeManager.getBackgroundUri();
            // With no background image set, the plain theme color is used and no image is loaded.
            if (backgroundImageUri == null || backgroundImageUri == Uri.EMPTY) {
                getView().setBackground(null);
                getView().setBackgroundColor(ThemeManager.getBackgroundColor());
                return;
            }
            // The bitmap goes on the message list, while the failure path resets the whole
            // fragment view to the theme color.
            CustomTarget simpleTarget = new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // Results that arrive after the UI is gone are dropped.
                    if (!isUiAlive()) return;
                    Drawable wallpaperDrawable = new BitmapDrawable(mContext.getResources(), resource);
                    // Alpha 65 on the 0 to 255 scale leaves the wallpaper about a quarter opaque.
                    wallpaperDrawable.setAlpha(65);
                    if (messageRecyclerView != null) {
                        messageRecyclerView.setBackground(wallpaperDrawable);
                    }
                }
                @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    if (!isUiAlive()) return;
                    getView().setBackground(null);
                    getView().setBackgroundColor(ThemeManager.getBackgroundColor());
                    super.onLoadFailed(errorDrawable);
                }
            };
            // Disk caching is off, so each call decodes the image from its URI again.
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(mContext)
                    .asBitmap()
                    .load(backgroundImageUri)
                    .apply(requestOptions)
                    .into(simpleTarget);
        }
    }
}
