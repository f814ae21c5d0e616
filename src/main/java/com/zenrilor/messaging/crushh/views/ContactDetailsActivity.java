/*
 * Hosts one contact's details and lets its fragments call back into it. onCreate publishes the
 * activity in a static field, loads the contact named by the intent and, on a fresh start, puts
 * the details fragment in the container. Adding a tag swaps in the tag selector on the back stack;
 * when the stack empties again, the contact's queued tag changes are sent through TagDataHandler.
 * The processing flag and the progress dialog go on and off together around the personality
 * requests, whose results arrive in onFeedBackSuccess or onFeedBackFailed.
 */
package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.InsufficientCreditsDialog;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.personality.PersonalityDetailsActivity;

/**
 * The contact details screen: hosts ContactDetailsActivityFragment (tags, graphs, journal and the
 * Mei actions) for the contact named by EXTRA_CONTACT_NUMBER, or for the user when the number is
 * the account's own, and TagSelectorFragment when a tag is added. Only one details screen lives at
 * a time; the fragments reach it through getInstance().
 */
public class ContactDetailsActivity extends CACompatActivity implements
        ContactDetailsActivityFragment.OnFragmentInteractionListener,
        TagSelectorFragment.OnFragmentInteractionListener {

    /**
     * Cleared in onDestroy only by the activity that set it, so a newer screen created before the
     * old one is destroyed keeps its reference.
     */
    private static ContactDetailsActivity instance;
    private static ContactDetailsActivityFragment detailsInstance;

    private TagDataHandler tagHandler;
    /**
     * Raised by startBallViewAnimation and lowered by stopBallLineAnimation, together with the
     * progress dialog.
     */
    private boolean processing = false;
    private Contact contact;
    public InsufficientCreditsDialog insufficientCreditsDialog;

    public static ContactDetailsActivity getInstance() {
        return instance;
    }

    public static void setDetailsInstance(ContactDetailsActivityFragment fragment) {
        detailsInstance = fragment;
    }

    /** Explains what tags are for and who sees them. */
    public static void showTagsHelp(Context context) {
        CADialog dialog = new CADialog();
        // The context must be a CACompatActivity; any other context fails on this cast.
        dialog.setContext((CACompatActivity) context);
        dialog.setTitle(context.getString(R.string.tags_help_title));
        dialog.setMessage(context.getString(R.string.tags_explainer));
        dialog.setPositiveButton(R.string.got_it, null);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_contact_details);
        showBackButton(true);
        tagHandler = new TagDataHandler();
        insufficientCreditsDialog = new InsufficientCreditsDialog(this);
        // Leaving the tag selector sends the tag changes it queued for the contact.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // A count of zero means the selector was left and the details are showing again. The
            // null check covers a change that comes before any contact was loaded.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 && contact != null) {
                TagDataHandler.finish(ContactHelper.parseNumber(contact));
            }
        });
        // On a restore the fragment manager re-creates the fragments itself, so only the contact
        // is read again; replacing the fragment here would throw away the restored one.
        if (savedInstanceState == null) {
            showDetails(getIntent());
        } else {
            loadContact(getIntent());
        }
    }

    /** Shows the details of the contact the intent names, in place of the ones shown. */
    public void refresh(Intent intent) {
        setIntent(intent);
        // Pops the tag selector, if it is on the stack, while the old contact is still set, so the
        // back stack listener sends tag changes for the contact shown so far.
        getSupportFragmentManager().popBackStackImmediate();
        showDetails(intent);
    }

    private void showDetails(Intent intent) {
        loadContact(intent);
        // commitNow attaches the fragment before returning rather than on a later pass.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contact_details_container,
                        ContactDetailsActivityFragment.newInstance(this, contact))
                .commitNow();
    }

    private void loadContact(Intent intent) {
        String number = intent.getStringExtra("EXTRA_CONTACT_NUMBER");
        // A null or empty number, or one that PhoneNumberUtils matches to the account's own number
        // despite formatting differences, shows the user.
        if (number == null || number.isEmpty()
                || PhoneNumberUtils.compare(number, CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT))) {
            // Blocking reload: the name and photo are read from the phone before the screen is
            // built.
            contact = Contact.getMe(true, true);
            setTitle(R.string.me);
        } else {
            // Non-blocking: a number seen for the first time has no name yet, so without
            // EXTRA_CONTACT_NAME the title can be the bare number.
            contact = Contact.get(number, false, true);
            String name = intent.getStringExtra("EXTRA_CONTACT_NAME");
            setTitle(name != null ? name : contact.getName());
        }
    }

    public TagDataHandler getTagHandler() {
        return tagHandler;
    }

    @Override
    public void onDetailsInteraction(String type, int command) {
        // Only command 1 of ADDTAG opens the selector; other types and commands are ignored. The
        // back stack entry lets Back return to the details, which triggers the listener set in
        // onCreate.
        if (ContactDetailsActivityFragment.ADDTAG.equals(type) && command == 1) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contact_details_container, TagSelectorFragment.newInstance(contact))
                    .addToBackStack(ContactDetailsActivityFragment.ADDTAG)
                    .commit();
        }
    }

    /** True while a personality, similarity or alerts request of this screen runs. */
    public boolean isProcessing() {
        return processing;
    }

    public void startBallViewAnimation() {
        processing = true;
        showProgressDialog();
    }

    public void stopBallLineAnimation() {
        processing = false;
        hideProgressDialog();
    }

    /** The user's own personality: opens it, noting whether it came from the local copy. */
    public void onFeedBackSuccess(String number, String name, String personalityData,
                                  boolean isFriend, int userId, boolean isLocal) {
        // Stopped first so the progress dialog is gone before the next screen starts.
        stopBallLineAnimation();
        Intent intent = new Intent(this, PersonalityDetailsActivity.class);
        intent.putExtra("myData", personalityData);
        intent.putExtra("isLocal", isLocal);
        // Without isFriend only myData and isLocal are sent. With it, the same data is also sent
        // as friendsData, along with the contact's number, name and user id.
        if (isFriend) {
            intent.putExtra("isFriendsData", true);
            intent.putExtra("friendsData", personalityData);
            intent.putExtra("friendsNumber", number);
            intent.putExtra("friendsName", name);
            intent.putExtra("friendsUserId", userId);
        }
        startActivityForResult(intent, Constants.PERSONALITY_REQUEST_CODE);
    }

    /** A contact's personality, from the local copy or the server. */
    public void onFeedBackSuccess(String number, String name, String personalityData, int userId,
                                  boolean isLocal) {
        // This overload always passes isFriend as true.
        onFeedBackSuccess(number, name, personalityData, true, userId, isLocal);
    }

    public void onFeedBackFailed(String message) {
        // Clears the processing flag, so a new request can start.
        stopBallLineAnimation();
        Console.showSnackBar(this, message, 5, true, null, null);
    }

    @Override
    protected void onDestroy() {
        TagDataHandler.clearListeners();
        if (instance == this) {
            instance = null;
            detailsInstance = null;
        }
        super.onDestroy();
    }
}
