/*
 * A RecyclerView adapter that draws each poll question as a card with a poll title field, the
 * question text, a nested list of answer actions, quick-post controls and an optional picture
 * attached to the question. Edits write straight back into the shared QuestionModel list and the
 * pollTitle field, which getQuestionTitle later returns. A picture comes from the camera, the
 * gallery or an external URL. The camera and gallery flows start activities for result on the host
 * Activity, and the host must pass results to onActivityResult, which sends each URI to
 * onContentAdded. That method reads the bytes into a Parts object, attaches it to the row
 * remembered in myViewHolder, and rebinds every card. The static galleryURI, filePath and
 * myViewHolder carry state from the start of a picture flow to its result.
 */
package com.zenrilor.surveyui.adapters;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE;
import static com.zenrilor.messaging.constants.Constants.REQUEST_IMAGE_CAPTURE;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ImageUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ContentListener;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.fragments.CreateQuestionsFragment;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.QuestionModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Also acts as the ContentListener for its edit texts, so content those fields report arrives in
 * onContentAdded, like camera and gallery results do.
 */
public class StreamCardAdapter extends RecyclerView.Adapter<StreamCardAdapter.MyViewHolder> implements ContentListener {

    private static final String TAG = "StreamCardAdapter";
    /**
     * The constructor stores this list by reference without copying it, so every change made here
     * to questions, answers or attachments is seen by whoever passed the list in.
     */
    ArrayList<QuestionModel> questionList;
    Context context;
    /**
     * Replaced on every bind, so it refers to the inner adapter of the row that was bound most
     * recently.
     */
    private StreamCardActionAdapter adapter;
    /**
     * One title for the whole poll: every card's title field shows this value and writes each edit
     * back into it.
     */
    private String pollTitle;
    /**
     * Built from the context cast to Activity, so constructing the adapter with a non-Activity
     * context throws ClassCastException.
     */
    private final Permissions permissions;
    private RecyclerView mRecyclerView;
    /**
     * Holds the path of the temp file made for a camera capture. onActivityResult uses it to build
     * a URI when the camera returns no data, and onContentAdded overwrites it with the resolved
     * path or null.
     */
    private String filePath = "";
    /**
     * Static, so it is shared by every instance of this adapter and keeps the last picked,
     * captured or internal-copy URI between calls.
     */
    private static Uri galleryURI;
    /**
     * Holds the card that last opened the attachment menu or started a camera or gallery flow.
     * onContentAdded attaches the result to this card's current position.
     */
    private StreamCardAdapter.MyViewHolder myViewHolder;

    /**
     * pollTitle must not be null, because onBindViewHolder calls isEmpty on it for every card.
     */
    public StreamCardAdapter(Context context, ArrayList<QuestionModel> questionList, String pollTitle) {
        this.context = context;
        this.questionList = questionList;
        this.pollTitle = pollTitle;
        permissions = new Permissions((Activity) context);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;

    }

    @Override
    public int getItemCount() {
        // Produces one card per question, with no header or footer rows.
        return questionList.size();
    }

    @Override
    public StreamCardAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same question-card layout, which matches the single value returned by
        // getItemViewType.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stream_card_model_question, parent, false);
        StreamCardAdapter.MyViewHolder vh = new StreamCardAdapter.MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Starts as POLL and keeps that value when reading the survey data throws JSONException.
        Constants.PollType type = Constants.PollType.POLL;
        try {
            type = (Constants.PollType) MessagingApp.application.getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.inputTitle.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        ThemeManager.setEditTextCursorColor(holder.inputTitle, ThemeManager.getColor());
        holder.inputTitle.setBackgroundTintList(ThemeManager.getEditTextThemedOnBackGroundNeutral());

        // With an empty title the field is left as it is, so a recycled card keeps whatever text
        // it showed before.
        if (!pollTitle.isEmpty()) {
            holder.inputTitle.setText(pollTitle);
        }

        // Copies each edit into pollTitle. Because every card is bound from and writes to the same
        // field, typing in one card's title changes the title the others show on their next bind.
        holder.inputTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                pollTitle = s.toString();
            }
        });

        // The title field and the question field both report their content to this adapter's
        // onContentAdded.
        holder.inputTitle.setListener(this);

        holder.questionText.setListener(this);

        // This is the model's own answer list, not a copy, so the answers added below change the
        // question itself.
        final ArrayList<ChoiceAnswerModel> multichoiceAnswers = questionList.get(holder.getBindingAdapterPosition()).getMultichoiceAnswers();

        // Every bind clears the correct-answer flag on all of this question's answers, so that
        // flag never lasts past a rebind.
        for (ChoiceAnswerModel answer : multichoiceAnswers) {
            answer.setCorrectQuizAnswer(false);
        }
        for (ChoiceAnswerModel answer : multichoiceAnswers) {
            // Picture choices are also cleared on every bind, so the picture check in the add
            // click below only sees pictures set after the latest bind.
            answer.setHasPictureInChoice(false);
            answer.setPictureInChoiceUrl("");
        }
        // The field holds only the adapter of the row bound last. The add-action click below
        // notifies the clicked row's own inner adapter instead.
        adapter = new StreamCardActionAdapter(context, multichoiceAnswers, null);

        // Each card's nested list gets a new layout manager and a new inner adapter on every bind.
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        holder.recyclerView.setHasFixedSize(true);
        holder.recyclerView.setAdapter(adapter);


        Log.d(TAG, "Question: " + holder.getBindingAdapterPosition());


        // Adds a prefilled dialer action to this question. If there are exactly two answers and at
        // least one has a picture, it shows a toast and adds nothing. For example, two answers
        // with one picture are blocked, while three answers with a picture pass because the size
        // is not 2.
        holder.addAction.setOnClickListener(v -> {
            boolean whenAddButtonIsPressedWeCheckIfItsAPictureAnswerSheet = false;
            for (ChoiceAnswerModel model : multichoiceAnswers) {
                if (model.isHasPictureInChoice()) {
                    whenAddButtonIsPressedWeCheckIfItsAPictureAnswerSheet = true;
                    break;
                }
            }

            if (multichoiceAnswers.size() == 2 && whenAddButtonIsPressedWeCheckIfItsAPictureAnswerSheet) {
                Console.toastThemed(context.getString(R.string.not_supported_for_picture_polls), true, Toast.LENGTH_LONG);
                return;
            }
            ChoiceAnswerModel dialerAction = new ChoiceAnswerModel();
            // The new action's data is the account phone number read from preferences, and its
            // label is the prefilled dialer string.
            dialerAction.setActionData(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
            dialerAction.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
            dialerAction.setAnswerChoiceText(context.getString(R.string.action_dialer_prefilled));
            multichoiceAnswers.add(dialerAction);

            // Choice order is 1-based and set from the new list size: growing from 2 to 3 answers
            // gives the new one order 3.
            multichoiceAnswers.get(multichoiceAnswers.size() - 1).setChoiceOrder(multichoiceAnswers.size());


            // This notifies the row's own inner adapter at the new last index. The notifyItemChanged
            // call on the outer row that follows causes a full rebind anyway.
            holder.recyclerView.getAdapter().notifyItemInserted(multichoiceAnswers.size() - 1);
            // Rebinds the whole card, which builds a new inner adapter over the updated answer
            // list.
            notifyItemChanged(holder.getBindingAdapterPosition());

            Log.d("devtest", "onClick: addmulti");

        });

        // Tints the add icon with the theme color. This runs on every bind so a recycled card
        // picks up the current theme.
        Drawable d = holder.addAction.getDrawable();
        d.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        // The text, the button and the container all run the same quickPost, so a tap anywhere on
        // the quick-post area acts the same way.
        holder.quickPostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickPost();
            }
        });
        holder.quickPostText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

        holder.quickPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickPost();
            }
        });

        holder.quickPostButton.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        holder.quickPostRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickPost();
            }
        });
        // When the question has no text, the field is cleared. Focus is requested only from
        // position 2 onward, so it goes to a new third question but not to the first two cards.
        if (questionList.get(position).questionText != null) {
            holder.questionText.setText(questionList.get(position).questionText);
        } else {
            holder.questionText.setText("");
            if (position > 1) {
                holder.questionText.requestFocus();
            }
        }
        // Looks the model up by the card's current binding position, not the position captured at
        // bind time, so edits land on the right question after items shift.
        holder.questionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                QuestionModel model = questionList.get(holder.getBindingAdapterPosition());
                model.setQuestionText(s.toString());


            }
        });

        holder.questionText.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        ThemeManager.setEditTextCursorColor(holder.questionText, ThemeManager.getColor());
        holder.questionText.setBackgroundTintList(ThemeManager.getEditTextThemedOnBackGroundNeutral());

        // Shows the answer list and the add button on every bind.
        ViewUtil.showViews(holder.recyclerView, holder.addAction);

        // this is needed or else if somehow the arrayList with answers goes to zero; it'll set a default one for the user for convenience instead of them being stranded.
        if (multichoiceAnswers.size() < 1) {
            // Adds a composer action with a prefilled message label. As the only answer, it gets
            // choice order 1.
            ChoiceAnswerModel msg = new ChoiceAnswerModel();
            msg.setActionType(MultiChoiceAdapter.ActionType.composerAction);
            msg.setActionData(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
            msg.setAnswerChoiceText(context.getString(R.string.action_message_prefilled));
            multichoiceAnswers.add(msg);


            multichoiceAnswers.get(multichoiceAnswers.size() - 1).setChoiceOrder(multichoiceAnswers.size());

            // The inner adapter created during this bind is the one showing this list, so
            // notifying it refreshes this card's answers.
            adapter.notifyDataSetChanged();
        }
        holder.pictureButton.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);


        // Tapping the question picture remembers this card and then toggles the attachment menu
        // through pictureButton's click handler.
        holder.pictureQuestionPoll.setOnClickListener(v -> {


            myViewHolder = holder;
            holder.pictureButton.performClick();
        });

        holder.pictureQuestionPoll.setVisibility(View.VISIBLE);
        // The thumbnail is bound only when the flag is set. Otherwise nothing is loaded here, and
        // the view shows what its layout or an earlier bind left in it.
        if (questionList.get(position).isHasPictureInQuestion()) {

            // bindThumbnail uses the part first and the URL only when there is no part, so the URL
            // must not be null when the part is null.
            holder.bindThumbnail(questionList.get(position).getPart(), questionList.get(position).getPictureInQuestionUrl(), holder.pictureQuestionPoll);
        }

        // Opens a dialog with a URL field and a preview image. The URL is saved to the question
        // only after the positive button confirms over the network that it serves an image.
        holder.linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final CADialog customDialog = new CADialog();
                customDialog.setContext((CACompatActivity) context);
                customDialog.setTitle(R.string.add_picture_to_question_poll);
                View view = LayoutInflater.from(context).inflate(R.layout.view_edittext, null);
                View view2 = LayoutInflater.from(context).inflate(R.layout.view_imageview, null);
                final AppCompatImageView imageView = view2.findViewById(R.id.preview_imageview);
                final MAEmojiEditText urlText = view.findViewById(R.id.edit_text);
                urlText.setHint(R.string.add_external_picture_url);
                // Content the URL field reports is only shown in the preview; it is not stored on
                // the question.
                urlText.setListener(new ContentListener() {
                    @Override
                    public void onContentAdded(Uri uri) {
                        // Preview request: centre-cropped, rounded, and limited to 150 by 150
                        // pixels, with gallery and broken-image drawables for loading and failure.
                        RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .transform(new RoundedCornersTransformation(context,
                                        10, 0))
                                .override(150, 150)
                                .placeholder(R.drawable.ic_menu_gallery)
                                .error(R.drawable.ic_broken_image_black_24dp);

                        Glide.with(context)
                                .load(uri)
                                .apply(options)
                                .into(imageView);





                    }

                    @Override
                    public void onContentFailed() {

                    }

                    @Override
                    public void onContentProcessed(Content content, Uri uri) {

                    }
                });
                // Every keystroke starts a new preview load of the typed text, so a partly typed
                // URL shows the error drawable until it resolves.
                urlText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .transform(new RoundedCornersTransformation(context,
                                        10, 0))
                                .override(150, 150)
                                .placeholder(R.drawable.ic_menu_gallery)
                                .error(R.drawable.ic_broken_image_black_24dp);

                        Glide.with(context)
                                .load(s.toString())
                                .apply(options)
                                .into(imageView);
                    }
                });
                customDialog.setCustomView(view2);
                customDialog.setCustom2View(view);
                customDialog.setCancelable(false);
                customDialog.setNegativeButton(R.string.cancel, v1 -> KeyboardUtils.hide(context, urlText));
                // Checks the trimmed URL by asking the server for its content type on the app
                // executor, off the main thread where Android forbids network calls. All UI work
                // then goes back through runOnUiThread.
                customDialog.setPositiveButton(R.string.add, v12 -> {
                    String url = urlText.getText().toString().trim();
                    // One-element arrays let the lambdas below write results into variables they
                    // capture, which Java requires to be effectively final.
                    final String[] mimeType = {null};
                    if (!TextUtils.isEmpty(url)) {
                        final boolean[] isImage = {false};
                        final URL[] urlExtern = {null};
                        MessagingApp.application.mExecutor.execute(() -> {
                            try {
                                urlExtern[0] = new URL(url);
                                URLConnection ucon = urlExtern[0].openConnection();
                                // getContentType opens the connection to read the response
                                // headers. A failed request or a missing header leaves the value
                                // null, and that choice later picks the network-down message
                                // instead of the invalid-URL one.
                                mimeType[0] = ucon.getContentType();

                                if (mimeType[0] != null) {
                                    // Any type containing "image/" counts as a picture:
                                    // "image/png" passes, "text/html" does not.
                                    if (mimeType[0].contains("image/")) {
                                        isImage[0] = true;
                                    }
                                }

                                Log.d("QuestionAdapter", mimeType[0] + "");

                                // The model is updated on the executor thread before the UI lambda
                                // runs, so the Glide load below reads the URL that was just
                                // stored.
                                if (isImage[0]) {
                                    //its image
                                    questionList.get(holder.getBindingAdapterPosition()).setHasPictureInQuestion(true);
                                    questionList.get(holder.getBindingAdapterPosition()).setPictureInQuestionUrl(urlText.getText().toString());
                                    ((CACompatActivity) context).runOnUiThread(() -> {
                                        RequestOptions options = new RequestOptions()
                                                .centerCrop()
                                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                .transform(new CenterCrop(), new RoundedCornersTransformation(context,
                                                        20, 0, RoundedCornersTransformation.CornerType.TOP))
                                                .placeholder(R.drawable.ic_menu_gallery)
                                                .error(R.drawable.ic_broken_image_black_24dp);

                                        try {
                                            Glide.with(context)
                                                    .load(questionList.get(position).getPictureInQuestionUrl())
                                                    .transition(DrawableTransitionOptions.withCrossFade())
                                                    .apply(options)
                                                    .into(holder.pictureQuestionPoll);
                                        } catch (IllegalArgumentException e) {
                                            // URLs that Glide cannot load are ignored.
                                        }
                                        // Only the image case closes the dialog. In every failure
                                        // case the dialog stays open with a toast so the user can
                                        // fix the URL.
                                        KeyboardUtils.hide(context, urlText);
                                        customDialog.dismiss();
                                    });
                                } else {
                                    ((CACompatActivity) context).runOnUiThread(() -> Console.toastThemed(context.getString(mimeType[0] != null ? R.string.enter_a_valid_url_picture : R.string.network_connection_down), true, Toast.LENGTH_SHORT));
                                }

                            } catch (IOException e) {
                                // Text that is not a URL, such as "abc", makes new URL throw
                                // MalformedURLException, an IOException. The type is still null
                                // then, so the network-down message is shown.
                                e.printStackTrace();
                                ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Console.toastThemed(context.getString(mimeType[0] != null ? R.string.enter_a_valid_url_picture : R.string.network_connection_down), true, Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        });
                    } else {
                        // A field that is empty after trimming never reaches the network and
                        // leaves the dialog open.
                        Console.toastThemed(context.getString(R.string.enter_a_valid_url_picture), true, Toast.LENGTH_SHORT);
                    }
                });
                customDialog.show();
            }
        });

        // Camera and gallery buttons first remember this card for onContentAdded, then start their
        // flow and hide the menu.
        holder.cameraButton.setOnClickListener(v -> {
            myViewHolder = holder;
            takeThePicture();
            deactivateAttachmentMenu(holder);
        });
        holder.galleryButton.setOnClickListener(v -> {
            myViewHolder = holder;
            callGallery();
            deactivateAttachmentMenu(holder);
        });
        // Acts as a toggle: a visible menu is hidden, a hidden one is shown.
        holder.pictureButton.setOnClickListener(v -> {
            myViewHolder = holder;
            if (holder.attachmentLayout.getVisibility() == View.VISIBLE) {
                deactivateAttachmentMenu(holder);
                return;
            }
            activateAttachmentMenu(holder);
        });
    }

    /**
     * Delegates to the CreateQuestionsFragment singleton, so it relies on that instance being
     * available.
     */
    private void quickPost() {
        CreateQuestionsFragment.getInstance().quickPost();
    }

    private void takeThePicture() {
        // Without camera permission it asks for the set that fits the SDK level and returns
        // without starting the camera, so the capture must be started again after the permission
        // is granted.
        if (!permissions.hasPermissionsForCamera(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ((Activity) context).requestPermissions(Permissions.CAMERA_PERMISSIONS_33, 1138);
            } else {
                ((Activity) context).requestPermissions(Permissions.CAMERA_PERMISSIONS, 1138);
            }
            return;
        }
        // If no app can handle the capture intent, nothing happens and the user sees no message.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {

                // Creates the temp file and keeps its path in filePath as a fallback source for
                // onActivityResult.
                Utils.MyEntryClass<File, String> mec = Utils.createTempImageFile(context, null);
                photoFile = mec.getKey();
                filePath = mec.getValue();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Error occurred while creating image file");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".provider", which must match the
                // FileProvider declared in the app manifest or getUriForFile throws.
                galleryURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", photoFile);

                // Grants read and write on the output URI to every app that can handle the intent,
                // so whichever camera app the user picks can write the photo.
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;

                    try {
                        context.grantUriPermission(packageName, galleryURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (SecurityException se) {
                        Log.w("ComposeView", "SecurityManager denied getting URI permissions. Pressing on anyways");
                        se.printStackTrace();
                    }
                }
                // With EXTRA_OUTPUT the camera writes the full image to the file, and the result
                // intent may carry no data, which is why onActivityResult falls back to filePath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, galleryURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Opens the document picker for images and videos and falls back to ACTION_GET_CONTENT when no
     * app handles it. If the fallback also finds no app, the outer catch shows a toast. Without
     * storage permission it only asks for it.
     */
    private void callGallery() {
        if (permissions.hasPermissionForExternalStorage()) {
            try {
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                try {
                    ((Activity) context).startActivityForResult(intent, GALLERY_IMAGE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "couldn't complete ACTION_OPEN_DOCUMENT, no activity found. falling back.");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    ((Activity) context).startActivityForResult(intent, GALLERY_IMAGE_REQUEST_CODE);
                }
            } catch (android.content.ActivityNotFoundException e) {
                if (context != null) {
                    Console.toastThemed(context.getResources().getString(R.string.attachment_app_not_found), true, Toast.LENGTH_SHORT);
                }
            }
        } else {
            permissions.requestPermissionForExternalStorage();
        }
    }

    /**
     * The host Activity must forward its results here. The method returns true only when a single
     * gallery URI or a camera capture was handed to onContentAdded; cancels, failures, other
     * request codes and the multi-item branch return false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == GALLERY_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.getData() != null) {
                    galleryURI = data.getData();
                    onContentAdded(galleryURI);
                    return true;
                } else if (data.getClipData() != null) {
                    // Multiple picks are handed to onContentAdded one at a time. Each reads its
                    // own URI and attaches it to the same remembered card, so the last item
                    // replaces the earlier ones.
                    ClipData mClipData = data.getClipData();
                    for (int i = 0; i < mClipData.getItemCount(); i++) {
                        ClipData.Item item = mClipData.getItemAt(i);
                        Uri uri = item.getUri();
                        onContentAdded(uri);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, Toast.LENGTH_LONG);
            } else {
                Console.toastThemed(context.getString(R.string.failed_capture_image), true, Toast.LENGTH_LONG);
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // Uses the returned data URI when there is one, otherwise the temp file path. If
                // both are missing, galleryURI keeps its previous value.
                if (data != null && data.getData() != null) {
                    galleryURI = data.getData();
                } else if (filePath != null && !filePath.isEmpty()) {
                    galleryURI = Uri.fromFile(new File(filePath));
                }
                onContentAdded(galleryURI);
                // The broadcast asks the media scanner to index the captured image so other apps
                // can find it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(galleryURI);
                context.sendBroadcast(mediaScanIntent);
                return true;
            } else if (resultCode == RESULT_CANCELED) {
                Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, Toast.LENGTH_LONG);
            } else {
                Console.toastThemed(context.getString(R.string.failed_capture_image), true, Toast.LENGTH_LONG);
            }
        }
        return false;
    }

    /**
     * Returns pollTitle as the title watchers last left it, or the constructor value if it was
     * never edited.
     */
    public String getQuestionTitle() {
        return pollTitle;
    }


    /**
     * Holds the card's views, looked up once when the layout is inflated and reused on every
     * rebind.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        MAEmojiEditText questionText;
        ImageButton addAction;
        ImageView quickPostButton;
        CATextView quickPostText;
        CardView quickPostRoot;
        RecyclerView recyclerView;
        ImageButton pictureButton;
        private GridLayout attachmentLayout;
        ImageView pictureQuestionPoll;
        private ImageButton cameraButton;
        private ImageButton linkButton;
        private ImageButton galleryButton;
        MAEmojiEditText inputTitle;






        MyViewHolder(View v) {
            super(v);
            questionText = (MAEmojiEditText) v.findViewById(R.id.questionText);
            addAction = (ImageButton) v.findViewById(R.id.addMultichoiceButton);
            quickPostButton = v.findViewById(R.id.quick_post_button);
            quickPostText = v.findViewById(R.id.quick_post_text);
            quickPostRoot = v.findViewById(R.id.quick_post_container);
            recyclerView = (RecyclerView) v.findViewById(R.id.multichoiceRecylerView);
            pictureButton = v.findViewById(R.id.pictureButton);
            attachmentLayout = v.findViewById(R.id.attachmentLayout);
            pictureQuestionPoll = v.findViewById(R.id.picturePollQuestion);
            cameraButton = v.findViewById(R.id.cameraButton);
            linkButton = v.findViewById(R.id.linkButton);
            galleryButton = v.findViewById(R.id.galleryButton);
            inputTitle = v.findViewById(R.id.titleText);
        }

        /**
         * Chooses the rendering by source. A part wins over the URL, and the part's type prefix
         * selects image, GIF, audio icon, video frame or file icon. With no part and an empty URL
         * it shows the gallery icon at half opacity.
         */
        public void bindThumbnail(Parts part, String url, ImageView imageView) {
            if (part == null && url.isEmpty()) {
                imageView.setImageResource(R.drawable.ic_menu_gallery);
                imageView.setAlpha(0.5f);
                return;
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setAlpha(1f);
            if (part != null) {
                if (part.getPartType().startsWith("image/")) {
                    // The part's bytes are written to a cached file named after the part, so Glide
                    // can load them from a file.
                    File fileBackedContent = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMediaPart()), part.getPartName());
                    // Write the part to a cached file, then load it with Glide.
                    if (part.getPartType().equals(MimeType.INSTANCE.getIMAGE_GIF())) {
                        // GIFs keep their animation through asGif and get the same top-rounded
                        // crop as still images.
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.ic_menu_gallery)
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(new CenterCrop(), new RoundedCornersTransformation(
                                        imageView.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));

                        Glide.with(imageView.getContext())
                                .asGif()
                                .load(fileBackedContent)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(options)
                                .into(imageView);
                        return;
                    } else {
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.ic_menu_gallery)
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(new CenterCrop(), new RoundedCornersTransformation(
                                        imageView.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));

                        Glide.with(imageView.getContext())
                                .load(fileBackedContent)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(options)
                                .into(imageView);
                        return;
                    }
                } else if (part.getPartType().startsWith("audio/")) {
                    // Audio has no preview, so it shows a play icon tinted with the
                    // received-bubble color.
                    imageView.setImageResource(R.drawable.ic_play_circle_filled);
                    imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                    return;
                } else if (part.getPartType().startsWith("video/")) {
                    // The play icon is shown first. Glide then decodes a frame of the cached video
                    // as a bitmap, which replaces the icon when it succeeds, while a failure keeps
                    // the icon at half opacity.
                    imageView.setImageResource(R.drawable.ic_play_circle_filled);
                    File fileBackedContent = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMediaPart()), part.getPartName());
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.ic_menu_gallery)
                            .error(R.drawable.ic_broken_image_black_24dp)
                            .transform(new CenterCrop(), new RoundedCornersTransformation(
                                    imageView.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));

                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(fileBackedContent)
                            .apply(options).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            imageView.setAlpha(1f);
                            imageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            imageView.setAlpha(0.5f);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
                    // Tapping a video opens the cached file in FullscreenViewer, with the part
                    // type as the intent's MIME type.
                    imageView.setOnClickListener(v -> {
                        Intent intent = new Intent(imageView.getContext(), FullscreenViewer.class);
                        intent.setDataAndType(Uri.fromFile(fileBackedContent), part.getPartType());
                        intent.putExtra("delete_content", true);
                        imageView.getContext().startActivity(intent);
                    });
                    return;
                } else {
                    // Any other type shows a generic file icon tinted like audio.
                    imageView.setImageResource(R.drawable.ic_insert_drive_file);
                    imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                    return;
                }
            } else {
                // URL images use FitCenter, so the whole picture stays visible, while parts use
                // CenterCrop.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.ic_menu_gallery)
                        .error(R.drawable.ic_broken_image_black_24dp)
                        .transform(new FitCenter(), new RoundedCornersTransformation(
                                imageView.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));

                // The MIME type is guessed from the URL's extension. A path ending in "photo" with
                // no extension loads as a bitmap, while one ending in ".png" maps to "image/png"
                // and loads through the static-image branch.
                String urlExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                if (TextUtils.isEmpty(urlExtension)) {
                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(Uri.parse(url))
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(imageView);
                    return;
                }
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(urlExtension);
                if (mime == null) {
                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(Uri.parse(url))
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(imageView);
                } else if (MimeType.INSTANCE.isStaticImage(mime) || MimeType.INSTANCE.isVideo(mime)) {
                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(Uri.parse(url))
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(imageView);
                } else {
                    // A known type that is neither a static image nor a video is treated as
                    // animated and loaded as a GIF.
                    if (!MimeType.INSTANCE.isStaticImage(mime)) {
                        Glide.with(imageView.getContext())
                                .asGif()
                                .load(Uri.parse(url))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(options)
                                .into(imageView);
                        return;
                    }
                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(Uri.parse(url))
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(imageView);
                }
            }
        }
    }

        /**
         * Content from the camera, the gallery or the editor becomes the question's attachment. It
         * is stored on the row that started the flow, or on question 0 when no row is known.
         */
        @Override
        public void onContentAdded (Uri uri){
            // The incoming URI is used only when no URI is already held; otherwise filePath is
            // resolved from the URI already in galleryURI.
            if (galleryURI == null) {
                galleryURI = uri;
            }
            try {
                // A failure to resolve a path leaves filePath null instead of aborting.
                filePath = Utils.getPath(context, galleryURI);
            } catch (NumberFormatException|NullPointerException e) {
                filePath = null;
            }

            // The content itself is always read from the argument, even when galleryURI came from
            // an earlier flow.
            Content content = ContentUtils.getContentFromUri(uri);
            // galleryURI is replaced by the internal URI ImageUtils returns for the content's
            // type, before the size check.
            galleryURI = ImageUtils.createInternalContentUri(context, galleryURI, content.getType());
            // Content reporting zero size stops here, before any part is built.
            if (content.getContentSize() == 0) {
                return;
            }
            try {
                Parts attachment = new Parts();


                // Starts empty, so an IOException while reading leaves a zero-length array. That
                // case clears galleryURI and filePath, attaches nothing, and still rebinds.
                byte[] data = new byte[0];

                try {
                    data = content.getData();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // Running out of memory while reading shows a toast and returns; the finally
                    // block still closes the content.
                    Console.toastThemed(context.getString(R.string.data_memory_failure), true, Toast.LENGTH_SHORT);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (data == null) {
                    Console.toastThemed(context.getString(R.string.error_processing_data), true, Toast.LENGTH_SHORT);
                    galleryURI = null;
                    filePath = null;
                    return;
                }

                if (data.length == 0) {
                    galleryURI = null;
                    filePath = null;
                } else {
                    attachment.setMediaPart(data);
                    if (content.getDisplayName() != null) {
                        attachment.setPartName(content.getDisplayName());
                    } else {
                        // Without a display name the part is named from the type's first segment
                        // plus the current time, such as "image_" followed by the milliseconds.
                        attachment.setPartName(content.getType().split("/")[0] + "_" + System.currentTimeMillis());
                    }
                    attachment.setPartType(content.getType());

                    // getBindingAdapterPosition returns NO_POSITION for a card that is no longer
                    // bound, and that case also falls back to question 0.
                    int row = myViewHolder != null ? myViewHolder.getBindingAdapterPosition() : RecyclerView.NO_POSITION;
                    if (row == RecyclerView.NO_POSITION) {
                        row = 0;
                    }
                    // Replaces any earlier part without clearing the stored URL; bindThumbnail
                    // then shows the part because a part takes priority.
                    questionList.get(row).setPart(attachment);
                    questionList.get(row).setHasPictureInQuestion(true);
                }
                // The full rebind reruns onBindViewHolder for every card, which also clears the
                // answer flags and picture choices on every question.
                notifyDataSetChanged();

            } finally {
                // Closes the content on every path after the zero-size check, including the
                // out-of-memory return.
                content.close();
            }
        }

        @Override
        public int getItemViewType ( int position){
            // Only one row type exists, and its layout ID serves as the view type.
            return (R.layout.stream_card_model_question);
        }

        @Override
        public void onContentFailed () {

        }

        @Override
        public void onContentProcessed (Content content, Uri uri) {

        }

        private void activateAttachmentMenu (MyViewHolder holder){
            // Shows the camera, gallery and link buttons for this card only.
            holder.attachmentLayout.setVisibility(View.VISIBLE);
        }

        private void deactivateAttachmentMenu (MyViewHolder holder){
            // GONE removes the menu from layout, so the card shrinks back when it closes.
            holder.attachmentLayout.setVisibility(View.GONE);
        }

    }
