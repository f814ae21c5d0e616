/*
 * Shows the details screen for one contact, or for the user's own account, and wires its actions.
 * onCreateView reads the number from the arguments, resolves a Contact and hands it to
 * loadContactDetails, which settles the shared fields data, number and isNational before the
 * history graph, tags, buttons and profile header read them. The buttons start asynchronous web or
 * database work whose callbacks report back through the static ContactDetailsActivity instance, or
 * launch other activities for results that arrive in the host activity. Similarity launches
 * CompatibilityActivity only after two independent results, the user's and the friend's
 * personality, have both arrived.
 */
package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.AiGate;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.common.utils.SavedContactResolver;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.interfaces.TheoreticalResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.CompatibilityActivity;
import com.zenrilor.personality.MySQLiteHelper;
import com.zenrilor.personality.PersonalityModel;
import com.zenrilor.personality.WebService;
import com.robertlevonyan.views.chip.Chip;

import java.util.Objects;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an activity that implements OnFragmentInteractionListener, because onAttach
 * rejects any other host.
 */
public class ContactDetailsActivityFragment extends CAFragment {

    HistoryView graphsView;
    ChipTagsView tagsView;
    Contact data;
    /**
     * Number used for all lookups. It is the user's phone in the self case, or the parsed national
     * number of the contact otherwise.
     */
    String number;
    /**
     * True only when number came from parseNationalNumber for another contact, and false for the
     * user's own profile.
     */
    boolean isNational = false;
    CATextView name;
    ScrollView scroll;
    AvatarView avatar;
    /**
     * Set only when a ContactDetailsActivity instance exists at view creation, and stays null
     * otherwise.
     */
    TagDataHandler tagHandler;

    private OnFragmentInteractionListener mListener;
    private ImageView tagsHelp;

    private View root;

    /**
     * Compatibility launch state that showSimilarity resets. The user callback sets hasUserData,
     * the friend callback sets hasFriendData, and hasLaunched stops a second launch after both are
     * in.
     */
    private Intent similarityIntent = null;
    private boolean hasFriendData = false;
    private boolean hasUserData = false;
    private boolean hasLaunched = false;

    /**
     * One-element array so anonymous listeners can increment it. showSimilarity and
     * showPersonality share it, and its value goes back to 0 only when the retry limit is hit.
     */
    final int[] numberOfRetries = {0};

    public ContactDetailsActivityFragment() {

    }

    /**
     * Arguments hold only the contact number, and the national flag is always false here.
     * onCreateView later decides whether the number is the user's own.
     */
    public static ContactDetailsActivityFragment newInstance(CACompatActivity context,
                                                             Contact item) {
        Bundle args = new Bundle();
        args.putString("EXTRA_CONTACT_NUMBER", item.getNumber());
        args.putBoolean("EXTRA_NATIONAL_NUMBER", false);
        ContactDetailsActivityFragment fragment = new ContactDetailsActivityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound before loadContactDetails runs, because that method and the loaders it
        // calls write into them straight away.
        root = inflater.inflate(R.layout.fragment_contact_details, container, false);

        tagsView = root.findViewById(R.id.chip_layout);
        graphsView = root.findViewById(R.id.graphs_view);
        avatar = root.findViewById(R.id.contact_photo);
        name = root.findViewById(R.id.contact_name);
        scroll = root.findViewById(R.id.scroll_overview);
        tagsHelp = root.findViewById(R.id.tags_help);
        tagsHelp.setOnClickListener(
                view -> ContactDetailsActivity.showTagsHelp((CACompatActivity) requireActivity()));
        tagsHelp.setColorFilter(ThemeManager.getThemeColor());

        if(getArguments() != null) {
            String contactNumber = getArguments().getString("EXTRA_CONTACT_NUMBER");
            String userPhone = CAPreferences.getString(
                    CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            Contact currentContact;
            // Loose comparison of the argument against the stored account number. A match loads
            // the user's own profile through getMe instead of a normal contact lookup.
            if(PhoneNumberUtils.compare(contactNumber, userPhone)) {
                currentContact = Contact.getMe(true, true);
            } else {
                String contactNumber1 = getArguments().getString(
                        "EXTRA_CONTACT_NUMBER");
                currentContact = Contact.get(contactNumber1, false,  true);
            }
            loadContactDetails(currentContact);

            //Check if contact has been uploaded.
            new Thread(() -> {
                ContactsDatabase contactsDatabase = new ContactsDatabase(requireContext());
                if(!contactsDatabase.getContactByNumber(contactNumber).isUploaded()
                        && !WebService.CONTACT_UPLOADED_OPTIONAL) {
                    WebService.forceContactUpload(contactNumber);
                }
            }).start();
        }

        // Registers this fragment with the activity's static instance so the activity can call
        // back into it, and borrows the activity's tag handler.
        if(ContactDetailsActivity.getInstance() != null) {
            ContactDetailsActivity.setDetailsInstance(this);
            tagHandler = ContactDetailsActivity.getInstance().getTagHandler();
        }

        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ContactDetailsActivityFragment.OnFragmentInteractionListener) {
            mListener = (ContactDetailsActivityFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Resolves data, number and isNational first, because loadGraphHistory, loadTags, fillButtons
     * and loadProfile all read them in that order. An invalid or null contact shows an indefinite
     * snackbar whose dismiss action finishes the activity, and the loaders do not run.
     */
    public void loadContactDetails(Contact contactParam) {
        data = contactParam;
        if (data != null) {
            // The self case is matched either by the contact's own flag or by its number comparing
            // equal to the phone TagDataHandler holds for the user.
            if (data.isMe() || PhoneNumberUtils.compare(requireContext(), data.getNumber(),
                                                        TagDataHandler.userPhone)) {
                number = TagDataHandler.userPhone;
                isNational = false;
                // When the self contact has no number, or carries the "Self_Item_Key" placeholder,
                // a profile is first created from the contact found by the user's phone. data is
                // then re-read through getMe so later steps see the stored profile.
                if (data.getNumber() == null || data.getNumber().equalsIgnoreCase("Self_Item_Key")) {
                    data.createOrUpdateUserProfile(requireContext(),
                                                   Contact.get(number, false, true).getName(),
                                                   number,
                                                   Contact.get(number, false, true).getAvatarData());
                    data = Contact.getMe(true, true);
                }
            } else {
                // parseNationalNumber returns a pair: whether the number is valid, and its
                // national form. Only a valid result reaches number and isNational.
                Pair<Boolean, String> pair = com.zenrilor.messaging.utils.PhoneNumberUtils.parseNationalNumber(data);
                boolean isValid = pair.first;
                if (!isValid) {
                    Console.showSnackBar(requireContext(),
                                         getString(R.string.invalid_user_number_profile),
                                         Snackbar.LENGTH_INDEFINITE, true,
                                         mContext.getString(R.string.dismiss),
                                         new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 mContext.finish();
                                             }
                                         });
                    // Returning here leaves graph, tags, buttons and profile unloaded while the
                    // snackbar is up.
                    return;
                }
                number = pair.second;
                isNational = true;
            }
            loadGraphHistory();
            loadTags();

            fillButtons();
            loadProfile();
        } else {

            Console.showSnackBar(mContext, mContext.getString(R.string.invalid_user_number_profile),
                                 Snackbar.LENGTH_INDEFINITE, true,
                                 mContext.getString(R.string.dismiss),
                                 new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         mContext.finish();
                                     }
                                 });
        }
    }

    /**
     * Only swaps the contact reference. Nothing is reloaded until a loader runs again.
     */
    public void updateData(Contact item) {
        data = item;
    }

    /**
     * Picks one of three header states. A contact saved in the database shows its name and avatar
     * tied to its own Uri. The user's profile shows "me" for the placeholder name and ties the
     * avatar to the device profile Uri. Any other number hides both views.
     */
    public void loadProfile() {
        if (data.existsInDatabase()) {
            name.setText(data.getName());
            name.setTextSize(20.0f);
            Drawable d = data.getAvatar(getContext(), null);
            // The avatar text size is set before the name, so initials drawn from the name use it.
            // The image is replaced only when a drawable exists.
            avatar.setTextSize((int)(75));
            avatar.setContactName(data.getName());
            if(d != null) {
                avatar.assignContactUri(data.getUri());
                avatar.setImageDrawable(d);
            }
        } else if(data.isMe() || graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
            if(data.getName().equalsIgnoreCase("Self_Item_Key")) {
                name.setText(mContext.getString(R.string.me));
            } else {
                name.setText(data.getName());
            }
            name.setTextSize(20.0f);
            Drawable d = data.getAvatar(getContext(), null);
            avatar.setTextSize((int)(75));
            avatar.setContactName(data.getName());
            avatar.assignContactUri(ContactsContract.Profile.CONTENT_URI);
            if(d != null) {
                avatar.setImageDrawable(d);
            }
        } else {
            avatar.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
        }

        // The click re-checks the same conditions at click time, so it follows the current data.
        // Request code 25 picks a photo for a saved contact, and 27 picks one for the user's
        // profile. Both go through the activity, so the results arrive there, not in this
        // fragment.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data.existsInDatabase()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    mContext.startActivityForResult(intent, 25);
                } else if(data.isMe() || graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    mContext.startActivityForResult(intent, 27);
                }
            }
        });

        // Renaming is offered only for the user's own profile. Other contacts get a listener that
        // does nothing on click.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(data.isMe() || graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                    CADialog dialog = new CADialog();
                    dialog.setContext(mContext);
                    dialog.setTitle(mContext.getString(R.string.your_name));
                    View rootView = LayoutInflater.from(mContext).inflate(R.layout.view_edittext, null);
                    MAEmojiEditText editText = rootView.findViewById(R.id.edit_text);
                    dialog.setCustomView(rootView);
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(R.string.cancel,
                            view1 -> KeyboardUtils.hide(mContext, editText));
                    // On a non-empty trimmed name the profile is saved, data is re-read through
                    // getMe and loadProfile rebuilds the header and listeners. An empty name shows
                    // an error and keeps the dialog open because dismiss is skipped.
                    dialog.setPositiveButton(R.string.set_name, view1 -> {
                        // This local name shadows the name text view field inside the lambda.
                        String name = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            KeyboardUtils.hide(mContext, editText);
                            data.createOrUpdateUserProfile(mContext, name, data.getNumber(), data.getAvatarData());
                            data = Contact.getMe(true, true);
                            loadProfile();
                            dialog.dismiss();
                        } else {
                            CrushhUtils.showError(mContext, view1, requireContext().getString(R.string.enter_valid_name));
                        }
                    }).show();
                }
            }
        });

    }

    /**
     * Similarity is hidden for the user's own graph, because there is no second person to compare.
     * The other buttons are wired for every contact.
     */
    private void fillButtons() {
        if (graphsView.isUser()) {
            root.findViewById(R.id.similarity).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.similarity).setOnClickListener(
                    view -> showSimilarity());
        }
        root.findViewById(R.id.ask_mei).setOnClickListener(view -> askMei());
        ((Chip)root.findViewById(R.id.add_tag)).setStrokeColor(
                ThemeManager.getTextOnBackgroundSecondary());
        // Adding a tag is left to the host activity, which receives ADDTAG with command 1.
        root.findViewById(R.id.add_tag).setOnClickListener(view ->
                                          mListener.onDetailsInteraction(ADDTAG, 1));
        root.findViewById(R.id.personality).setOnClickListener(
                view -> showPersonality());

        root.findViewById(R.id.tell_me_something).setOnClickListener(view -> requestMeiAlerts());
    }

    /**
     * Command string sent to the host through onDetailsInteraction when the add-tag chip is
     * tapped.
     */
    public static String ADDTAG = "add_tag";

    /**
     * Resolves an id, the user's national number or the contact's validated national number, and
     * checks for messages already held locally. If there are any, the non-subscriber is charged
     * and the conversation opens. Otherwise a server request starts behind a progress animation.
     * Non-subscribers upload their data first, and subscribers ask for the stats directly.
     */
    private void requestMeiAlerts() {
        if (!AiGate.require(getActivity(), AiGate.Entry.MEI_ALERTS, null, true, true, false, null)) {
            return;
        }

        // Read once, up front, so the charge and request branches below agree on the subscription
        // state.
        boolean isSubscriber = CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER);

        // Offline use stops here with a five-second snackbar, before any id resolution or charge.
        if (!QuickCommonAPIs.isConnected(mContext)) {
            Snackbar.make(Objects.requireNonNull(root), getString(R.string.error_not_internet), (int) TimeUnit.SECONDS.toMillis(5))
                    .show();
            return;
        }

        ContactDetailsActivity activity = ContactDetailsActivity.getInstance();
        String contactOrUserID = null;

        if (graphsView.isUser() || PhoneNumberUtils.compare(
                CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
            contactOrUserID = CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER);
        } else {
            // Contact alerts need the contact to be saved and the number to parse as national.
            // Each failure reports through the activity and stops.
            if (!SavedContactResolver.isSaved(data, mContext)) {
                activity.onFeedBackFailed(
                        mContext.getString(R.string.intelligence_contact_unsaved));
                return;
            }
            Pair<Boolean, String> pair = com.zenrilor.messaging.utils.PhoneNumberUtils.parseNationalNumber(data);
            boolean isValid = pair.first;
            if (!isValid) {
                activity.onFeedBackFailed(
                        mContext.getString(R.string.invalid_user_number_profile));
                return;
            } else {
                contactOrUserID = pair.second;
            }
        }
        // The charge runs without waiting for its result, and its failure callback is empty.
        // Navigation below runs whether or not the charge succeeds.
        if (areDelayedMeiMessagesForContact(contactOrUserID)) {
            if (!isSubscriber) {
                UploadUtil.chargeForMeiAlert(new TheoreticalResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        mContext.updateTransactionBalance("Request Mei Alerts");
                    }
                    @Override
                    public void onFailure(String message) {

                    }
                });
            }
            // Both branches finish this screen. Only the contact branch then opens the
            // conversation thread for the contact's number.
            if (graphsView.isUser() || PhoneNumberUtils.compare(
                    CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                mContext.finish();
            } else {
                mContext.finish();
                long threadId = Utils.getOrCreateThreadId(mContext, contactOrUserID);
                MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, false, -1, "");
            }
        } else {
            // Requests are refused while a personality call or another stats request is still
            // running, so only one server call of these kinds is in flight from here.
            if(WebService.isPersonalityCallRunning) {
                Snackbar.make(Objects.requireNonNull(root), R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5))
                        .show();
                return;
            }
            if(UploadUtil.requestMeiMessageRunning) {
                Snackbar.make(Objects.requireNonNull(root), R.string.request_mm_call_already_running, (int) TimeUnit.SECONDS.toMillis(5))
                        .show();
                return;
            }
            //Show progress
            startBallViewAnimation();
            try {
                if (graphsView.isUser() || PhoneNumberUtils.compare(
                        CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                    // The boolean handed on tells the request whether to skip the balance update.
                    // Subscribers pass true, and the upload path passes false so non-subscribers'
                    // balances refresh.
                    if (isSubscriber) {
                        requestMeiAlertsForUser(true);
                    } else {
                        forceUserUpload(true, "");
                    }
                } else {
                    if (isSubscriber) {
                        requestMeiAlertsForContact(true, contactOrUserID);
                    } else {
                        forceUserUpload(false, contactOrUserID);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every outcome continues to the stats request with the non-subscriber flag, so an upload
     * failure does not block the request. The two success overloads behave identically.
     */
    private void forceUserUpload(boolean isUser, String contactId) {
        WebService.forceUserUpload(new IAPIResponseListener() {
            @Override
            public void onSuccess(String rawResponse, List<String> unknownContacts) {
                try {
                    if (isUser) {
                        requestMeiAlertsForUser(false);
                    } else {
                        requestMeiAlertsForContact(false, contactId);
                    }
                } catch (UnsupportedEncodingException encodingException) {
                    encodingException.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String rawResponse) {
                try {
                    if (isUser) {
                        requestMeiAlertsForUser(false);
                    } else {
                        requestMeiAlertsForContact(false, contactId);
                    }
                } catch (UnsupportedEncodingException encodingException) {
                    encodingException.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                try {
                    if (isUser) {
                        requestMeiAlertsForUser(false);
                    } else {
                        requestMeiAlertsForContact(false, contactId);
                    }
                } catch (UnsupportedEncodingException encodingException) {
                    encodingException.printStackTrace();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

            }
        });
    }

    /**
     * The isSubscriber parameter only controls whether the transaction balance is refreshed. The
     * single-string success reply is read as a message count: 0 shows a snackbar, and any other
     * count refreshes the balance for non-subscribers and opens the contact's conversation.
     */
    private void requestMeiAlertsForContact(boolean isSubscriber, String mContactId) throws UnsupportedEncodingException {
        UploadUtil.fetchMEIMessageStatsAsync(
                mContext,
                mContactId,
                false,
                true,
                new IAPIResponseListener() {
                    @Override
                    public void onSuccess(String s, List<String> list) {
                        stopBallLineAnimation();
                        if (!isSubscriber) {
                            mContext.updateTransactionBalance(
                                    "Request Mei Alerts Contact Level");
                        }
                    }

                    @Override
                    public void onSuccess(String s) {
                        // This success path is posted to the UI thread because it touches
                        // snackbars and starts an activity. The other callbacks call
                        // stopBallLineAnimation directly.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBallLineAnimation();
                                if(Integer.parseInt(s) == 0) {
                                    Console.showSnackBar(mContext, mContext.getString(R.string.no_mei_messages_to_show),
                                                         5, true, null, null);
                                } else {
                                    if (!isSubscriber) {
                                        mContext.updateTransactionBalance(
                                                "Request Mei Alerts Contact Level");
                                    }
                                    long threadId = Utils.getOrCreateThreadId(mContext, mContactId);
                                    MessageListActivity.launchLegacy(
                                            mContext, threadId, -1, null, true,
                                            null,false, false, -1, "");
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        // An insufficient-credits reply gets no snackbar at contact level, while
                        // any other failure gets the unavailable notice. Progress stops in both
                        // cases.
                        if (mContext != null && !isInsufficientCredits(message)) {
                            Console.showSnackBar(mContext, mContext.getString(R.string.mei_stats_temporarily_unavailable),
                                                 5, true, null, null);
                        }
                        stopBallLineAnimation();
                    }

                    @Override
                    public void onProgress(long l, long l1) {}
                });
    }

    /**
     * Compares case-insensitively against the localized insufficient-credits text. A null context
     * or a null message gives false.
     */
    private boolean isInsufficientCredits(String msg) {
        return mContext != null && msg != null && msg.equalsIgnoreCase(mContext.getString(R.string.insufficient_mei_credits));
    }

    /**
     * Same request at user level. A count of 0 shows a snackbar, and any other count only
     * refreshes the balance for non-subscribers, with no navigation.
     */
    private void requestMeiAlertsForUser(boolean isSubscriber) throws UnsupportedEncodingException {
        UploadUtil.fetchMEIMessageUserLevelStats(
                mContext,
                true, new IAPIResponseListener() {
                    @Override
                    public void onSuccess(String s, List<String> list) {
                        stopBallLineAnimation();
                        if (!isSubscriber) {
                            mContext.updateTransactionBalance(
                                    "Request Mei Alerts User Level");
                        }
                    }
                    @Override
                    public void onSuccess(String s) {
                        stopBallLineAnimation();
                        if(Integer.parseInt(s) == 0) {
                            Console.showSnackBar(mContext, mContext.getString(R.string.no_mei_messages_to_show),
                                    5, true, null, null);
                        } else {
                            if (!isSubscriber) {
                                mContext.updateTransactionBalance(
                                        "Request Mei Alerts User Level");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        if (mContext != null) {
                            if (isInsufficientCredits(message)) {
                                // The insufficient-credits dialog appears only when the host is a
                                // ContactDetailsActivity that has created that dialog. Other
                                // failures get the unavailable snackbar.
                                if (mContext instanceof ContactDetailsActivity) {
                                    ContactDetailsActivity activity = (ContactDetailsActivity) mContext;
                                    if (activity.insufficientCreditsDialog != null) {
                                        activity.insufficientCreditsDialog.showInsufficientDialog();
                                    }
                                }
                            } else {
                                Console.showSnackBar(mContext, mContext.getString(R.string.mei_stats_temporarily_unavailable),
                                                     5, true, null, null);
                            }
                        }
                        stopBallLineAnimation();
                    }
                    @Override
                    public void onProgress(long l, long l1) {}
                });
    }

    /**
     * Looks for eligible messages under both the plain id and its hash, and merges them into one
     * count. The plain id's delayed list wins when present. Example: 2 plain and 1 hashed eligible
     * give first = 3, so a plain delayed list of 4 returns true and one of 3 returns false. Only
     * when the plain delayed list is null is the hashed delayed list compared with the hashed
     * eligible count alone. A null id returns false.
     */
    public boolean areDelayedMeiMessagesForContact(String mContactId) {
        if(mContactId != null) {
            ArrayList<MeiMessage> eligibleMessageArrayList = MeiMessagesDBHelper.getInstance(
                    mContext).getEligibleMeiMessagesArrayList(mContactId);
            ArrayList<MeiMessage> eligibleMessageArrayListHash = MeiMessagesDBHelper.getInstance(
                    mContext).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));
            if(eligibleMessageArrayList != null && eligibleMessageArrayList.size() > 0) {
                if(eligibleMessageArrayListHash != null && eligibleMessageArrayListHash.size() > 0) {
                    // addAll grows the plain list in place, so first counts both sources. When
                    // only hashed results exist, the plain reference points at the hashed list and
                    // first equals secondHash.
                    eligibleMessageArrayList.addAll(eligibleMessageArrayListHash);
                }
            } else if(eligibleMessageArrayListHash != null && eligibleMessageArrayListHash.size() > 0){
                eligibleMessageArrayList = eligibleMessageArrayListHash;
            }

            int first = eligibleMessageArrayList != null ? eligibleMessageArrayList.size() : 0;
            int secondHash = eligibleMessageArrayListHash != null ?
                    eligibleMessageArrayListHash.size() : 0;
            ArrayList<MeiMessage> delayedMeiMessageArrayList =
                    MeiMessagesDBHelper.getInstance(
                            mContext).getOneDelayedMeiMessagesArrayList(mContactId);
            if (delayedMeiMessageArrayList != null) {
                if (delayedMeiMessageArrayList.size() > first) return true;
            } else {
                delayedMeiMessageArrayList = MeiMessagesDBHelper.getInstance(
                        mContext).getOneDelayedMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));
                if(delayedMeiMessageArrayList != null && delayedMeiMessageArrayList.size()>secondHash)
                    return true;
            }
        }
        return false;
    }

    /**
     * Opens LovesMeActivity with request code 36 on the activity. Contact extras are attached only
     * for other contacts, so the user's own screen starts it with none.
     */
    private void askMei() {
        if (!AiGate.require(getActivity(), AiGate.Entry.ASK_MEI, null, true, true, false, null)) {
            return;
        }

        Intent intent = new Intent(MessagingApp.application.getApplicationContext(), LovesMeActivity.class);
        if (!graphsView.isUser()) {
            intent.putExtra("EXTRA_CONTACT_URI", data.getUri());
            intent.putExtra("EXTRA_CONTACT_NUMBER", data.getNumber());
            intent.putExtra("EXTRA_CONTACT_NAME", data.getName());
            intent.putExtra("EXTRA_NATIONAL_NUMBER", false);
        }
        mContext.startActivityForResult(intent, 36);
    }


    /** Reloads the tags whenever TagDataHandler reports a change, while this fragment's view lives. */
    private final TagDataHandler.TagDataListener tagsListener = () -> cargarTagsEnSegundoPlano(false);

    /**
     * Loads once with the listener option on, then registers tagsListener so later tag changes
     * reload through the same method.
     */
    private void loadTags() {
        cargarTagsEnSegundoPlano(true);
        TagDataHandler.addListener(tagsListener);
    }

    @Override
    public void onDestroyView() {
        // The view that loadTags registered for tag updates is gone.
        TagDataHandler.removeListener(tagsListener);
        super.onDestroyView();
    }
    /**
     * Captures the activity before starting the thread, and does nothing if there is none. number
     * is read on the worker thread when it starts, so a reload sees the current value. The result
     * is applied on the UI thread and skipped when isUiAlive reports false.
     */
    private void cargarTagsEnSegundoPlano(boolean conListener) {
        CACompatActivity activity = mContext;
        if (activity == null) return;
        // When conListener is true, TagDataHandler gets a listener that reloads without passing a
        // listener again. Follow-up loads therefore add no further listeners through this path.
        TagDataHandler.TagDataListener listener = conListener ? () -> cargarTagsEnSegundoPlano(false) : null;
        new Thread(() -> {
            String numeroActual = number;
            List<Tag> nuevasTags = TagDataHandler.getTagsForContact(activity, numeroActual, listener, isNational);
            activity.runOnUiThread(() -> {
                if (!isUiAlive()) return;
                tagsView.setTags(nuevasTags);
            });
        }).start();
    }



    /**
     * Passes the resolved number and national flag to the history graph.
     */
    private void loadGraphHistory() {
        if (data == null) {
            graphsView.getHistoryData(TagDataHandler.userPhone, false);
        } else {
            graphsView.getHistoryData(number, isNational);
        }
    }

    /**
     * Starts two lookups that can finish in either order: the user's personality and the friend's.
     * Each finishes by calling trySimilarityIntent, which launches only after both are in. Flags
     * and the pending intent are reset first, so results from an earlier attempt cannot complete
     * this one.
     */
    private void showSimilarity() {
        ContactDetailsActivity instance = ContactDetailsActivity.getInstance();
        if(instance.isProcessing() || WebService.isPersonalityCallRunning) {
            instance.onFeedBackFailed(mContext.getString(R.string.personality_call_already_running));
            return;
        }
        instance.startBallViewAnimation();

        hasFriendData = false;
        hasLaunched = false;
        hasUserData = false;
        similarityIntent = null;

        // The stored value "{}" means no cached personality. Only then is the user's profile
        // fetched, and the cached copy is used otherwise.
        if (CAPreferences.getString(CAPreference.PERSONALITY_DATA).equalsIgnoreCase("{}")) {
            WebService.getMyProfile(mContext, true, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String responseString) {
                    if(instance != null && !instance.isDestroyed() && !instance.isFinishing()) {
                        onSimilaritySuccessUser(responseString, false);
                    }
                }

                @Override
                public void onSuccess(String responseString, int userId) {}

                @Override
                public void onFailure(String responseString) {
                    instance.onFeedBackFailed(responseString);
                }
            });
        } else {
            onSimilaritySuccessUser(CAPreferences.getString(CAPreference.PERSONALITY_DATA), true);
        }
        // The friend's personality is keyed by the national form of the contact's number, both in
        // the local SQLite cache and in the web request.
        final String mContactId = CrushhUtils.formatNumberToNational(data.getNumber());
        PersonalityModel friend = new MySQLiteHelper(mContext)
                .getPersonality(mContactId);
        if (friend != null) {
            onSimilaritySuccessFriend(friend.getNumber(), friend.getName(), friend.getPersonalityData(), friend.getId(), true);
        } else {
            WebService.getFriendProfile(mContext, data.getName(), mContactId, true,
                                        new PersonalityResponseListener() {
                @Override
                public void onSuccess(String responseString, int userId) {
                    if(instance != null && !instance.isDestroyed() && !instance.isFinishing()) {
                        onSimilaritySuccessFriend(mContactId, data.getName(), responseString, userId, false);
                    }
                }

                @Override
                public void onSuccess(String responseString) {}

                @Override
                public void onFailure(String responseString) {
                    if(instance != null && !instance.isDestroyed() && !instance.isFinishing()) {
                        // Only the not-found reply retries, by re-running showSimilarity. Counting
                        // from 0, the first four such failures retry and the fifth reports the
                        // recent-conversation message and resets the counter. Other errors are
                        // reported at once.
                        if (responseString.equalsIgnoreCase(
                                instance.getString(R.string.friend_error_not_found))) {
                            if (numberOfRetries[0] <= 3) {
                                showSimilarity();
                                numberOfRetries[0]++;
                            } else {
                                instance.onFeedBackFailed(
                                        instance.getString(R.string.it_seems_like_this_recent_conversation));
                                numberOfRetries[0] = 0;
                            }
                        } else {
                            instance.onFeedBackFailed(responseString);
                        }
                    }
                }
            });
        }
    }

    /**
     * Creates the compatibility intent if the friend result has not already done so. The response
     * is cached only when freshly fetched, which is also when shouldUpdateTransaction is true.
     */
    public void onSimilaritySuccessUser(String response, boolean localCache) {
        if(similarityIntent == null) {
            similarityIntent = new Intent(mContext, CompatibilityActivity.class);
            similarityIntent.putExtra("shouldUpdateTransaction", !localCache);
        }
        if(!localCache)
            CAPreferences.setString(CAPreference.PERSONALITY_DATA, response);
        hasUserData = true;
        trySimilarityIntent();
    }

    /**
     * Passes the nested personality object to CompatibilityActivity as a JSON string. If the
     * response does not parse, friendsData is left out but the other extras, the flag and the
     * launch attempt still happen.
     */
    public void onSimilaritySuccessFriend(String number, String name, String personalityData,
                                          int userId, boolean localCache) {
        if(similarityIntent == null) {
            similarityIntent = new Intent(mContext, CompatibilityActivity.class);
        }
        similarityIntent.putExtra("isFriendsData", true);
        try {
            similarityIntent.putExtra("friendsData",
                                  new JSONObject(personalityData).getJSONObject(
                                          "personality").getJSONObject("personality").toString());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        similarityIntent.putExtra("friendsNumber", number);
        similarityIntent.putExtra("friendsName", name);
        similarityIntent.putExtra("friendsUserId", userId);
        hasFriendData = true;
        trySimilarityIntent();
    }


    /**
     * Posting to the main looper runs the flag check and launch on one thread, so the two
     * callbacks cannot both launch. hasLaunched is set even when the activity is finishing or
     * destroyed, so that attempt never launches later.
     */
    public void trySimilarityIntent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!hasLaunched && hasUserData && hasFriendData) {
                    ContactDetailsActivity instance = ContactDetailsActivity.getInstance();
                    if(instance != null && !instance.isFinishing() && !instance.isDestroyed()) {
                        instance.startActivityForResult(similarityIntent,
                                Constants.SIMILARITY_REQUEST_CODE);
                        instance.stopBallLineAnimation();
                    }
                    hasLaunched = true;
                }
            }
        });
    }

    /**
     * Guards against running calls, starts progress, then routes on the number. Another contact
     * must be saved and valid, and its personality comes from the local cache or the web with the
     * shared retry counter. The user's own number goes to showMyPersonality.
     */
    private void showPersonality() {

        ContactDetailsActivity instance = ContactDetailsActivity.getInstance();
        if(instance.isProcessing() || WebService.isPersonalityCallRunning) {
            Snackbar.make(Objects.requireNonNull(root), R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5))
                    .show();
            return;
        }
        if(UploadUtil.requestMeiMessageRunning) {
            Snackbar.make(Objects.requireNonNull(root), R.string.request_mm_call_already_running, (int) TimeUnit.SECONDS.toMillis(5))
                    .show();
            return;
        }
        //Show progress
        startBallViewAnimation();
        if (!graphsView.isUser() && !PhoneNumberUtils.compare(
                CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
            if (!SavedContactResolver.isSaved(data, mContext)) {
                instance.onFeedBackFailed(
                        mContext.getString(R.string.intelligence_contact_unsaved));
                return;
            }
            Pair<Boolean, String> pair = com.zenrilor.messaging.utils.PhoneNumberUtils.parseNationalNumber(data);
            boolean isValid = pair.first;
            if (!isValid) {
                instance.onFeedBackFailed(
                        mContext.getString(R.string.invalid_user_number_profile));
                return;
            }


            // Alias to the field array, so the anonymous listener's increments update the counter
            // shared with showSimilarity.
            final int[] numberOfRetries = this.numberOfRetries;
            final String friendName = data.getName();
            final String mContactId = pair.second;
            PersonalityModel friend = new MySQLiteHelper(mContext)
                    .getPersonality(mContactId);
            if (friend != null) {
                // The cached flag true tells the activity this data came from the local database,
                // not a fresh request.
                instance.onFeedBackSuccess(friend.getNumber(), friend.getName(),
                                           friend.getPersonalityData(), friend.getId(), true);
            } else {
                // Checked again just before the request, since a personality call may have started
                // after the first guard.
                if(WebService.isPersonalityCallRunning) {
                    Snackbar.make(Objects.requireNonNull(root), R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5))
                            .show();
                    return;
                }

                WebService.getFriendProfile(mContext, friendName, mContactId, true,
                                            new PersonalityResponseListener() {
                    @Override
                    public void onSuccess(String responseString, int userId) {
                        if(instance != null && !instance.isDestroyed() && !instance.isFinishing()) {
                            instance.onFeedBackSuccess(mContactId, friendName, responseString, userId, false);
                        }
                    }

                    @Override
                    public void onSuccess(String responseString) {}

                    @Override
                    public void onFailure(String responseString) {
                        if(instance != null && !instance.isDestroyed() && !instance.isFinishing()) {
                            if (responseString.equalsIgnoreCase(
                                    instance.getString(R.string.friend_error_not_found))) {
                                // Same retry rule as showSimilarity: four retries on not-found,
                                // the fifth failure reports and resets the counter.
                                if (numberOfRetries[0] <= 3) {
                                    showPersonality();
                                    numberOfRetries[0]++;
                                } else {
                                    instance.onFeedBackFailed(
                                            instance.getString(R.string.it_seems_like_this_recent_conversation));
                                    numberOfRetries[0] = 0;
                                }
                            } else {
                                instance.onFeedBackFailed(responseString);
                            }
                        }
                    }
                });
            }
        } else {
            showMyPersonality();
        }
    }

    /**
     * Delivers the user's own personality to the activity with empty number and name and id 0. It
     * fetches when the cache holds "{}" and reads the cached value otherwise. The final flag tells
     * the activity whether the data came from the cache.
     */
    public void showMyPersonality() {
        ContactDetailsActivity.getInstance();
        if (CAPreferences.getString(CAPreference.PERSONALITY_DATA).equalsIgnoreCase("{}")) {
            WebService.getMyProfile(mContext, true, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String responseString) {
                    if (mContext != null)
                        ContactDetailsActivity.getInstance().onFeedBackSuccess("", "", responseString, false, 0, false);
                }

                @Override
                public void onSuccess(String responseString, int userId) {
                }

                @Override
                public void onFailure(String responseString) {
                    if (mContext != null)
                        ContactDetailsActivity.getInstance().onFeedBackFailed(responseString);
                }
            });
        } else {
            if (mContext != null)
                ContactDetailsActivity.getInstance().onFeedBackSuccess("", "", CAPreferences.getString(CAPreference.PERSONALITY_DATA), false, 0, true);
        }
    }

    /**
     * Host callback for actions the fragment leaves to the activity, such as adding a tag with
     * ADDTAG and command 1.
     */
    public interface OnFragmentInteractionListener {
        void onDetailsInteraction(String type, int command);
    }

}
