/*
 * Settings screen that inflates one preference XML, chosen by the "category" argument or the root
 * settings file by default, and registers itself as click and change listener on every preference
 * in it. Clicks either open a nested instance of the same fragment for a sub-category or launch
 * dialogs and activities, while onPreferenceChange applies side effects (theme, notification
 * channel, web service calls, analytics) and returns false to veto a stored value. Location
 * polling runs through turnPollingLocation, createLocationRequest, a settings check, a last-known
 * or fresh location, and finally makeCallLocation. Permission and location-settings results are
 * parked in static flags and acted on in the next onResume. A SharedPreferences listener, active
 * between onStart and onStop, rebuilds the notification channel when notification keys change.
 */
package com.zenrilor.messaging.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evernote.android.state.StateSaver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.DialogHelper;
import com.zenrilor.messaging.common.ListviewHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.common.utils.LocationUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.UpdateUserStateResponseListener;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.submanagement.SubscriptionUtils;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberActivity;
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity;
import com.zenrilor.messaging.ui.delete_account.DeleteAccountActivity;
import com.zenrilor.messaging.ui.dialog.BlockedNumberDialog;
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.dialog.mms.MMSSetupFragment;
import com.zenrilor.messaging.ui.login.LoginActivity;
import com.zenrilor.messaging.ui.profile.ProfileHubActivity;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MACheckBoxPreference;
import com.zenrilor.messaging.ui.views.colorpicker.ColorPickerDialog;
import com.zenrilor.messaging.ui.views.colorpicker.ColorPickerSwatch;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.PhoneUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import io.branch.referral.util.BranchEvent;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Preference fragment that serves both as the settings root and as each sub-category page. Every
 * preference it inflates uses this instance as click and change listener, and it also listens to
 * the default SharedPreferences while started. The host activity must be a SettingsActivity,
 * because onCreate casts getActivity() to it and many methods call its progress dialog, token
 * balance and status helpers.
 */
public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so all instances share it; it is reassigned from the application's default tracker
     * at the end of each onCreate and used for every Google Analytics event sent here.
     */
    static Tracker mTracker;

    /**
     * Tap counter for the version row; together with startMillis it detects five taps inside a
     * three second window.
     */
    private int count = 0;
    /**
     * Time of the first tap in the current window; 0 means no window has started yet.
     */
    private long startMillis = 0;

    /**
     * Color picker for the LED preference, created or recovered in onCreate only when the current
     * screen contains "pref_key_theme_led".
     */
    private ColorPickerDialog mLedColorPickerDialog;

    /**
     * Display labels for font family, indexed by the numeric string stored as the ListPreference
     * value.
     */
    private String[] mFontFamilies;
    private int[] mLedColors;
    /**
     * Display labels for font size, indexed the same way as mFontFamilies.
     */
    private String[] mFontSizes;
    /**
     * Display labels for font weight; a stored weight of 2 maps to index 0 and any other weight to
     * index 1.
     */
    private String[] mFontWeights;
    private Resources mRes;
    private SharedPreferences mPrefs;
    /**
     * XML resource id inflated by this instance, read from the "category" argument.
     */
    private int mResource;
    private Preference mThemeLed, mDeleteMeiAccount;

    private Preference myCrushPhoneNumber;
    private CheckBoxPreference mySecondPhoneNumberStatus;

    private EditTextPreference mMmsPort;

    private EditTextPreference mMmsProxy;

    private EditTextPreference mMmscUrl;

    private EditTextPreference mSignature;

    private ListPreference mMaxMmsAttachmentSize;
    /**
     * Labels for the MMS attachment size list, indexed by the position findIndexOfValue returns
     * for the stored value.
     */
    private String[] mMaxMmsAttachmentSizes;

    private RingtonePreference ringtonePreference;

    /**
     * Argument key for the row to scroll to and shake once the list is shown; the HIGHLIGHT_
     * constants are values for it and match the positions getTextString knows.
     */
    public static String ARG_POSITION_TO_HIGHLIGHT = "position_to_highlight";
    public static int HIGHLIGHT_FOLLOW_ON_DISCUSSION = 7;
    /**
     * getTextString has no case for 5, so this value falls to its default and matches the
     * analytics and stats title.
     */
    public static int HIGHLIGHT_JUST_AI = 5;
    public static int HIGHLIGHT_JUST_POLLING = 6;
    public static int HIGHLIGHT_LOCATION_POLLING = 8;
    public static int HIGHLIGHT_STREAM = 4;

    /**
     * Package-private so code in the same package can read it; the logout dialog and the
     * delete-account result both set its checked state directly.
     */
    CheckBoxPreference mMeiLoginStatus;
    private CheckBoxPreference mMeiDataMessage;
    private CheckBoxPreference mMeiAssistant;
    private CheckBoxPreference mMeiOptPooling;

    private CheckBoxPreference mSmartLinks;
    private CheckBoxPreference mStreamScreen;

    private CheckBoxPreference mIsThirdPartyApis;
    private CheckBoxPreference mIsVideoCallEnabled;

    /**
     * Declared with the custom MACheckBoxPreference type because onCreate attaches a long click
     * listener to it, which a plain CheckBoxPreference does not offer.
     */
    private MACheckBoxPreference mMeiOptLocationPolling;
    private CheckBoxPreference mMeiOptFollowDiscussionPolling;

    /**
     * Host activity, cast once in onCreate; progress dialog, title, finish and local status calls
     * all go through it.
     */
    SettingsActivity mContext;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * List position to highlight, or -1 when no highlight was requested.
     */
    private int mPositionToHighlight;

    /**
     * The preference list view, set in onViewCreated; snackbars here anchor on it, so calls made
     * before the view exists have no anchor.
     */
    ListView mListView;

    /**
     * Builds a page for one preference XML without a highlight; onCreate then reads the highlight
     * as -1.
     */
    protected static SettingsFragment newInstance(int resource) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("category", resource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a page for one preference XML and asks onViewCreated to scroll to and shake the row
     * at positionToHighlight.
     */
    protected static SettingsFragment newInstance(int resource, int positionToHighlight) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("category", resource);
        args.putInt(ARG_POSITION_TO_HIGHLIGHT, positionToHighlight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only delegates to the base class; clicks are handled through the per-preference listener set
     * in onCreate.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Handles a click in two passes over the same key: the first maps category keys to a sub-page
     * XML (or opens the legal page, or counts version taps), and the second launches dialogs and
     * activities. A key that matches neither switch does nothing here. The method always returns
     * false, so the default handling (toggling a checkbox, opening an edit dialog) still runs
     * after these actions.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Zero means no sub-page was chosen; only the category cases set a real XML id.
        int resource = 0;

        // A switch on a null String throws NullPointerException, so a preference without a key is
        // mapped to the empty string, which matches no case.
        String key = preference.getKey() != null ? preference.getKey() : "";
        // Set the fragment based on the selected preference
        switch (key) {
            case "pref_key_category_general":
                resource = R.xml.settings_general;
                break;
            case "pref_key_category_notifications":
                resource = R.xml.settings_notifications;
                break;
            case "pref_key_category_privacy":
                // A device without a browser throws ActivityNotFoundException; it is caught and a
                // short message is shown instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/legal/")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Console.t(getString(R.string.not_browser_installed));
                }
                break;
            case "pref_key_category_appearance":
                resource = R.xml.settings_appearance;
                break;
            case "pref_key_category_mms":
                resource = R.xml.settings_mms;
                break;
            case "pref_key_category_crushh":
                resource = R.xml.settings_crushh;
                break;
            case "pref_key_category_about":
                resource = R.xml.settings_about;
                break;
            case "pref_key_category_version":
                /* show hidden activity */
                long timeMillis = System.currentTimeMillis();
                // Example: taps at 0, 1000, 2000, 2500 and 2900 ms after the first all fall within
                // 3000 ms of startMillis, so count reaches 5. The window is anchored at the first
                // tap; a tap 3001 ms or later restarts it with count 1.
                if (startMillis != 0 && (timeMillis - startMillis) <= 3000) {
                    count++;
                } else {
                    startMillis = timeMillis;
                    count = 1;
                }
                // Only the exact fifth tap triggers; a sixth and later tap inside the same window
                // raises count past 5 and does nothing.
                if (count == 5) { /* tapped 5 times in 3 seconds */
                    // The hidden screen opens only when the user is logged in, the stats and
                    // analytics feature is on, and the whole database has been uploaded once.
                    if(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                            && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                            && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
                    )
                    {
                        Intent intent = new Intent(mContext, MeiMessagesActivity.class);
                        // The screen is opened for the user's own national number, passed under
                        // the "contact_id" extra.
                        intent.putExtra("contact_id", CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER));

                        startActivity(intent);
                    }
                }
                break;
        }

        // The sub-page replaces the current content and is put on the back stack, so Back returns
        // to this page.
        if (resource != 0) {
            Fragment fragment = newInstance(resource);

            getFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.content_frame, fragment, "settings_category_fragment_tag")
                    .commit();
        }

        // Second pass for keys that open dialogs or activities; category keys handled above find
        // no case here.
        switch (key) {
            case "pref_key_mei_responses":
                showQuickMeiResponseEditor();
                break;
            case "pref_key_theme":
                ThemeManager.showColorPickerDialog(mContext);
                break;
            case "pref_key_bubbles":
                new BubblePreferenceDialog()
                        .setContext(mContext)
                        .show();
                break;

            case "pref_key_block_future":
                BlockedNumberDialog.showDialog(mContext);
                break;

            case "pref_key_background_image":
                ThemeManager.showBackgroundImageDialog(mContext);
                break;
            case "pref_key_theme_led":
                // Uses the picker set up in onCreate, which exists whenever this key is on the
                // current screen.
                mLedColorPickerDialog.show(getActivity().getFragmentManager(), "colorpicker");
                break;
            case "pref_key_mms_contact_support":
                MMSSetupFragment.contactSupport(getActivity());
                break;
            case "pref_key_autopilot_privacy_layer":
                ProfileHubActivity.startForSelf(mContext, "privacy");
                break;

            // MMSSetupFragment is added without a container, so it runs with no view of its own;
            // the arguments ask it not to prompt first and give it no do-not-ask-again key.
            case "pref_key_automatically_configure_mms":
                Fragment fragment = new MMSSetupFragment();
                Bundle args = new Bundle();
                args.putBoolean("argAskFirst", false);
                args.putString("dontAskAgainPref", null);
                fragment.setArguments(args);
                getFragmentManager().beginTransaction().add(fragment, "MMSSetupFragment").commit();
                break;
            case "pref_key_delete_mei_account":

                // The toast shows only when both flags are false; either a completed upload or a
                // login is enough to reach the delete screen.
                if(!CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
                    && !CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                ) {
                    Toast.makeText(
                            mContext,
                            getString(R.string.error_not_logged),
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    mTracker.send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("Mei Account")
                                    .setAction("Attempt to Delete Account")
                                    .setLabel("Settings")
                                    .build()
                    );

                    // The outcome arrives in onActivityResult under DELETE_ACCOUNT_REQUEST_CODE,
                    // which unchecks the account toggles on success.
                    startActivityForResult(
                            new Intent(getActivity(), DeleteAccountActivity.class),
                            Constants.DELETE_ACCOUNT_REQUEST_CODE
                    );

                }

                break;

            case "pref_key_automatically_read_phone_number":

                Permissions permissions = new Permissions(getActivity());

                // Without READ_PHONE_STATE the click only requests it; nothing is retried on
                // grant, so the user taps the row again afterwards.
                if (!permissions.hasPermissionsToReadPhoneState()) {
                    permissions.requestReadPhoneStatePermission();

                } else {
                    String phoneNumber = PhoneUtils.getMyPhoneNumber(mContext);

                    // A null or blank number, or one that PhoneNumberUtils.compare treats as equal
                    // to the fixed literal, counts as a failed lookup; the summary then falls back
                    // to the stored account number.
                    if(phoneNumber == null || phoneNumber.trim().isEmpty()
                            || PhoneNumberUtils.compare("+0000000000", phoneNumber)
                    ) {
                        Console.t(getString(R.string.the_method_to_recovery_your_phone_number_failed));

                        if(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT).equalsIgnoreCase("+0000000000")) {
                            myCrushPhoneNumber.setSummary(getString(R.string.unknown));
                        } else {
                            myCrushPhoneNumber.setSummary(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
                        }

                    } else {

                        Console.t(getString(R.string.your_phone_number_was_retrieved_successfully));

                        // A number without a leading "+" is formatted to E.164 using the device
                        // country code before it is saved to MY_PHONE_NUMBER_CRUSHH_ACCOUNT and
                        // shown as the summary.
                        if(!phoneNumber.contains("+")) {
                            String countryCode = MessagingApp.application.getDeviceCountryCode();
                            phoneNumber = android.telephony.PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode);
                        }
                        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, phoneNumber);

                        myCrushPhoneNumber.setSummary(phoneNumber);

                    }
                }

                break;

            case "pref_key_acquire_second_number":

                if(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                    Intent intentAcquireNumberActivity = new Intent(getActivity(), AcquireNumberActivity.class);
                    startActivity(intentAcquireNumberActivity);
                } else {
                    Toast.makeText(
                            mContext,
                            getString(R.string.error_not_logged),
                            Toast.LENGTH_LONG
                    ).show();
                }

                break;
        }

        // Returning false leaves the click unconsumed, so the framework still performs the
        // preference's own default action.
        return false;
    }

    /**
     * Opens an editor with twelve response rows taken from the saved string set, or from the
     * resource array when nothing is saved yet; Save writes the adapter's responses back, Cancel
     * discards edits.
     */
    private void showQuickMeiResponseEditor() {
        String[] aypItems = mContext.getResources().getStringArray(R.array.mei_responses);
        Set<String> defaultItems = new HashSet<>(Arrays.asList(aypItems));
        // mPrefs is the activity's preferences object, read under the same key the preference
        // uses.
        Set<String> set = mPrefs.getStringSet("pref_key_mei_responses", defaultItems);
        final List<String> responses = new ArrayList<>(set);
        // A string set has no defined order, so the list is sorted to give the rows a stable order
        // each time.
        Collections.sort(responses);

        // Pads with empty rows up to twelve; for example, nine saved responses get three blank
        // rows. A set that already has twelve or more is left as is.
        for (int i = responses.size(); i < 12; i++) {
            responses.add("");
        }

        final MEIResponseAdapter adapter = new MEIResponseAdapter(mContext, R.layout.list_item_qk_response, responses);
        ListView listView = new ListView(mContext);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        new CADialog()
                .setContext(mContext)
                .setTitle(R.string.title_mei_responses)
                .setCustomView(listView)
                .setPositiveButton(R.string.save, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stored as a HashSet, so identical responses collapse into one entry;
                        // which rows count as responses is decided by the adapter's getResponses.
                        mPrefs.edit().putStringSet("pref_key_mei_responses",
                                new HashSet<>(adapter.getResponses())).apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves any fields StateSaver manages, after the base class has written its own state.
        StateSaver.saveInstanceState(this, outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before the arguments are read so saved fields are in place for the rest of
        // onCreate.
        StateSaver.restoreInstanceState(this, savedInstanceState);

        // getArguments returns null for a fragment not built through newInstance, and the getInt
        // calls below need a non-null bundle.
        Bundle args = getArguments();

        setHasOptionsMenu(true);

        // The host is assumed to be a SettingsActivity; any other host fails this cast.
        mContext = (SettingsActivity) getActivity();
        mPrefs = mContext.getPrefs();
        mRes = mContext.getResources();
        // Falls back to the root settings XML when no category was passed.
        mResource = args.getInt("category", R.xml.settings);
        mPositionToHighlight = args.getInt(ARG_POSITION_TO_HIGHLIGHT, -1);

        // Must run before any findPreference call below, which all look up keys in this inflated
        // tree.
        addPreferencesFromResource(mResource);

        // Recursively set click listener on each preference to customise them
        PreferenceScreen screen = getPreferenceScreen();
        // Visits every top-level preference, then walks nested PreferenceCategory groups with an
        // explicit stack so each descendant also gets both listeners. Only categories are
        // descended into; children of a nested PreferenceScreen are not reached by this loop.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            pref.setOnPreferenceClickListener(this);
            pref.setOnPreferenceChangeListener(this);

            // Categories themselves also receive the listeners from the outer loop before their
            // children are visited.
            if (pref instanceof PreferenceCategory) {
                Stack<PreferenceCategory> categoryStack = new Stack<>();
                categoryStack.push((PreferenceCategory) pref);

                do {
                    PreferenceCategory inner = categoryStack.pop();
                    for (int j = 0; j < inner.getPreferenceCount(); j++) {
                        Preference p = inner.getPreference(j);
                        p.setOnPreferenceClickListener(this);
                        p.setOnPreferenceChangeListener(this);

                        if (p instanceof PreferenceCategory) {
                            categoryStack.push((PreferenceCategory) p);
                        }
                    }
                } while (!categoryStack.isEmpty());
            }
        }

        // Initialize and configure the LED color picker
        mThemeLed = findPreference("pref_key_theme_led");
        if (mThemeLed != null) {
            // Six swatches offered by the LED picker; the selected one is the stored LED value.
            mLedColors = new int[]{
                    mRes.getColor(R.color.blue_light),
                    mRes.getColor(R.color.purple_light),
                    mRes.getColor(R.color.green_light),
                    mRes.getColor(R.color.yellow_light),
                    mRes.getColor(R.color.red_light),
                    mRes.getColor(R.color.white_pure),
            };

            // After a rotation the picker that was open comes back on its own and gets the listener here.
            mLedColorPickerDialog = (ColorPickerDialog) getActivity().getFragmentManager().findFragmentByTag("colorpicker");
            if (mLedColorPickerDialog == null) mLedColorPickerDialog = new ColorPickerDialog();
            mLedColorPickerDialog.initialize(R.string.pref_theme_led, mLedColors,
                    Integer.parseInt(mPrefs.getString("pref_key_theme_led", "-48060")), 3, 2);

            mLedColorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    // The color is saved as its decimal string, then onPreferenceChange is called
                    // by hand because writing SharedPreferences directly does not fire a
                    // preference's change listener. With this key that call only logs the value in
                    // color-string form.
                    mPrefs.edit().putString(mThemeLed.getKey(), color + "").apply();
                    onPreferenceChange(findPreference(mThemeLed.getKey()), color);

                    // On Android O and later a channel's light settings cannot be changed by the
                    // app once created, so the old channel is deleted, a new id is stored, a
                    // channel is created under it, and its system settings page is opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.deleteNotificationChannel(CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID));
                            CAPreferences.setString(
                                    CAPreference.NOTIFICATIONS_CHANNEL_ID,
                                    com.zenrilor.messaging.transaction.NotificationManager.buildNotificationChannelId(0, true)
                            );

                            try {
                                com.zenrilor.messaging.transaction.NotificationManager.createNotificationChannel(mContext, 0);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                            }

                            // Reads the channel id again so it opens the id just stored, not the
                            // deleted one.
                            com.zenrilor.messaging.transaction.NotificationManager.openNotificationChannelSettings(
                                    mContext,
                                    CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID)
                            );
                        } else {
                            Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                        }
                    }
                }
            });
        }

        // Set the current font family
        ListPreference fontFamily = (ListPreference) findPreference("pref_key_font_family");
        if (fontFamily != null) {
            mFontFamilies = mRes.getStringArray(R.array.font_families);
            String currentVal = fontFamily.getValue();
            // The list value is an index as a string; for example, "2" shows mFontFamilies[2].
            fontFamily.setSummary(mFontFamilies[Integer.parseInt(currentVal)]);
        }

        // Set the current font size
        ListPreference fontSize = (ListPreference) findPreference("pref_key_font_size");
        if (fontSize != null) {
            mFontSizes = mRes.getStringArray(R.array.font_sizes);
            String currentVal = fontSize.getValue();
            fontSize.setSummary(mFontSizes[Integer.parseInt(currentVal)]);
        }

        // Set the current font weight
        ListPreference fontWeight = (ListPreference) findPreference("pref_key_font_weight");
        if (fontWeight != null) {
            mFontWeights = mRes.getStringArray(R.array.font_weights);
            String currentVal = fontWeight.getValue();
            // Example: a stored weight of "2" shows mFontWeights[0]; "1" or any other number shows
            // mFontWeights[1].
            int index = (Integer.parseInt(currentVal) == 2) ? 0 : 1;
            fontWeight.setSummary(mFontWeights[index]);
        }

        // Set EditTextPreference summary to it's current text
        mMmscUrl = (EditTextPreference) findPreference("mmsc_url");
        if (mMmscUrl != null) {
            // The summary starts as the current text; later edits update it through
            // onPreferenceChange.
            mMmscUrl.setSummary(mMmscUrl.getText());
        }

        mMmsProxy = (EditTextPreference) findPreference("mms_proxy");
        if (mMmsProxy != null) {
            mMmsProxy.setSummary(mMmsProxy.getText());
        }

        mMmsPort = (EditTextPreference) findPreference("mms_port");
        if (mMmsPort != null) {
            mMmsPort.setSummary(mMmsPort.getText());
        }

        mSignature = (EditTextPreference) findPreference("pref_key_signature");
        if (mSignature != null) {
            mSignature.setSummary(mSignature.getText());
        }

        ringtonePreference = (RingtonePreference) findPreference("pref_key_ringtone");
        if (ringtonePreference != null) {
            // The sound comes from NOTIFICATIONS_SOUND rather than the ringtone preference's own
            // value; a URI that yields no Ringtone is shown as "Silent".
            Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(CAPreferences.getString(CAPreference.NOTIFICATIONS_SOUND)));
            if(ringtone!=null){
                ringtonePreference.setSummary(ringtone.getTitle(mContext));
            }else{
                ringtonePreference.setSummary("Silent");
            }
        }

        mMaxMmsAttachmentSize = (ListPreference) findPreference("pref_mms_max_attachment_size");
        if (mMaxMmsAttachmentSize != null) {
            mMaxMmsAttachmentSizes = mRes.getStringArray(R.array.max_mms_attachment_sizes);
            String currentVal = mMaxMmsAttachmentSize.getValue();
            // The stored value is mapped to its entry position, which indexes the label array
            // loaded just above.
            int index = mMaxMmsAttachmentSize.findIndexOfValue(currentVal);
            String maxAttachmentSize = mMaxMmsAttachmentSizes[index];
            mMaxMmsAttachmentSize.setSummary(maxAttachmentSize);
        }

        Preference pref_key_version = findPreference("pref_key_version");
        if (pref_key_version != null) {
            // Shown when the package info cannot be found; otherwise the app's versionName
            // replaces it.
            String appVersion = getString(R.string.unknown);
            try {
                appVersion = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            pref_key_version.setSummary(appVersion);
        }

        // The same version summary is set on the version category row, which counts taps in
        // onPreferenceClick.
        pref_key_version = findPreference("pref_key_category_version");
        if (pref_key_version != null) {
            String appVersion = getString(R.string.unknown);
            try {
                appVersion = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            pref_key_version.setSummary(appVersion);
        }

        myCrushPhoneNumber = (Preference) findPreference("pref_key_phone_number_crushh_account");
        if (myCrushPhoneNumber != null) {
            // When the stored account number compares equal to the fixed literal, the row shows
            // "unknown" instead of the number.
            if(PhoneNumberUtils.compare("+0000000000", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)) ) {
                myCrushPhoneNumber.setSummary(getString(R.string.unknown));
            } else {
                myCrushPhoneNumber.setSummary(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
            }
        }

        mySecondPhoneNumberStatus = (CheckBoxPreference) findPreference("pref_key_is_second_number_enabled");
        if (mySecondPhoneNumberStatus != null) {
            // SubscriptionUtils decides whether a virtual second number exists; without one the
            // row explains there is none, otherwise it shows that number.
            if(!SubscriptionUtils.hasVirtualSubscription()) {
                mySecondPhoneNumberStatus.setSummary(getString(R.string.without_second_number));
            } else {
                mySecondPhoneNumberStatus.setSummary(CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER));
            }
        }

        // The whole second-number category is removed from the screen when there is no virtual
        // subscription.
        PreferenceCategory category = (PreferenceCategory)findPreference("pref_key_category_second_number");
        if(category != null) {
            if(!SubscriptionUtils.hasVirtualSubscription()) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if(preferenceScreen != null) {
                    preferenceScreen.removePreference(category);
                }
            }
        }

        // These lookups return null on screens whose XML lacks the key; later uses check for null
        // where the preference may be absent.
        mMeiLoginStatus = (CheckBoxPreference) findPreference("pref_key_mei_logged_in");
        mMeiAssistant = (CheckBoxPreference) findPreference("pref_key_stats_analytics_crushh_features");
        mMeiOptPooling = (CheckBoxPreference) findPreference("pref_key_opt_out_of_polling_feature");

        mSmartLinks = (CheckBoxPreference) findPreference("pref_key_is_enabled_smarts_links");
        mStreamScreen = (CheckBoxPreference) findPreference("pref_key_stream_list");
        mIsThirdPartyApis = (CheckBoxPreference) findPreference("pref_key_is_enabled_third_party_apis");
        mIsVideoCallEnabled = (CheckBoxPreference) findPreference("pref_key_is_video_call_enabled");

        mMeiOptLocationPolling = (MACheckBoxPreference) findPreference("pref_key_opt_into_location_polling");
        mMeiOptFollowDiscussionPolling = (CheckBoxPreference) findPreference("pref_key_opt_into_follow_on_discussion_polling");

        // The smart links, third-party APIs and video call toggles start hidden; a long click on
        // the location polling row puts them back.
        PreferenceCategory advancedFeatures = (PreferenceCategory) findPreference("category_advanced_key");
        if(advancedFeatures != null) {
            if(mSmartLinks != null) {
                advancedFeatures.removePreference(mSmartLinks);
            }

            if(mIsThirdPartyApis != null) {
                advancedFeatures.removePreference(mIsThirdPartyApis);
            }

            if(mIsVideoCallEnabled != null) {
                advancedFeatures.removePreference(mIsVideoCallEnabled);
            }

        }

        // This block treats the presence of the advanced category as meaning all these preferences
        // are on the same screen.
        if(advancedFeatures != null) {
            mMeiAssistant.setEnabled(true);
            mMeiOptPooling.setEnabled(true);
            mMeiOptLocationPolling.setEnabled(true);
            mMeiOptFollowDiscussionPolling.setEnabled(true);
            // The stream toggle is greyed out with the same explanatory summary whether it is on
            // or off.
            mStreamScreen.setEnabled(false);
            mStreamScreen.setSummaryOn(getString(R.string.due_google_policy_changes));
            mStreamScreen.setSummaryOff(getString(R.string.due_google_policy_changes));
        }

        if(mMeiOptLocationPolling != null) {
            // A long click brings back the hidden advanced preferences
            mMeiOptLocationPolling.setOnLongClickListener(v -> {

                // Each check pairs the category with one hidden preference, so only preferences
                // this screen actually has are added back.
                if(advancedFeatures != null && mSmartLinks != null) {
                    advancedFeatures.addPreference(mSmartLinks);
                }
                if(advancedFeatures != null && mIsThirdPartyApis != null) {
                    advancedFeatures.addPreference(mIsThirdPartyApis);
                }
                if(advancedFeatures != null && mIsVideoCallEnabled != null) {
                    advancedFeatures.addPreference(mIsVideoCallEnabled);
                }

                // Returning true consumes the long click.
                return true;
            });
        }

        mMeiDataMessage = (CheckBoxPreference) findPreference("pref_key_data_message_crushh_feature");
        if(mMeiDataMessage != null) {
            // Data messages can only be toggled while logged in.
            mMeiDataMessage.setEnabled(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));
        }

        mDeleteMeiAccount = (Preference) findPreference("pref_key_delete_mei_account");
        if(mDeleteMeiAccount != null) {
            // Account deletion is only offered while logged in; a successful deletion disables it
            // again in onActivityResult.
            mDeleteMeiAccount.setEnabled(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));
        }

        mTracker = MessagingApp.application.getDefaultTracker();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the soft keyboard that may still be showing from the previous screen.
        KeyboardUtils.hide(mContext, view);

        mListView = view.findViewById(android.R.id.list);
        // Registers a callback tied to the BACKGROUND preference that reapplies the custom
        // scrollbar and the theme background color to this fragment's view.
        LiveViewManager.registerView(CAPreference.BACKGROUND, SettingsFragment.this, key -> {
            ListviewHelper.applyCustomScrollbar(mContext, mListView);

            View fragment = getView();

            if (fragment != null) {
                fragment.setBackgroundColor(ThemeManager.getBackgroundColor());
            }
        });

        // After 500 ms the list scrolls toward the requested row, unless no highlight was
        // requested or the activity is finishing or destroyed.
        mListView.postDelayed(() -> {
            if(mContext == null || mContext.isFinishing() || mContext.isDestroyed()) return;

            if(mPositionToHighlight != -1) {
                mListView.smoothScrollToPosition(mPositionToHighlight);
            }
        }, 500);

        // After 1000 ms, following the scroll, the visible rows are searched for the one whose
        // title equals getTextString(mPositionToHighlight), and that row is shaken. The search
        // relies on each row being a LinearLayout whose second child is a RelativeLayout holding a
        // CATextView title first. The index is a visible-child index, not an adapter position, and
        // when no title matches the first visible row is shaken.
        mListView.postDelayed(() -> {
            if(mContext == null || mContext.isFinishing() || mContext.isDestroyed()) return;

            if(mPositionToHighlight != -1) {
                int firstPositionToHighlight = 0;

                for(int i = 0; i < mListView.getChildCount(); i++) {
                    View firstChildOfListView = mListView.getChildAt(i);
                    if (firstChildOfListView instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) firstChildOfListView;
                        RelativeLayout linearLayoutFirstChild = (RelativeLayout) linearLayout.getChildAt(1);
                        CATextView catTextViewTitle = (CATextView) linearLayoutFirstChild.getChildAt(0);
                        String title = catTextViewTitle.getText().toString();
                        if(title.equalsIgnoreCase(getTextString(mPositionToHighlight))) {
                            firstPositionToHighlight = i;
                            break;
                        }
                    }
                }

                AnimatorUtils.shakeView(mContext, mListView.getChildAt(firstPositionToHighlight));
            }
        }, 1000);

        // ListView long clicks do not reach preferences on their own; this forwards one to any
        // adapter item that implements View.OnLongClickListener and otherwise returns false so the
        // list handles it normally.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = ((ListView) parent).getAdapter().getItem(position);

                if (item instanceof View.OnLongClickListener) {
                    return ((View.OnLongClickListener)item).onLongClick(view);
                }

                // Let the default action happen
                return false;
            }
        });
    }

    /**
     * Maps a highlight position to the title of the row to find; 5, and any position without a
     * case, returns the analytics and stats title.
     */
    public String getTextString(int position) {
        switch (position) {
            case 1:
                return getString(R.string.pref_login_status_title);
            case 2:
                return getString(R.string.pref_data_message);
            case 3:
                return getString(R.string.pref_data_message_fallback);
            case 4:
                return getString(R.string.pref_stream_lis_title);
            case 6:
                return getString(R.string.pref_opt_pooling_title);
            case 7:
                return getString(R.string.pref_opt_into_follow_on_discussion_polling_title);
            case 8:
                return getString(R.string.pref_opt_into_location_polling_title);
            case 9:
                return getString(R.string.pref_title_third_party_apis);
            case 10:
                return getString(R.string.pref_opt_into_smart_links_title);
            case 11:
                return getString(R.string.pref_video_call_title);
            case 12:
                return getString(R.string.autopilot_settings_title);
            default:
                return getString(R.string.pref_analytic_and_stats);
        }
    }

    /**
     * The shared-preference listener is live only while the fragment is started, so
     * onSharedPreferenceChanged never runs while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Paired with onStart so the default preferences never hold this fragment as a listener after
     * it stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each page, root or sub-category, resets the activity title.
        mContext.setTitle(R.string.title_settings);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Formats the int as eight hex digits with a leading '#', upper-cased; a negative int prints
     * its two's complement. Example: 0xFF00FF00 gives "#FF00FF00" and -1 gives "#FFFFFFFF".
     */
    public static String getColorString(int color) {
        return String.format("#%08x", color).toUpperCase();
    }

    /**
     * Called before a new value is stored; returning true lets the framework store it and false
     * rejects it. Most cases update summaries or apply side effects; the AI, stream, login and
     * second-number cases can return false, and async results later set checkbox states directly
     * to match the outcome.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        String key = pref.getKey();

        String value = null;
        // A null value becomes the text "null" so the log line and later string parsing have
        // something to work with.
        if (newValue == null) {
            value = "null";
        } else {
            value = newValue.toString();
        }

        // The LED value arrives as a decimal color int; it is reformatted as a color string only
        // for the log line below.
        if (key.equals("pref_key_theme_led")) {
            value = ThemeManager.getColorString(Integer.parseInt(value));
        }

        Log.d("SettingsFragment", "onPreferenceChange key:" + key + " newValue: " + value);

        switch (key) {
            case "pref_key_background":
                // The theme is applied from the new value, and it is uploaded only when logged in,
                // stats features are on and the database was uploaded once.
                value = (String) newValue;
                ThemeManager.setTheme(ThemeManager.Theme.fromString(value));

                if(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                        && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                        && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
                ) {
                    WebService.uploadBackgroundData(value);
                }
                break;
            case "mms_proxy":
            case "mmsc_url":
            case "mms_port":
                // For the three MMS connection fields the summary simply mirrors the new text.
                pref.setSummary(newValue != null ? newValue.toString() : null);
                break;
            case "pref_key_signature":
                if (mSignature != null) {
                    // A null new value leaves the summary on the signature's current text.
                    mSignature.setSummary(newValue != null ? newValue.toString() : mSignature.getText());
                }
                break;

            case "pref_mms_max_attachment_size":
                // The summary comes from the label at the chosen entry's position, and SmsHelper
                // receives the raw value for the attachment size setting.
                ListPreference listPreference = (ListPreference) pref;
                value = (String) newValue;
                int index = listPreference.findIndexOfValue(value);
                pref.setSummary(mMaxMmsAttachmentSizes[index]);
                SmsHelper.setMaxAttachmentSizeSetting(mContext, value);
                break;

            case "pref_key_ringtone":
                // The chosen URI is copied to NOTIFICATIONS_SOUND, which onCreate reads to build
                // the summary; a URI that yields no Ringtone shows "Silent".
                CAPreferences.setString(CAPreference.NOTIFICATIONS_SOUND, (String) newValue);
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse((String) newValue));
                if (ringtonePreference != null) {
                    if(ringtone!=null){
                        ringtonePreference.setSummary(ringtone.getTitle(mContext));
                    }else{
                        ringtonePreference.setSummary("Silent");
                    }
                }

                // A channel's sound cannot be changed after creation, so the channel is rebuilt
                // under a new id exactly as for the LED color, and its settings page opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.deleteNotificationChannel(
                                CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID));

                        CAPreferences.setString(
                                CAPreference.NOTIFICATIONS_CHANNEL_ID,
                                com.zenrilor.messaging.transaction.NotificationManager.buildNotificationChannelId(0, true)
                        );

                        try {
                            com.zenrilor.messaging.transaction.NotificationManager.createNotificationChannel(mContext, 0);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                        }

                        com.zenrilor.messaging.transaction.NotificationManager.openNotificationChannelSettings(
                                mContext,
                                CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID)
                        );
                    } else {
                        Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                    }
                }
                break;
            case "pref_key_navigation_tint":
                // Checkbox preferences deliver a Boolean, so the cast is safe for this key.
                boolean isEnabled = (boolean) newValue;
                ThemeManager.setNavigationBarTintEnabled(mContext, isEnabled);
                break;
            case "pref_key_status_tint":
                isEnabled = (boolean) newValue;
                ThemeManager.setStatusBarTintEnabled(mContext, isEnabled);
                break;
            case "pref_key_font_size":
                // New list values are index strings into the label arrays loaded in onCreate.
                pref.setSummary(mFontSizes[Integer.parseInt(value)]);
                break;
            case "pref_key_font_family":
                pref.setSummary(mFontFamilies[Integer.parseInt(value)]);
                break;
            case "pref_key_font_weight":
                int weight = Integer.parseInt(value);
                index = (weight == 2) ? 0 : 1;
                pref.setSummary(mFontWeights[index]);
                break;

            case "pref_key_stats_analytics_crushh_features":
                // The assistant can be toggled only while this is the default SMS app; otherwise a
                // snackbar offers to switch, and false keeps the old checkbox state.
                if (!Utils.isDefaultSmsApp(mContext)) {
                    askDefaultSMS();
                    return false;
                }

                // Clears the privacy-policy-accepted flag before the state update is sent.
                showConsent();
                // Sends the new assistant flag with login set to true and the stored polling and
                // follow-on flags; no listener is passed, so the result is not reported.
                updateUserStateAI((Boolean) newValue, true, CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE), CAPreferences.getBoolean(CAPreference.OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING), null);

                try {
                    // Snackbar.make throws IllegalArgumentException when the view has no suitable
                    // parent, so that case is ignored.
                    Snackbar.make(mListView, (Boolean) newValue ? R.string.ai_enabled_successfully : R.string.ai_disabled_successfully, (int) TimeUnit.SECONDS.toMillis(5)).show();
                } catch (IllegalArgumentException ignored) {}

                if((Boolean) newValue) {
                    // Show new AI features after Mei Assist get enable
                    CAPreferences.setBoolean(CAPreference.HIDE_ALL_AI_FEATURES, false);
                }

                mTracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Mei Assistant")
                                .setAction("Turned On/Off")
                                .setLabel("Assistant Switch")
                                .setValue(((Boolean) newValue) ? 1 : 0)
                                .build()
                );

                // Each toggle is logged three ways: a Google Analytics event, a Firebase event
                // named by the new state, and a Branch event with the same name.
                Bundle bundle = new Bundle();
                bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
                mFirebaseAnalytics.logEvent((Boolean) newValue ? "Mei_Assistant_Enabled" : "Mei_Assistant_Disabled", bundle);

                new BranchEvent((Boolean) newValue ? "Mei_Assistant_Enabled" : "Mei_Assistant_Disabled").logEvent(mContext);

                break;
            case "pref_key_stream_list":

                // Turning the stream on takes one of two paths: when the database is already
                // synced it uploads straight away; otherwise it first needs default SMS app status
                // and READ_SMS.
                if ((boolean) newValue) {

                    if(CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {

                        mContext.setProgressMessage(mContext.getString(R.string.enabling_stream));
                        mContext.showProgressDialog();

                        // The synced path passes whether this is the default SMS app as the last
                        // argument instead of requiring it.
                        UploadUtil.uploadAndInsertDummySms(mContext, new OptPollingResponseListener() {
                            @Override
                            public void onSuccess(String success) {

                                mContext.hideProgressDialog();
                                // A successful stream also switches polling on and checks the
                                // polling checkbox.
                                CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true);
                                CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
                                mMeiOptPooling.setChecked(true);

                                Console.showSnackBar(
                                        mContext,
                                        getString(R.string.stream_enabled_successfully),
                                        5,
                                        true,
                                        null,
                                        null
                                );

                            }

                            @Override
                            public void onFailure(String error) {
                                // On failure the stream flag and its checkbox are turned back off
                                // and the showcase flag is restored, so the UI matches the failed
                                // outcome.
                                CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);
                                CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                                mStreamScreen.setChecked(false);
                                mContext.hideProgressDialog();

                                Console.showSnackBar(
                                        mContext,
                                        error,
                                        5,
                                        true,
                                        null,
                                        null
                                );
                            }
                        }, Utils.isDefaultSmsApp(mContext));
                    } else {

                        // Returns false so the stream checkbox stays off until this app is made
                        // the default.
                        if (!Utils.isDefaultSmsApp(mContext)) {
                            askDefaultSMS();
                            return false;
                        }

                        mContext.setProgressMessage(mContext.getString(R.string.enabling_stream));
                        mContext.showProgressDialog();

                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {

                            // Here the last argument is true because the default-SMS check above
                            // has passed.
                            UploadUtil.uploadAndInsertDummySms(mContext, new OptPollingResponseListener() {
                                @Override
                                public void onSuccess(String success) {
                                    mContext.hideProgressDialog();
                                    CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true);
                                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
                                    mMeiOptPooling.setChecked(true);

                                    Console.showSnackBar(
                                            mContext,
                                            getString(R.string.stream_enabled_successfully),
                                            5,
                                            true,
                                            null,
                                            null
                                    );

                                }

                                @Override
                                public void onFailure(String error) {
                                    CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);
                                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                                    mStreamScreen.setChecked(false);
                                    mContext.hideProgressDialog();
                                    Console.showSnackBar(
                                            mContext,
                                            error,
                                            5,
                                            true,
                                            null,
                                            null
                                    );
                                }
                            }, true);

                        } else {

                            // Without READ_SMS the progress dialog closes, the stream is turned
                            // back off and a message asks for the permission.
                            mContext.hideProgressDialog();

                            CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                            CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);

                            mStreamScreen.setChecked(false);

                            Console.showSnackBar(
                                    mContext,
                                    getString(R.string.read_sms_permission),
                                    5,
                                    true,
                                    null,
                                    null
                            );
                        }
                    }

                } else {

                    // Turning the stream off only sets the showcase flag and confirms; nothing is
                    // sent to the server here.
                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);

                    Console.showSnackBar(
                            mContext,
                            getString(R.string.stream_disabled_successfully),
                            5,
                            true,
                            null,
                            null
                    );
                }

                break;
            case "pref_key_mei_logged_in":
                // Checking the login box opens the login screen and finishes this activity;
                // returning false leaves the box unchecked on this instance.
                if((boolean) newValue) {
                    launchLoginActivity();
                    return false;
                } else {
                    // Unchecking the box returns true, so the unchecked state is stored at once;
                    // Cancel puts both the flag and the checkbox back to logged in.
                    final CADialog logoutDialog = new CADialog();
                    logoutDialog.setCancelable(true);
                    logoutDialog
                            .setContext(mContext)
                            .setTitle(R.string.title_logout_dialog)
                            .setMessage(R.string.logout_message)
                            .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
                                    mMeiLoginStatus.setChecked(true);

                                    logoutDialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.logout, v -> {
                                mContext.setProgressMessage(mContext.getString(R.string.logging_out));
                                mContext.showProgressDialog();

                                // A user ID of 0 takes the local-only path: state flags are
                                // cleared on the server, local logout runs, and no Firebase user
                                // update is made.
                                CUser myActiveUser = new ContactsDatabase(mContext).getMyActiveUserInfo();

                                if(myActiveUser.getUserID() == 0) {

                                    mTracker.send(
                                            new HitBuilders.EventBuilder()
                                                    .setCategory("Mei Account")
                                                    .setAction("Mei Account Logout")
                                                    .setLabel("Settings")
                                                    .build()
                                    );

                                    updateUserStateAI(false, false, false, false, null);
                                    UploadUtil.logout(mContext, "UpdateUserState in SettingsFragment", true);

                                    mContext.hideProgressDialog();

                                    Snackbar.make(Objects.requireNonNull(mListView), R.string.logout_success, (int) TimeUnit.SECONDS.toMillis(5)).show();
                                    return;
                                }

                                // Marks the user inactive with data messages off and status 0
                                // before sending the update.
                                myActiveUser.setActiveUser(0);
                                myActiveUser.setDMEnabled(false);
                                myActiveUser.setStatus(0);

                                // On success the login flag clears and local logout runs; a second
                                // update of the same user is then sent, and only its success logs
                                // the analytics event and sets the local status to offline.
                                CFirebaseMessagingService.updateUserStateDM(myActiveUser, new UpdateUserStateResponseListener() {
                                    @Override
                                    public void onSuccess() {
                                        mContext.hideProgressDialog();
                                        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, false);
                                        UploadUtil.logout(mContext, "UpdateUserState in SettingsFragment", true);

                                        /* update firebase in background */
                                        CFirebaseMessagingService.updateUserStateDM(myActiveUser, new UpdateUserStateResponseListener() {
                                            @Override
                                            public void onSuccess() {

                                                mTracker.send(
                                                        new HitBuilders.EventBuilder()
                                                                .setCategory("Mei Account")
                                                                .setAction("Mei Account Logout")
                                                                .setLabel("Settings")
                                                                .build()
                                                );

                                                mContext.updateMyLocalStatus(CFirebaseMessagingService.FIREBASE_CFMS_STATUS_OFFLINE);

                                            }

                                            @Override
                                            public void onFailure() {}
                                        });

                                        Snackbar.make(mListView, R.string.logout_success, (int) TimeUnit.SECONDS.toMillis(5)).show();
                                    }

                                    @Override
                                    public void onFailure() {
                                        // On failure the progress dialog closes and a snackbar
                                        // shows; the login flag and checkbox are left as they are.
                                        mContext.hideProgressDialog();
                                        Snackbar.make(mListView, R.string.enable_message, (int) TimeUnit.SECONDS.toMillis(5)).show();
                                    }
                                });

                                // The dialog closes as soon as the request is sent; the callbacks
                                // above run later.
                                logoutDialog.dismiss();
                            })
                            .show();
                }

                break;
            case "pref_key_data_message_crushh_feature":

                // enableDM shows the new state right away and reverts the checkbox itself if the
                // server update fails; this case still returns true.
                enableDM((boolean) newValue);

                break;
            case "pref_key_is_second_number_enabled":

                //If the user try to enable the second virtual subscription check if he has a virtual subscription
                if(!SubscriptionUtils.hasVirtualSubscription()) {
                    //If he do not have a virtual subscription redirect the user to the purchase of the second phone number view
                    startActivity(new Intent(getActivity(), AcquireNumberActivity.class));
                    return false;
                }

                break;
            case "pref_key_opt_out_of_polling_feature":

                // The consent dialog appears only while SHOW_POLLING_CONSENT is true and only when
                // turning polling on; turning it off always goes straight to turnOffPolling.
                if(CAPreferences.getBoolean(CAPreference.SHOW_POLLING_CONSENT)) {
                    if((boolean) newValue) {
                        showPollingConsent();
                    } else {
                        turnOffPolling();
                    }
                } else {
                    if((boolean) newValue) {
                        turnOnPolling();
                    } else {
                        turnOffPolling();
                    }
                }

                // Logged before any server result, so the events record the requested state, not
                // the outcome.
                mTracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Opt Out Pooling")
                                .setAction("Turned On/Off")
                                .setLabel("Opt Out Switch")
                                .setValue(((Boolean) newValue) ? 1 : 0)
                                .build()
                );

                // bundle was declared in the assistant case and shares the switch scope, so it is
                // only reassigned here.
                bundle = new Bundle();
                bundle.putInt(FirebaseAnalytics.Param.VALUE, ((Boolean) newValue) ? 1 : 0);
                mFirebaseAnalytics.logEvent((Boolean) newValue ? "Opt_Pooling_Enabled" : "Opt_Pooling_Disabled", bundle);

                new BranchEvent((Boolean) newValue ? "Opt_Pooling_Enabled" : "Opt_Pooling_Disabled").logEvent(mContext);

                break;
            case "pref_key_opt_into_follow_on_discussion_polling":

                // The follow-on change is sent with the stored assistant and polling flags and
                // login set to true. The listener closes the progress dialog in either outcome.
                mContext.setProgressMessage((Boolean) newValue ? mContext.getString(R.string.enabling_follow_discussion_polling) : mContext.getString(R.string.disabling_follow_discussion_polling));
                mContext.showProgressDialog();

                updateUserStateAI(CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES), true, CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE), (Boolean) newValue, new OptPollingResponseListener() {
                    @Override
                    public void onSuccess(String success) {
                        mContext.hideProgressDialog();
                    }

                    @Override
                    public void onFailure(String error) {
                        mContext.hideProgressDialog();
                    }
                });

                // Firebase and Branch events are named by the requested state.
                bundle = new Bundle();
                bundle.putInt(FirebaseAnalytics.Param.VALUE, ((Boolean) newValue) ? 1 : 0);
                mFirebaseAnalytics.logEvent((Boolean) newValue ? "Pooling_Follow_Discussion_Enabled" : "Pooling_Follow_Discussion_Disabled", bundle);

                new BranchEvent((Boolean) newValue ? "Pooling_Follow_Discussion_Enabled" : "Pooling_Follow_Discussion_Disabled").logEvent(mContext);

                break;

            case "pref_key_opt_into_location_polling":

                // The progress dialog is shown before the consent and permission paths run; each
                // path closes it, for example turnPollingLocation before a permission request.
                mContext.setProgressMessage((Boolean) newValue
                        ? mContext.getString(R.string.enabling_location_polling)
                        : mContext.getString(R.string.disabling_location_polling)
                );
                mContext.showProgressDialog();

                // While consent is still pending, enabling shows a consent dialog whose first
                // listener turns location polling off and whose second applies the requested
                // value. Disabling resets the flags and unchecks the row before turning it off.
                if(CAPreferences.getBoolean(CAPreference.SHOW_LOCATION_POLLING_CONSENT)) {
                    if((boolean) newValue) {
                        DialogHelper.showLocationPollingConsent(
                                mContext,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        turnPollingLocation(false);
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        turnPollingLocation((boolean) newValue);
                                    }
                                }
                        );
                    } else {
                        CAPreferences.setBoolean(CAPreference.SHOW_LOCATION_POLLING_CONSENT, true);
                        CAPreferences.setBoolean(CAPreference.OPT_INTO_LOCATION_POLLING, false);
                        if(mMeiOptLocationPolling != null) {
                            mMeiOptLocationPolling.setChecked(false);
                        }

                        turnPollingLocation(false);
                    }
                } else {
                    // With consent already given, the requested value goes straight to
                    // turnPollingLocation.
                    turnPollingLocation((boolean) newValue);
                }

                mTracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Opt Into Pooling Location")
                                .setAction("Turned On/Off")
                                .setLabel("Opt Out Switch")
                                .setValue(((Boolean) newValue) ? 1 : 0)
                                .build()
                );

                bundle = new Bundle();
                bundle.putInt(FirebaseAnalytics.Param.VALUE, ((Boolean) newValue) ? 1 : 0);
                mFirebaseAnalytics.logEvent((Boolean) newValue ? "Pooling_Location_Enabled" : "Pooling_Location_Disabled", bundle);

                new BranchEvent((Boolean) newValue ? "Pooling_Location_Enabled" : "Pooling_Location_Disabled").logEvent(mContext);

                break;
            case "pref_key_long_as_mms_after":
                try {
                    // The text is parsed and written back, so "07" shows as "7"; non-numeric text
                    // shows a toast and the summary reads "3".
                    pref.setSummary(newValue != null ? String.valueOf(Integer.parseInt(newValue.toString())) : null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Console.t(getString(R.string.please_enter_an_integer_valid_value));
                    pref.setSummary("3");
                }
                break;
            case "pref_key_colour_sent":
                ThemeManager.setSentBubbleColored((Boolean) newValue);
                break;
            case "pref_key_colour_received":
                ThemeManager.setReceivedBubbleColored((Boolean) newValue);
                break;
            case "pref_key_is_enabled_smarts_links":
                // Turning smart links on fills the stored set with the resource list, replacing
                // whatever it held; turning them off stores an empty set.
                if((Boolean) newValue) {
                    Set<String> smartLinksList = CAPreferences.getStringSet(CAPreference.SMART_LINKS_LIST);
                    smartLinksList.clear();
                    smartLinksList.addAll(Arrays.asList(mContext.getResources().getStringArray(R.array.smart_link_list)));
                    CAPreferences.setStringSet(CAPreference.SMART_LINKS_LIST, smartLinksList);
                } else {
                    Set<String> smartLinksList = CAPreferences.getStringSet(CAPreference.SMART_LINKS_LIST);
                    smartLinksList.clear();
                    CAPreferences.setStringSet(CAPreference.SMART_LINKS_LIST, smartLinksList);
                }
                break;
        }

        // Set the result to true to update the summary value
        return true;
    }

    /**
     * Shows the new data-message state on the checkbox, then sends the active user with that flag
     * to the server through CFirebaseMessagingService. On success a snackbar confirms; on failure
     * the checkbox goes back to the opposite state and an error snackbar shows.
     */
    private void enableDM(boolean isEnabled) {
        if(mMeiDataMessage != null) mMeiDataMessage.setChecked(isEnabled);

        mContext.setProgressMessage(isEnabled ? mContext.getString(R.string.enabling_data_message) : mContext.getString(R.string.disabling_data_message));
        mContext.showProgressDialog();

        CUser myActiveUser = new ContactsDatabase(mContext).getMyActiveUserInfo();
        // Unlike logout, the user stays active with status 1; only the data-message flag changes.
        myActiveUser.setActiveUser(1);
        myActiveUser.setDMEnabled(isEnabled);
        myActiveUser.setStatus(1);

        CFirebaseMessagingService.updateUserStateDM(myActiveUser, new UpdateUserStateResponseListener() {
            @Override
            public void onSuccess() {
                mContext.hideProgressDialog();

                // Objects.requireNonNull makes a missing list view fail here with a clear
                // NullPointerException rather than inside Snackbar.
                Snackbar.make(Objects.requireNonNull(mListView), isEnabled ? R.string.mei_messages_enabled_success : R.string.mei_messages_disabled_success, (int) TimeUnit.SECONDS.toMillis(5)).show();
            }

            @Override
            public void onFailure() {
                mContext.hideProgressDialog();
                if(mMeiDataMessage != null) mMeiDataMessage.setChecked(!isEnabled);

                Snackbar.make(Objects.requireNonNull(mListView), R.string.something_went_wrong, (int) TimeUnit.SECONDS.toMillis(5)).show();
            }
        });
    }

    /**
     * Only resets PRIVACY_POLICY_ACCEPTED to false; it shows no UI itself.
     */
    private void showConsent() {
        CAPreferences.setBoolean(CAPreference.PRIVACY_POLICY_ACCEPTED, false);
    }

    /**
     * Asks the user to accept polling. The Cancel button and a cancel of the dialog both record
     * the consent as still needed, turn the polling flag and checkbox off and call turnOffPolling.
     * Approving clears SHOW_POLLING_CONSENT and calls turnOnPolling.
     */
    private void showPollingConsent() {
        final CADialog pollingDialog = new CADialog();
        pollingDialog.setCancelable(true);

        pollingDialog
        .setContext(mContext)
        .setTitle(R.string.title_mei_polling)
        .setMessage(getText(R.string.consent_polling_details))
        .setNegativeButton(R.string.cancel, v -> {

            mTracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Opt Out Pooling")
                            .setAction("Consent Canceled")
                            .setLabel("Consent Dialog")
                            .build()
            );

            CAPreferences.setBoolean(CAPreference.SHOW_POLLING_CONSENT, true);
            CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false);
            if(mMeiOptPooling != null) {
                mMeiOptPooling.setChecked(false);
            }

            turnOffPolling();
        })
        .setOnDialogCancelListener(new CADialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mTracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Opt Out Pooling")
                                .setAction("Consent Canceled")
                                .setLabel("Consent Dialog")
                                .build()
                );

                CAPreferences.setBoolean(CAPreference.SHOW_POLLING_CONSENT, true);
                CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false);
                if(mMeiOptPooling != null) {
                    mMeiOptPooling.setChecked(false);
                }

                turnOffPolling();
            }

            @Override
            public void onDismissed() {
                mTracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Opt Out Pooling")
                                .setAction("Consent Dismissed")
                                .setLabel("Consent Dialog")
                                .build()
                );

                // A dismiss undoes polling only while consent is still pending and the box is
                // checked; after an approval SHOW_POLLING_CONSENT is already false, so nothing is
                // reverted.
                if(CAPreferences.getBoolean(CAPreference.SHOW_POLLING_CONSENT) && mMeiOptPooling != null && mMeiOptPooling.isChecked()) {
                    CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false);
                    if(mMeiOptPooling != null) {
                        mMeiOptPooling.setChecked(false);
                    }

                    turnOffPolling();
                }
            }
        })
        .setPositiveButton(R.string.got_it, v -> {

            mTracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Opt Out Pooling")
                            .setAction("Consent Approved")
                            .setLabel("Consent Dialog")
                            .build()
            );

            // Consent is recorded so later enables skip this dialog and call turnOnPolling
            // directly.
            CAPreferences.setBoolean(CAPreference.SHOW_POLLING_CONSENT, false);

            turnOnPolling();
        })
        .show();
    }

    /**
     * Tells the server to opt out of polling and reports the result in a snackbar; the checkbox is
     * not changed here.
     */
    public void turnOffPolling() {
        WebService.optIntoPolling(mContext, false, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String success) {
                Snackbar.make(mListView, R.string.polling_canceled_successfully, (int) TimeUnit.SECONDS.toMillis(5)).show();
            }

            @Override
            public void onFailure(String failure) {
                Snackbar.make(mListView, failure, (int) TimeUnit.SECONDS.toMillis(5)).show();
            }
        });
    }

    /**
     * Tells the server to opt into polling; on success the activity refreshes its token balance. A
     * snackbar reports the result, or a toast when Snackbar.make throws IllegalArgumentException
     * for lack of a suitable parent.
     */
    public void turnOnPolling() {
        WebService.optIntoPolling(mContext, true, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String success) {

                mContext.updateTokenBalance();

                try {
                    Snackbar.make(mListView, R.string.accredited_for_polling, (int) TimeUnit.SECONDS.toMillis(5)).show();
                } catch (IllegalArgumentException e) {
                    Console.t(getString(R.string.accredited_for_polling));
                }

            }

            @Override
            public void onFailure(String error) {

                try {
                    Snackbar.make(mListView, error, (int) TimeUnit.SECONDS.toMillis(5)).show();
                } catch (IllegalArgumentException e) {
                    Console.t(error);
                }

            }
        });
    }

    /**
     * Results for request code 1147 are not acted on here; they are stored in the static flags and
     * handled by the next onResume. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1147) {
            requestingLocationPermission = true;

            // Granted only when there are results and the first two entries are both granted;
            // anything else counts as denied.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted = true;
            } else {
                locationPermissionGranted = false;
            }

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Static so the permission result set in onRequestPermissionsResult is still there when
     * onResume reads and resets it.
     */
    public static boolean locationPermissionGranted = false;
    public static boolean requestingLocationPermission = false;

    /**
     * Runs from onResume after a granted location request and resumes enabling location polling.
     */
    private void onPermissionsGranted() {
        turnPollingLocation(true);
    }

    /**
     * Offers a snackbar action to the app's system details page, unchecks the location row and
     * tells the server location polling is off.
     */
    private void onPermissionsDenied() {

        Snackbar.make(mListView, getString(R.string.opt_polling_location_permission), (int) TimeUnit.SECONDS.toMillis(5))
                .setAction(getString(R.string.lbl_enable), view -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);

                    Console.toastThemed(getString(R.string.msg_permission_setting), true, (int) TimeUnit.SECONDS.toMillis(5));
                }).setActionTextColor(ContextCompat.getColor(mContext, R.color.colorLightRed)).show();

        if(mMeiOptLocationPolling != null) {
            mMeiOptLocationPolling.setChecked(false);
        }

        turnPollingLocation(false);
    }

    /**
     * Enabling without location permission closes the progress dialog, requests the permissions
     * and sets requestingLocationPermission, so the next onResume finishes the flow. With
     * permission, enabling starts createLocationRequest; disabling clears the cached location and
     * notifies the server.
     */
    public void turnPollingLocation(boolean turn) {
        Permissions permissions = new Permissions(mContext);

        if(turn && !permissions.hasPermissionsForLocation(mContext)) {

            mContext.hideProgressDialog();
            permissions.requestLocationMultiPermission(mContext);
            requestingLocationPermission = true;

        } else {

            if(turn) {
                createLocationRequest();
            } else {
                clearLastLocation();
            }

        }
    }

    /**
     * Sends the location polling flag to the server under its own progress dialog. Success
     * refreshes the token balance and confirms; failure shows the error and sets the row back to
     * the opposite of turn.
     */
    private void makeCallLocation(boolean turn) {

        mContext.setProgressMessage(turn ? mContext.getString(R.string.enabling_location_polling) : mContext.getString(R.string.disabling_location_polling));
        mContext.showProgressDialog();

            WebService.optIntoPollingLocation(mContext, turn, new OptPollingResponseListener() {
                @Override
                public void onSuccess(String success) {

                    mContext.hideProgressDialog();
                    mContext.updateTokenBalance();

                    if(turn) {
                        try {
                            Snackbar.make(mListView, R.string.location_based_polling_enabled, (int) TimeUnit.SECONDS.toMillis(5)).show();
                        } catch (IllegalArgumentException | NullPointerException e) {
                            Console.toastThemed(getString(R.string.location_based_polling_enabled), true, (int) TimeUnit.SECONDS.toMillis(5));
                        }
                    } else {
                        try {
                            Snackbar.make(mListView, R.string.location_based_polling_disabled, (int) TimeUnit.SECONDS.toMillis(5)).show();
                        } catch (IllegalArgumentException | NullPointerException e) {
                            Console.toastThemed(getString(R.string.location_based_polling_disabled), true, (int) TimeUnit.SECONDS.toMillis(5));
                        }
                    }

                }

                @Override
                public void onFailure(String error) {

                    mContext.hideProgressDialog();

                    try {
                        Snackbar.make(mListView, error, (int) TimeUnit.SECONDS.toMillis(5)).show();
                    } catch (IllegalArgumentException e) {
                        Console.toastThemed(error, true, (int) TimeUnit.SECONDS.toMillis(5));
                    }

                    if(mMeiOptLocationPolling != null) {
                        mMeiOptLocationPolling.setChecked(!turn);
                    }
                }
            });

    }

    /**
     * Resets the cached location fields, coordinates to "0.000000" and address parts to empty
     * strings, then tells the server location polling is off.
     */
    private void clearLastLocation() {
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE, "0.000000");
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE, "0.000000");
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_ADDRESS, "");
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_CITY, "");
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_COUNTRY, "");
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_POSTAL_CODE, "");
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE, "");

        makeCallLocation(false);
    }

    /**
     * Wraps WebService.updateUserState; the listener is optional and null is allowed. WebService
     * takes polling before loggedIn, so for example updateUserStateAI(true, true, false, false, l)
     * sends assistant=true, polling=false, loggedIn=true, follow=false.
     */
    public void updateUserStateAI(boolean assistantEnabled, boolean loggedIn, boolean pollingEnabled, boolean followPollingEnabled, OptPollingResponseListener optPollingResponseListener) {
        WebService.updateUserState(mContext, assistantEnabled, pollingEnabled, loggedIn, followPollingEnabled, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String success) {
                if(optPollingResponseListener != null) {
                    optPollingResponseListener.onSuccess(success);
                }
            }

            @Override
            public void onFailure(String failure) {
                if(optPollingResponseListener != null) {
                    optPollingResponseListener.onSuccess(failure);
                }
            }
        });
    }

    /**
     * Opens the login screen with a fade and finishes the settings activity, so a fresh settings
     * screen later reads the new login state.
     */
    private void launchLoginActivity() {
        Intent i = new Intent(mContext, LoginActivity.class);
        startActivity(i);
        mContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        mContext.finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A successful deletion unchecks every account-related toggle shown on this page and
        // disables the delete row.
        if(requestCode == Constants.DELETE_ACCOUNT_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                if(mMeiLoginStatus != null) {
                    mMeiLoginStatus.setChecked(false);
                }

                if(mMeiDataMessage != null) {
                    mMeiDataMessage.setChecked(false);
                }

                if(mMeiAssistant != null) {
                    mMeiAssistant.setChecked(false);
                }

                if(mMeiOptPooling != null) {
                    mMeiOptPooling.setChecked(false);
                }

                if(mDeleteMeiAccount != null) {
                    mDeleteMeiAccount.setEnabled(false);
                }
            }
        } else if (requestCode == ThemeManager.REQUEST_BACKGROUND_IMAGE && resultCode == Activity.RESULT_OK) {
            ThemeManager.onBackgroundResult(data);
        } else if(requestCode == 2354) {
            if(Utils.isDefaultSmsApp(mContext)) {
                showConsent();
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            requestingCheckSettings = true;
            resultCheckSettingsGranted = (resultCode == Activity.RESULT_OK) ? true : false;
        }

        // The base class is called only while a PreferenceManager exists.
        if (getPreferenceManager() != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a snackbar that the assistant needs default SMS status, with an action that starts the
     * switch.
     */
    public void askDefaultSMS() {

        Snackbar.make(mListView, R.string.need_default_to_enable_ai, (int) TimeUnit.SECONDS.toMillis(5))
                .setAction(mContext.getString(R.string.set_default), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setDefaultSmsApp();
                    }
                }).show();

    }

    /**
     * On Android Q and later the SMS role is requested through RoleManager, returning early if it
     * is missing or the role is unavailable; on earlier versions the system change-default dialog
     * is opened with this package name. Both use request code 2354.
     */
    private void setDefaultSmsApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = mContext.getSystemService(RoleManager.class);

            if (roleManager == null) {
                return;
            }

            if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return;
            }

            // Already holding the role needs no request, so this only logs.
            if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                Log.d("SettingsFragment", "role");
            } else {
                Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                mContext.startActivityForResult(roleRequestIntent, 2354);
            }
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
            startActivityForResult(intent, 2354);
        }
    }

    @Override
    public void onPause() {
        // Stops any pending location updates whenever the fragment leaves the foreground.
        stopLocationUpdates();

        super.onPause();
    }

    /**
     * Static flags shared with the settings-resolution path: requestingCheckSettings marks a
     * pending result and resultCheckSettingsGranted holds whether it was accepted.
     */
    public static boolean requestingCheckSettings = false;
    public static boolean resultCheckSettingsGranted = false;

    @Override
    public void onResume() {

        // Handled before the permission flags; both flags are reset afterwards so each result is
        // acted on once.
        if (requestingCheckSettings) {
            if(resultCheckSettingsGranted) {
                createLocationRequest();
            } else {
                if(mMeiOptLocationPolling != null) {
                    mMeiOptLocationPolling.setChecked(false);
                }

                try {
                    Snackbar.make(mListView, "Location settings are not satisfied so we can not enable location based polling", (int) TimeUnit.SECONDS.toMillis(5)).show();
                } catch (IllegalArgumentException e) {
                    Console.toastThemed("Location settings are not satisfied so we can not enable location based polling", true, (int) TimeUnit.SECONDS.toMillis(5));
                }
            }

            requestingCheckSettings = false;
            resultCheckSettingsGranted = false;
        }

        // Set by turnPollingLocation or onRequestPermissionsResult; a pending request with no
        // grant takes the denied path.
        if (requestingLocationPermission) {
            if(locationPermissionGranted) {
                onPermissionsGranted();
            } else {
                onPermissionsDenied();
            }

            requestingLocationPermission = false;
            locationPermissionGranted = false;
        }

        super.onResume();
    }

    /**
     * Created in createLocationRequest; stopLocationUpdates checks for null because onPause can
     * run before any location request.
     */
    private FusedLocationProviderClient fusedLocationClient;

    private LocationRequest mLocationRequest;

    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult.
     */
    private int REQUEST_CHECK_SETTINGS = 2525;

    /**
     * Asks Play services whether location settings fit a high-accuracy request with a 10 s
     * interval and 5 s fastest interval. If they do and location permission is held, the last
     * known location is cached and sent via makeCallLocation, or fresh updates are started when it
     * is null. A resolvable failure opens the system dialog, and any other failure unchecks the
     * row and reports the reason.
     */
    protected void createLocationRequest() {

        mContext.setProgressMessage(mContext.getString(R.string.enabling_location_polling));
        mContext.showProgressDialog();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

        // Takes the first delivered location, caches it, sends the opt-in and stops updates, so
        // the callback works as a one-shot fix.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    LocationUtils.cacheLocation(mContext, location);

                    makeCallLocation(true);

                    stopLocationUpdates();
                }
            }
        };

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(mContext, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        ||
                        ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                    // The last known location is used when available, so most enables need no
                    // fresh fix.
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(mContext, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Got last known location. In some rare situations this can be null.
                                    if (location != null) {
                                        LocationUtils.cacheLocation(mContext, location);

                                        makeCallLocation(true);
                                    } else {
                                        startLocationUpdates();
                                    }
                                }
                            });

                }
            }
        });

        task.addOnFailureListener(mContext, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The resolution dialog's result returns through onActivityResult under
                // REQUEST_CHECK_SETTINGS, and the flag set here lets onResume act on it.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mContext,
                                REQUEST_CHECK_SETTINGS);

                        requestingCheckSettings = true;
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                } else {
                    // A failure that cannot be resolved by the user turns the row off and shows
                    // the reason.
                    if(mMeiOptLocationPolling != null) {
                        mMeiOptLocationPolling.setChecked(false);
                    }

                    try {
                        Snackbar.make(mListView, "Location services connection failed, reason: " + e.getLocalizedMessage(), (int) TimeUnit.SECONDS.toMillis(5)).show();
                    } catch (IllegalArgumentException e1) {
                        Console.toastThemed("Location services connection failed, reason: " + e.getLocalizedMessage(), true, (int) TimeUnit.SECONDS.toMillis(5));
                    }
                }

                Log.e("SettingsFragment", "LocationServices Connection addOnFailureListener", e);

                // The progress dialog closes on every failure, including while the resolution
                // dialog is showing.
                mContext.hideProgressDialog();
            }
        });
    }

    private void startLocationUpdates() {
        // Without fine or coarse location permission no updates are requested.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                  == PackageManager.PERMISSION_GRANTED) {
        } else {
            return;
        }

        // A null Looper makes callbacks run on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates(mLocationRequest,
                locationCallback,
                null /* Looper */);
    }

    /**
     * Set in createLocationRequest and shared by startLocationUpdates and stopLocationUpdates so
     * the same callback is added and removed.
     */
    private LocationCallback locationCallback;

    private void stopLocationUpdates() {

        // Does nothing until createLocationRequest has created the client.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the base class.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * When the notifications, LED or vibration key changes on Android O or later, the channel is
     * rebuilt the same way as for the LED color and ringtone: the old id is deleted, a new id is
     * stored, a channel is created and its settings page opens. Any other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Listen to the notification preferences changed and create a new notification channel. Android O+
        if(key.equals(CAPreference.NOTIFICATIONS.getKey()) || key.equals(CAPreference.NOTIFICATIONS_LED.getKey()) || key.equals(CAPreference.NOTIFICATIONS_VIBRATION.getKey())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.deleteNotificationChannel(CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID));
                    CAPreferences.setString(
                            CAPreference.NOTIFICATIONS_CHANNEL_ID,
                            com.zenrilor.messaging.transaction.NotificationManager.buildNotificationChannelId(0, true)
                    );

                    try {
                        com.zenrilor.messaging.transaction.NotificationManager.createNotificationChannel(mContext, 0);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                    }

                    com.zenrilor.messaging.transaction.NotificationManager.openNotificationChannelSettings(
                            mContext,
                            CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID)
                    );
                } else {
                    Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                }
            }

        }
    }

}
