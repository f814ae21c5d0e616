/*
 * Lets the user adjust a Big Five style personality profile, either their own or a contact's, as a
 * five-page wizard of sliders, and then upload the edited JSON. The activity parses the profile
 * passed in the launching intent. The inner pager adapter builds one page per trait from a single
 * layout, reads each slider's start value from that JSON, and writes the value back when a drag
 * ends. Moving on from a page needs both a touch on a slider and a scroll near the bottom, tracked
 * in two shared flags. Submitting writes the JSON to a cache file and asks the web service to
 * upload it; the success callback then refetches the profile and returns it to the caller as the
 * activity result.
 */
package com.zenrilor.personality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.Button;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.messaging.ui.views.CATextView;
import java.util.concurrent.TimeUnit;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import androidx.annotation.NonNull;

/**
 * State is shared between the activity and its inner adapter. onCreate parses the profile and
 * builds the pager, and sliders write into personality as drags end. A page's right button is
 * enabled once both gate flags are set, submit starts the upload, and the public onSubmit
 * callbacks finish it. Back navigation is held by uploadingData, isBackPressed and isPaused. The
 * result intent starts as a cancel and is switched to OK only inside the refresh callbacks after a
 * submit.
 */
public class PersonalityDetailsEditActivity extends CACompatActivity {
    static String TAG = "PersonalityEdit";
    /**
     * Working copy of the profile, parsed once in onCreate. Every slider reads its start value
     * from it and writes back into it in place, and submit serialises it as it stands. Scores are
     * kept as fractions and shown on sliders as 0 to 100, so 0.42 in the JSON is 42 on screen.
     */
    JSONObject personality;
    /**
     * True from submit until a refresh callback or onSubmitSFailure clears it. While it is set, a
     * back press shows the cancel prompt instead of leaving.
     */
    boolean uploadingData;
    /**
     * Shared click handlers for the right and left page buttons. They are built in onCreate before
     * the adapter is set, so every page built later attaches these same instances rather than
     * null.
     */
    View.OnClickListener next;
    View.OnClickListener previous;
    /**
     * Web service singleton, initialised with this activity in onCreate. It is kept in a field so
     * the cancel action in the back-press prompt can stop a running upload.
     */
    WebService wb;
    /**
     * Upload progress bar with a range of 0 to 100, which matches the percentage onSubmitProgress
     * computes. submit makes it visible.
     */
    SciProgress progressBar;
    /**
     * Pager with swiping switched off in onCreate, so pages change only through moveLeft and
     * moveRight.
     */
    private NonSwipeableViewPager mPager;
    private MyPagerAdapter myPagerAdapter;
    /**
     * Set just before the activity hands the back press to the system. Once it is set, any later
     * back press lands in the cancel prompt branch instead of repeating the exit.
     */
    private boolean isBackPressed = false;
    /**
     * Tracks whether the activity is between onPause and onResume. It stops a dismissed snackbar
     * from closing the screen in the background, and it routes back presses to the prompt.
     */
    private boolean isPaused = false;
    private boolean isFriendsData = false;
    /**
     * Set by the shared scroll listener when the current page is scrolled near its bottom. It is
     * cleared by the next handler after each forward move.
     */
    private boolean scrolledToBottom;
    /**
     * Set as soon as any slider on a page is touched, even without moving it. Like
     * scrolledToBottom, it is cleared after a forward move, and showNextButton needs both flags.
     */
    private boolean changedScore;
    /**
     * Contact details from the intent, read only when isFriendsData is set. The number picks the
     * upload target and the profile refetch, and the name feeds the title and the refetch.
     */
    private String friendsNumber;
    private String friendsName;
    /**
     * Page index the screen opened on, taken from the traitId extra with 0 as the default. It is
     * put back into every result intent so the caller can return to the same trait.
     */
    private int initialEditTrait;
    /**
     * Private preferences file named mei. The refresh callbacks set a friendsEdited or myEdited
     * flag in it after a submit.
     */
    private SharedPreferences sharedPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Root view bound by ButterKnife in onCreate; its background is set from the theme right after
     * binding.
     */
    @BindView(R.id.activity_personality_details_root) View mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality_details_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Binding has to follow setContentView, because it looks views up in the inflated layout,
        // and it has to come before the next line, which reads mRoot.
        ButterKnife.bind(this);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        // Shows the toolbar up arrow, whose clicks onOptionsItemSelected turns into the guarded
        // back press.
        showBackButton(true);
        setTitle(getString(R.string.title_activity_personality_details_edit));
        // The default result is a cancel with an empty intent, so leaving without a finished
        // submit reports nothing changed. Only the refresh callbacks replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED, new Intent());
        sharedPreferences = getSharedPreferences("mei", MODE_PRIVATE);
        wb = WebService.getInstance();
        wb.init(this);

        // Only one payload extra is read: friendsData when isFriendsData is set, and myData
        // otherwise. The other local stays null on purpose, so the check below tests only the
        // payload that is in use.
        isFriendsData = getIntent().getBooleanExtra("isFriendsData", false);
        String friendsData = isFriendsData ? getIntent().getStringExtra("friendsData") : null;
        String myData = isFriendsData ? null : getIntent().getStringExtra("myData");
        // A missing payload ends the screen at once. The return stops the rest of setup from
        // running on a finishing activity.
        if ((isFriendsData && friendsData == null) || (!isFriendsData && myData == null)) {
            finish();
            return;
        }
        // A JSONException from a malformed payload is only printed. personality then keeps its
        // default of null while the rest of the screen is still built.
        try {
            if (isFriendsData) {
                friendsNumber = getIntent().getStringExtra("friendsNumber");
                friendsName = getIntent().getStringExtra("friendsName");
                Log.d(TAG, "onCreate: FRIENDS DATA HERE ------------------------------ v");
                Log.d(TAG, "onCreate: Data:" + friendsData);
                personality = new JSONObject(friendsData);
                // The title uses the first space-separated word of the name, so a name of First
                // Last gives Edit First's Profile. It is set on both the activity and the support
                // action bar.
                setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");
                getSupportActionBar().setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");
            } else {
                personality = new JSONObject(myData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mPager = findViewById(R.id.pager);
        // Forward handler. After moving, both gate flags are cleared, so the newly shown page
        // needs its own scroll and slider touch before its right button is enabled.
        next = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveRight();
                scrolledToBottom = false;
                changedScore = false;
            }
        };

        // Back handler. Unlike the forward one, it leaves the gate flags as they are.
        previous = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveLeft();
            }
        };

        progressBar = findViewById(R.id.progressBarPersonality);
        progressBar.setMax(100);
        // The adapter is created after next and previous exist, because its pages attach those
        // listeners when they are built.
        myPagerAdapter = new MyPagerAdapter(this);
        mPager.setAdapter(myPagerAdapter);
        // Swiping is disabled, so the page buttons and their gating are the only way to move
        // between traits.
        mPager.setPagingEnabled(false);
        // The assignment inside the call both stores traitId in initialEditTrait and opens the
        // pager on it. For example, traitId 3 opens the agreeableness page built by case 3.
        mPager.setCurrentItem(initialEditTrait = getIntent().getIntExtra("traitId", 0), true);
        // The page-change listener is added only further down, so it would miss this first
        // selection. The adapter's position is set by hand to keep showNextButton aimed at the
        // page actually shown.
        myPagerAdapter.pageChanged(initialEditTrait);
        // With five pages and a limit of 5 on each side, every page stays within the kept range
        // once built. This keeps the adapter's widget fields pointing at live views, which
        // onSubmitSFailure relies on for the conscientiousness buttons.
        mPager.setOffscreenPageLimit(5);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // setupButtons has an empty body, so the real per-page update on selection is the
                // pageChanged call below.
                setupButtons(position);

                Log.d("sms", "Page Changed = " + position);
                // Keeps the adapter's currentPosition equal to the page on screen, which decides
                // which right button showNextButton enables.
                myPagerAdapter.pageChanged(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Analytics instance used by submit to log the submit event.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Writes sBody to a file named sFileName inside a Mei folder in the app cache directory,
     * replacing any earlier content. It returns true on success, or false after printing an
     * IOException. submit passes personality.json, so each submit overwrites the previous copy.
     */
    public boolean generatePersonalityFile(Context context, String sFileName, String sBody) {
        try {
            File root = new File(context.getCacheDir(), "Mei");
            // Creates the Mei folder on the first write. The boolean from mkdirs is not checked; a
            // folder that could not be made shows up as an IOException when the writer opens.
            if (!root.exists()) {
                root.mkdirs();
            }
            File personalityFile = new File(root, sFileName);
            // A FileWriter opened this way truncates an existing file, so no content from an
            // earlier submit survives.
            Writer writer = new FileWriter(personalityFile);
            writer.append(sBody);
            // Flushing and closing commit the text before the method reports success, so the
            // upload that follows does not run on a half-written file.
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saves the serialised profile to the cache file and starts the upload only if that write
     * worked. A null string is turned into a JSONException so it shares the catch block, which
     * hides the progress dialog and shows a long toast.
     */
    private void extractJsonInfo(String personality) {
        try {
            if (personality == null)
                throw new JSONException("Response Was Null");
            Log.e("", "extractJsonInfo: " + personality);
            // The upload is started only when the write reported true; after a false result,
            // uploadPersonalityFile is not called.
            if (generatePersonalityFile(this, "personality.json", personality)) {
                uploadPersonalityFile();
            }
        } catch (JSONException e) {
            hideProgressDialog();
            Toast.makeText(PersonalityDetailsEditActivity.this, "There was an issue retrieving your message data", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Fetches the singleton again and initialises it with this activity before each upload
     * request.
     */
    private void uploadPersonalityFile() {
        WebService webService = WebService.getInstance();
        webService.init(PersonalityDetailsEditActivity.this);
        // A contact's number is passed when editing a contact's profile, and null when editing the
        // user's own.
        if (isFriendsData) {
            webService.UploadPersonalityFile(friendsNumber);
        } else {
            webService.UploadPersonalityFile(null);
        }
    }

    /**
     * Steps one page back with a smooth scroll. On the first page, index 0, it does nothing.
     */
    public void moveLeft() {
        Log.d(TAG, "moveLeft: cliked");
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Steps one page forward while the current index is below 5; for example, from index 2 it
     * moves to 3.
     */
    public void moveRight() {
        if (mPager.getCurrentItem() < 5) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Starts the upload: it shows the progress bar and dialog, sets uploadingData so back presses
     * are held, serialises the working JSON, and logs an analytics event. In the shown code it
     * runs from the conscientiousness page's submit button.
     */
    public void submit() {

        progressBar.setVisibility(View.VISIBLE);
        // The flag is raised before any upload work starts, so a back press from this moment on
        // shows the cancel prompt.
        uploadingData = true;
        setProgressMessage(getString(R.string.uploading_));
        showProgressDialog();
        // The JSON is serialised at this moment, so it holds every slider value whose drag ended
        // before submit was pressed. Keys whose sliders were never released keep the values they
        // had in the payload.
        extractJsonInfo(personality.toString());
        Bundle bundle = new Bundle();
        // The event carries a value of 1 and a Personality_Type of Contact for a contact's profile
        // or User_Level for the user's own.
        bundle.putInt("value", 1);
        bundle.putString("Personality_Type", isFriendsData ? "Contact" : "User_Level");
        mFirebaseAnalytics.logEvent("Personality_Edition_Submit", bundle);
    }

    /**
     * Maps bytes sent to the 0 to 100 bar. The product is computed as a long before the cast, so
     * 512 of 2048 gives 51200 / 2048 = 25 without overflowing an int. A total of 0 throws
     * ArithmeticException from the long division.
     */
    public void onSubmitProgress(long current, long total) {
        progressBar.setProgress((int) (current * 100 / total));
    }

    /**
     * Runs after the upload succeeds. It records the transaction label, sets the dialog text, then
     * refetches the edited profile so the caller gets the stored version. Both the success and the
     * failure branches of the refetch set RESULT_OK, because the upload itself has gone through.
     * Both also end with a snackbar that closes the screen when it is dismissed.
     */
    public void onSubmitSuccessful(final String p) {
        updateTransactionBalance("Personality Edition");
        setProgressMessage(getString(R.string.wait_refresh_personality));
        if (isFriendsData) {
            // getFriendProfile replies through the two-argument onSuccess, which also carries the
            // contact's user id. The one-argument form below is left empty.
            WebService.getFriendProfile(this, friendsName, friendsNumber, false, new PersonalityResponseListener() {
                @Override
                public void onSuccess(final String responseString) {
                }

                @Override
                public void onSuccess(final String responseString, int userId) {
                    hideProgressDialog();
                    // The result carries the fresh profile twice, as myData and as friendsData,
                    // plus the contact's number, name and user id. The caller can then reopen the
                    // detail view on the edited contact.
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("myData", responseString);
                    intent.putExtra("uploadAgain", true);
                    intent.putExtra("isLocal", false);
                    if (isFriendsData) {
                        intent.putExtra("isFriendsData", true);
                        intent.putExtra("friendsData", responseString);
                        intent.putExtra("friendsNumber", friendsNumber);
                        intent.putExtra("friendsName", friendsName);
                        intent.putExtra("friendsUserId", userId);
                    }
                    intent.putExtra("traitId", initialEditTrait);
                    // Replaces the cancel result set in onCreate.
                    setResult(Activity.RESULT_OK, intent);
                    // uploadingData has to be cleared before the snackbar is shown. Its dismissal
                    // calls onBackPressed, which would otherwise show the cancel prompt instead of
                    // leaving.
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + p);
                    // Marks in preferences that a contact's profile was edited.
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar("Submitted!", true);
                }

                // When the refetch fails, the result still reports OK but carries only traitId
                // with no profile data. A caller reading myData from it gets nothing back.
                @Override
                public void onFailure(String responseString) {
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(Activity.RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + p);
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar(getString(R.string.submitted_), true);
                }
            });
        } else {
            // getMyProfile replies through the one-argument onSuccess. The two-argument form below
            // is left empty.
            WebService.getMyProfile(this, false, new PersonalityResponseListener() {
                @Override
                public void onSuccess(final String responseString) {
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    // uploadAgain is true and isLocal is false in the success result; no contact
                    // extras are added for the user's own profile.
                    intent.putExtra("myData", responseString);
                    intent.putExtra("uploadAgain", true);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(Activity.RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + p);
                    // Marks in preferences that the user's own profile was edited.
                    sharedPreferences.edit().putBoolean("myEdited", true).apply();
                    showSnackbar("Submitted!", true);
                }

                @Override
                public void onSuccess(String response, int userId) {

                }

                @Override
                public void onFailure(String responseString) {
                    // Refetch failure for the user's own profile. It hides the dialog, returns OK
                    // with only traitId, clears uploadingData so the closing back press goes
                    // through, and sets the friendsEdited key in preferences.
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(Activity.RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + p);
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar(getString(R.string.submitted_), true);
                }

            });
        }
    }


    /**
     * Upload failure path. It hides the dialog and clears uploadingData so back works normally
     * again. It brings back the two conscientiousness buttons that the submit click hid, then
     * shows the error in a snackbar that keeps the screen open so the user can submit again.
     */
    public void onSubmitSFailure(String error) {
        hideProgressDialog();
        uploadingData = false;
        Log.d(TAG, "failure = " + error);
        // These fields were set when page 4 was built, and the offscreen limit keeps that page
        // alive, so they still refer to its buttons here.
        myPagerAdapter.co_left_button.setVisibility(View.VISIBLE);
        myPagerAdapter.co_right_button.setVisibility(View.VISIBLE);
        showSnackbar(error, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, a dismissed snackbar does not close the screen and a back press shows the
        // cancel prompt.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets back presses and closing snackbars leave the screen again.
        isPaused = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mei_logo, menu);
        // Returning true shows the menu inflated from mei_logo.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow, android.R.id.home, is sent through onBackPressed, so it gets the
        // same upload guard as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Any one of the three flags holds the user on this screen and shows a five-second prompt
        // with a cancel action instead of leaving.
        if(uploadingData || isBackPressed || isPaused) {
                // A custom duration in milliseconds is passed; TimeUnit turns 5 seconds into 5000.
                Snackbar.make(mPager, getString(com.zenrilor.R.string.cancel_upload), (int) TimeUnit.SECONDS.toMillis(5))
                    .setAction(getString(com.zenrilor.R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling asks the web service to stop the upload and clears
                            // uploadingData, then retries the back press.
                            wb.cancelPersonalityUpload();
                            uploadingData = false;
                            // The retry goes through this guard again. It reaches
                            // super.onBackPressed only if isBackPressed and isPaused are also
                            // false; otherwise the prompt is shown again.
                            onBackPressed();
                        }
                    }).setActionTextColor(Color.WHITE).show();
                return;
        }

        // The flag is set before handing the press to the system, so any press that arrives while
        // the screen is closing goes to the prompt branch.
        isBackPressed = true;
        super.onBackPressed();
    }

    /**
     * Reads a stored fraction and scales it to a 0 to 100 slider value, truncating toward zero.
     * For example, 0.734 gives 73, and 0.509 gives 50, which lands on the low side of the 50
     * threshold. A missing or non-numeric key prints the exception and gives 0.
     */
    private int getPersonalityValue(String value) {
        try {
            double v = this.personality.getDouble(value);
            return (int) (v * 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Inverse of the read: it divides by 100.0 to store a fraction and overwrites the key in
     * place, so 73 becomes 0.73. A facet read as 73 from 0.734 is stored back as 0.73 only if its
     * slider drag ends; untouched keys keep their original precision.
     */
    private void setPersonalityValue(String key, int value) {
        try {
            double v = value / 100.0;
            this.personality.put(key, v);
            Log.d(TAG, "setPersonalityValue: updated: " + key + " = " + value + " - " + v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a five-second message. When closeActivity is true, any dismissal, whether by timeout,
     * swipe or another snackbar, calls onBackPressed unless the screen is paused. Callers must
     * clear uploadingData first, or that back press only brings up the cancel prompt.
     */
    public void showSnackbar(String message, final boolean closeActivity) {
        Snackbar.make(mPager, message, (int) TimeUnit.SECONDS.toMillis(5))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // The paused check stops a snackbar that ends in the background from
                        // closing the screen behind the user.
                        if(closeActivity && !isPaused)
                            onBackPressed();
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {

                    }
                }).show();
    }

    /**
     * Rewrites second-person wording in a description into third person when the screen edits a
     * contact's profile; for the user's own profile the text comes back unchanged. The six
     * replacements run in this fixed order, each working on the result of the one before. Moving
     * one ahead of another can change the output when their search strings overlap.
     */
    String changeText(String v) {
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.get_you_angry), getString(com.zenrilor.R.string.get_them_angry));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.yourself), getString(com.zenrilor.R.string.themself));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.your), getString(com.zenrilor.R.string.their));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.you_), getString(com.zenrilor.R.string.they_));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string._you_), getString(com.zenrilor.R.string._they_));
        if (isFriendsData)
            v = v.replace(getString(com.zenrilor.R.string.__you_), getString(com.zenrilor.R.string.__they_));
        return v;
    }

    private void setupButtons(int position) {}

    /**
     * Builds the five trait pages on demand and keeps every widget on them in fields grouped by a
     * trait prefix. These fields are how showNextButton and the activity reach a page's buttons
     * after the page is built. The fields are assigned only in instantiateItem, so a page's group
     * stays null until the pager first builds that page.
     */
    public class MyPagerAdapter extends PagerAdapter {
        /**
         * Pager index of the page on screen, kept in step by pageChanged. showNextButton reads it
         * to pick which page's right button to enable.
         */
        int currentPosition = 0;

        //region Ne
        Button ne_right_button, ne_left_button;

        /**
         * Each trait group holds the page's scroll view, seven sliders for the overall trait and
         * its six facets, and for each facet a title, percent label, low and high labels, and a
         * details text. The ex, ag, co and op groups below follow the same shape.
         */
        NestedScrollView ne_PD_main_scroll;
        MySeekBar ne_main_sb, ne_1_sb, ne_2_sb, ne_3_sb, ne_4_sb, ne_5_sb, ne_6_sb;
        CATextView ne_main_title, ne_main_scale,
                ne_1_title, ne_1_scale, ne_1_left, ne_1_right, ne_1_details,
                ne_2_title, ne_2_scale, ne_2_left, ne_2_right, ne_2_details,
                ne_3_title, ne_3_scale, ne_3_left, ne_3_right, ne_3_details,
                ne_4_title, ne_4_scale, ne_4_left, ne_4_right, ne_4_details,
                ne_5_title, ne_5_scale, ne_5_left, ne_5_right, ne_5_details,
                ne_6_title, ne_6_scale, ne_6_left, ne_6_right, ne_6_details;
        //endregion
        //region Ex
        Button ex_right_button, ex_left_button;

        NestedScrollView ex_PD_main_scroll;
        MySeekBar ex_main_sb, ex_1_sb, ex_2_sb, ex_3_sb, ex_4_sb, ex_5_sb, ex_6_sb;
        CATextView ex_main_title, ex_main_scale,
                ex_1_title, ex_1_scale, ex_1_left, ex_1_right, ex_1_details,
                ex_2_title, ex_2_scale, ex_2_left, ex_2_right, ex_2_details,
                ex_3_title, ex_3_scale, ex_3_left, ex_3_right, ex_3_details,
                ex_4_title, ex_4_scale, ex_4_left, ex_4_right, ex_4_details,
                ex_5_title, ex_5_scale, ex_5_left, ex_5_right, ex_5_details,
                ex_6_title, ex_6_scale, ex_6_left, ex_6_right, ex_6_details;
        //endregion
        //region Ag
        Button ag_right_button, ag_left_button;

        NestedScrollView ag_PD_main_scroll;
        MySeekBar ag_main_sb, ag_1_sb, ag_2_sb, ag_3_sb, ag_4_sb, ag_5_sb, ag_6_sb;
        CATextView ag_main_title, ag_main_scale,
                ag_1_title, ag_1_scale, ag_1_left, ag_1_right, ag_1_details,
                ag_2_title, ag_2_scale, ag_2_left, ag_2_right, ag_2_details,
                ag_3_title, ag_3_scale, ag_3_left, ag_3_right, ag_3_details,
                ag_4_title, ag_4_scale, ag_4_left, ag_4_right, ag_4_details,
                ag_5_title, ag_5_scale, ag_5_left, ag_5_right, ag_5_details,
                ag_6_title, ag_6_scale, ag_6_left, ag_6_right, ag_6_details;
        //endregion
        //region Co
        Button co_right_button, co_left_button;

        /**
         * The co buttons belong to the last page. The right one is the submit button, and
         * onSubmitSFailure makes both visible again after a failed upload.
         */
        NestedScrollView co_PD_main_scroll;
        MySeekBar co_main_sb, co_1_sb, co_2_sb, co_3_sb, co_4_sb, co_5_sb, co_6_sb;
        CATextView co_main_title, co_main_scale,
                co_1_title, co_1_scale, co_1_left, co_1_right, co_1_details,
                co_2_title, co_2_scale, co_2_left, co_2_right, co_2_details,
                co_3_title, co_3_scale, co_3_left, co_3_right, co_3_details,
                co_4_title, co_4_scale, co_4_left, co_4_right, co_4_details,
                co_5_title, co_5_scale, co_5_left, co_5_right, co_5_details,
                co_6_title, co_6_scale, co_6_left, co_6_right, co_6_details;
        //endregion
        //region Op
        Button op_right_button, op_left_button;

        /**
         * The op group belongs to page 0, the first page built by the switch below.
         */
        NestedScrollView op_PD_main_scroll;
        MySeekBar op_main_sb, op_1_sb, op_2_sb, op_3_sb, op_4_sb, op_5_sb, op_6_sb;
        CATextView op_main_title, op_main_scale,
                op_1_title, op_1_scale, op_1_left, op_1_right, op_1_details,
                op_2_title, op_2_scale, op_2_left, op_2_right, op_2_details,
                op_3_title, op_3_scale, op_3_left, op_3_right, op_3_details,
                op_4_title, op_4_scale, op_4_left, op_4_right, op_4_details,
                op_5_title, op_5_scale, op_5_left, op_5_right, op_5_details,
                op_6_title, op_6_scale, op_6_left, op_6_right, op_6_details;
        //endregion

        private Context mContext;

        /**
         * The context is the activity passed in onCreate; instantiateItem takes its LayoutInflater
         * from it.
         */
        public MyPagerAdapter(Context context) {
            mContext = context;
        }

        /**
         * Called by the activity on every page selection and once in onCreate for the opening
         * page.
         */
        public void pageChanged(int position) {
            Log.e("ramiz", "pageChanged: " + position);
            this.currentPosition = position;
        }

        /**
         * A single listener instance is shared by every page's scroll view, and all of them feed
         * the same scrolledToBottom flag.
         */
        NestedScrollView.OnScrollChangeListener onScrollChangeListener = new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d(TAG, "onScrollChange: scrolling, 1= " + v.getChildAt(0).getBottom() + ", 2="
                        + v.getHeight() + " 3=" + v.getScrollY());
                // The content's bottom, less its top and bottom padding, is compared with the
                // visible bottom plus 150 pixels of slack. For example, a child bottom of 2000
                // with no padding, a view height of 1200 and scrollY of 700 gives 2000 <= 2050, so
                // it counts as the bottom.
                if ((v.getChildAt(0).getBottom() - v.getChildAt(0).getPaddingTop() - v.getChildAt(0).getPaddingBottom())
                        <= (v.getHeight() + v.getScrollY() + 150) /* 150 = threshold */)
                    //bottom
                {
                    Log.d(TAG, "onScrollChange: bottom");
                    // Once the bottom has been reached, the flag stays set until the next handler
                    // clears it, so scrolling back up does not undo it.
                    scrolledToBottom = true;
                    showNextButton();
                } else {
                    Log.d(TAG, "onScrollChange: not bottom");
                }
            }

        };

        /**
         * Enables the current page's right button once both the scroll and the touch flags are
         * set. It is called from both events, so whichever happens second does the enabling. The
         * method only enables, and page 4's right button is submit. The order of positions matches
         * the switch in instantiateItem: op, ne, ex, ag, co.
         */
        void showNextButton() {
            if (scrolledToBottom && changedScore) {
                if (currentPosition == 0) {
                    op_right_button.setEnabled(true);
                } else if (currentPosition == 1) {
                    ne_right_button.setEnabled(true);
                } else if (currentPosition == 2) {
                    ex_right_button.setEnabled(true);
                } else if (currentPosition == 3) {
                    ag_right_button.setEnabled(true);
                } else if (currentPosition == 4) {
                    co_right_button.setEnabled(true);
                }
            }
        }

        @Override
        public int getCount() {
            // Five pages, indices 0 to 4. moveRight's upper check of 5 is never reached by a valid
            // page index.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is keyed by its own root view, because instantiateItem returns the view it
            // added.
            return o == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the page layout's root to be a LinearLayout; any other root type
            // would throw ClassCastException here.
            container.removeView((LinearLayout) object);
        }

        // One page per trait: openness, neuroticism, extraversion, agreeableness, then conscientiousness with the submit button.
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Every page inflates the same layout and fills it with different trait text, keys and
            // listeners.
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            ViewGroup mLinearLayout;

            // The default arm, placed first, is reached only for positions outside 0 to 4, which
            // getCount rules out. Each case inflates without attaching, adds the view to the
            // container itself, and returns it as the page key.
            switch (position) {

                default:
                    // Fallback page: the layout is added with no text, sliders or listeners.
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);
                    container.addView(mLinearLayout);
                    return mLinearLayout;


                case 0:
                    // Page 0, openness. Its right button uses the shared next handler, and its
                    // sliders read and write the openness keys.
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    op_main_title = mLinearLayout.findViewById(R.id.PD_main_title);

                    op_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    op_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // Attaching the shared scroll listener lets this page set scrolledToBottom.
                    op_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    op_main_title.setText(getString(R.string.openness_title));
                    op_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    op_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    op_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    op_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // A maximum of 100 matches the 0 to 100 scale that getPersonalityValue and
                    // setPersonalityValue use.
                    op_main_sb.setMax(100);
                    // SRC_ATOP tints the thumb and the track with the theme colour while keeping
                    // their shapes.
                    op_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_right_button = mLinearLayout.findViewById(R.id.right_button);
                    op_left_button = mLinearLayout.findViewById(R.id.left_button);
                    // The shared handlers move the pager; the enabling of this button is left to
                    // showNextButton.
                    op_right_button.setOnClickListener(next);
                    op_left_button.setOnClickListener(previous);
                    // The overall-trait slider updates only its percent label, because the main
                    // row has no low and high labels or details text.
                    op_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            Log.d(TAG, "onStartTrackingTouch: ---------------------------XXXXXXXX ------------------ Touched.");
                            // Merely pressing the slider counts as a change, even if it is
                            // released at the same value.
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The value is written when the drag ends, not on every progress step,
                            // so the JSON gets one update per drag.
                            setPersonalityValue("big5_openness", seekBar.getProgress());
                        }
                    });
                    // The start position comes from big5_openness in the JSON, scaled to 0 to 100.
                    // The listener is attached before this call.
                    op_main_sb.setDefaultProgress(getPersonalityValue("big5_openness"));

                    // Facet in the PD_1 slot, edits facet_adventurousness. The details view starts
                    // with the low description.
                    op_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    op_1_title.setText(getString(R.string.openness_adventurousness_title));
                    op_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    op_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    op_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    op_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    op_1_details.setText(changeText(getString(R.string.openness_adventurousness_ld)));
                    op_1_left.setText(getString(R.string.openness_adventurousness_l));
                    op_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    op_1_right.setText(getString(R.string.openness_adventurousness_h));
                    op_1_sb.setMax(100);
                    op_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // Facet listener. The percent label always follows the slider, and the side
                    // labels and details switch at the midpoint.
                    op_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_1_scale.setText(progress + "%");
                            // Strictly above 50 counts as high: 51 lights the right label with a
                            // glow of radius 10 and the primary colour and shows the high
                            // description, while 50 falls to the low side.
                            if (progress > 50) {
                                op_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_1_details.setText(changeText(getString(R.string.openness_adventurousness_hd)));
                            } else {
                                op_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_1_details.setText(changeText(getString(R.string.openness_adventurousness_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores the adventurousness fraction, for example 64 as 0.64.
                            setPersonalityValue("facet_adventurousness", seekBar.getProgress());
                        }
                    });
                    op_1_sb.setDefaultProgress(getPersonalityValue("facet_adventurousness"));

                    // PD_2 slot, edits facet_artistic_interests. Labels and the first description
                    // are set before the listener is attached.
                    op_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    op_2_title.setText(getString(R.string.openness_artistic_interests_title));
                    op_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    op_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    op_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    op_2_left.setText(getString(R.string.openness_artistic_interests_l));
                    op_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    op_2_right.setText(getString(R.string.openness_artistic_interests_h));
                    op_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_ld)));
                    op_2_sb.setMax(100);
                    op_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_2_scale.setText(progress + "%");
                            // Same midpoint rule as the facet above: the high text and right
                            // emphasis appear only from 51 up, and changeText adapts the wording
                            // for a contact.
                            if (progress > 50) {
                                op_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_hd)));
                            } else {
                                op_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Saved on release; a stored 0.509 shows as 50 and is written back as
                            // 0.5 if the slider is released there.
                            setPersonalityValue("facet_artistic_interests", seekBar.getProgress());
                        }
                    });
                    op_2_sb.setDefaultProgress(getPersonalityValue("facet_artistic_interests"));


                    // PD_3 slot, edits facet_emotionality. The details view is found before its
                    // text is set a few lines below.
                    op_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    op_3_title.setText(getString(R.string.openness_emotionality_title));
                    op_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    op_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    op_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    op_3_left.setText(getString(R.string.openness_emotionality_l));
                    op_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    op_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    op_3_right.setText(getString(R.string.openness_emotionality_h));
                    op_3_sb.setMax(100);
                    op_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_3_details.setText(changeText(getString(R.string.openness_emotionality_ld)));
                    op_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_3_scale.setText(progress + "%");
                            // Dragging across 50 in either direction swaps the emphasised label
                            // and the description each time.
                            if (progress > 50) {
                                op_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_3_details.setText(changeText(getString(R.string.openness_emotionality_hd)));
                            } else {
                                op_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_3_details.setText(changeText(getString(R.string.openness_emotionality_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_emotionality when the drag ends.
                            setPersonalityValue("facet_emotionality", seekBar.getProgress());
                        }
                    });
                    op_3_sb.setDefaultProgress(getPersonalityValue("facet_emotionality"));

                    // PD_4 slot, edits facet_imagination.
                    op_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    op_4_title.setText(getString(R.string.openness_imagination_title));
                    op_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    op_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    op_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    op_4_left.setText(getString(R.string.openness_imagination_l));
                    op_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    op_4_right.setText(getString(R.string.openness_imagination_h));
                    op_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    op_4_details.setText(changeText(getString(R.string.openness_imagination_ld)));
                    op_4_sb.setMax(100);
                    op_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_4_scale.setText(progress + "%");
                            // The glow radius of 10 on the chosen label and 0 on the other makes
                            // only one side emphasised at a time.
                            if (progress > 50) {
                                op_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_4_details.setText(changeText(getString(R.string.openness_imagination_hd)));
                            } else {
                                op_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_4_details.setText(changeText(getString(R.string.openness_imagination_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_imagination when the drag ends, for example 100 as 1.0.
                            setPersonalityValue("facet_imagination", seekBar.getProgress());
                        }
                    });
                    op_4_sb.setDefaultProgress(getPersonalityValue("facet_imagination"));

                    // PD_5 slot, edits facet_intellect.
                    op_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    op_5_title.setText(getString(R.string.openness_intellect_title));
                    op_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    op_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    op_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    op_5_left.setText(getString(R.string.openness_intellect_l));
                    op_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    op_5_right.setText(getString(R.string.openness_intellect_h));
                    op_5_sb.setMax(100);
                    op_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    op_5_details.setText(changeText(getString(R.string.openness_intellect_ld)));
                    op_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_5_scale.setText(progress + "%");
                            // Above 50 shows the high description for intellect; 50 and below
                            // shows the low one.
                            if (progress > 50) {
                                op_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_5_details.setText(changeText(getString(R.string.openness_intellect_hd)));

                            } else {
                                op_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_5_details.setText(changeText(getString(R.string.openness_intellect_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_intellect when the drag ends.
                            setPersonalityValue("facet_intellect", seekBar.getProgress());
                        }
                    });
                    op_5_sb.setDefaultProgress(getPersonalityValue("facet_intellect"));

                    // PD_6 slot, the last facet on the openness page, edits facet_liberalism.
                    op_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    op_6_title.setText(getString(R.string.openness_liberalism_title));
                    op_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    op_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    op_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    op_6_left.setText(getString(R.string.openness_liberalism_l));
                    op_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    op_6_right.setText(getString(R.string.openness_liberalism_h));
                    op_6_sb.setMax(100);
                    op_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    op_6_details.setText(changeText(getString(R.string.openness_liberalism_ld)));
                    op_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            op_6_scale.setText(progress + "%");
                            // Same threshold rule: a value of 0 and a value of 50 both pick the
                            // low label and description.
                            if (progress > 50) {
                                op_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_6_details.setText(changeText(getString(R.string.openness_liberalism_hd)));

                            } else {
                                op_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_6_details.setText(changeText(getString(R.string.openness_liberalism_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_liberalism when the drag ends.
                            setPersonalityValue("facet_liberalism", seekBar.getProgress());
                        }
                    });
                    op_6_sb.setDefaultProgress(getPersonalityValue("facet_liberalism"));

                    // The page is added to the container by hand because it was inflated without
                    // attaching.
                    container.addView(mLinearLayout);
                    return mLinearLayout;

                case 3:
                    // Page 3, agreeableness. The main title and scale here also get an explicit
                    // text colour.
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    ag_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    ag_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    // Gives this page the shared bottom-of-scroll detection.
                    ag_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    ag_main_title.setText(getString(R.string.agreeableness_title));
                    ag_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    ag_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    ag_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_sb.setMax(100);
                    ag_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // The main slider shows only the percent and marks the page as touched when it
                    // is pressed.
                    ag_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores big5_agreeableness on release, as a fraction.
                            setPersonalityValue("big5_agreeableness", seekBar.getProgress());
                        }
                    });
                    ag_main_sb.setDefaultProgress(getPersonalityValue("big5_agreeableness"));
                    // The buttons are wired after the main slider; both use the shared handlers.
                    ag_right_button = mLinearLayout.findViewById(R.id.right_button);
                    ag_left_button = mLinearLayout.findViewById(R.id.left_button);
                    ag_right_button.setOnClickListener(next);
                    ag_left_button.setOnClickListener(previous);

                    // PD_1 slot, edits facet_altruism. Unlike the other facet titles, this one
                    // also gets a shadow glow.
                    ag_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    ag_1_title.setText(getString(R.string.agreeableness_altruism_title));
                    ag_1_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    ag_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    ag_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    ag_1_left.setText(getString(R.string.agreeableness_altruism_l));
                    ag_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    ag_1_right.setText(getString(R.string.agreeableness_altruism_h));
                    ag_1_sb.setMax(100);
                    ag_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_ld)));
                    // The altruism slider follows the same label and description switching at 50.
                    ag_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_1_scale.setText(progress + "%");
                            // 51 and above emphasise the high altruism label.
                            if (progress > 50) {
                                ag_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_hd)));

                            } else {
                                ag_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_altruism when the drag ends.
                            setPersonalityValue("facet_altruism", seekBar.getProgress());
                        }
                    });
                    ag_1_sb.setDefaultProgress(getPersonalityValue("facet_altruism"));


                    // PD_2 slot, edits facet_cooperation.
                    ag_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    ag_2_title.setText(getString(R.string.agreeableness_cooperation_title));
                    ag_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    ag_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    ag_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    ag_2_left.setText(getString(R.string.agreeableness_cooperation_l));
                    ag_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    ag_2_right.setText(getString(R.string.agreeableness_cooperation_h));
                    ag_2_sb.setMax(100);
                    ag_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_ld)));
                    ag_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_2_scale.setText(progress + "%");
                            // The midpoint test runs on every progress change, including changes
                            // the code makes itself.
                            if (progress > 50) {
                                ag_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_hd)));
                            } else {
                                ag_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_cooperation when the drag ends.
                            setPersonalityValue("facet_cooperation", seekBar.getProgress());
                        }
                    });
                    ag_2_sb.setDefaultProgress(getPersonalityValue("facet_cooperation"));

                    // PD_3 slot, edits facet_modesty.
                    ag_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    ag_3_title.setText(getString(R.string.agreeableness_modesty_title));
                    ag_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    ag_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    ag_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    ag_3_left.setText(getString(R.string.agreeableness_modesty_l));
                    ag_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    ag_3_right.setText(getString(R.string.agreeableness_modesty_h));
                    ag_3_sb.setMax(100);
                    ag_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_ld)));
                    ag_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_3_scale.setText(progress + "%");
                            // Above 50 shows the high modesty text; at or below, the low text.
                            if (progress > 50) {
                                ag_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_hd)));

                            } else {
                                ag_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_modesty when the drag ends.
                            setPersonalityValue("facet_modesty", seekBar.getProgress());
                        }
                    });
                    ag_3_sb.setDefaultProgress(getPersonalityValue("facet_modesty"));

                    // PD_4 slot, edits facet_morality.
                    ag_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    ag_4_title.setText(getString(R.string.agreeableness_morality_title));
                    ag_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    ag_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    ag_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    ag_4_left.setText(getString(R.string.agreeableness_morality_l));
                    ag_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    ag_4_right.setText(getString(R.string.agreeableness_morality_h));
                    ag_4_sb.setMax(100);
                    ag_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_ld)));
                    ag_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_4_scale.setText(progress + "%");
                            // Same 50 threshold, with the description passed through changeText
                            // for a contact's profile.
                            if (progress > 50) {
                                ag_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_hd)));
                            } else {
                                ag_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_morality when the drag ends.
                            setPersonalityValue("facet_morality", seekBar.getProgress());
                        }
                    });
                    ag_4_sb.setDefaultProgress(getPersonalityValue("facet_morality"));

                    // PD_5 slot, edits facet_sympathy.
                    ag_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    ag_5_title.setText(getString(R.string.agreeableness_sympathy_title));
                    ag_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    ag_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    ag_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    ag_5_left.setText(getString(R.string.agreeableness_sympathy_l));
                    ag_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    ag_5_right.setText(getString(R.string.agreeableness_sympathy_h));
                    ag_5_sb.setMax(100);
                    ag_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_ld)));
                    ag_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_5_scale.setText(progress + "%");
                            // Progress 75, for example, lights the right label and shows the high
                            // sympathy description.
                            if (progress > 50) {
                                ag_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_hd)));
                            } else {
                                ag_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_sympathy when the drag ends, for example 75 as 0.75.
                            setPersonalityValue("facet_sympathy", seekBar.getProgress());
                        }
                    });
                    ag_5_sb.setDefaultProgress(getPersonalityValue("facet_sympathy"));

                    // PD_6 slot, the last facet on the agreeableness page, edits facet_trust.
                    ag_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    ag_6_title.setText(getString(R.string.agreeableness_trust_title));
                    ag_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    ag_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    ag_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    ag_6_left.setText(getString(R.string.agreeableness_trust_l));
                    ag_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    ag_6_right.setText(getString(R.string.agreeableness_trust_h));
                    ag_6_sb.setMax(100);
                    ag_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_ld)));
                    ag_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ag_6_scale.setText(progress + "%");
                            // Progress 20, for example, keeps the left label lit and the low trust
                            // description.
                            if (progress > 50) {
                                ag_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_hd)));

                            } else {
                                ag_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_ld)));
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_trust when the drag ends.
                            setPersonalityValue("facet_trust", seekBar.getProgress());
                        }
                    });
                    ag_6_sb.setDefaultProgress(getPersonalityValue("facet_trust"));

                    // Adds the finished agreeableness page to the pager.
                    container.addView(mLinearLayout);
                    return mLinearLayout;


                case 4:

                    // Page 4, conscientiousness, the last page. Its right button submits instead
                    // of paging.
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);


                    co_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    co_main_title.setText(getString(R.string.conscientiousness_title));
                    co_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    co_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    co_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    co_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    co_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    co_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // Scroll detection for the last page, so reaching its bottom can help enable
                    // the submit button.
                    co_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    co_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    co_main_sb.setMax(100);
                    co_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // Main slider listener; pressing it sets the touch flag and may enable submit.
                    co_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores big5_conscientiousness on release.
                            setPersonalityValue("big5_conscientiousness", seekBar.getProgress());
                        }
                    });
                    // Start position from big5_conscientiousness, scaled to 0 to 100.
                    co_main_sb.setDefaultProgress(getPersonalityValue("big5_conscientiousness"));

                    co_right_button = mLinearLayout.findViewById(R.id.right_button);
                    co_left_button = mLinearLayout.findViewById(R.id.left_button);
                    // The right button is relabelled and given its own handler instead of next, so
                    // pressing it starts the upload rather than paging.
                    co_right_button.setText(getString(R.string.submit));
                    co_right_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons are hidden before submit runs, so neither can be tapped
                            // while the upload is running. onSubmitSFailure makes them visible
                            // again.
                            co_left_button.setVisibility(View.GONE);
                            co_right_button.setVisibility(View.GONE);
                            // submit runs after both buttons are hidden.
                            submit();

                        }
                    });
                    // The left button keeps the shared back handler.
                    co_left_button.setOnClickListener(previous);

                    // PD_1 slot, edits facet_achievement_striving.
                    co_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    co_1_title.setText(getString(R.string.conscientiousness_achievement_striving_title));
                    co_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    co_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    co_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    co_1_left.setText(getString(R.string.conscientiousness_achievement_striving_l));
                    co_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    co_1_right.setText(getString(R.string.conscientiousness_achievement_striving_h));
                    co_1_sb.setMax(100);
                    co_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_ld)));
                    co_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_1_scale.setText(progress + "%");
                            // Above 50 emphasises the high achievement-striving label.
                            if (progress > 50) {
                                co_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_hd)));

                            } else {
                                co_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_achievement_striving when the drag ends.
                            setPersonalityValue("facet_achievement_striving", seekBar.getProgress());
                        }
                    });
                    co_1_sb.setDefaultProgress(getPersonalityValue("facet_achievement_striving"));

                    // PD_2 slot, edits facet_cautiousness.
                    co_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    co_2_title.setText(getString(R.string.conscientiousness_cautiousness_title));
                    co_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    co_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    co_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    co_2_left.setText(getString(R.string.conscientiousness_cautiousness_l));
                    co_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    co_2_right.setText(getString(R.string.conscientiousness_cautiousness_h));
                    co_2_sb.setMax(100);
                    co_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_ld)));
                    co_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_2_scale.setText(progress + "%");
                            // Same midpoint switch for the cautiousness labels and description.
                            if (progress > 50) {
                                co_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_hd)));

                            } else {
                                co_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_cautiousness when the drag ends.
                            setPersonalityValue("facet_cautiousness", seekBar.getProgress());
                        }
                    });
                    co_2_sb.setDefaultProgress(getPersonalityValue("facet_cautiousness"));

                    // PD_3 slot, edits facet_dutifulness.
                    co_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    co_3_title.setText(getString(R.string.conscientiousness_dutifulness_title));
                    co_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    co_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    co_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    co_3_left.setText(getString(R.string.conscientiousness_dutifulness_l));
                    co_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    co_3_right.setText(getString(R.string.conscientiousness_dutifulness_h));
                    co_3_sb.setMax(100);
                    co_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_ld)));
                    co_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_3_scale.setText(progress + "%");
                            // Progress 51 shows the high dutifulness description, while 50 keeps
                            // the low one.
                            if (progress > 50) {
                                co_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_hd)));
                            } else {
                                co_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_dutifulness when the drag ends.
                            setPersonalityValue("facet_dutifulness", seekBar.getProgress());
                        }
                    });
                    co_3_sb.setDefaultProgress(getPersonalityValue("facet_dutifulness"));

                    // PD_4 slot, edits facet_orderliness.
                    co_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    co_4_title.setText(getString(R.string.conscientiousness_orderliness_title));
                    co_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    co_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    co_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    co_4_left.setText(getString(R.string.conscientiousness_orderliness_l));
                    co_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    co_4_right.setText(getString(R.string.conscientiousness_orderliness_h));
                    co_4_sb.setMax(100);
                    co_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_ld)));
                    co_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_4_scale.setText(progress + "%");
                            // The label swap and description swap happen together, so the
                            // emphasised side always matches the text shown.
                            if (progress > 50) {
                                co_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_hd)));

                            } else {
                                co_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_orderliness when the drag ends.
                            setPersonalityValue("facet_orderliness", seekBar.getProgress());
                        }
                    });
                    co_4_sb.setDefaultProgress(getPersonalityValue("facet_orderliness"));

                    // PD_5 slot, edits facet_self_discipline.
                    co_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    co_5_title.setText(getString(R.string.conscientiousness_self_discipline_title));
                    co_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    co_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    co_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    co_5_left.setText(getString(R.string.conscientiousness_self_discipline_l));
                    co_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    co_5_right.setText(getString(R.string.conscientiousness_self_discipline_h));
                    co_5_sb.setMax(100);
                    co_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_ld)));
                    co_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_5_scale.setText(progress + "%");
                            // Same threshold rule for self-discipline.
                            if (progress > 50) {
                                co_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_hd)));

                            } else {
                                co_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_self_discipline when the drag ends.
                            setPersonalityValue("facet_self_discipline", seekBar.getProgress());
                        }
                    });
                    co_5_sb.setDefaultProgress(getPersonalityValue("facet_self_discipline"));

                    // PD_6 slot, the last facet before submit, edits facet_self_efficacy.
                    co_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    co_6_title.setText(getString(R.string.conscientiousness_self_efficacy_title));
                    co_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    co_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    co_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    co_6_left.setText(getString(R.string.conscientiousness_self_efficacy_l));
                    co_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    co_6_right.setText(getString(R.string.conscientiousness_self_efficacy_h));
                    co_6_sb.setMax(100);
                    co_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_ld)));
                    co_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            co_6_scale.setText(progress + "%");
                            // Above 50 shows the high self-efficacy text.
                            if (progress > 50) {
                                co_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_hd)));
                            } else {
                                co_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_ld)));


                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_self_efficacy; only values released before the submit
                            // press are serialised.
                            setPersonalityValue("facet_self_efficacy", seekBar.getProgress());
                        }
                    });
                    co_6_sb.setDefaultProgress(getPersonalityValue("facet_self_efficacy"));

                    // Adds the last page to the pager.
                    container.addView(mLinearLayout);
                    return mLinearLayout;

                case 2:

                    // Page 2, extraversion. Its structure matches the agreeableness page, with the
                    // extraversion keys.
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    ex_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    ex_main_title.setText(getString(R.string.extraversion_title));
                    ex_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    ex_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    ex_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // Attaches the shared scroll listener for the extraversion page.
                    ex_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    ex_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    ex_main_sb.setMax(100);
                    ex_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // Main slider listener: it updates the percent and sets the touch flag.
                    ex_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores big5_extraversion on release.
                            setPersonalityValue("big5_extraversion", seekBar.getProgress());
                        }
                    });
                    ex_main_sb.setDefaultProgress(getPersonalityValue("big5_extraversion"));
                    // Shared next and previous handlers for this page's buttons.
                    ex_right_button = mLinearLayout.findViewById(R.id.right_button);
                    ex_left_button = mLinearLayout.findViewById(R.id.left_button);
                    ex_right_button.setOnClickListener(next);
                    ex_left_button.setOnClickListener(previous);

                    // PD_1 slot, edits facet_activity_level.
                    ex_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    ex_1_title.setText(getString(R.string.extraversion_activity_level_title));
                    ex_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    ex_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    ex_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    ex_1_left.setText(getString(R.string.extraversion_activity_level_l));
                    ex_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    ex_1_right.setText(getString(R.string.extraversion_activity_level_h));
                    ex_1_sb.setMax(100);
                    ex_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_ld)));
                    ex_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_1_scale.setText(progress + "%");
                            // Above 50 emphasises the high activity-level label.
                            if (progress > 50) {
                                ex_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_hd)));
                            } else {
                                ex_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_activity_level when the drag ends.
                            setPersonalityValue("facet_activity_level", seekBar.getProgress());
                        }
                    });
                    ex_1_sb.setDefaultProgress(getPersonalityValue("facet_activity_level"));


                    // PD_2 slot, edits facet_assertiveness.
                    ex_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    ex_2_title.setText(getString(R.string.extraversion_assertiveness_title));
                    ex_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    ex_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    ex_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    ex_2_left.setText(getString(R.string.extraversion_assertiveness_l));
                    ex_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    ex_2_right.setText(getString(R.string.extraversion_assertiveness_h));
                    ex_2_sb.setMax(100);
                    ex_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_ld)));
                    ex_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_2_scale.setText(progress + "%");
                            // Same switch at 50 for assertiveness.
                            if (progress > 50) {
                                ex_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_hd)));
                            } else {
                                ex_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_assertiveness when the drag ends.
                            setPersonalityValue("facet_assertiveness", seekBar.getProgress());
                        }
                    });
                    ex_2_sb.setDefaultProgress(getPersonalityValue("facet_assertiveness"));

                    // PD_3 slot, edits facet_cheerfulness.
                    ex_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    ex_3_title.setText(getString(R.string.extraversion_cheerfulness_title));
                    ex_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    ex_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    ex_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    ex_3_left.setText(getString(R.string.extraversion_cheerfulness_l));
                    ex_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    ex_3_right.setText(getString(R.string.extraversion_cheerfulness_h));
                    ex_3_sb.setMax(100);
                    ex_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_ld)));
                    ex_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_3_scale.setText(progress + "%");
                            // For example, a stored 0.9 starts at 90, and progress at 90 shows the
                            // high cheerfulness text.
                            if (progress > 50) {
                                ex_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_hd)));
                            } else {
                                ex_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_cheerfulness when the drag ends.
                            setPersonalityValue("facet_cheerfulness", seekBar.getProgress());
                        }
                    });
                    ex_3_sb.setDefaultProgress(getPersonalityValue("facet_cheerfulness"));

                    // PD_4 slot, edits facet_excitement_seeking.
                    ex_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    ex_4_title.setText(getString(R.string.extraversion_excitement_seeking_title));
                    ex_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    ex_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    ex_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    ex_4_left.setText(getString(R.string.extraversion_excitement_seeking_l));
                    ex_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    ex_4_right.setText(getString(R.string.extraversion_excitement_seeking_h));
                    ex_4_sb.setMax(100);
                    ex_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_ld)));
                    ex_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_4_scale.setText(progress + "%");
                            // Same midpoint rule for excitement seeking.
                            if (progress > 50) {
                                ex_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_hd)));
                            } else {
                                ex_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_excitement_seeking when the drag ends.
                            setPersonalityValue("facet_excitement_seeking", seekBar.getProgress());
                        }
                    });
                    ex_4_sb.setDefaultProgress(getPersonalityValue("facet_excitement_seeking"));

                    // PD_5 slot, edits facet_friendliness.
                    ex_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    ex_5_title.setText(getString(R.string.extraversion_friendliness_title));
                    ex_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    ex_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    ex_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    ex_5_left.setText(getString(R.string.extraversion_friendliness_l));
                    ex_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    ex_5_right.setText(getString(R.string.extraversion_friendliness_h));
                    ex_5_sb.setMax(100);
                    ex_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_ld)));
                    ex_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_5_scale.setText(progress + "%");
                            // Above 50 shows the high friendliness description.
                            if (progress > 50) {
                                ex_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_hd)));
                            } else {
                                ex_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_friendliness when the drag ends.
                            setPersonalityValue("facet_friendliness", seekBar.getProgress());
                        }
                    });
                    ex_5_sb.setDefaultProgress(getPersonalityValue("facet_friendliness"));

                    // PD_6 slot, the last extraversion facet, edits facet_gregariousness.
                    ex_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    ex_6_title.setText(getString(R.string.extraversion_gregariousness_title));
                    ex_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    ex_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    ex_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    ex_6_left.setText(getString(R.string.extraversion_gregariousness_l));
                    ex_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    ex_6_right.setText(getString(R.string.extraversion_gregariousness_h));
                    ex_6_sb.setMax(100);
                    ex_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_ld)));
                    ex_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ex_6_scale.setText(progress + "%");
                            // Same threshold rule for gregariousness.
                            if (progress > 50) {
                                ex_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_hd)));

                            } else {
                                ex_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_gregariousness when the drag ends.
                            setPersonalityValue("facet_gregariousness", seekBar.getProgress());
                        }
                    });
                    ex_6_sb.setDefaultProgress(getPersonalityValue("facet_gregariousness"));

                    // Adds the extraversion page to the pager.
                    container.addView(mLinearLayout);
                    return mLinearLayout;

                case 1:
                    // Page 1, neuroticism, shown with the emotional string resources and stored
                    // under the big5_neuroticism key.
                    mLinearLayout = (ViewGroup) mInflater.inflate(
                            R.layout.fragment_personality_details_edit, container, false);

                    ne_main_title = mLinearLayout.findViewById(R.id.PD_main_title);
                    ne_main_title.setText(getString(R.string.emotional_title));
                    ne_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_title.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_sb = mLinearLayout.findViewById(R.id.PD_main_seekbar);
                    ne_main_scale = mLinearLayout.findViewById(R.id.PD_main_scale);
                    ne_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_scale.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // Attaches the shared scroll listener for this page.
                    ne_PD_main_scroll = mLinearLayout.findViewById(R.id.PD_main_scroll);
                    ne_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);
                    ne_main_sb.setMax(100);
                    ne_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // Main slider listener: it updates the percent and sets the touch flag.
                    ne_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_main_scale.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores big5_neuroticism on release.
                            setPersonalityValue("big5_neuroticism", seekBar.getProgress());
                        }
                    });
                    ne_main_sb.setDefaultProgress(getPersonalityValue("big5_neuroticism"));
                    // Shared handlers for this page's buttons; this right button is the one
                    // showNextButton enables at position 1.
                    ne_right_button = mLinearLayout.findViewById(R.id.right_button);
                    ne_left_button = mLinearLayout.findViewById(R.id.left_button);
                    ne_right_button.setOnClickListener(next);
                    ne_left_button.setOnClickListener(previous);

                    // PD_1 slot, edits facet_anger.
                    ne_1_title = mLinearLayout.findViewById(R.id.PD_1_title);
                    ne_1_title.setText(getString(R.string.emotional_anger_title));
                    ne_1_sb = mLinearLayout.findViewById(R.id.PD_1_seekbar);
                    ne_1_scale = mLinearLayout.findViewById(R.id.PD_1_scale);
                    ne_1_left = mLinearLayout.findViewById(R.id.PD_1_left);
                    ne_1_left.setText(getString(R.string.emotional_anger_l));
                    ne_1_right = mLinearLayout.findViewById(R.id.PD_1_right);
                    ne_1_right.setText(getString(R.string.emotional_anger_h));
                    ne_1_sb.setMax(100);
                    ne_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_1_details = mLinearLayout.findViewById(R.id.PD_1_details);
                    ne_1_details.setText(changeText(getString(R.string.emotional_anger_ld)));
                    ne_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_1_scale.setText(progress + "%");
                            // Above 50 emphasises the high anger label and description.
                            if (progress > 50) {
                                ne_1_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_details.setText(changeText(getString(R.string.emotional_anger_hd)));

                            } else {
                                ne_1_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_details.setText(changeText(getString(R.string.emotional_anger_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_anger when the drag ends.
                            setPersonalityValue("facet_anger", seekBar.getProgress());
                        }
                    });
                    ne_1_sb.setDefaultProgress(getPersonalityValue("facet_anger"));


                    // PD_2 slot, edits facet_anxiety.
                    ne_2_title = mLinearLayout.findViewById(R.id.PD_2_title);
                    ne_2_title.setText(getString(R.string.emotional_anxiety_title));
                    ne_2_sb = mLinearLayout.findViewById(R.id.PD_2_seekbar);
                    ne_2_scale = mLinearLayout.findViewById(R.id.PD_2_scale);
                    ne_2_left = mLinearLayout.findViewById(R.id.PD_2_left);
                    ne_2_left.setText(getString(R.string.emotional_anxiety_l));
                    ne_2_right = mLinearLayout.findViewById(R.id.PD_2_right);
                    ne_2_right.setText(getString(R.string.emotional_anxiety_h));
                    ne_2_sb.setMax(100);
                    ne_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_2_details = mLinearLayout.findViewById(R.id.PD_2_details);
                    ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_ld)));
                    ne_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_2_scale.setText(progress + "%");
                            // Same midpoint rule for anxiety.
                            if (progress > 50) {
                                ne_2_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_hd)));
                            } else {
                                ne_2_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_ld)));


                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_anxiety when the drag ends.
                            setPersonalityValue("facet_anxiety", seekBar.getProgress());
                        }
                    });
                    ne_2_sb.setDefaultProgress(getPersonalityValue("facet_anxiety"));

                    // PD_3 slot, edits facet_depression.
                    ne_3_title = mLinearLayout.findViewById(R.id.PD_3_title);
                    ne_3_title.setText(getString(R.string.emotional_depression_title));
                    ne_3_sb = mLinearLayout.findViewById(R.id.PD_3_seekbar);
                    ne_3_scale = mLinearLayout.findViewById(R.id.PD_3_scale);
                    ne_3_left = mLinearLayout.findViewById(R.id.PD_3_left);
                    ne_3_left.setText(getString(R.string.emotional_depression_l));
                    ne_3_right = mLinearLayout.findViewById(R.id.PD_3_right);
                    ne_3_right.setText(getString(R.string.emotional_depression_h));
                    ne_3_sb.setMax(100);
                    ne_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_3_details = mLinearLayout.findViewById(R.id.PD_3_details);
                    ne_3_details.setText(changeText(getString(R.string.emotional_depression_ld)));
                    ne_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_3_scale.setText(progress + "%");
                            // Progress 30, for example, keeps the left label lit and the low text.
                            if (progress > 50) {
                                ne_3_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_details.setText(changeText(getString(R.string.emotional_depression_hd)));
                            } else {
                                ne_3_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_details.setText(changeText(getString(R.string.emotional_depression_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_depression when the drag ends.
                            setPersonalityValue("facet_depression", seekBar.getProgress());
                        }
                    });
                    ne_3_sb.setDefaultProgress(getPersonalityValue("facet_depression"));

                    // PD_4 slot, edits facet_immoderation.
                    ne_4_title = mLinearLayout.findViewById(R.id.PD_4_title);
                    ne_4_title.setText(getString(R.string.emotional_immoderation_title));
                    ne_4_sb = mLinearLayout.findViewById(R.id.PD_4_seekbar);
                    ne_4_scale = mLinearLayout.findViewById(R.id.PD_4_scale);
                    ne_4_left = mLinearLayout.findViewById(R.id.PD_4_left);
                    ne_4_left.setText(getString(R.string.emotional_immoderation_l));
                    ne_4_right = mLinearLayout.findViewById(R.id.PD_4_right);
                    ne_4_right.setText(getString(R.string.emotional_immoderation_h));
                    ne_4_sb.setMax(100);
                    ne_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_4_details = mLinearLayout.findViewById(R.id.PD_4_details);
                    ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_ld)));
                    ne_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_4_scale.setText(progress + "%");
                            // Same threshold rule for immoderation.
                            if (progress > 50) {
                                ne_4_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_hd)));

                            } else {
                                ne_4_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_ld)));

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_immoderation when the drag ends.
                            setPersonalityValue("facet_immoderation", seekBar.getProgress());
                        }
                    });
                    ne_4_sb.setDefaultProgress(getPersonalityValue("facet_immoderation"));

                    // PD_5 slot, edits facet_self_consciousness.
                    ne_5_title = mLinearLayout.findViewById(R.id.PD_5_title);
                    ne_5_title.setText(getString(R.string.emotional_self_consciousness_title));
                    ne_5_sb = mLinearLayout.findViewById(R.id.PD_5_seekbar);
                    ne_5_scale = mLinearLayout.findViewById(R.id.PD_5_scale);
                    ne_5_left = mLinearLayout.findViewById(R.id.PD_5_left);
                    ne_5_left.setText(getString(R.string.emotional_self_consciousness_l));
                    ne_5_right = mLinearLayout.findViewById(R.id.PD_5_right);
                    ne_5_right.setText(getString(R.string.emotional_self_consciousness_h));
                    ne_5_sb.setMax(100);
                    ne_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_5_details = mLinearLayout.findViewById(R.id.PD_5_details);
                    ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_ld)));
                    ne_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_5_scale.setText(progress + "%");
                            // Above 50 shows the high self-consciousness description.
                            if (progress > 50) {
                                ne_5_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_hd)));
                            } else {
                                ne_5_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_self_consciousness when the drag ends.
                            setPersonalityValue("facet_self_consciousness", seekBar.getProgress());
                        }
                    });
                    ne_5_sb.setDefaultProgress(getPersonalityValue("facet_self_consciousness"));

                    // PD_6 slot, the last neuroticism facet, edits facet_vulnerability.
                    ne_6_title = mLinearLayout.findViewById(R.id.PD_6_title);
                    ne_6_title.setText(getString(R.string.emotional_vulnerability_title));
                    ne_6_sb = mLinearLayout.findViewById(R.id.PD_6_seekbar);
                    ne_6_scale = mLinearLayout.findViewById(R.id.PD_6_scale);
                    ne_6_left = mLinearLayout.findViewById(R.id.PD_6_left);
                    ne_6_left.setText(getString(R.string.emotional_vulnerability_l));
                    ne_6_right = mLinearLayout.findViewById(R.id.PD_6_right);
                    ne_6_right.setText(getString(R.string.emotional_vulnerability_h));
                    ne_6_sb.setMax(100);
                    ne_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_6_details = mLinearLayout.findViewById(R.id.PD_6_details);
                    ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_ld)));
                    ne_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            ne_6_scale.setText(progress + "%");
                            // Same midpoint rule for vulnerability.
                            if (progress > 50) {
                                ne_6_left.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_right.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_hd)));
                            } else {
                                ne_6_right.setShadowLayer(0, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_left.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stores facet_vulnerability when the drag ends.
                            setPersonalityValue("facet_vulnerability", seekBar.getProgress());
                        }
                    });
                    ne_6_sb.setDefaultProgress(getPersonalityValue("facet_vulnerability"));

                    // Adds the neuroticism page to the pager and returns it as its own key.
                    container.addView(mLinearLayout);
                    return mLinearLayout;

            }
        }
    }
}
