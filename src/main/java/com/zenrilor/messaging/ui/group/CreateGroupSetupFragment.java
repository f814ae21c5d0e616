/*
 * Runs the screen for creating a new group chat or editing an existing one. It pre-fills recipient
 * chips from comma-separated names and numbers passed as arguments, and for an existing channel it
 * loads the group name and image from the local contacts database. Tapping Done checks the subject
 * and members, resolves an SMS thread id, and posts the member numbers, credentials and an
 * optional image to the server. A successful reply is saved locally as a channel, a conversation
 * link and an image record before the thread opens. The click handler sets threadId, db and user,
 * image picking sets filePath and selectedImageBitmap, and each request creates the progress
 * dialog that onUpdatingSuccess and onUpdatingFailed dismiss.
 */
package com.zenrilor.messaging.ui.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessageConversion;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.service.DownloadImageService;
import com.zenrilor.messaging.transaction.GroupSmsHelper;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.views.AutoCompleteContactView;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupSetupFragment extends CAFragment implements RecipientProvider {

    /**
     * Used as the log tag for the server response in the request callback.
     */
    public static String TAG = "CreateGroupSetupFragment";

    /**
     * Holds the binding returned by ButterKnife.bind in onCreateView.
     */
    private Unbinder unbinder;
    @BindView(R.id.compose_members) AutoCompleteContactView groupMembers;
    @BindView(R.id.input_title) MAEditText groupSubject;
    @BindView(R.id.fab) ImageButton fabDone;
    @BindView(R.id.textView) CATextView textView;
    @BindView(R.id.profile_image) AvatarView profileImageGroup;

    //Comma separated values containing the name of the contacts to pass to the Create Group Setup Fragment
    private String item_names;
    //Comma separated values containing the numbers of the contacts to pass to the Create Group Setup Fragment
    private String item_numbers;
    //The total number of selected contacts to use as a filler when constructing the participant count string
    private int item_total;
    /**
     * A value of -1 means a new group. Any other value makes onCreateView load that channel's name
     * and image. It is sent to the server as channelID and replaced by the server's value when a
     * reply has errorCode 114.
     */
    private long channelId;

    /**
     * Set in onAttach and cleared in onDetach. The interface declares no methods, so the field
     * only confirms the host type.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Local path of the picked image. It must be non-null, together with selectedImageBitmap, for
     * the request to carry an image. previewGalleryImage(Uri) also overwrites it.
     */
    private String filePath = null;
    /**
     * Stays -1 until Done is tapped. openTheGroupConversation treats -1 as no thread and goes back
     * instead of opening a conversation.
     */
    long threadId = -1;

    /**
     * Last Uri returned by the picker. It is the fallback source for the bitmap when no file path
     * can be resolved.
     */
    public Uri galleryURI;
    /**
     * Created anew by each createOrUpdateGroup call. onUpdatingSuccess and onUpdatingFailed
     * dereference it, so they may only run after a request has started.
     */
    private ProgressDialog progressDialog;
    Bitmap selectedImageBitmap;
    private CUser user;
    ContactsDatabase db;
    boolean downloading = true;
    Permissions permissions;

    public CreateGroupSetupFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param channelId Parameter 4.
     * @return A new instance of createable group setup fragment.
     */
    public static CreateGroupSetupFragment newInstance(String item_names, String item_numbers, int item_total, long channelId) {
        // The values travel in the Bundle under the same keys onCreate reads, so they survive
        // fragment recreation. Example: ("Ann,Bob", "555,666", 5, -1) builds a new-group screen
        // with two pre-filled members out of a total of 5.
        CreateGroupSetupFragment fragment = new CreateGroupSetupFragment();
        Bundle args = new Bundle();
        args.putString("item_names", item_names);
        args.putString("item_numbers", item_numbers);
        args.putInt("item_total", item_total);
        args.putLong("channelId", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their Java defaults: null strings and zeros.
        if (getArguments() != null) {
            this.item_names = getArguments().getString("item_names");
            this.item_numbers = getArguments().getString("item_numbers");
            this.item_total = getArguments().getInt("item_total");
            this.channelId = getArguments().getLong("channelId");
        }

        // Built from the host activity. pickImagesFromGallery uses it to check and request storage
        // access.
        permissions = new Permissions(getActivity());

        //enables the options menu for the action bar
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_create_setup_group, container, false);
        // After binding, every @BindView field refers to a view in v. The listeners below depend
        // on this.
        unbinder = ButterKnife.bind(this, v);

        fabDone.setOnClickListener(v1 -> {
            //If the group subject is empty, we cant create a group without a subject
            if (Objects.requireNonNull(groupSubject.getText()).toString().isEmpty()) {
                // The duration is given in milliseconds, so the bar stays for 5000 ms.
                Snackbar.make(v1, "The Group Subject can't be empty!", (int) TimeUnit.SECONDS.toMillis(5))
                        .setAction("Action", null).show();
                return;
            }

            //Get the recipients that have been seleceted to be added to the group
            final String[] mRecipientsArray = getRecipientAddresses();
            final String[] mRecipientsArrayNames = getRecipientNames();

            //There should be at least one recipient in the group to create
            if (mRecipientsArray.length < 1) {
                Snackbar.make(v1, "Your group should have at least one member!", (int) TimeUnit.SECONDS.toMillis(5))
                        .setAction("Action", null).show();
                return;
            }

            //Ensures that the current number isn't part of the group chat
            HashSet<String> recipients = new HashSet<>();
            String myPhoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            for (String recipient : mRecipientsArray) {
                if (recipient != null) {
                    if (myPhoneNumber == null || !PhoneNumberUtils.compare(recipient, myPhoneNumber)) {
                        recipients.add(recipient);
                    }
                }
            }

            //Creates or gets a thread for the group
            threadId = Utils.getOrCreateThreadId(mContext, recipients);
            // Both db and user must be set before createOrUpdateGroup: it reads user's credentials
            // at once, and its callback writes through db.
            db = new ContactsDatabase(mContext);
            user = new ContactsDatabase(mContext).getMyActiveUserInfo();
            createOrUpdateGroup(mRecipientsArray, mRecipientsArrayNames);
        });

        profileImageGroup.setOnClickListener(v12 -> {
            Snackbar.make(v12, "Open the Gallery", (int) TimeUnit.SECONDS.toMillis(5))
                    .setAction("Action", null).show();
            pickImagesFromGallery();
        });

        //Adds the selected recipients to the autocomplete tools search field
        //and shows the participant count
        String modified_item_names = item_names;
        String modified_item_numbers = item_numbers;
        int modified_item_total = item_total;

        if(modified_item_numbers != null) {
            if(!modified_item_numbers.isEmpty() && modified_item_numbers.contains(",")) {
                // Example: numbers "555,666", names "Ann,Bob", total 5 gives two chips and a
                // participant text formatted with 2 and 5.
                List<String> items_numbers = Arrays.asList(modified_item_numbers.split(","));
                List<String> items_names = Arrays.asList(modified_item_names.split(","));

                for (int i = 0; i < items_numbers.size(); i++) {
                    groupMembers.submitItem(items_names.get(i) , items_numbers.get(i));
                }

                groupMembers.setEnabled(true);
                textView.setText(String.format(mContext.getString(R.string.group_participants), items_numbers.size(), modified_item_total));
            } else if(!modified_item_numbers.isEmpty() && !modified_item_numbers.contains(",")) {
                groupMembers.submitItem(modified_item_names, modified_item_numbers);

                groupMembers.setEnabled(true);
                textView.setText(String.format(mContext.getString(R.string.group_participants), 1, modified_item_total));
            }
        }

        //If the channel id isn't -1 then we are editing an existing group
        if (this.channelId != -1) {
            // isEmpty is called directly, so the database lookup must return a non-null string.
            String mGroupName = new ContactsDatabase(mContext).getGroupNameFromChannelID(channelId);
            if (!mGroupName.isEmpty()) { groupSubject.setText(mGroupName); }

            long groupImageID = new ContactsDatabase(mContext).getGroupImageIdFromChannel(channelId);
            // An image id of -1 means the channel has no group image.
            if (groupImageID != -1) {
                String localPath = new ContactsDatabase(mContext).getImageLocalPath(groupImageID);
                if (!localPath.isEmpty()) {
                    // selectedImageBitmap is set here but filePath stays null. Unless a new image
                    // is picked, the request therefore sends no image.
                    selectedImageBitmap = previewGalleryImage(localPath);
                    if (selectedImageBitmap != null) {
                        profileImageGroup.setImageBitmap(selectedImageBitmap);
                    }
                }
            }
        }

        // Registers a callback for the THEME preference tied to this fragment. The callback
        // replaces the Done button's background with ThemeManager's ripple drawable.
        LiveViewManager.registerView(CAPreference.THEME, this, visible -> fabDone.setBackground(ThemeManager.getPressedColorRippleDrawable()));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface makes attachment fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public String[] getRecipientAddresses() {
        // Builds one address per chip. stripSeparators keeps digits and dial characters, so
        // "555-123 4567" becomes "5551234567".
        DrawableRecipientChip[] chips = groupMembers.getRecipients();
        String[] rec = new String[chips.length];
        for (int i = 0; i < chips.length; ++i) {
            //We use the strip function to remove spaces
            rec[i] = PhoneNumberUtils.stripSeparators(chips[i].getEntry().getDestination());
        }
        return rec;
    }

    public String[] getRecipientNames() {
        // Uses display names from the same chip array, so index i lines up with
        // getRecipientAddresses.
        DrawableRecipientChip[] chips = groupMembers.getRecipients();
        String[] names = new String[chips.length];
        for (int i = 0; i < chips.length; ++i) {
            names[i] = chips[i].getEntry().getDisplayName();
        }

        return names;
    }

    /**
     * Creates a new group or updates an existing group on the server
     */
    private void createOrUpdateGroup(String[] mRecipientsArray, String[] mRecipientsArrayNames) {
        //Show progress Dialog popup
        progressDialog = new ProgressDialog(mContext, R.style.AppTheme_PopupOverlay);
        Window window = progressDialog.getWindow();
        Objects.requireNonNull(window);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Disabling the button stops a second tap from sending another request. onUpdatingSuccess
        // or onUpdatingFailed enables it again.
        fabDone.setEnabled(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating Group...");
        progressDialog.show();
        // Each call builds its own client. The timeout below only affects this request.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // user was loaded in the click handler just before this call, and its id and key identify
        // the caller to the server.
        params.put("userID", user.getUserID());
        params.put("apiKey", user.getApiKey());

        // Produces an array shaped like [{"number":"..."}, ...], with each number stripped and
        // converted by Utils.getNumberToE164. If a JSONException occurs, the loop stops and the
        // array built so far is still sent.
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < mRecipientsArray.length; i++) {
                //Strip separators from the recipient number and convert it to E.164
                String s = Utils.getNumberToE164(String.valueOf(PhoneNumberUtils.stripSeparators(mRecipientsArray[i])));

                jsonArray.put(i, new JSONObject().put("number", s));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("targetUserNumbers", jsonArray.toString());
        params.put("groupName", Objects.requireNonNull(groupSubject.getText()).toString().trim());
        // -1 for a new group, otherwise the id of the channel being edited.
        params.put("channelID", channelId);
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        //Attach the selected group image, if any
        if (selectedImageBitmap != null && filePath != null) {

            //Extracts the files last extension
            String extension = ImageUtils.getFileExt(filePath);

            File file2;
            // JPEG files are replaced by the compressed file from ImageUtils. Any other extension
            // is uploaded unchanged.
            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                file2 = ImageUtils.getNewCompressImage(filePath);
            } else {
                file2 = new File(filePath);
            }
            //20 seconds time out
            client.setTimeout(20000);
            // Forces a multipart body for the file part. The mime field carries the bare
            // extension, for example "png".
            params.setForceMultipartEntityContentType(true);
            params.put("mime", extension);
            try {
                params.put("image", file2);
            } catch (FileNotFoundException e) {
                System.out.println("FileNotFoundException image path: " + file2);
            }
        }


        //Send the group request
        client.post(QuickCommonAPIs.CREATE_OR_UPDATE_GROUP_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    //response from web service
                    String result = new String(responseBody, StandardCharsets.UTF_8);
                    //Extract Json string into json object
                    JSONObject jsonObject = new JSONObject(result);

                    Log.d(TAG, "callMessage() jsonObject: " + jsonObject);

                    //Parse result
                    String s = jsonObject.getString("state");
                    String m = jsonObject.getString("message");
                    String d = jsonObject.getString("data");
                    int errorCode = jsonObject.getInt("errorCode");

                    // A "Success" state is then split by errorCode: 111 means created, 114 means
                    // updated, and 112 or any other code means rejected. The three checks are
                    // separate ifs.
                    if (s.equals("Success")) {
                        //Group creation was rejected by the server
                        if (errorCode != 111 && errorCode != 114) {
                            onUpdatingFailed();
                            Toast.makeText(mContext, "Creation of Group Fail: " + m, Toast.LENGTH_LONG).show();
                        }

                        //Group wasn't already there, so we create a new group and add messages to our adapter
                        if (errorCode==111) {
                            //Parse the channel returned by the server and store it locally
                            String channel = new JSONObject(d).getString("channel");
                            JSONObject innerObject = new JSONObject(channel);

                            CChannel cChannel = new CChannel();
                            cChannel.setChannelID(innerObject.getLong("channelID"));
                            cChannel.setName(innerObject.getString("name"));
                            cChannel.setTopicID(innerObject.getString("topicID"));
                            cChannel.setUserIDs(innerObject.getString("userIDs"));
                            cChannel.setCreatedBy(innerObject.getInt("createdBy"));
                            cChannel.setCreatedAt(innerObject.getString("createdAt"));
                            cChannel.setUpdatedAt(innerObject.getString("updatedAt"));
                            cChannel.setGroupProfileImageID(innerObject.getLong("groupProfileImageID"));
                            cChannel.setGroupProfileImagePath(innerObject.getString("groupProfileImagePath"));
                            // Stores the channel and links it to threadId through a conversation
                            // row, so the thread can later be matched to the server channel.
                            db.addChannel(cChannel);

                            CMessageConversion mConversion = new CMessageConversion();
                            mConversion.setThreadID(threadId);
                            mConversion.setChannelID(innerObject.getLong("channelID"));
                            mConversion.setCreatedAt(innerObject.getString("createdAt"));
                            db.addMessageConversion(mConversion);

                            //The channel has a custom group image, so we need to store it locally on the phone
                            if (!(cChannel.getGroupProfileImageID() == -1)) {
                                CImage cImage = new CImage();
                                cImage.setImageID(cChannel.getGroupProfileImageID());
                                cImage.setName("");
                                cImage.setPathSmall("");
                                cImage.setPathLarge(cChannel.getGroupProfileImagePath());
                                cImage.setCreatedAt(cChannel.getCreatedAt());
                                cImage.setUpdatedAt(cChannel.getUpdatedAt());
                                cImage.setUserID(cChannel.getCreatedBy());
                                cImage.setChannelID(cChannel.getChannelID());
                                // The local row id returned here tells the download service which
                                // record to fill.
                                long iId = new ContactsDatabase(mContext).addImage(cImage);

                                //Download the group image in the background
                                downloadGroupImage(cImage.getPathLarge(), iId);
                            }

                            // Closes the dialog before the announcement is queued and the screen
                            // leaves.
                            onUpdatingSuccess();
                            //Add an announcement to the group with the original creator included
                            GroupSmsHelper.addMessageToOutbox(mContext, mContext.getString(R.string.new_group_created_by)
                                    + " Me[Data Messaging]", threadId);
                            // Finishes the host activity and opens the thread, or goes back when
                            // threadId is -1.
                            openTheGroupConversation(mRecipientsArray, mRecipientsArrayNames, cChannel.getChannelID());
                        }

                        //We update an existing group and add messages to our adapter
                        if (errorCode==114) {
                            //Parse the channel returned by the server and store it locally
                            String channel = new JSONObject(d).getString("channel");
                            JSONObject innerObject = new JSONObject(channel);

                            CChannel cChannel = new CChannel();
                            // Overwrites the field with the server's id. The stored-path lookup
                            // below uses this value.
                            channelId = innerObject.getLong("channelID");
                            cChannel.setChannelID(innerObject.getLong("channelID"));
                            cChannel.setName(innerObject.getString("name"));
                            cChannel.setTopicID(innerObject.getString("topicID"));
                            cChannel.setUserIDs(innerObject.getString("userIDs"));
                            cChannel.setCreatedBy(innerObject.getInt("createdBy"));
                            cChannel.setCreatedAt(innerObject.getString("createdAt"));
                            cChannel.setUpdatedAt(innerObject.getString("updatedAt"));
                            long groupImageID = innerObject.getLong("groupProfileImageID");
                            cChannel.setGroupProfileImageID(innerObject.getLong("groupProfileImageID"));
                            cChannel.setGroupProfileImagePath(innerObject.getString("groupProfileImagePath"));

                            //The channel has a custom group image, so we need to store it locally on the phone
                            if (!(groupImageID == -1)) {
                                // A new image row and a download are created only when the stored
                                // path differs from the server path, ignoring case. The lookup
                                // must return a non-null string.
                                String imagePath = new ContactsDatabase(mContext).getGroupProfileImagePath(channelId);
                                if (!(imagePath.equalsIgnoreCase(cChannel.getGroupProfileImagePath()))) {
                                    CImage cImage = new CImage();
                                    cImage.setImageID(cChannel.getGroupProfileImageID());
                                    cImage.setName("");
                                    cImage.setPathSmall("");
                                    cImage.setPathLarge(cChannel.getGroupProfileImagePath());
                                    cImage.setCreatedAt(cChannel.getCreatedAt());
                                    cImage.setUpdatedAt(cChannel.getUpdatedAt());
                                    cImage.setUserID(cChannel.getCreatedBy());
                                    cImage.setChannelID(cChannel.getChannelID());
                                    long iId = new ContactsDatabase(mContext).addImage(cImage);

                                    //Download the group image in the background
                                    downloadGroupImage(cImage.getPathLarge(), iId);
                                    onUpdatingSuccess();
                                    openTheGroupConversation(mRecipientsArray, mRecipientsArrayNames, cChannel.getChannelID());
                                } else {
                                    onUpdatingSuccess();
                                    openTheGroupConversation(mRecipientsArray, mRecipientsArrayNames, cChannel.getChannelID());
                                }
                            } else {
                                // The group-updated announcement is queued only in this branch,
                                // where the server reports no image.
                                onUpdatingSuccess();
                                GroupSmsHelper.addMessageToOutbox(mContext, mContext.getString(R.string.group_updated_by)
                                        + " Me[Data Messaging]", threadId);
                                openTheGroupConversation(mRecipientsArray, mRecipientsArrayNames, cChannel.getChannelID());
                            }

                            // In each branch above, the conversation is opened first, and then the
                            // channel and conversation rows are written.
                            db.addChannel(cChannel);

                            CMessageConversion mConversion = new CMessageConversion();
                            mConversion.setThreadID(threadId);
                            mConversion.setChannelID(innerObject.getLong("channelID"));
                            mConversion.setCreatedAt(innerObject.getString("createdAt"));
                            db.addMessageConversion(mConversion);
                        }
                    } else if (s.equals("Fail")) {
                        // A "Fail" state re-enables the button and shows the server message. Any
                        // other state only re-enables the button.
                        onUpdatingFailed();
                        Toast.makeText(mContext, "Create Group Fail: " + m, Toast.LENGTH_LONG).show();
                        Log.d(TAG, "callMessage() jsonObject: " + jsonObject);
                    } else {
                        onUpdatingFailed();
                    }
                } catch (JSONException e) {
                    // Covers malformed bodies and missing keys, including those inside the nested
                    // channel JSON.
                    onUpdatingFailed();
                    Toast.makeText(mContext, "Create Group Fail: " + e, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Called for transport errors and non-2xx status codes. The button is enabled
                // again so the user can retry.
                onUpdatingFailed();
                Toast.makeText(mContext, "Create Group Failure Connection", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Start picking photos from gallery using media PICKER
     */
    public void pickImagesFromGallery() {
        // Requests storage access and returns without opening the gallery. The user must tap again
        // once access is granted.
        if (!permissions.hasPermissionForExternalStorage()) {
            permissions.requestPermissionForExternalStorage();
            return;
        }
        callGallery();
    }

    /**
     * Called after finished updating an existing group or creating a new group finished initializing
     */
    private void openTheGroupConversation(String[] mRecipientsArray, String[] mRecipientsArrayNames, long channelID) {
        //Opens the group conversation
        if (threadId != -1) {
            mContext.finish();
            MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, true, -1, "");
        } else {
            mContext.onBackPressed();
        }
    }

    /*
     * Start the gallery picker
     * */
    public void callGallery() {
        // Opens the image picker. Its result comes back to onActivityResult with
        // GALLERY_IMAGE_REQUEST_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(photoPickerIntent, Constants.GALLERY_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            String message = null;
            if (mContext != null) {
                message = mContext.getResources().getString(R.string.attachment_app_not_found);
                Toast.makeText(mContext, message,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // if the result is capturing Image from gallery
        if (requestCode == Constants.GALLERY_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the Image from gallery
                Uri selectedImageUri = data.getData();
                galleryURI = data.getData();

                //Use Image path as string
                filePath = Utils.getPath(mContext, selectedImageUri);

                // The bitmap is decoded from the resolved file path. Uri lookup through MediaStore
                // is used only when no path is found.
                if (filePath != null && !filePath.equalsIgnoreCase("")) {
                    selectedImageBitmap = previewGalleryImage(filePath);
                } else {
                    selectedImageBitmap = previewGalleryImage(galleryURI);
                }
                profileImageGroup.setImageBitmap(selectedImageBitmap);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user cancelled Image capture
                Console.t("User cancelled image capture");
            } else {
                // failed to capture image
                Console.t("Sorry! Failed to capture image");
            }
        } else if (requestCode == Constants.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                //Use Image path as string
                filePath = Utils.getPath(mContext, galleryURI);

                if (data != null) {
                    galleryURI = data.getData();
                }
                if (filePath != null && !filePath.equalsIgnoreCase("")) {
                    selectedImageBitmap = previewGalleryImage(filePath);
                } else {
                    selectedImageBitmap = previewGalleryImage(galleryURI);
                }
                Bitmap bits = previewGalleryImage(filePath);
                profileImageGroup.setImageBitmap(bits);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user cancelled Image capture
                Console.t("User cancelled image capture");
            } else {
                // failed to capture image
                Console.t("Sorry! Failed to capture image");
            }
        } else {
            // For any other request code the image is only previewed. Decoding by path sets
            // neither filePath nor selectedImageBitmap. Only the Uri fallback sets both, as a side
            // effect of previewGalleryImage(Uri).
            if (resultCode == Activity.RESULT_OK) {
                // Get the Image from gallery
                Uri selectedImageUri = data.getData();

                //Use Image path as string
                String path = Utils.getPath(mContext, selectedImageUri);

                Bitmap bitmap;
                if (path != null && !path.equalsIgnoreCase("")) {
                    bitmap = previewGalleryImage(path);
                } else {
                    bitmap = previewGalleryImage(selectedImageUri);
                }
                profileImageGroup.setImageBitmap(bitmap);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user cancelled Image capture
                Console.t("User cancelled image capture");
            } else {
                // failed to capture image
                Console.t("Sorry! Failed to capture image");
            }
        }

    }

    /**
     * Preview Image on image view
     */
    public Bitmap previewGalleryImage(Uri uri) {
        // Reads the MediaStore DATA column for the Uri. The query is expected to return a cursor
        // with at least one row. The method overwrites filePath and selectedImageBitmap as side
        // effects.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Get the cursor
        Cursor cursor = Objects.requireNonNull(getActivity())
                .getContentResolver().query(uri,
                        filePathColumn, null, null, null);
        // Move to first row
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();

        selectedImageBitmap = Utils.get_bitmap_from_filepath(filePath);

        return selectedImageBitmap;
    }

    /**
     * Preview Image on image view
     */
    public Bitmap previewGalleryImage(String path) {

        // Decodes a compressed bitmap and then rotates it with the orientation matrix from
        // ImageUtils, filtering while scaling. It also places the result in the avatar view, but
        // it does not touch filePath or selectedImageBitmap.
        Bitmap bitmap = Utils.compress_bitmap_from_filepath(path);
        Matrix matrix = ImageUtils.orientationMatrix(path);
        final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        profileImageGroup.setImageBitmap(rotatedBitmap);
        return rotatedBitmap;
    }

    /**
     * Enables the button again and dismisses the dialog only if it is still showing.
     */
    public void onUpdatingSuccess() {
        fabDone.setEnabled(true);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows a generic toast before closing the dialog. Callers often add a more specific toast of
     * their own.
     */
    public void onUpdatingFailed() {
        Toast.makeText(mContext, "Update failed", Toast.LENGTH_LONG).show();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        fabDone.setEnabled(true);
    }

    /**
     * Let's download profile pic image using Intent
     */
    private void downloadGroupImage(String url, long is) {
        // Passes the remote path and the local image row id as extras, so the service knows what
        // to fetch and which record it belongs to.
        Intent intent = new Intent(mContext, DownloadImageService.class);
        intent.putExtra("path", url);
        intent.putExtra("imageID", is);
        mContext.startService(intent);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

}
