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

public class PersonalityDetailsEditActivity extends CACompatActivity {
    static String TAG = "PersonalityEdit";
    JSONObject personality;
    boolean uploadingData;
    View.OnClickListener next;
    View.OnClickListener previous;
    WebService wb;
    SciProgress progressBar;
    private NonSwipeableViewPager mPager;
    private MyPagerAdapter myPagerAdapter;
    private boolean isBackPressed = false;
    private boolean isPaused = false;
    private boolean isFriendsData = false;
    private boolean scrolledToBottom;
    private boolean changedScore;
    private String friendsNumber;
    private String friendsName;
    private int initialEditTrait;
    private SharedPreferences sharedPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;
    @BindView(R.id.activity_personality_details_root) View mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality_details_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ButterKnife.bind(this);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        showBackButton(true);
        setTitle(getString(R.string.title_activity_personality_details_edit));
        // Default result is cancel, so leaving before a successful upload tells the caller nothing
        // changed. Only the refresh callbacks in onSubmitSuccessful replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED, new Intent());
        sharedPreferences = getSharedPreferences("mei", MODE_PRIVATE);
        wb = WebService.getInstance();
        wb.init(this);

        isFriendsData = getIntent().getBooleanExtra("isFriendsData", false);
        String friendsData = isFriendsData ? getIntent().getStringExtra("friendsData") : null;
        String myData = isFriendsData ? null : getIntent().getStringExtra("myData");
        // The extra that is read depends on isFriendsData: friend mode needs "friendsData" and own
        // mode needs "myData". Without the matching one there is nothing to edit, so the screen
        // closes at once.
        if ((isFriendsData && friendsData == null) || (!isFriendsData && myData == null)) {
            finish();
            return;
        }
        try {
            if (isFriendsData) {
                friendsNumber = getIntent().getStringExtra("friendsNumber");
                friendsName = getIntent().getStringExtra("friendsName");
                Log.d(TAG, "onCreate: FRIENDS DATA HERE ------------------------------ v");
                Log.d(TAG, "onCreate: Data:" + friendsData);
                personality = new JSONObject(friendsData);
                // The title uses only the first word of the friend's name, so "Ann Lee" gives
                // "Edit Ann's Profile".
                setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");
                getSupportActionBar().setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");
            } else {
                personality = new JSONObject(myData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mPager = findViewById(R.id.pager);
        next = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveRight();
                // The per-page flags start over after each step forward, so every page is judged
                // on its own scrolling and score changes.
                scrolledToBottom = false;
                changedScore = false;
            }
        };

        previous = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveLeft();
            }
        };

        progressBar = findViewById(R.id.progressBarPersonality);
        progressBar.setMax(100);
        myPagerAdapter = new MyPagerAdapter(this);
        mPager.setAdapter(myPagerAdapter);
        // Swiping is off, so pages change only through the next and previous listeners and the
        // bounds checks in moveLeft and moveRight.
        mPager.setPagingEnabled(false);
        // The starting page comes from "traitId" (default 0). It is also kept in initialEditTrait
        // so every result intent can send the caller back to the trait that was opened.
        mPager.setCurrentItem(initialEditTrait = getIntent().getIntExtra("traitId", 0), true);
        // moveRight stops at index 5, so pages run from 0 to 5. A limit of 5 keeps every one of
        // them alive, and edits on pages that are off screen are not torn down.
        mPager.setOffscreenPageLimit(5);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                setupButtons(position);

                Log.d("sms", "Page Changed = " + position);
                myPagerAdapter.pageChanged(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public boolean generatePersonalityFile(Context context, String sFileName, String sBody) {
        try {
            // The files live in a "Mei" folder under the app cache. FileWriter truncates, so each
            // submit replaces the previous personality.json.
            File root = new File(context.getCacheDir(), "Mei");
            if (!root.exists()) {
                root.mkdirs();
            }
            File personalityFile = new File(root, sFileName);
            // An IOException from opening or writing the file is caught below, and false is
            // returned.
            Writer writer = new FileWriter(personalityFile);
            writer.append(sBody);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void extractJsonInfo(String personality) {
        try {
            // A null body is turned into a JSONException so that it takes the same path as other
            // errors: the dialog is hidden and a toast is shown.
            if (personality == null)
                throw new JSONException("Response Was Null");
            Log.e("", "extractJsonInfo: " + personality);
            // The upload starts only if the file was written. If writing fails, the method returns
            // silently and the progress dialog stays up.
            if (generatePersonalityFile(this, "personality.json", personality)) {
                uploadPersonalityFile();
            }
        } catch (JSONException e) {
            hideProgressDialog();
            Toast.makeText(PersonalityDetailsEditActivity.this, "There was an issue retrieving your message data", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void uploadPersonalityFile() {
        WebService webService = WebService.getInstance();
        webService.init(PersonalityDetailsEditActivity.this);
        // The friend's number selects whose profile receives the file, and null means the user's
        // own.
        if (isFriendsData) {
            webService.UploadPersonalityFile(friendsNumber);
        } else {
            webService.UploadPersonalityFile(null);
        }
    }

    public void moveLeft() {
        Log.d(TAG, "moveLeft: cliked");
        // This is the lower bound. Pressing previous on the first page does nothing.
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    public void moveRight() {
        // This is the upper bound. Pressing next on page 5 does nothing.
        if (mPager.getCurrentItem() < 5) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    public void submit() {

        progressBar.setVisibility(View.VISIBLE);
        uploadingData = true;
        setProgressMessage(getString(R.string.uploading_));
        showProgressDialog();
        // The edited JSON is written to a cache file and uploaded from there. The upload's outcome
        // arrives later through onSubmitProgress, onSubmitSuccessful or onSubmitSFailure.
        extractJsonInfo(personality.toString());
        Bundle bundle = new Bundle();
        bundle.putInt("value", 1);
        bundle.putString("Personality_Type", isFriendsData ? "Contact" : "User_Level");
        mFirebaseAnalytics.logEvent("Personality_Edition_Submit", bundle);
    }

    public void onSubmitProgress(long current, long total) {
        // The multiply happens in long before the divide, so small ratios do not truncate to 0.
        // For example, 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
        progressBar.setProgress((int) (current * 100 / total));
    }

    /**
     * Once the upload succeeds, the profile is fetched again so the caller gets the server's new
     * data instead of the local edit.
     */
    public void onSubmitSuccessful(final String p) {
        updateTransactionBalance("Personality Edition");
        setProgressMessage(getString(R.string.wait_refresh_personality));
        if (isFriendsData) {
            // For a friend, only the two-argument onSuccess does any work, because it carries the
            // friend's userId that is passed back as "friendsUserId".
            WebService.getFriendProfile(this, friendsName, friendsNumber, false, new PersonalityResponseListener() {
                @Override
                public void onSuccess(final String responseString) {
                }

                @Override
                public void onSuccess(final String responseString, int userId) {
                    hideProgressDialog();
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
                    setResult(Activity.RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + p);
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar("Submitted!", true);
                }

                // Even if the refresh fails, the upload has already gone through. The result is
                // still RESULT_OK, but it carries only traitId and no new data.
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
            // For the user's own profile, the work is done in the one-argument onSuccess, and the
            // userId variant is left empty.
            WebService.getMyProfile(this, false, new PersonalityResponseListener() {
                @Override
                public void onSuccess(final String responseString) {
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("myData", responseString);
                    intent.putExtra("uploadAgain", true);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(Activity.RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + p);
                    sharedPreferences.edit().putBoolean("myEdited", true).apply();
                    showSnackbar("Submitted!", true);
                }

                @Override
                public void onSuccess(String response, int userId) {

                }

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
        }
    }


    /**
     * The result stays RESULT_CANCELED here, because the upload itself did not complete.
     */
    public void onSubmitSFailure(String error) {
        hideProgressDialog();
        uploadingData = false;
        Log.d(TAG, "failure = " + error);
        showSnackbar(error, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isPaused records whether the activity is in the background and is cleared again in
        // onResume.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mei_logo, menu);
        return true;
    }


}
