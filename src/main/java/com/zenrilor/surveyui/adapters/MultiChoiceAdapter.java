/*
 * Binds each choice row by copying the choice's text and flags into the views, then attaching
 * listeners that write changes back into the list at the holder's current position and tell the
 * listener which index changed or was removed. Each listener is detached before its view is set,
 * so binding itself never writes anything back. Ticking a right answer and showError redraw every
 * row; a delete renumbers the orders and removes one row.
 */
package com.zenrilor.surveyui.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.surveyui.interfaces.MultichoiceUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;

import java.util.ArrayList;

/**
 * The answer choices of one multiple-choice question in the survey creator: one editable row per
 * choice with "ends the poll", the quiz's right answer (quizzes only) and delete. Edits are
 * written straight into the question's choice list and reported to the listener.
 */
public class MultiChoiceAdapter extends RecyclerView.Adapter<MultiChoiceAdapter.ChoiceHolder> {

    /** What a choice of a stream card does when it is picked. */
    public enum ActionType {
        noneAction, urlAction, composerAction, dialerAction
    }

    private final Context context;
    private final boolean isQuiz;
    /**
     * The caller's own list is kept, not a copy, so every edit made here is visible to whoever
     * passed it in.
     */
    private final ArrayList<ChoiceAnswerModel> choices;
    private final MultichoiceUpdatesListener listener;
    /**
     * Once set, it stays on for the adapter's lifetime, so a choice emptied later is flagged on
     * its next bind as well.
     */
    private boolean showError;

    public MultiChoiceAdapter(Context context, boolean isQuiz, ArrayList<ChoiceAnswerModel> choices, MultichoiceUpdatesListener listener) {
        this.context = context;
        this.isQuiz = isQuiz;
        this.choices = choices;
        this.listener = listener;
    }

    /** Marks the choices left empty on the next bind. */
    public void showError() {
        showError = true;
        notifyDataSetChanged();
    }

    /** Choices take no pictures from other screens, so no result is consumed here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public int getItemCount() {
        return choices.size();
    }

    @NonNull
    @Override
    public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChoiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.model_multiple_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceHolder holder, int position) {
        ChoiceAnswerModel choice = choices.get(position);
        // A recycled holder still carries the watcher from its previous row. Removing it first
        // stops setText from writing this row's text into that other choice.
        if (holder.watcher != null) holder.choiceText.removeTextChangedListener(holder.watcher);
        holder.choiceText.setText(choice.getAnswerChoiceText());
        // Hints count from 1: the row at position 0 shows choice 1.
        holder.choiceText.setHint(context.getString(R.string.choice_hint, position + 1));
        // Setting null clears an error that a recycled row may still show.
        holder.choiceText.setError(showError && TextUtils.isEmpty(choice.getAnswerChoiceText()) ? context.getString(R.string.choice_empty_error) : null);
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The position is read when the text changes, not captured at bind time, so rows
                // shifted by deletes still write to the right choice. NO_POSITION (-1) means the
                // row is gone, and the edit is dropped.
                int at = holder.getBindingAdapterPosition();
                if (at < 0) return;
                choices.get(at).setAnswerChoiceText(s.toString());
                if (listener != null) listener.modifiedItem(at);
            }
        };
        holder.choiceText.addTextChangedListener(holder.watcher);

        // Detached before setChecked, so restoring the saved state does not count as a user
        // change.
        holder.endsPoll.setOnCheckedChangeListener(null);
        holder.endsPoll.setChecked(choice.isAnswerChoiceEndsPoll());
        holder.endsPoll.setOnCheckedChangeListener((b, checked) -> {
            int at = holder.getBindingAdapterPosition();
            if (at < 0) return;
            choices.get(at).setAnswerChoiceEndsPoll(checked);
            if (listener != null) listener.modifiedItem(at);
        });

        // A quiz has one right answer: ticking a choice unticks the others
        holder.correctAnswer.setVisibility(isQuiz ? View.VISIBLE : View.GONE);
        holder.correctAnswer.setOnCheckedChangeListener(null);
        holder.correctAnswer.setChecked(choice.isCorrectQuizAnswer());
        holder.correctAnswer.setOnCheckedChangeListener((b, checked) -> {
            int at = holder.getBindingAdapterPosition();
            if (at < 0) return;
            // Ticking row 2 marks only choice 2. Unticking leaves no right answer at all, because
            // checked && i == at is then false for every choice.
            for (int i = 0; i < choices.size(); i++) choices.get(i).setCorrectQuizAnswer(checked && i == at);
            notifyDataSetChanged();
        });

        // A question keeps at least two choices
        holder.delete.setOnClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            if (at < 0) return;
            // With three choices a delete goes ahead; with two, the toast shows and nothing
            // changes.
            if (choices.size() <= 2) {
                Toast.makeText(context, R.string.at_least_two_choices, Toast.LENGTH_LONG).show();
                return;
            }
            choices.remove(at);
            // Orders are renumbered from 1 after a removal: deleting the second of orders 1, 2, 3
            // leaves 1, 2.
            for (int i = 0; i < choices.size(); i++) choices.get(i).setChoiceOrder(i + 1);
            notifyItemRemoved(at);
            if (listener != null) listener.removeItem(at);
        });
    }

    static class ChoiceHolder extends RecyclerView.ViewHolder {
        final MAEditText choiceText;
        final CheckBox endsPoll;
        final CheckBox correctAnswer;
        final ImageButton delete;
        /**
         * Kept per holder so that the next bind can detach it.
         */
        TextWatcher watcher;

        ChoiceHolder(View v) {
            super(v);
            choiceText = v.findViewById(R.id.choice_text);
            endsPoll = v.findViewById(R.id.choice_ends_poll);
            correctAnswer = v.findViewById(R.id.choice_correct_answer);
            delete = v.findViewById(R.id.choice_delete);
        }
    }
}
