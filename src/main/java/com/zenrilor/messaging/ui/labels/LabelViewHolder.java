/*
 * Binds one label row in a RecyclerView. The row has a checkbox that either adds or drops the
 * label on a given thread or, with thread id -1, toggles the label's visibility, and a button that
 * deletes the label after a confirmation dialog. Database writes run on a new background thread,
 * and the results are posted back through a Handler to the owner's LabelUpdateListener. When the
 * database-synced preference is on, conversation label strings are rewritten after each change.
 */
package com.zenrilor.messaging.ui.labels;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.List;

public class LabelViewHolder extends RecyclerView.ViewHolder {
    CheckBox visible;
    ImageButton remove;
    Context context;
    /**
     * The owner must set this before any toggle or delete can finish, since both callbacks call it
     * directly.
     */
    LabelUpdateListener listener;

    public LabelViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;

        visible = itemView.findViewById(R.id.label_visible);
        remove = itemView.findViewById(R.id.remove_label);
    }

    public void bindLabelData(final Label label, final long threadId, boolean isMultiSelect) {
        visible.setText(label.getName());
        // Dropping the previous listener first stops a recycled row's old callback from firing on
        // the setChecked call below.
        visible.setOnCheckedChangeListener(null);
        // The thread's labels are read where labelThread writes them (labels_to_threads).
        visible.setChecked(threadId == -1L ? label.isVisible()
                : new ContactsDatabase(context).labelThreadStatus(threadId, label.getLabelId()));

        // Outside multi-select, a checked row is locked, so an applied label can only be changed
        // in multi-select mode. For example, with isMultiSelect false and the label already on the
        // thread, the box is disabled.
        if (isMultiSelect || !visible.isChecked()) {
            visible.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Created on the thread running the check callback, so the update callback posted
                // after the background write runs back on that thread.
                Handler handler = new Handler();
                new Thread(() -> {
                    ContactsDatabase db = new ContactsDatabase(context);
                    // A thread id of -1 means no thread, so the box controls the label's global
                    // visibility instead of its membership on a thread.
                    if (threadId == -1L) {
                        db.setLabelVisibility(label.getLabelId(), isChecked);
                    } else {
                        if (isChecked) {
                            db.labelThread(threadId, label);
                        } else {
                            db.removeLabel(threadId, label);
                        }

                        // Update labels in db
                        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                            List<Long> labelIds = db.getLabelIdsFromThread(threadId);
                            // Rebuilds the thread's label string from the stored ids: ids 3 and 7
                            // give "3,7", and no ids give null.
                            String newLabels = labelIds.isEmpty() ? null : TextUtils.join(",", labelIds);
                            DataSource.INSTANCE.updateConversationLabels(context, threadId, newLabels);
                        }
                    }

                    handler.post(() -> listener.onUpdate(label.getLabelId()));
                }).start();
            });
            visible.setEnabled(true);
        } else {
            visible.setOnCheckedChangeListener(null);
            visible.setEnabled(false);
        }

        // Uses the checked state set above, so it must stay after setChecked; special labels are
        // never removable.
        remove.setVisibility(canRemove(label, isMultiSelect) ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(view -> new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.deleting_) + label.getName())
                .setMessage(context.getString(R.string.are_you_sure_you_want_delete_label))
                .setPositiveButton(context.getString(R.string.delete), (dialog, which) -> {
                    Handler handler = new Handler();
                    new Thread(() -> {
                        ContactsDatabase db = new ContactsDatabase(context);
                        db.removeLabel(label);

                        // Update labels in db
                        if(CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                            // Rewrites the labels of conversations for this label id, because this
                            // delete takes no thread id.
                            DataSource.INSTANCE.updateAllConversationLabels(context, label.getLabelId());
                        }
                        handler.post(() -> {
                            // The position is read when the delete finishes, not when the button
                            // was tapped, and onRemove runs before onUpdate replaces the list.
                            listener.onRemove(getBindingAdapterPosition());
                            listener.onUpdate(label.getLabelId());
                        });
                    }).start();
                })
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show());

        // Theme colours are applied again on every bind, so a recycled row shows the current
        // theme.
        remove.setBackgroundColor(ThemeManager.getBackgroundColor());
        remove.setColorFilter(ThemeManager.getColor());
    }

    public boolean canRemove(Label label, boolean isMultiSelect) {
        return !label.isSpecial() && (isMultiSelect || !visible.isChecked());
    }
}
