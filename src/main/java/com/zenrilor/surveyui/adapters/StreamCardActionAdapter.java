/*
 * Binds a RecyclerView of editable stream-card actions, each a ChoiceAnswerModel in a list shared
 * with the caller that holds an action type, a label and target data. onBindViewHolder strips any
 * scheme-plus-target prefix from the label, shows the label and target, and rewires every listener
 * of the row. Label edits and deletions go back into the list and are reported to the
 * MultichoiceUpdatesListener. The url, message and call buttons set the type and a default label,
 * then open a dialog whose Done button stores the target and rebinds the row. The options grid
 * opens only when the poll type read on the latest bind is AD_CAMPAIGN.
 */
package com.zenrilor.surveyui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.dialog.MADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter.ActionType;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.interfaces.MultichoiceUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.Objects;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Lists the actions of a stream card and lets the user pick each action's type
 * (url, message or call) and its target.
 */
public class StreamCardActionAdapter extends RecyclerView.Adapter<StreamCardActionAdapter.MyViewHolder> {

    /**
     * Static, so it is shared by every adapter instance; while it is true each bind shows a
     * tooltip on that row, and dismissing any of those tooltips sets it back to false.
     */
    private static boolean showError = false;
    /**
     * The constructor stores the caller's reference, so removals and label edits made here change
     * the caller's list too.
     */
    private ArrayList<ChoiceAnswerModel> multiChoiceList;
    private final Permissions permissions;
    private Context context;
    private MultichoiceUpdatesListener multichoiceUpdatesListener;
    /**
     * Reassigned on every bind, so activateOptionsMenu sees the value read by the most recent bind
     * of any row.
     */
    private Constants.PollType pollType;
    /**
     * Set to the holder whose url, message, call, help or edit button was tapped last.
     */
    private MyViewHolder myViewHolder;


    /**
     * The context must be an Activity because it is cast for Permissions here; the help dialog
     * also casts it to CACompatActivity.
     */
    StreamCardActionAdapter(Context context, ArrayList<ChoiceAnswerModel> set, MultichoiceUpdatesListener l) {
        this.context = context;
        this.multiChoiceList = set;
        this.multichoiceUpdatesListener = l;
        this.permissions = new Permissions((Activity) context);
    }


    /**
     * The count comes straight from the shared list, so a change made to that list elsewhere needs
     * a matching notify call.
     */
    @Override public int getItemCount() {
        return multiChoiceList.size();
    }



    @NonNull @Override public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // attachToRoot is false because RecyclerView attaches the item view itself.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_multiple_actions, parent, false);
        return new MyViewHolder(view);
    }


    @Override public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        try {
            // The poll type is read again from the app's survey data on each bind; a JSONException
            // falls back to AD_CAMPAIGN, which keeps the options grid openable.
            pollType = (Constants.PollType)
                    MessagingApp.application.getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

        if (multiChoiceList.get(position) != null) {
            // A non-null tag makes afterTextChanged return early. The watcher left over from the
            // previous bind is still attached when setText runs below, so without the tag it would
            // write the bound text back and report a modification.
            holder.actionText.setTag("arbitrary value");
            // Only rows at position 2 and above request focus when bound; the first two rows never
            // do.
            if (position > 1) holder.actionText.requestFocus();
            String action = multiChoiceList.get(position).answerChoiceText;
            ActionType type = multiChoiceList.get(position).getActionType();

            /** Strips the action scheme and its data from the answer text so only the label is shown. */
            if (!type.equals(ActionType.noneAction)) {
                // The scheme is taken from the action type, and the text is only changed when it
                // starts with that scheme. For example, urlAction with data "d" turns "urlto:d
                // Visit" into "Visit". Every occurrence of scheme plus data is removed and the
                // result is trimmed. The stripped label is written back into the model, so a later
                // bind finds no prefix and leaves it alone.
                if (type.equals(ActionType.urlAction)) {
                    if (action.startsWith("urlto:")) {
                        multiChoiceList.get(position).answerChoiceText = multiChoiceList.get(position)
                                .answerChoiceText.replace("urlto:" + multiChoiceList.get(position)
                                        .getActionData(), "").trim();
                    }
                } else if (type.equals(ActionType.composerAction)) {
                    // Same as the url case with the "smsto:" scheme; if the text starts with the
                    // scheme but is followed by different data, nothing is removed.
                    if (action.startsWith("smsto:")) {
                        multiChoiceList.get(position).answerChoiceText = multiChoiceList.get(position)
                                .answerChoiceText.replace("smsto:" + multiChoiceList.get(position)
                                        .getActionData(), "").trim();
                    }
                } else if (type.equals(ActionType.dialerAction)) {
                    // Same as the other cases with the "callto:" scheme.
                    if (action.startsWith("callto:")) {
                        multiChoiceList.get(position).answerChoiceText = multiChoiceList.get(position)
                                .answerChoiceText.replace("callto:" + multiChoiceList.get(position)
                                        .getActionData(), "").trim();
                    }
                }
            }

            holder.actionText.setText(multiChoiceList.get(position).answerChoiceText);
            // The target is shown inside "to: (...)"; a null target is concatenated as the text
            // "null".
            holder.actionData.setText("to: (" + multiChoiceList.get(position).getActionData() + ")");


            // Clearing the tag here lets the watcher added below save what the user types.
            holder.actionText.setTag(null);
        }

        // Read again outside the null check; it picks the icon in the switch near the end of the
        // method.
        ActionType type = multiChoiceList.get(position).getActionType();
        // Only IME Next with a focusable view below is handled. The listener returns false when
        // this field accepts the focus request, which leaves the default Next handling to run. It
        // returns true, consuming the action, only when the request is refused.
        holder.actionText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (v.focusSearch(View.FOCUS_DOWN) != null) {
                    return !v.requestFocus(View.FOCUS_DOWN);
                }
            }
            return false;
        });
        holder.actionText.setHintTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.actionText.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGroundNeutral());
        holder.deleteAction.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        // Each bind clears the correct-quiz-answer flag on every item in the list, so no action is
        // left marked as a correct answer.
        for (ChoiceAnswerModel i : multiChoiceList) {
            if (i.isCorrectQuizAnswer()) i.setCorrectQuizAnswer(false);
        }


        // Removing the previous watcher stops a recycled holder from collecting watchers that
        // would each write the same text again.
        if (holder.textWatcher != null) holder.actionText.removeTextChangedListener(holder.textWatcher);
        holder.textWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override public void afterTextChanged(Editable s) {
                if (holder.actionText.getTag() != null) return;
                // The holder's current binding position is used, not the captured one, so the edit
                // reaches the right item after earlier rows are removed.
                multiChoiceList.get(holder.getBindingAdapterPosition()).setAnswerChoiceText(s.toString());
                if (multichoiceUpdatesListener != null) multichoiceUpdatesListener.modifiedItem(holder.getBindingAdapterPosition());
            }
        };
        holder.actionText.addTextChangedListener(holder.textWatcher);

        // Both gaining and losing focus report the row as modified.
        holder.actionText.setOnFocusChangeListener((v, hasFocus) -> {
            if (multichoiceUpdatesListener != null) multichoiceUpdatesListener.modifiedItem(holder.getBindingAdapterPosition());
        });

        holder.deleteAction.setOnClickListener(v -> {
            // At least one action must remain; with a single item, a themed long toast is shown
            // instead of removing it.
            if (multiChoiceList.size() > 1) {
                // A negative position means the holder has no binding position, for example while
                // it is being removed, so the tap is ignored.
                if (holder.getBindingAdapterPosition() >= 0) {
                    int removed = holder.getBindingAdapterPosition();
                    multiChoiceList.remove(removed);
                    // Only the removed row is notified; later rows get their new index through
                    // getBindingAdapterPosition inside their own listeners.
                    notifyItemRemoved(removed);
                    if (multichoiceUpdatesListener != null)
                        multichoiceUpdatesListener.removeItem(removed);
                }
            } else Console.toastThemed(context.getString(R.string.at_least_one_action), true, Toast.LENGTH_LONG);
        });

        /** Tapping the action data toggles the edit options **/
        holder.actionData.setOnClickListener(v -> holder.editAction.performClick());

        holder.editAction.getDrawable()
                .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        // The type and default label are written before the dialog opens, so cancelling keeps the
        // new type and label with the old target. The URL field starts with the protocol string.
        holder.urlButton.setOnClickListener(v -> {

            myViewHolder = holder;
            multiChoiceList.get(holder.getBindingAdapterPosition()).setActionType(ActionType.urlAction);
            multiChoiceList.get(holder.getBindingAdapterPosition()).setAnswerChoiceText(context.getString(R.string.action_visit));
            holder.iconAction.setImageResource(R.drawable.ic_browser_01);
            holder.iconAction.getDrawable().mutate().setColorFilter(ThemeManager
                            .getTextOnBackgroundPrimary(),
                    PorterDuff.Mode.SRC_ATOP);

            MADialog dialog = new MADialog();
            dialog.setContext(((CACompatActivity) holder.itemView.getContext()));
            dialog.setTitle(context.getString(R.string.set_url_to_be_open));
            dialog.setMessage(Html.fromHtml(context.getString(R.string.set_url_description)));
            dialog.setCancelable(true);
            dialog.setThemedIcon(true);
            dialog.setIcon(R.drawable.ic_browser_01);
            dialog.setButtonsWithBackground(true);
            dialog.setEnabledPositive(true);
            dialog.setDialogThemed(true);
            final MAEditText text = new MAEditText(context);
            text.setInputType(208);
            text.setHint(context.getString(R.string.hint_action_browser));
            text.setText(context.getString(R.string.http_protocol));


            dialog.setCustomView(text);

            // The dialog callback writes to the item that was picked when the button was tapped.
            final ChoiceAnswerModel item = multiChoiceList.get(holder.getBindingAdapterPosition());
            // indexOf finds where the item sits when Done is pressed, since rows may shift or be
            // deleted while the dialog is open. A negative index skips the notify, but the removed
            // item still gets the data.
            dialog.setPositiveButton(R.string.done, dialogButton -> {
                item.setActionData(Objects.requireNonNull(text.getText()).toString());
                if (multiChoiceList.indexOf(item) >= 0) notifyItemChanged(multiChoiceList.indexOf(item));
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
            // Rebinds the row at once so the label field shows the new default text; the target
            // text updates only after Done.
            notifyItemChanged(holder.getBindingAdapterPosition());

            // Tapping any action choice closes the options grid.
            deactivateOptionsMenu(holder);
        });


        // Message action: phone keypad input, prefilled with the phone number stored in
        // CAPreferences; Done stores it as the target in the same way as the url case.
        holder.composeButton.setOnClickListener(v -> {
            myViewHolder = holder;
            multiChoiceList.get(holder.getBindingAdapterPosition()).setActionType(ActionType.composerAction);
            multiChoiceList.get(holder.getBindingAdapterPosition())
                    .setAnswerChoiceText(context.getString(R.string.action_message_prefilled));
            holder.iconAction.setImageResource(R.drawable.ic_chat);
            holder.iconAction.getDrawable().mutate().setColorFilter(ThemeManager
                            .getTextOnBackgroundPrimary(),
                    PorterDuff.Mode.SRC_ATOP);

            MADialog dialog = new MADialog();
            dialog.setContext(((CACompatActivity) holder.itemView.getContext()));
            dialog.setTitle(context.getString(R.string.set_number_to_be_message));
            dialog.setMessage(Html.fromHtml(context.getString(R.string.set_number_description)));
            dialog.setCancelable(true);
            dialog.setThemedIcon(true);
            dialog.setIcon(R.drawable.ic_chat);
            dialog.setButtonsWithBackground(true);
            dialog.setEnabledPositive(true);
            dialog.setDialogThemed(true);
            final MAEditText text = new MAEditText(context);
            text.setInputType(InputType.TYPE_CLASS_PHONE);
            text.setHint(context.getString(R.string.hint_action_message));
            text.setText(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));


            dialog.setCustomView(text);

            final ChoiceAnswerModel item = multiChoiceList.get(holder.getBindingAdapterPosition());
            dialog.setPositiveButton(R.string.done, dialogButton -> {
                item.setActionData(Objects.requireNonNull(text.getText()).toString());
                if (multiChoiceList.indexOf(item) >= 0) notifyItemChanged(multiChoiceList.indexOf(item));
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
            notifyItemChanged(holder.getBindingAdapterPosition());
            deactivateOptionsMenu(holder);
        });

        // Call action: the same flow as the message action, with the call icon, call strings and
        // dialerAction type.
        holder.dialerButton.setOnClickListener(v -> {

            myViewHolder = holder;
            multiChoiceList.get(holder.getBindingAdapterPosition()).setActionType(ActionType.dialerAction);
            multiChoiceList.get(holder.getBindingAdapterPosition())
                    .setAnswerChoiceText(context.getString(R.string.action_dialer_prefilled));
            holder.iconAction.setImageResource(R.drawable.ic_call);
            holder.iconAction.getDrawable().mutate().setColorFilter(ThemeManager
                            .getTextOnBackgroundPrimary(),
                    PorterDuff.Mode.SRC_ATOP);

            MADialog dialog = new MADialog();
            dialog.setContext(((CACompatActivity) holder.itemView.getContext()));
            dialog.setTitle(context.getString(R.string.set_number_to_call));
            dialog.setMessage(Html.fromHtml(context.getString(R.string.set_number_call_description)));
            dialog.setCancelable(true);
            dialog.setThemedIcon(true);
            dialog.setIcon(R.drawable.ic_call);
            dialog.setButtonsWithBackground(true);
            dialog.setEnabledPositive(true);
            dialog.setDialogThemed(true);
            final MAEditText text = new MAEditText(context);
            text.setInputType(InputType.TYPE_CLASS_PHONE);
            text.setHint(context.getString(R.string.hint_action_call));
            text.setText(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));


            dialog.setCustomView(text);

            final ChoiceAnswerModel item = multiChoiceList.get(holder.getBindingAdapterPosition());
            dialog.setPositiveButton(R.string.done, dialogButton -> {
                item.setActionData(Objects.requireNonNull(text.getText()).toString());
                if (multiChoiceList.indexOf(item) >= 0) notifyItemChanged(multiChoiceList.indexOf(item));
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
            notifyItemChanged(holder.getBindingAdapterPosition());
            deactivateOptionsMenu(holder);
        });

        // Shows the guidance dialog on the adapter's context rather than the item view's context;
        // the only button dismisses it.
        holder.helpActionsButton.setOnClickListener(view -> {

            myViewHolder = holder;

            CADialog dialog = new CADialog();
            dialog.setContext(((CACompatActivity) context));
            dialog.setTitle(R.string.polling_action_guidance_title);
            dialog.setMessage(context.getText(R.string.polling_action_guidance_details));
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.got_it, dialogButton -> dialog.dismiss()).show();

            deactivateOptionsMenu(holder);
        });

        // The edit button toggles the grid: visible hides it, otherwise activateOptionsMenu
        // decides whether it opens.
        holder.editAction.setOnClickListener(v -> {
            myViewHolder = holder;
            if (holder.actionsLayout.getVisibility() == View.VISIBLE) {
                deactivateOptionsMenu(holder);
            } else activateOptionsMenu(holder);
        });
        // mutate gives this holder its own drawable state, so tinting one row does not change
        // other views that share the same resource drawable.
        holder.editAction.getDrawable().mutate().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        holder.helpActionsButton.getDrawable().mutate()
                .setColorFilter(ThemeManager.getColor(),
                        PorterDuff.Mode.SRC_ATOP);
        holder.dialerButton.getDrawable().mutate()
                .setColorFilter(ThemeManager.getColor(),
                        PorterDuff.Mode.SRC_ATOP);
        holder.composeButton.getDrawable().mutate()
                .setColorFilter(ThemeManager.getColor(),
                        PorterDuff.Mode.SRC_ATOP);
        holder.urlButton.getDrawable().mutate()
                .setColorFilter(ThemeManager.getColor(),
                        PorterDuff.Mode.SRC_ATOP);

        // dialerAction and urlAction get their own icons; every other type, noneAction included,
        // shows the chat icon.
        switch (type) {
            case dialerAction:
                holder.iconAction.setImageResource(R.drawable.ic_call);
                break;
            case urlAction:
                holder.iconAction.setImageResource(R.drawable.ic_browser_01);
                break;
            default:
                holder.iconAction.setImageResource(R.drawable.ic_chat);
                break;
        }

        holder.iconAction.getDrawable().mutate().setColorFilter(ThemeManager
                        .getTextOnBackgroundPrimary(),
                PorterDuff.Mode.SRC_ATOP);


        // Each row bound while the flag is set gets its own tooltip, until one is dismissed.
        if (showError) showError(holder);
    }

    private void activateOptionsMenu(MyViewHolder holder) {
        // For any poll type other than AD_CAMPAIGN this does nothing, so the edit button cannot
        // open the grid.
        if(pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            holder.actionsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void deactivateOptionsMenu(MyViewHolder holder) {
        // Hiding does not depend on the poll type, so an open grid can always be closed.
        ViewUtil.hideViews(holder.actionsLayout);
    }

    /**
     * Fields come from model_multiple_actions; textWatcher lives on the holder so the next bind
     * can remove the watcher it replaces.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView iconAction, deleteAction;

        MAEditText actionText;
        TextWatcher textWatcher;
        CATextView actionData;
        ImageButton editAction;
        private ImageButton dialerButton, urlButton, composeButton, helpActionsButton;
        private GridLayout actionsLayout;

        MyViewHolder(View v) {
            super(v);
            iconAction = v.findViewById(R.id.action_icon);
            actionText = v.findViewById(R.id.action_text);
            actionData = v.findViewById(R.id.action_data);
            deleteAction = v.findViewById(R.id.delete_action);

            editAction = v.findViewById(R.id.edit_action);

            actionsLayout = v.findViewById(R.id.actionsLayout);
            dialerButton = v.findViewById(R.id.callActionButton);
            urlButton = v.findViewById(R.id.linkActionButton);
            composeButton = v.findViewById(R.id.messageActionButton);
            helpActionsButton = v.findViewById(R.id.helpActionsButton);
        }
    }

    /**
     * Builds a modal, focusable tooltip anchored at the start side of the edit button, using the
     * custom tooltip layout with themed colors.
     */
    private void showError(MyViewHolder holder) {
        final SimpleTooltip tooltip = new SimpleTooltip.Builder(context)
                .anchorView(holder.editAction)
                .text(R.string.set_right_answer)
                .gravity(Gravity.START)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .arrowColor(ThemeManager.getColor())
                .backgroundColor(ThemeManager.getColor())
                .textColor(ThemeManager.getTextOnColorPrimary())
                .modal(true)
                .animated(true)
                .animationDuration(1500L)
                .contentView(R.layout.tooltip_custom_layout, R.id.tv_text)
                .focusable(true)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        // Clearing the static flag on dismiss stops later binds from showing the
                        // tooltip again.
                        showError = false;
                    }
                })
                .build();


        // A tap on the tooltip body dismisses it, and the dismiss listener then clears the flag.
        tooltip.findViewById(R.id.root).setOnClickListener(v -> {
            if (tooltip.isShowing()) tooltip.dismiss();
        });
        tooltip.findViewById(R.id.root).getBackground()
                .setColorFilter(ThemeManager.getColor(),
                        PorterDuff.Mode.SRC_ATOP);
        ((CATextView) tooltip.findViewById(R.id.tv_text))
                .setTextColor(ThemeManager.getTextOnColorPrimary());
        ((AppCompatImageView) tooltip.findViewById(R.id.btn_delete_failed_messages))
                .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.flag_transparent));
        ((AppCompatImageView) tooltip.findViewById(R.id.btn_delete_failed_messages)).getDrawable()
                .setColorFilter(ThemeManager.getTextOnColorPrimary(),
                        PorterDuff.Mode.SRC_ATOP);

        // Shown right after it is built, while the row is still being bound.
        tooltip.show();
    }
}
