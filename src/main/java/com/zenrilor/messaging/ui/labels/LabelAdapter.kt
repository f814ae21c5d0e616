/*
 * RecyclerView adapter that shows a thread's labels and serves as the update listener for its own
 * view holders. A holder's onUpdate or onRemove callback notifies the fragment listener, reloads
 * labels from ContactsDatabase and rebinds them through updateLabels, which filters the list and
 * refreshes hasMultiple.
 */
package com.zenrilor.messaging.ui.labels

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase

class LabelAdapter(
    private var labelList: List<Label>, private var threadId: Long,
    private val context: Context
) :
    RecyclerView.Adapter<LabelViewHolder>(), LabelUpdateListener {

    private var listener: LabelsFragment.OnFragmentInteractionListener? = null
    /**
     * Passed to every holder on bind. It is recomputed on each update so holders reflect the
     * current database state.
     */
    private var hasMultiple = ContactsDatabase(context).canHideLabels()

    fun setListener(listener: LabelsFragment.OnFragmentInteractionListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.label_detail, parent, false)
        return LabelViewHolder(parent.context, view)
    }

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        holder.listener = this
        holder.bindLabelData(labelList[position], threadId, hasMultiple)
    }

    override fun getItemCount() = labelList.size
    override fun onUpdate(labelId: Long?) {
        if (listener != null) {
            listener?.onFragmentInteraction(labelId)
        }
        val database = ContactsDatabase(context)
        hasMultiple = database.canHideLabels()
        // The second argument is true only when threadId is not -1.
        updateLabels(
            database.getLabelIDs(
                false,
                threadId != -1L
            ).toList(), threadId
        )
    }

    override fun onRemove(position: Int) {
        try {
            onUpdate(labelList[position].labelId)
        } catch (e: IndexOutOfBoundsException) {
            // Position no longer valid: refresh for every label instead
            for (label in labelList) {
                onUpdate(label.labelId)
            }
        }
    }

    fun updateLabels(labels: List<Label>, threadId: Long) {
        // filterWithPreferences is scoped to LabelsFragment, so with brings it into reach.
        labelList = with(LabelsFragment) { labels.filterWithPreferences() }
        this.threadId = threadId
        hasMultiple = ContactsDatabase(context).canHideLabels()
        notifyDataSetChanged()
    }
}
