/*
 * Builds a RecyclerView of filter rows, each with a title and a spinner backed by
 * FilterSpinnerAdapter that reports a set of selected items, and keeps the question's FilterItem
 * in step with those picks. Rows 0 to 8 are fixed demographics whose options come from string
 * arrays that Utils splits into a stored-value part and a display part. The row after them lists
 * the question's own choices and appears only when not invoked from the list screen. On each bind
 * the row's current FilterItem value preselects options, those preselections are written back to
 * FilterItem in stored form, and a listener rewrites the same field whenever the selection
 * changes.
 */
package com.zenrilor.poll.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MASpinner
import com.zenrilor.poll.fragments.FilterFragment
import com.zenrilor.poll.interfaces.SpinnerOnItemSelectedListener
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.SpinnerItem
import com.zenrilor.surveyui.common.Utils
import java.util.ArrayList
import java.util.HashSet

/**
 * mInvokedFrom only decides the row count in getItemCount; mQuestionsItem supplies the question
 * row and the FilterItem that every row reads and writes.
 */
class FilterAdapter(private val mContext: Context,
                    private val mQuestionsItem: QuestionsItem,
                    private val mInvokedFrom: String) : RecyclerView.Adapter<FilterAdapter.ViewHolder>(), MASpinner.OnSpinnerEventsListener {

    /**
     * Number of fixed demographic rows, positions 0 to 8; any position at or above it is the
     * question row.
     */
    private val DEMOGRAPHICS_COUNT = 9
    /**
     * Read once at construction; every row writes its selection into this same object.
     */
    private val mFilterItem: FilterItem = mQuestionsItem.filterItem

    /**
     * Rebuilds the row from scratch on every bind, with a fresh item list, selected set and
     * spinner adapter, so nothing from a recycled holder's earlier position carries over.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val title: String
        // This starts with the age array, so the variable has an array id even on the question
        // row, which skips the demographic branch and the value lookups further down.
        var arrayIdSpinnerContents = R.array.age_array

        // One SpinnerItem per option, in display order, each flagged as preselected or not.
        val selectedItems = ArrayList<SpinnerItem>()

        // We are populating spinner and its accessories only if it is demographics
        if (position < DEMOGRAPHICS_COUNT) {
            val defaultSelectedValue: String?
            when (position) {
                0 -> {
                    title = mContext.getString(R.string.age)
                    arrayIdSpinnerContents = R.array.age_array
                    defaultSelectedValue = mFilterItem.age
                }
                1 -> {
                    title = mContext.getString(R.string.gender)
                    arrayIdSpinnerContents = R.array.gender_array
                    defaultSelectedValue = mFilterItem.gender
                }
                2 -> {
                    title = mContext.getString(R.string.lbl_political_affiliation)
                    arrayIdSpinnerContents = R.array.political_array
                    defaultSelectedValue = mFilterItem.politicalParty
                }
                3 -> {
                    title = mContext.getString(R.string.lbl_education)
                    arrayIdSpinnerContents = R.array.education_array
                    defaultSelectedValue = mFilterItem.education
                }
                4 -> {
                    title = mContext.getString(R.string.lbl_occupation)
                    arrayIdSpinnerContents = R.array.occupation_array
                    defaultSelectedValue = mFilterItem.employmentStatus
                }
                5 -> {
                    title = mContext.getString(R.string.lbl_ethnicity)
                    arrayIdSpinnerContents = R.array.ethnicity
                    defaultSelectedValue = mFilterItem.race
                }
                6 -> {
                    title = mContext.getString(R.string.lbl_marital_status)
                    arrayIdSpinnerContents = R.array.marital_status
                    defaultSelectedValue = mFilterItem.maritalStatus
                }
                7 -> {
                    title = mContext.getString(R.string.lbl_parental_status)
                    arrayIdSpinnerContents = R.array.parental_status
                    defaultSelectedValue = mFilterItem.parentalStatus
                }
                8 -> {
                    title = mContext.getString(R.string.lbl_income)
                    arrayIdSpinnerContents = R.array.household_income
                    defaultSelectedValue = mFilterItem.householdIncome
                }
                else -> {
                    // Never reached for positions below DEMOGRAPHICS_COUNT, but needed so title
                    // and defaultSelectedValue are definitely assigned.
                    title = ""
                    defaultSelectedValue = null
                }
            }

            // Display titles come from the second part, stored values from the first part
            val spinnerContentList = Utils.getSecondPartAsAList(mContext, arrayIdSpinnerContents)
            val spinnerSelectedValuesList = Utils.getFirstPartAsAList(mContext, arrayIdSpinnerContents)

            // Both lists come from the same array, so index i in one pairs with index i in the
            // other. Example: a stored value "a, b" splits into "a" and "b", and an entry whose
            // first part is "B" starts checked.
            for (i in spinnerContentList.indices) {
                if (defaultSelectedValue != null) {
                    // The match ignores case and compares each part of the stored value, split on
                    // ", ", with one array entry. An item is preselected when it equals one part.
                    selectedItems.add(SpinnerItem(spinnerContentList[i], defaultSelectedValue.split(", ").any { it.equals(spinnerSelectedValuesList[i], true) }))
                } else {
                    // With no stored value every option starts unchecked, so the header falls back
                    // to the "all" text.
                    selectedItems.add(SpinnerItem(spinnerContentList[i], false))
                }
            }
            isValueBelongFromThisList(mContext, arrayIdSpinnerContents, defaultSelectedValue)
        } else {
            title = mQuestionsItem.questionText
            // The localized "all" entry is item 0, ahead of the question's choices.
            var choiceList: List<String> = ArrayList<String>() + mContext.getString(R.string.all)
            val choices: ArrayList<ChoicesItem>? = mQuestionsItem.choices
            // A null or empty choices list leaves only the "all" item.
            if (choices != null && choices.size > 0) {
                for (i in 0 until mQuestionsItem.choices.size) {
                    choiceList = choiceList + mQuestionsItem.choices[i].choiceText
                }
            }
            val choicePosition = mFilterItem.choicePosition
            // Item 0 ("All") is the spinner's header; choice i sits at i + 1, so the stored
            // choicePosition (-1 for all) preselects the choice it names.
            for (i in choiceList.indices) {
                selectedItems.add(SpinnerItem(choiceList[i], i > 0 && i - 1 == choicePosition))
            }
        }

        holder.tvTitle.text = title
        // SRC_ATOP tints the spinner background with the theme's on-primary text color and its
        // container with the theme color, on every bind.
        holder.spinner.background.setColorFilter(com.zenrilor.ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
        holder.spinnerContainer.background.setColorFilter(com.zenrilor.ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

        // spinnerItems keeps every option in order for the spinner; selectedSet holds only the
        // checked ones and is passed to FilterSpinnerAdapter as its starting selection.
        val spinnerItems = ArrayList<SpinnerItem>()
        val selectedSet = HashSet<SpinnerItem>()
        for (item in selectedItems) {
            spinnerItems.add(item)
            if (item.isSelected) {
                selectedSet.add(item)
            }
        }

        // Shown when nothing is preselected.
        var headerText = mContext.getString(R.string.all)
        // Restore header text and stored filter values from the preselected items
        if (selectedSet.size > 0) {
            // displayTemp collects display titles for the header; temp collects the matching
            // stored values and stays all null for the question row.
            val displayTemp = arrayOfNulls<String>(selectedSet.size)
            val temp = arrayOfNulls<String>(selectedSet.size)
            // The set's iteration order decides the order of names in the header and of values
            // written back, which need not match the list order.
            val temp1 = selectedSet.toTypedArray()
            for (i in temp1.indices) {
                displayTemp[i] = temp1[i]?.title
                // The question row's choices have no array of stored values to map back to.
                if (position >= DEMOGRAPHICS_COUNT) continue
                val spinnerSelectedValuesList = Utils.getFirstPartAsAList(mContext, arrayIdSpinnerContents)
                val spinnerContentList = Utils.getSecondPartAsAList(mContext, arrayIdSpinnerContents)
                // Maps a display title back to its stored value through its index in the display
                // list.
                temp[i] = spinnerSelectedValuesList[spinnerContentList.indexOf(temp1[i]?.title)]
            }
            headerText = displayTemp.joinToString(", ")

            // Picks the field by comparing the row title, ignoring case, with each demographic
            // label; a title matching none leaves FilterItem unchanged.
            when {
                title.equals(mContext.getString(R.string.age), true) -> mFilterItem.age = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.gender), true) -> mFilterItem.gender = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.lbl_political_affiliation), true) -> mFilterItem.politicalParty = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.lbl_education), true) -> mFilterItem.education = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.lbl_occupation), true) -> mFilterItem.employmentStatus = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.lbl_ethnicity), true) -> mFilterItem.race = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.lbl_marital_status), true) -> mFilterItem.maritalStatus = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.lbl_parental_status), true) -> mFilterItem.parentalStatus = temp.joinToString(", ")
                title.equals(mContext.getString(R.string.lbl_income), true) -> mFilterItem.householdIncome = temp.joinToString(", ")
            }
        }

        // The listener recomputes header text and stored values from the set it receives alone, in
        // the same way as the restore step above.
        val adapter = FilterSpinnerAdapter(mContext, headerText, spinnerItems, selectedSet, object : SpinnerOnItemSelectedListener {
            override fun onItemSelected(items: HashSet<SpinnerItem>?) {

                val displayTemp = arrayOfNulls<String>(items!!.size)
                val temp = arrayOfNulls<String>(items.size)
                val temp1 = items.toTypedArray()
                for (i in temp1.indices) {
                    displayTemp[i] = temp1[i]?.title
                    if (position >= DEMOGRAPHICS_COUNT) continue
                    val spinnerSelectedValuesList = Utils.getFirstPartAsAList(mContext, arrayIdSpinnerContents)
                    val spinnerContentList = Utils.getSecondPartAsAList(mContext, arrayIdSpinnerContents)
                    temp[i] = spinnerSelectedValuesList[spinnerContentList.indexOf(temp1[i]?.title)]
                }
                headerText = displayTemp.joinToString(", ")

                // An empty selection joins to an empty string, which shows the "all" text instead.
                if (headerText.length > 0) {
                    (holder.spinner.findViewById<View>(R.id.text) as CATextView).text = headerText
                } else {
                    (holder.spinner.findViewById<View>(R.id.text) as CATextView).text = mContext.getString(R.string.all)
                }
                // The position is captured from this bind call. 0 to 8 write a demographic field;
                // the question row stores the first checked choice's index, or -1 when none is.
                when (position) {
                    0 -> mFilterItem.age = temp.joinToString(", ")
                    1 -> mFilterItem.gender = temp.joinToString(", ")
                    2 -> mFilterItem.politicalParty = temp.joinToString(", ")
                    3 -> mFilterItem.education = temp.joinToString(", ")
                    4 -> mFilterItem.employmentStatus = temp.joinToString(", ")
                    5 -> mFilterItem.race = temp.joinToString(", ")
                    6 -> mFilterItem.maritalStatus = temp.joinToString(", ")
                    7 -> mFilterItem.parentalStatus = temp.joinToString(", ")
                    8 -> mFilterItem.householdIncome = temp.joinToString(", ")
                    else -> mFilterItem.choicePosition = spinnerItems.indexOfFirst { it in items }.coerceAtLeast(0) - 1
                }
            }
        })

        // A new adapter is attached on each bind, replacing the one from any earlier position this
        // holder showed.
        holder.spinner.adapter = adapter
        holder.spinner.setSelection(0)
        // The adapter itself receives open and close events, which only log.
        holder.spinner.setSpinnerEventsListener(this)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Invoked from the list screen, the question row is left out and only the 9 demographics show;
     * otherwise a tenth row at position 9 holds the question.
     */
    override fun getItemCount(): Int {

        return if (mInvokedFrom == FilterFragment.INVOKED_FROM_LIST) {
            (DEMOGRAPHICS_COUNT)
        } else {
            (DEMOGRAPHICS_COUNT + 1)
        }

    }

    override fun onSpinnerOpened() {
        Log.d("FilterAdapter", "Spinner opened")
    }

    override fun onSpinnerClosed() {
        Log.d("FilterAdapter", "Spinner closed")
    }

    /**
     * Looks up the three views once when the holder is created; the setters are private, so only
     * the holder itself can reassign them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: CATextView = itemView.findViewById(R.id.tv_title)
            private set
        var spinner: MASpinner = itemView.findViewById(R.id.spinner)
            private set
        var spinnerContainer: RelativeLayout = itemView.findViewById(R.id.spinner_container)
            private set
    }


    // to check into the list whether the required value is there or not
    // returns the position of the value, or -1 if not found
    private fun isValueBelongFromThisList(context: Context, arrayIdSpinnerContents: Int, value: String?): Int {
        // A null or empty value returns -1 without reading the array. Matching ignores case but
        // compares the whole value, so a comma-joined value of several options returns -1.
        if (!TextUtils.isEmpty(value)) {
            val list = Utils.getFirstPartAsAList(context, arrayIdSpinnerContents)
            for (i in list.indices) {
                if (list[i].equals(value, true)) {
                    return i
                }
            }
        }
        return -1
    }
}
