/*
 * Drives the survey editor list: a RecyclerView adapter that shows a poll-title row, then one
 * editable row per question, then an add-question row, and writes every edit straight back into
 * the QuestionModel list passed to the constructor. Alongside the questions it keeps a flat list
 * of path entries, one "All" entry per question plus one per answer choice. That list feeds each
 * question's spinner for choosing which earlier question or choice leads to it, and explicit
 * selections are copied into the questions' parent question and choice orders. Question rows can
 * also attach a picture from a URL, the camera or a document picker; the hosting activity must
 * forward its results to onActivityResult, which stores the image as a Parts object on the
 * question that started the action. Rows map to questions with an offset of one, and each
 * question's order is kept equal to its adapter position, which renumbering after a deletion
 * preserves.
 */
package com.zenrilor.surveyui.adapters;

import static com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE;
import static com.zenrilor.messaging.constants.Constants.REQUEST_IMAGE_CAPTURE;
import static com.zenrilor.surveyui.common.Constants.POLL_TYPE;
import static com.zenrilor.surveyui.common.Constants.SMS_POLL;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.MACustomArrayAdapter;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.interfaces.MultichoiceUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.PollPathQuestionChoicesModel;
import com.zenrilor.surveyui.models.QuestionModel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Holds the edit state for one poll editor screen; the adapter, not the views, owns the title text
 * and the path entries, so rebinding a row rebuilds its widgets from these fields.
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.MyViewHolder> {
    private static final String TAG = "QuestionAdapter";
    /**
     * Built in the constructor from the context cast to Activity, so the adapter must be created
     * with an Activity context; the camera and storage permission checks go through it.
     */
    private final Permissions permissions;
    Context context;
    /**
     * Replaced on every question bind, so after the first one it refers to the MultiChoiceAdapter
     * of the most recently bound question row; showError and onActivityResult delegate to that
     * instance.
     */
    private MultiChoiceAdapter adapter;
    ArrayList<QuestionModel> questionList;
    /**
     * Built by getFullList as, for each question, an entry with choiceOrder -1 and text "All"
     * followed by one entry per answer choice, and appended to as questions and choices are added.
     * Entries carry isTaken, isTakenExplicitly and childQuestion, which record the later question
     * a choice leads to.
     */
    private ArrayList<PollPathQuestionChoicesModel> pathList = new ArrayList<>();
    /**
     * URI of the picture being attached; set when the camera is launched or a result arrives, read
     * by onContentAdded, and reset to null when the data turns out empty or unreadable.
     */
    private Uri galleryURI;
    /**
     * Path of the temporary camera file, used when the camera result carries no URI;
     * onContentAdded overwrites it with the resolved path of the picked content, or null.
     */
    private String filePath = "";
    /**
     * Row that started the latest picture action; onContentAdded writes the picture into the
     * question at this row's position, so it is set before the camera or gallery is launched.
     */
    private MyViewHolder myViewHolder;
    /**
     * Poll title as typed in the header row; getQuestionTitle returns it.
     */
    private String pollTitle;
    /**
     * Spinner adapter of the most recently bound question row; the path helpers call
     * notifyDataSetChanged on it after changing pathList, so a question row must have been bound
     * before they run.
     */
    private MACustomArrayAdapter<PollPathQuestionChoicesModel> pathAdapter;
    private boolean initializedView = false;
    /**
     * Set when the adapter is attached; needed for deferred notifications, the snackbar and
     * scrolling.
     */
    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Asks the current inner choice adapter to show its error state, then rebinds every row, which
     * recreates the choice adapters.
     */
    public void showError(){
        adapter.showError();
        notifyDataSetChanged();
    }

    /**
     * One holder type serves all three layouts; findViewById returns null for ids absent from the
     * inflated layout, so only the fields of the matching layout are set, and onBindViewHolder
     * touches only those for each position.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        Button addQuestionButton;
        TextInputLayout textCorrectAnswerLayout;
        MAEditText textCorrectAnswer;
        AppCompatSpinner questionPath;
        CATextView questionPathLabel;
        MAEditText inputTitle;
        TextInputLayout titleTextInputLayout;
        TextInputLayout textInputLayout;
        MAEditText questionText;
        LinearLayout buttonsLayout;
        Button freeFormButton;
        Button multiChoiceButton;
        Button addMultiChoiceButton;
        AppCompatImageView deleteQuestionButton;
        RecyclerView recyclerView;
        ImageButton pictureButton;
        AppCompatImageView pictureQuestionPoll;
        private GridLayout attachmentLayout;
        private ImageButton cameraButton;
        private ImageButton linkButton;
        private ImageButton galleryButton;

        MyViewHolder(@NonNull View v) {
            super(v);
            textInputLayout = v.findViewById(R.id.text_input_layout);
            questionText = v.findViewById(R.id.questionText);
            buttonsLayout = v.findViewById(R.id.buttonsLayout);
            freeFormButton = v.findViewById(R.id.freeformButton);
            multiChoiceButton = v.findViewById(R.id.multichoiceButton);
            addMultiChoiceButton = v.findViewById(R.id.addMultichoiceButton);
            deleteQuestionButton = v.findViewById(R.id.deleteQuestionButton);
            recyclerView = v.findViewById(R.id.multichoiceRecylerView);
            textCorrectAnswerLayout = v.findViewById(R.id.text_correct_answer_layout);
            textCorrectAnswer = v.findViewById(R.id.text_correct_answer);
            addQuestionButton = v.findViewById(R.id.addQuestionButton);
            pictureButton = v.findViewById(R.id.pictureButton);
            attachmentLayout = v.findViewById(R.id.attachmentLayout);
            pictureQuestionPoll = v.findViewById(R.id.picturePollQuestion);
            cameraButton = v.findViewById(R.id.cameraButton);
            linkButton = v.findViewById(R.id.linkButton);
            galleryButton = v.findViewById(R.id.galleryButton);
            inputTitle = v.findViewById(R.id.input_title);
            titleTextInputLayout = v.findViewById(R.id.til_title);
            questionPath = v.findViewById(R.id.path_logic);
            questionPathLabel = v.findViewById(R.id.parent_path_label);

        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public QuestionAdapter(Context context, ArrayList<QuestionModel> questionList, String pollTitle) {
        this.context = context;
        this.questionList = questionList;
        this.pollTitle = pollTitle;
        // getFullList fills the pathList field in place and returns it, so this assignment keeps
        // the same list object.
        pathList = getFullList(questionList);
        // The cast requires an Activity context; other code also casts it to CACompatActivity for
        // dialogs and UI-thread work.
        permissions = new Permissions((Activity) context);
    }

    /**
     * One header row and one footer row surround the questions, so three questions give five rows.
     */
    @Override
    public int getItemCount() {
        return questionList.size() + 2;
    }

    /**
     * Layout ids double as view types: position 0 is the title, the last position is the add
     * button, and everything between is a question. With three questions, position 4 is the
     * footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return R.layout.survey_question_top_title;
        }
        if (position == (questionList.size() + 1)) {
            return R.layout.survey_question_bottom_button;
        }
        return R.layout.model_question;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each view type maps back to the layout with the same id, so the holder is inflated from
        // the layout getItemViewType chose.
        int layout;
        switch (viewType) {
            case R.layout.survey_question_bottom_button:
                layout = R.layout.survey_question_bottom_button;
                break;
            case R.layout.survey_question_top_title:
                layout = R.layout.survey_question_top_title;
                break;
            default:
                layout = R.layout.model_question;
                break;
        }
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The poll type comes from the app-wide survey data and decides which fields and cleanups
        // apply; if reading it throws JSONException the row is treated as a plain POLL.
        Constants.PollType pollType;
        try {
            pollType = (Constants.PollType) MessagingApp.application.getAppSurveyData().get(POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.POLL;
        }
        // Header row: theme the title field, restore the stored title and keep pollTitle in step
        // with edits, then return before any question logic. pollTitle must not be null, since
        // isEmpty is called on it.
        if (position == 0) {
            holder.inputTitle.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
            holder.inputTitle.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGround());
            ThemeManager.setUpperHintColor(holder.titleTextInputLayout, ThemeManager.getTextOnBackgroundPrimary()
            );
            ThemeManager.setEditTextCursorColor(holder.inputTitle, ThemeManager.getTextOnColorPrimary());
            if (!pollTitle.isEmpty()) {
                holder.inputTitle.setText(pollTitle);
            }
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
            return;
        }
        // Footer row: the add button is hidden for SMS polls and ad campaigns; a failed read of
        // the SMS flag counts as not SMS.
        if (position == (questionList.size() + 1)) {
            boolean smsPoll;
            try {
                smsPoll = MessagingApp.application.getAppSurveyData().getBoolean(SMS_POLL);
            } catch (JSONException e) {
                e.printStackTrace();
                smsPoll = false;
            }
            holder.addQuestionButton.setText(R.string.add_question);
            holder.addQuestionButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            holder.addQuestionButton.setTypeface(FontManager.getFont(context));
            holder.addQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addQuestion();
                }
            });
            if (smsPoll || pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                holder.addQuestionButton.setVisibility(View.GONE);
            } else {
                holder.addQuestionButton.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Question rows map to questionList by subtracting the header offset, so row 1 is index 0.
        // The answer list is the model's own list, so the cleanups below change the stored
        // question.
        ArrayList<ChoiceAnswerModel> multichoiceAnswers = questionList.get(holder.getBindingAdapterPosition() - 1).getMultichoiceAnswers();
        // Answer fields that the current poll type does not use are cleared on every bind: actions
        // outside ad campaigns, correct-answer flags outside quizzes, and choice pictures in chat
        // bots and ad campaigns.
        if (!pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            for (ChoiceAnswerModel choiceAnswerModel : multichoiceAnswers) {
                choiceAnswerModel.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                choiceAnswerModel.setActionData("");
            }
        }
        if (!pollType.equals(Constants.PollType.QUIZ)) {
            for (ChoiceAnswerModel choiceAnswerModel : multichoiceAnswers) {
                choiceAnswerModel.setCorrectQuizAnswer(false);
            }
        }
        if (pollType.equals(Constants.PollType.CHAT_BOT) || pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            for (ChoiceAnswerModel choiceAnswerModel : multichoiceAnswers) {
                choiceAnswerModel.setHasPictureInChoice(false);
                choiceAnswerModel.setPictureInChoiceUrl("");
            }
        }
        // Callbacks from the choice list back into this adapter read the row's current binding
        // position rather than the bind-time one, so they still hit the right question after rows
        // shift.
        MultichoiceUpdatesListener updatesListener = new MultichoiceUpdatesListener() {
            @Override
            public void removeItem(int positionChoice) {
                // Dropping a choice removes its path entries, then every row is rebound so each
                // spinner list is rebuilt.
                QuestionAdapter.this.removeItem(positionChoice, holder.getBindingAdapterPosition());
                notifyDataSetChanged();
            }

            @Override
            public void modifiedItem(int positionChoice) {
                // The choice index is zero-based while choiceOrder starts at 1, so index 0 updates
                // the path entry with choiceOrder 1.
                QuestionAdapter.this.modifyPathItem(positionChoice + 1, holder.getBindingAdapterPosition());
            }
        };
        // Quiz mode tells the choice adapter to offer correct-answer marking.
        adapter = new MultiChoiceAdapter(context, pollType.equals(Constants.PollType.QUIZ), multichoiceAnswers, updatesListener);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        holder.recyclerView.setHasFixedSize(true);
        holder.recyclerView.setAdapter(adapter);
        holder.questionPath.setMinimumHeight(50);
        holder.questionPath.getBackground().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        // Entries this question may be linked to, filtered from pathList into a new list, so later
        // changes to pathList reach this spinner only when the row is rebound.
        final ArrayList<PollPathQuestionChoicesModel> pathData = getListForPosition(pathList, holder.getBindingAdapterPosition());
        Log.d(TAG, "Question: " + holder.getBindingAdapterPosition());
        for (PollPathQuestionChoicesModel pollPathQuestionChoicesModel : pathData) {
            Log.d(TAG, "Path: " + pollPathQuestionChoicesModel.buildString());
        }
        pathAdapter = new MACustomArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, pathData);
        holder.questionPath.setAdapter(pathAdapter);
        // The first question has no earlier question to follow, so its spinner is disabled and
        // hidden, as it is for every row of an ad campaign.
        holder.questionPath.setEnabled(position != 1);
        holder.questionPath.setVisibility(position == 1 || pollType.equals(Constants.PollType.AD_CAMPAIGN) ? View.GONE : View.VISIBLE);
        holder.questionPathLabel.setVisibility(position == 1 || pollType.equals(Constants.PollType.AD_CAMPAIGN) ? View.GONE : View.VISIBLE);

        // Restore the stored link: select the first entry this question took explicitly, without
        // animation.
        for (PollPathQuestionChoicesModel item : pathData
        ) {
            if (item.isTakenExplicitly && item.isTaken && item.childQuestion == holder.getBindingAdapterPosition()) {
                int index = pathData.indexOf(item);
                holder.questionPath.setSelection(index, false);
                break;
            }
        }
        // Choosing an entry links this question to it. The first question is skipped, and so is
        // selecting an entry already taken explicitly, which leaves the existing links untouched.
        holder.questionPath.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (holder.getBindingAdapterPosition() - 1 == 0)
                    return;
                boolean selectedTaken = pathData.get(position).isTaken;
                boolean isAlreadyExplicit = pathData.get(position).isTakenExplicitly;
                if (selectedTaken && isAlreadyExplicit)
                    return;
                Log.i(TAG, "selected item position = " + position + " from question : " + (holder.getBindingAdapterPosition() - 1));
                // Every entry offered to this question is cleared first, which frees its previous
                // link before the new one is set.
                for (PollPathQuestionChoicesModel item : pathData
                ) {
                    item.setTaken(false);
                    item.setChildQuestion(-1);
                    item.setTakenExplicitly(false);
                }
                PollPathQuestionChoicesModel chosenModel = pathData.get(position);
                // A single choice was picked: the "All" entry of the same earlier question is
                // marked taken by this question but not explicit, and the picked choice is taken
                // and explicit. Example: picking choice 2 of question 1 from question 3 sets
                // childQuestion 3 on both entries, and only choice 2 carries the explicit flag.
                if (chosenModel.choiceOrder != -1) {
                    for (PollPathQuestionChoicesModel item : pathData
                    ) {
                        if (item.choiceOrder == -1 && item.questionOrder == chosenModel.questionOrder) {
                            item.setTaken(true);
                            item.setChildQuestion(holder.getBindingAdapterPosition());
                            item.setTakenExplicitly(false);
                            break;
                        }
                    }
                    chosenModel.setTaken(true);
                    chosenModel.setChildQuestion(holder.getBindingAdapterPosition());
                    chosenModel.setTakenExplicitly(true);
                } else {
                    // "All" was picked: every offered entry of that earlier question is marked
                    // taken by this question, and the explicit flag goes to entries whose
                    // choiceOrder equals the chosen -1, being cleared on the rest.
                    for (PollPathQuestionChoicesModel item : pathData
                    ) {
                        if (item.questionOrder == chosenModel.questionOrder) {
                            item.setTaken(true);
                            item.setChildQuestion(holder.getBindingAdapterPosition());
                        }
                        if (item.choiceOrder == chosenModel.choiceOrder) {
                            item.setTakenExplicitly(true);
                        } else {
                            item.setTakenExplicitly(false);
                        }
                    }
                }
                // Refresh the spinner and choice list, copy explicit links into the questions'
                // parent fields, then rebind all rows so the other spinners drop or regain the
                // changed entries.
                pathAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
                savePathToQuestions();
                // RecyclerView throws if it is notified of data changes while computing layout, so
                // in that case the full refresh is posted to run 250 ms later.
                if (!mRecyclerView.isComputingLayout())
                    notifyDataSetChanged();
                else {
                    mRecyclerView.postDelayed(QuestionAdapter.this::notifyDataSetChanged, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Ad campaigns hide the free-form/multiple-choice switch.
        if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            holder.buttonsLayout.setVisibility(View.GONE);
        } else {
            holder.buttonsLayout.setVisibility(View.VISIBLE);
        }
        holder.freeFormButton.setTypeface(FontManager.getFont(context));
        holder.multiChoiceButton.setTypeface(FontManager.getFont(context));
        // Adding a choice is refused when there are exactly two choices and any of them has a
        // picture. Otherwise the new answer gets choiceOrder equal to the new size, so a fourth
        // choice gets order 4 and is inserted at index 3.
        holder.addMultiChoiceButton.setOnClickListener(view -> {
            boolean hasPicture = false;
            for (ChoiceAnswerModel model : multichoiceAnswers) {
                if (model.isHasPictureInChoice()) {
                    hasPicture = true;
                    break;
                }
            }

            if (multichoiceAnswers.size() == 2 && hasPicture) {
                Console.toastThemed(context.getString(R.string.not_supported_for_picture_polls), true, Toast.LENGTH_LONG);
                return;
            }
            multichoiceAnswers.add(new ChoiceAnswerModel());
            multichoiceAnswers
                    .get(multichoiceAnswers.size() - 1)
                    .setChoiceOrder(multichoiceAnswers.size());
            // addPathChoiceItems reads the last answer in the list, so it must follow the add.
            addPathChoiceItems(holder.getBindingAdapterPosition(), multichoiceAnswers);
            holder.recyclerView.getAdapter().notifyItemInserted(multichoiceAnswers.size() - 1);
            notifyItemChanged(holder.getBindingAdapterPosition());
            Log.d("alex", "onClick: addmulti");
        });
        holder.addMultiChoiceButton.setText(R.string.add_response_choice);
        holder.addMultiChoiceButton.setTextColor(ThemeManager.getTextOnColorPrimary());
        holder.addMultiChoiceButton.setTypeface(FontManager.getFont(context));

        // A question with no text shows an empty field, and rows after the first request focus.
        if (questionList.get(position - 1).questionText != null) {
            holder.questionText.setText(questionList.get(position - 1).questionText);
        } else {
            holder.questionText.setText("");
            if (position > 1) {
                holder.questionText.requestFocus();
            }
        }
        holder.questionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits are stored on the question at the row's current position, then question
                // text is copied into every path entry of the same order so spinner labels follow.
                questionList.get(holder.getBindingAdapterPosition() - 1).setQuestionText(s.toString());
                updatePathQuestionItems();
            }
        });
        // Expected answer for free-form quiz questions; its field is shown only for free form in a
        // quiz.
        holder.textCorrectAnswer.setText(questionList.get(position - 1).textCorrectAnswer);
        holder.textCorrectAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                questionList.get(holder.getBindingAdapterPosition() - 1).setTextCorrectAnswer(s.toString());
                updatePathQuestionItems();
            }
        });
        // Gaining or losing focus also refreshes the path labels.
        holder.questionText.setOnFocusChangeListener((view, b) -> updatePathQuestionItems());
        holder.questionText.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        holder.questionText.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGround());
        ThemeManager.setUpperHintColor(holder.textInputLayout, ThemeManager.getTextOnBackgroundPrimary());
        holder.textCorrectAnswer.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        holder.textCorrectAnswer.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGround());
        ThemeManager.setUpperHintColor(holder.textCorrectAnswerLayout, ThemeManager.getTextOnBackgroundPrimary());

        holder.deleteQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last remaining question cannot be deleted. Path entries are dropped by the
                // old order before renumbering, since renumbering shifts later orders down.
                // Example: deleting question 2 of 4 removes its entries, then questions 3 and 4
                // become 2 and 3.
                if (questionList.size() > 1) {
                    questionList.remove(holder.getBindingAdapterPosition() - 1);
                    removeAllPathItems(holder.getBindingAdapterPosition());
                    renumberAfterRemoval(holder.getBindingAdapterPosition());
                    notifyItemRemoved(holder.getBindingAdapterPosition());
                } else {
                    Console.toastThemed(context.getString(R.string.one_question_present), true, Toast.LENGTH_LONG);
                }

            }
        });

        // Free-form rows hide the choice list and show the correct-answer field only in quizzes;
        // multiple-choice rows show the choices and highlight their button instead.
        if (questionList.get(position - 1).getQuestionType().equals(QuestionModel.FREE_FORM)) {

            // On black or dark themes, or when the theme color contrasts poorly with the
            // background, the selected button uses the on-primary text color; otherwise it uses
            // the theme color.
            if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                    || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                    || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(), ThemeManager.getBackgroundColor()))
                holder.freeFormButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            else
                holder.freeFormButton.setTextColor(ThemeManager.getColor());
            ViewUtil.hideViews(holder.recyclerView, holder.addMultiChoiceButton);

            if (pollType.equals(Constants.PollType.QUIZ)) {
                ViewUtil.showViews(holder.textCorrectAnswerLayout);
            } else {
                ViewUtil.hideViews(holder.textCorrectAnswerLayout);
            }

        } else {

            if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                    || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                    || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(), ThemeManager.getBackgroundColor()))
                holder.multiChoiceButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            else
                holder.multiChoiceButton.setTextColor(ThemeManager.getColor());
            holder.freeFormButton.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            ViewUtil.showViews(holder.recyclerView, holder.addMultiChoiceButton);
            ViewUtil.hideViews(holder.textCorrectAnswerLayout);

            // Multiple-choice questions need at least two answers, so missing ones are added with
            // orders following the current size: with none, orders 1 and 2 are created; with one,
            // order 2. Each new answer gets its path entry right after it is added.
            if (multichoiceAnswers.size() < 2) {
                int n = 2 - multichoiceAnswers.size();
                for (int i = 0; i < n; i++) {
                    multichoiceAnswers.add(new ChoiceAnswerModel());
                    multichoiceAnswers.get(multichoiceAnswers.size() - 1).setChoiceOrder(multichoiceAnswers.size());
                    addPathChoiceItems(holder.getBindingAdapterPosition(), multichoiceAnswers);
                }
                adapter.notifyDataSetChanged();
            }
        }

        // Copy of the poll type for the click lambdas, which need an effectively final variable.
        final Constants.PollType selectedPollType = pollType;
        // Switching to free form discards every answer and the question's path entries, then
        // appends a fresh "All" entry so later questions can still follow it. The full rebind runs
        // only while the multiple-choice button has no tag, and is posted 250 ms later during
        // layout.
        holder.freeFormButton.setOnClickListener(view -> {
            questionList.get(holder.getAdapterPosition() - 1).setQuestionType(QuestionModel.FREE_FORM);
            ViewUtil.hideViews(holder.recyclerView, holder.addMultiChoiceButton);
            if (selectedPollType.equals(Constants.PollType.QUIZ)) {
                ViewUtil.showViews(holder.textCorrectAnswerLayout);
            } else {
                ViewUtil.hideViews(holder.textCorrectAnswerLayout);
            }
            if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                    || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                    || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(), ThemeManager.getBackgroundColor()))
                holder.freeFormButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            else
                holder.freeFormButton.setTextColor(ThemeManager.getColor());
            holder.multiChoiceButton.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            multichoiceAnswers.clear();
            removeAllPathItems(holder.getAdapterPosition());
            addPathQuestionItem(questionList.get(holder.getAdapterPosition() - 1));
            if (holder.multiChoiceButton.getTag() == null) {
                if (!mRecyclerView.isComputingLayout())
                    notifyDataSetChanged();
                else {
                    mRecyclerView.postDelayed(() -> QuestionAdapter.this.notifyDataSetChanged(), 250);
                }
            }

        });

        // Switching to multiple choice creates answers with orders 1 and 2, each followed by its
        // path entry, only when the question has none; existing answers are kept.
        holder.multiChoiceButton.setOnClickListener(view -> {
            questionList.get(holder.getAdapterPosition() - 1).setQuestionType(QuestionModel.MUTIPLE_CHOICE);
            ViewUtil.showViews(holder.recyclerView, holder.addMultiChoiceButton);
            ViewUtil.hideViews(holder.textCorrectAnswerLayout);
            if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                    || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                    || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(), ThemeManager.getBackgroundColor()))
                holder.multiChoiceButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            else
                holder.multiChoiceButton.setTextColor(ThemeManager.getColor());
            holder.freeFormButton.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            if (multichoiceAnswers.size() < 1) {
                multichoiceAnswers.add(new ChoiceAnswerModel());
                multichoiceAnswers.get(multichoiceAnswers.size() - 1).setChoiceOrder(multichoiceAnswers.size());
                addPathChoiceItems(holder.getAdapterPosition(), multichoiceAnswers);
                multichoiceAnswers.add(new ChoiceAnswerModel());
                multichoiceAnswers.get(multichoiceAnswers.size() - 1).setChoiceOrder(multichoiceAnswers.size());
                addPathChoiceItems(holder.getAdapterPosition(), multichoiceAnswers);
                adapter.notifyDataSetChanged();
            }
            Log.d(TAG, "holder.multiChoiceButton.getTag() " + holder.multiChoiceButton.getTag());
            if (holder.multiChoiceButton.getTag() == null) {
                if (!mRecyclerView.isComputingLayout())
                    notifyDataSetChanged();
                else {
                    mRecyclerView.postDelayed(() -> QuestionAdapter.this.notifyDataSetChanged(), 250);
                }
            }

        });
        holder.pictureButton.getDrawable().setColorFilter(ThemeManager.getColor(),
                PorterDuff.Mode.SRC_ATOP);
        // Tapping the preview picture acts like tapping the picture button, which toggles the
        // attachment menu for this row.
        holder.pictureQuestionPoll.setOnClickListener(view -> {
            myViewHolder = holder;
            holder.pictureButton.performClick();
        });

        // A stored picture URL is shown as a 150 by 150 center-cropped thumbnail in place of the
        // picture button; placeholder and error drawables cover loading and failure.
        if (questionList.get(position - 1).isHasPictureInQuestion()) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(
                            context, 10, 0))
                    .override(150, 150)
                    .placeholder(R.drawable.ic_refresh_black_24dp)
                    .error(R.drawable.ic_menu_gallery);
            Glide.with(context).load(questionList.get(position - 1).getPictureInQuestionUrl())
                    .apply(options)
                    .into(holder.pictureQuestionPoll);
            holder.pictureQuestionPoll.setVisibility(View.VISIBLE);
            holder.pictureButton.setVisibility(View.GONE);
        } else {
            holder.pictureQuestionPoll.setVisibility(View.GONE);
            holder.pictureButton.setVisibility(View.VISIBLE);
        }
        // URL dialog: the preview reloads on every edit, and Add checks the URL off the main
        // thread before storing it on the question.
        holder.linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CADialog dialog = new CADialog();
                dialog.setContext((CACompatActivity) context);
                dialog.setTitle(R.string.add_picture_to_question_poll);

                LayoutInflater li = LayoutInflater.from(context);
                View dialogEdit = li.inflate(R.layout.view_edittext, null);
                MAEmojiEditText url = dialogEdit.findViewById(R.id.edit_text);
                url.setHint(R.string.add_external_picture_url);

                View dialogview = li.inflate(R.layout.view_imageview, null);
                AppCompatImageView imageView = dialogview.findViewById(R.id.preview_imageview);

                url.addTextChangedListener(new TextWatcher() {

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
                                .transform(new RoundedCornersTransformation(
                                        context, 10, 0))
                                .override(150, 150)
                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                .error(R.drawable.ic_menu_gallery);
                        Glide.with(context).load(s.toString()).apply(options).into(imageView);
                    }
                });
                dialog.setCustomView(dialogview);
                dialog.setCustom2View(dialogEdit);
                dialog.setCancelable(false);

                dialog.setNegativeButton(R.string.cancel, v1 -> {
                    KeyboardUtils.hide(context, url);
                });

                dialog.setPositiveButton(R.string.add, v1 -> {
                    String urlLink = url.getText().toString().trim();
                    // One-element arrays let the background lambda write results while the
                    // captured variables stay effectively final.
                    final String[] type = {null};
                    if (!TextUtils.isEmpty(urlLink)) {
                        final boolean[] isMedia = {false};
                        URL[] finalUrl = {null};
                        // Android forbids network access on the main thread, so the content-type
                        // check runs on the app executor and every UI change is posted back with
                        // runOnUiThread.
                        MessagingApp.application.mExecutor.execute(() -> {
                            try {
                                finalUrl[0] = new URL(urlLink);
                                // The connection is wrapped by Firebase Performance for network
                                // monitoring; getContentType opens it and returns the Content-Type
                                // header, or null if none is known.
                                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(finalUrl[0].openConnection());
                                type[0] = connection.getContentType();
                                // Only a type containing "image/" is accepted, so a page served as
                                // "text/html" is rejected.
                                if (type[0] != null && type[0].contains("image/")) {
                                    isMedia[0] = true;
                                }
                                Log.d(TAG, type[0] + "");
                                // The flag and URL are stored on the question at the row's current
                                // position before the thumbnail is loaded on the UI thread and the
                                // dialog is closed.
                                if (isMedia[0]) {
                                    questionList.get(holder.getAdapterPosition() - 1).setHasPictureInQuestion(true);
                                    questionList.get(holder.getAdapterPosition() - 1).setPictureInQuestionUrl(url.getText().toString());
                                    RequestOptions options = new RequestOptions()
                                            .centerCrop()
                                            .transform(new RoundedCornersTransformation(
                                                    context, 10, 0))
                                            .override(150, 150)
                                            .placeholder(R.drawable.ic_refresh_black_24dp)
                                            .error(R.drawable.ic_menu_gallery);
                                    ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(context)
                                                    .load(questionList.get(
                                                            holder.getAdapterPosition() - 1).getPictureInQuestionUrl())
                                                    .apply(options)
                                                    .into(holder.pictureQuestionPoll);
                                            holder.pictureQuestionPoll.setVisibility(View.VISIBLE);
                                            holder.pictureButton.setVisibility(View.GONE);
                                            KeyboardUtils.hide(context, url);
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A response with a non-image type means the URL is
                                            // not a picture; no type at all is reported as a
                                            // network problem.
                                            Console.toastThemed(type[0] != null ? context.getString(R.string.enter_a_valid_url_picture) :
                                                    context.getString(R.string.network_connection_down), true, 0);
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                // MalformedURLException is an IOException, so a bad URL and a
                                // failed connection both land here and use the same two messages.
                                e.printStackTrace();
                                ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Console.toastThemed(type[0] != null ? context.getString(R.string.enter_a_valid_url_picture) :
                                                context.getString(R.string.network_connection_down), true, 0);
                                    }
                                });
                            }
                        });
                    } else {
                        // An empty field is rejected without any network call.
                        Console.toastThemed(context.getString(R.string.enter_a_valid_url_picture),
                                true, 0);
                    }
                });
                dialog.show();
            }
        });

        holder.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is recorded before launching so the activity result can find its
                // question; the menu closes right away.
                myViewHolder = holder;
                takeThePicture();
                deactivateAttachmentMenu(holder);
            }
        });

        holder.galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myViewHolder = holder;

                callGallery();
                deactivateAttachmentMenu(holder);
            }
        });
        // The picture button toggles the camera, gallery and link menu for this row.
        holder.pictureButton.setOnClickListener(view -> {
            myViewHolder = holder;
            if (holder.attachmentLayout.getVisibility() == View.VISIBLE) {
                deactivateAttachmentMenu(holder);
            } else {
                activateAttachmentMenu(holder);
            }
        });
    }

    /**
     * Appends a path entry for the last answer in the list, so it must be called right after that
     * answer is added and the list must not be empty. positionQuestion is an adapter position,
     * hence the minus one.
     */
    private void addPathChoiceItems(int positionQuestion, ArrayList<ChoiceAnswerModel> multiChoiceList) {
        QuestionModel questionRef = questionList.get(positionQuestion - 1);
        PollPathQuestionChoicesModel choice = new PollPathQuestionChoicesModel();
        choice.questionText = questionRef.questionText;
        choice.questionOrder = (int) questionRef.getQuestionOrder();
        choice.choiceOrder = (int) multiChoiceList.get(multiChoiceList.size() - 1).getChoiceOrder();
        choice.choiceText = multiChoiceList.get(multiChoiceList.size() - 1).getAnswerChoiceText();
        choice.endsPolls = multiChoiceList.get(multiChoiceList.size() - 1).isAnswerChoiceEndsPoll();
        // pathList grows here, but spinners show filtered copies, so their items change when the
        // rows are rebound.
        pathList.add(choice);
        pathAdapter.notifyDataSetChanged();

    }

    /**
     * Appends a question's "All" entry with choiceOrder -1, followed by one entry per existing
     * answer, the same shape getFullList builds for each question.
     */
    private void addPathQuestionItem(QuestionModel addedQuestion) {
        PollPathQuestionChoicesModel choice = new PollPathQuestionChoicesModel();
        choice.setTaken(false);
        choice.setQuestionOrder((int) addedQuestion.getQuestionOrder());
        choice.setQuestionText(addedQuestion.questionText);
        choice.setChoiceOrder(-1);
        choice.setChoiceText("All");
        pathList.add(choice);
        for (ChoiceAnswerModel choiceItem : addedQuestion.getMultichoiceAnswers()
        ) {
            PollPathQuestionChoicesModel multipleChoice = new PollPathQuestionChoicesModel();
            multipleChoice.setTaken(false);
            multipleChoice.setQuestionOrder((int) addedQuestion.getQuestionOrder());
            multipleChoice.setQuestionText(addedQuestion.questionText);
            multipleChoice.setChoiceOrder((int) choiceItem.getChoiceOrder());
            multipleChoice.setChoiceText(choiceItem.answerChoiceText);
            multipleChoice.setEndsPolls(choiceItem.isAnswerChoiceEndsPoll());
            pathList.add(multipleChoice);
        }

        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each question's current text into every path entry with the same order; it compares
     * all entries against all questions on each call.
     */
    private void updatePathQuestionItems() {
        for (PollPathQuestionChoicesModel choice : pathList
        ) {
            for (QuestionModel questionItem : questionList
            ) {
                if (choice.questionOrder == questionItem.getQuestionOrder()) {
                    choice.setQuestionText(questionItem.questionText);
                }
            }
        }
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Syncs the text and ends-poll flag of one choice's path entry from the answer with the same
     * choiceOrder. positionQuestion serves both as the adapter position and as the question order,
     * which renumbering keeps equal.
     */
    private void modifyPathItem(int positionChoice, int positionQuestion) {
        for (PollPathQuestionChoicesModel choice : pathList
        ) {
            if (choice.questionOrder == positionQuestion && choice.choiceOrder == positionChoice) {
                ArrayList<ChoiceAnswerModel> refChoiceAnswers = questionList.get(positionQuestion - 1).getMultichoiceAnswers();

                for (ChoiceAnswerModel ref : refChoiceAnswers
                ) {
                    if (ref.getChoiceOrder() == choice.choiceOrder) {
                        choice.setChoiceText(ref.answerChoiceText);
                        choice.setEndsPolls(ref.isAnswerChoiceEndsPoll());
                    }
                }
            }
        }
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Matches are collected first and removed afterwards, because removing from pathList while
     * iterating it would throw ConcurrentModificationException.
     */
    private void removeItem(int positionChoice, int positionQuestion) {
        ArrayList<PollPathQuestionChoicesModel> toBeDeleted = new ArrayList<>();
        for (PollPathQuestionChoicesModel choice : pathList
        ) {
            if (choice.questionOrder == positionQuestion && choice.choiceOrder == positionChoice) {
                toBeDeleted.add(choice);
            }
        }
        pathList.removeAll(toBeDeleted);
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Removes every path entry of one question, its "All" entry and choices alike, collecting them
     * first for the same reason.
     */
    private void removeAllPathItems(int positionQuestion) {
        ArrayList<PollPathQuestionChoicesModel> toBeDeleted = new ArrayList<>();
        for (PollPathQuestionChoicesModel choice : pathList
        ) {
            if (choice.questionOrder == positionQuestion) {
                toBeDeleted.add(choice);
            }
        }
        pathList.removeAll(toBeDeleted);
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * After a question has left questionList, questions from the removed index onward get orders
     * matching their new positions; parent links to the removed question are cleared and links to
     * later ones shift down. Path entries follow the same rule for childQuestion and
     * questionOrder, then the parent fields are saved again. Example: removing order 2, a question
     * whose parent was 3 now has parent 2.
     */
    private void renumberAfterRemoval(int removedOrder) {
        // Index removedOrder - 1 now holds the question that followed the removed one.
        for (int i = removedOrder - 1; i < questionList.size(); i++) {
            QuestionModel question = questionList.get(i);
            question.setQuestionOrder(i + 1);
            if (question.parentQuestionOrder == removedOrder) {
                question.setParentQuestionOrder(-1);
                question.setParentChoiceOrder(-1);
            } else if (question.parentQuestionOrder > removedOrder) {
                question.setParentQuestionOrder(question.parentQuestionOrder - 1);
            }
        }
        for (PollPathQuestionChoicesModel choice : pathList) {
            if (choice.childQuestion == removedOrder) {
                choice.setTaken(false);
                choice.setChildQuestion(-1);
                choice.setTakenExplicitly(false);
            } else if (choice.childQuestion > removedOrder) {
                choice.setChildQuestion(choice.childQuestion - 1);
            }
            if (choice.questionOrder > removedOrder) {
                choice.setQuestionOrder(choice.questionOrder - 1);
            }
        }
        savePathToQuestions();
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the pathList field in place from the given questions and returns that same list;
     * every entry starts untaken.
     */
    private ArrayList<PollPathQuestionChoicesModel> getFullList(ArrayList<QuestionModel> questionList) {
        pathList.clear();
        for (QuestionModel questionItem : questionList
        ) {
            PollPathQuestionChoicesModel choice = new PollPathQuestionChoicesModel();
            choice.setTaken(false);
            choice.setQuestionOrder((int) questionItem.getQuestionOrder());
            choice.setQuestionText(questionItem.questionText);
            choice.setChoiceOrder(-1);
            choice.setChoiceText("All");
            pathList.add(choice);
            for (ChoiceAnswerModel choiceItem : questionItem.getMultichoiceAnswers()
            ) {
                PollPathQuestionChoicesModel multipleChoice = new PollPathQuestionChoicesModel();
                multipleChoice.setTaken(false);
                multipleChoice.setQuestionOrder((int) questionItem.getQuestionOrder());
                multipleChoice.setQuestionText(questionItem.questionText);
                multipleChoice.setChoiceOrder((int) choiceItem.getChoiceOrder());
                multipleChoice.setChoiceText(choiceItem.answerChoiceText);
                multipleChoice.setEndsPolls(choiceItem.isAnswerChoiceEndsPoll());
                pathList.add(multipleChoice);
            }
        }
        return pathList;
    }

    /**
     * Copies every explicit link into the linked question's parent question and choice orders; an
     * "All" link stores parent choice -1. Questions with no explicit entry keep their previous
     * parent values.
     */
    private void savePathToQuestions() {
        //We save the connexion between questions
        for (PollPathQuestionChoicesModel choiceModel : pathList
        ) {
            if (choiceModel.isTakenExplicitly) {
                for (QuestionModel refItem : questionList
                ) {
                    if (choiceModel.childQuestion == refItem.getQuestionOrder()) {
                        refItem.setParentQuestionOrder(choiceModel.questionOrder);
                        refItem.setParentChoiceOrder(choiceModel.choiceOrder);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Picks the spinner entries for the question at the given position. The first question gets a
     * single N/A entry. Later questions get entries of earlier questions that are either taken by
     * this question, or untaken and not ending the poll. Example: for question 3, an untaken
     * choice of question 1 appears, while one taken by question 4 or one that ends the poll does
     * not.
     */
    private ArrayList<PollPathQuestionChoicesModel> getListForPosition(ArrayList<PollPathQuestionChoicesModel> pathList, int position) {
        ArrayList<PollPathQuestionChoicesModel> list = new ArrayList<>();
        if (position == 1) {
            PollPathQuestionChoicesModel choice = new PollPathQuestionChoicesModel();
            choice.setPathChoice("N/A");
            choice.setQuestionText("N/A");
            choice.setChoiceText("N/A");
            list.add(choice);
            return list;
        }
        for (PollPathQuestionChoicesModel pollPathQuestionChoicesModel : pathList) {
            if (pollPathQuestionChoicesModel.questionOrder < position) {
                boolean isTaken = pollPathQuestionChoicesModel.isTaken;
                if (isTaken && pollPathQuestionChoicesModel.childQuestion == position) {
                    list.add(pollPathQuestionChoicesModel);
                } else if (!isTaken && !pollPathQuestionChoicesModel.endsPolls) {
                    list.add(pollPathQuestionChoicesModel);
                }
            }
        }
        return list;
    }

    /**
     * Launches the camera to write a photo into a new temporary file exposed through a
     * FileProvider URI, or requests camera permission when it is missing.
     */
    private void takeThePicture() {
        if (permissions.hasPermissionsForCamera(context)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no camera app can handle the intent, and then
            // nothing happens.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // filePath is kept so a camera result without data can still locate the photo.
                    Utils.MyEntryClass<File, String> tempImageFile = Utils.createTempImageFile(context, null);
                    photoFile = tempImageFile.getKey();
                    filePath = tempImageFile.getValue();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Error occurred while creating image file");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority is the package name with a ".provider" suffix and must match
                    // the FileProvider declared for the app.
                    galleryURI = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".provider",
                            photoFile);

                    // Each app that can take the photo gets read and write access to the URI; a
                    // SecurityException for one app is logged and the loop continues.
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        try {
                            context.grantUriPermission(packageName, galleryURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException ex) {
                            Log.w("ComposeView", "SecurityManager denied getting URI permissions. Pressing on anyways");
                            ex.printStackTrace();
                        }
                    }

                    // With EXTRA_OUTPUT the camera saves into that URI; the result reaches the
                    // activity under REQUEST_IMAGE_CAPTURE.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, galleryURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else {
            // API level 33 (TIRAMISU) and later use a different camera permission set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ((Activity) context).requestPermissions(Permissions.CAMERA_PERMISSIONS_33,
                        1138);
            } else {
                ((Activity) context).requestPermissions(Permissions.CAMERA_PERMISSIONS,
                        1138);
            }
        }
    }

    /**
     * Opens the system document picker for images and videos. Without storage permission it only
     * requests that permission.
     */
    private void callGallery() {
        if (permissions.hasPermissionForExternalStorage()) {
            try {
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // setType gives the base image type while EXTRA_MIME_TYPES widens the choice to
                // videos.
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                try {
                    ((Activity) context).startActivityForResult(intent, GALLERY_IMAGE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    // Falls back to ACTION_GET_CONTENT when no app handles ACTION_OPEN_DOCUMENT;
                    // if that also fails, the outer catch shows a toast.
                    Log.w(TAG, "couldn't complete ACTION_OPEN_DOCUMENT, no activity found. falling back.");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    ((Activity) context).startActivityForResult(intent, GALLERY_IMAGE_REQUEST_CODE);
                }
            } catch (ActivityNotFoundException anfe) {
                if (context != null) {
                    Console.toastThemed(context.getResources().getString(R.string.attachment_app_not_found), true, Toast.LENGTH_SHORT);
                }
            }
        } else {
            permissions.requestPermissionForExternalStorage();
        }
    }

    /**
     * Must be called by the host activity with its results. Returns true when a single gallery URI
     * or a successful camera result was handled; multi-select gallery results, cancellations and
     * failures return false. Other request codes go to the latest choice adapter.
     */
    public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == GALLERY_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    galleryURI = data.getData();
                    onContentAdded(galleryURI);
                    return true;
                } else {
                    // Multi-select results arrive in ClipData; each item is handed to
                    // onContentAdded, and all of them target the same recorded row.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            onContentAdded(clipData.getItemAt(i).getUri());
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, Toast.LENGTH_LONG);
            } else {
                Console.toastThemed(context.getString(R.string.failed_capture_image), true, Toast.LENGTH_LONG);
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera may return no data when it wrote to the EXTRA_OUTPUT URI, so the temp
                // file path saved at launch is used instead.
                if (data != null && data.getData() != null) {
                    galleryURI = data.getData();
                } else if (filePath != null && !filePath.isEmpty()) {
                    galleryURI = Uri.fromFile(new File(filePath));
                }
                onContentAdded(galleryURI);
                // The scan broadcast asks the media scanner to index the new photo.
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                mediaScanIntent.setData(galleryURI);
                context.sendBroadcast(mediaScanIntent);

                return true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, Toast.LENGTH_LONG);
            } else {
                Console.toastThemed(context.getString(R.string.failed_capture_image), true, Toast.LENGTH_LONG);
            }
        } else {
            return adapter.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Adds an empty question at the end unless the survey is an SMS poll. The new order equals the
     * new list size, and because of the header its adapter position is the same number. Example:
     * with three questions the new one gets order 4 and is inserted at position 4, moving the
     * footer to 5.
     */
    private void addQuestion() {

        boolean smsPoll;
        try {
            smsPoll = MessagingApp.application.getAppSurveyData().getBoolean(SMS_POLL);
        } catch (JSONException e) {
            e.printStackTrace();
            smsPoll = false;
        }
        if (smsPoll) {
            Snackbar.make(mRecyclerView, context.getString(R.string.multiple_questions_not_allowed_for_sms_polls), Snackbar.LENGTH_SHORT).show();
            return;
        }
        questionList.add(new QuestionModel());
        questionList.get(questionList.size() - 1).setQuestionOrder(questionList.size());
        addPathQuestionItem(questionList.get(questionList.size() - 1));
        notifyItemInserted(questionList.size());
        mRecyclerView.smoothScrollToPosition(questionList.size());

    }

    /**
     * Title as last typed in the header row, or the constructor's title if it was never edited.
     */
    public String getQuestionTitle() {
        return pollTitle;
    }

    private void activateAttachmentMenu(MyViewHolder holder) {
        holder.attachmentLayout.setVisibility(View.VISIBLE);
    }

    private void deactivateAttachmentMenu(MyViewHolder holder) {
        holder.attachmentLayout.setVisibility(View.GONE);
    }

    /**
     * Reads picked or captured content, previews it in the row stored in myViewHolder, and stores
     * its bytes as a Parts object on that row's question.
     */
    private void onContentAdded(Uri uri) {
        // galleryURI drives the file path and the preview while the data is read from uri; uri
        // fills galleryURI only when it is null.
        if (galleryURI == null) {
            galleryURI = uri;
        }
        try {
            // A path that cannot be resolved leaves filePath null instead of failing the attach.
            filePath = Utils.getPath(context, galleryURI);
        } catch (NumberFormatException | NullPointerException ignored) {
            filePath = null;
        }
        Content attachedContent = ContentUtils.getContentFromUri(uri);
        // Content reporting size zero is ignored before anything is shown.
        if (attachedContent.getContentSize() == 0)
            return;
        RequestOptions options = new RequestOptions()
            .centerCrop()
            .transform(new RoundedCornersTransformation(
                    context, 10, 0))
            .override(150, 150)
            .placeholder(R.drawable.ic_refresh_black_24dp)
            .error(R.drawable.ic_menu_gallery);
        ((CACompatActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The preview is posted to the UI thread and uses the row recorded when the action
                // started.
                Glide.with(context).load(galleryURI).apply(options).into(myViewHolder.pictureQuestionPoll);
                myViewHolder.pictureQuestionPoll.setVisibility(View.VISIBLE);
                myViewHolder.pictureButton.setVisibility(View.GONE);
            }
        });
        try {
            Parts part = new Parts();
            // Starts empty so that an IOException while reading leaves a zero-length array, which
            // the length check below treats as nothing attached.
            byte[] bytes = new byte[0];
            try {
                bytes = attachedContent.getData();
            } catch (OutOfMemoryError e) {
                // Content too large to hold in memory is reported and dropped.
                e.printStackTrace();
                Console.toastThemed(context.getString(R.string.data_memory_failure), true,
                        Toast.LENGTH_SHORT);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null read is reported as a processing error; both null and empty data reset the
            // URI and path so the next pick starts fresh.
            if (bytes == null) {
                Console.toastThemed(context.getString(R.string.error_processing_data), true, Toast.LENGTH_SHORT);
                galleryURI = null;
                filePath = null;
                return;
            }
            if (bytes.length == 0) {
                galleryURI = null;
                filePath = null;
                return;
            }
            part.setMediaPart(bytes);
            if (attachedContent.getDisplayName() != null) {
                part.setPartName(attachedContent.getDisplayName());
            } else {
                // Without a display name the part is named from the top-level MIME type plus the
                // current time in milliseconds, so "image/png" gives a name starting with
                // "image_".
                String type = attachedContent.getType().split("/")[0];
                part.setPartName(type + "_" + System.currentTimeMillis());
            }
            part.setPartType(attachedContent.getType());
            // The part goes on the question of the recorded row, minus the header offset.
            questionList.get(myViewHolder.getAdapterPosition() - 1).setPart(part);
            questionList.get(myViewHolder.getAdapterPosition() - 1).setHasPictureInQuestion(true);
        } finally {
            // The content is closed on every path after the size check, including the early
            // returns.
            attachedContent.close();
        }
    }
}
