/*
 * A dialog lists labels from ContactsDatabase and lets the user create a new label, linking it to
 * a conversation thread when one was passed in. newInstance stores the thread id in the arguments,
 * and onCreate reads it back, using -1 when there are no arguments. onCreateView loads the labels
 * on a worker thread and posts the LabelAdapter back to the main thread. The add button either
 * opens the text field or saves its contents, then refreshes the adapter and notifies the
 * listener. setListener works before or after the adapter exists, because the adapter setup also
 * hands over mListener.
 */
package com.zenrilor.messaging.ui.labels

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference

/**
 * [Fragment] displaying list of labels using [LabelAdapter]
 */
class LabelsFragment : DialogFragment() {
    private lateinit var labelsView: RecyclerView
    private lateinit var addLabelButton: ImageButton
    private lateinit var addLabelText: TextView
    private lateinit var confirmLabelButton: ImageButton
    private lateinit var editLabelText: EditText
    internal lateinit var headingText: TextView

    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Stays null until the background load in onCreateView posts the new adapter, so every use
     * goes through a safe call.
     */
    var adapter: LabelAdapter? = null
        private set
    /**
     * Time of the last accepted add-button press; the button ignores presses that come less than
     * 1000 ms after it.
     */
    private var mLastClick: Long = 0
    /**
     * When true, the edit field is showing and the add button saves; when false, the add button
     * only opens the field.
     */
    private var isEditing: Boolean = false
    /**
     * The thread id, or -1 for none; -1 picks the visibility heading and skips linking the new
     * label to a thread.
     */
    private var mThread: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mThread = if (arguments != null) {
            // A non-null Bundle without this key gives 0, not -1, so only fully missing arguments
            // mean no thread.
            requireArguments().getLong(THREAD)
        } else {
            -1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_labels, container, false)
        labelsView = view.findViewById(R.id.labels_list)
        addLabelButton = view.findViewById(R.id.add_label)
        addLabelText = view.findViewById(R.id.add_label_text)
        editLabelText = view.findViewById(R.id.edit_label_text)
        confirmLabelButton = view.findViewById(R.id.confirm_label)
        headingText = view.findViewById(R.id.heading1)

        addLabelButton.setColorFilter(ThemeManager.getBackgroundColor())
        addLabelButton.setBackgroundColor(ThemeManager.getColor())

        confirmLabelButton.setColorFilter(ThemeManager.getBackgroundColor())
        confirmLabelButton.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

        addLabelButton.setOnClickListener { v ->

            if (System.currentTimeMillis() - mLastClick < 1000) {
                return@setOnClickListener
            }
            mLastClick = System.currentTimeMillis()

            if (isEditing) {
                if (editLabelText.text.toString().isEmpty()) {
                    Toast.makeText(v.context, getString(R.string.please_enter_label), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The click runs on the main thread, so this Handler posts the results of the
                // worker thread back to the UI thread.
                val mHandler = Handler()
                Thread {
                    val context: Context = v.context
                    val db = ContactsDatabase(context)
                    // The text is read on the worker thread; a returned id of -1 counts as a
                    // failed insert, and then nothing is linked.
                    val newId = db.addLabel(Label(editLabelText.text.toString()))

                    if (mThread != -1L && newId != -1L) {
                        db.labelThread(mThread, newId)

                        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                            val newLabelIDs = db.getLabelIdsFromThread(mThread)
                            // For example, ids 3 and 7 become "3,7". An empty list sends null
                            // instead of an empty string.
                            val newLabelIDsStr = if (newLabelIDs.isNotEmpty()) {
                                newLabelIDs.joinToString(",")
                            } else {
                                null
                            }

                            DataSource.updateConversationLabels(context, mThread, newLabelIDsStr)
                        }
                    }
                    // This refresh uses the unfiltered query; filterWithPreferences runs only on
                    // the first load.
                    val list = db.getLabelIDs(false, mThread != -1L).toList()
                    mHandler.post {
                        adapter?.updateLabels(list, mThread)
                        // The listener gets the id even when it is -1.
                        mListener?.onFragmentInteraction(newId)
                        // The fragment may be detached by the time this runs, and toggleText calls
                        // requireContext, which would then throw.
                        if (isAdded) toggleText()
                    }
                }.start()
            } else {
                toggleText()
            }
        }

        // The confirm button and the label text both send taps through the add button, so they
        // share its debounce and its editing state.
        confirmLabelButton.setOnClickListener { addLabelButton.callOnClick() }
        addLabelText.setOnClickListener { addLabelButton.callOnClick() }
        editLabelText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        editLabelText.imeOptions = EditorInfo.IME_ACTION_DONE
        editLabelText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                // Clearing the timestamp lets the keyboard's Done action save at once, even right
                // after a button tap.
                mLastClick = 0
                addLabelButton.callOnClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        headingText.setText(if (mThread == -1L) R.string.visibility_heading else R.string.labeled_heading)
        val mHandler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            // Querying is kept off the main thread. Both trailing flags depend on whether a thread
            // was given.
            val elements = ContactsDatabase(inflater.context).getLabelIDs(false, mThread != -1L, mThread != -1L)
                    .toList().filterWithPreferences()
            mHandler.post {
                val element = elements
                adapter = LabelAdapter(element, mThread, inflater.context)
                // onChanged fires on full data-set changes, such as the one updateLabels may make,
                // and hides the heading whenever the list becomes empty.
                adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onChanged() {
                        super.onChanged()
                        headingText.visibility = if (adapter?.itemCount == 0) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                    }
                })
                // The observer only reacts to later changes, so the first visibility is set here.
                headingText.visibility = if (adapter?.itemCount == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                labelsView.layoutManager = LinearLayoutManager(inflater.context)
                labelsView.adapter = adapter
                // Covers a listener that was set before the adapter existed.
                mListener?.let { adapter?.setListener(it) }
            }
        }).start()

        view.setBackgroundColor(ThemeManager.getBackgroundColor())

        return view
    }

    /**
     * Switches between the two modes. Leaving edit mode clears the text and hides the keyboard;
     * entering it shows the field, focuses it and asks for the keyboard.
     */
    private fun toggleText() {
        val imm: InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (isEditing) {
            // Currently editing, finish up and start regular text
            isEditing = false
            editLabelText.setText("")

            editLabelText.visibility = View.GONE
            confirmLabelButton.visibility = View.GONE
            imm.hideSoftInputFromWindow(editLabelText.windowToken, 0)

            addLabelText.visibility = View.VISIBLE
        } else {
            isEditing = true

            editLabelText.visibility = View.VISIBLE
            confirmLabelButton.visibility = View.VISIBLE
            // This replaces the raw caps-characters type set in onCreateView with sentence
            // capitalisation each time editing starts.
            editLabelText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            editLabelText.requestFocus()
            imm.showSoftInput(editLabelText, InputMethodManager.SHOW_IMPLICIT)

            addLabelText.visibility = View.GONE
        }
    }

    /**
     * Stores the listener and also passes it to the adapter if the adapter already exists.
     */
    fun setListener(listener: OnFragmentInteractionListener?) {
        mListener = listener
        (adapter)?.setListener(listener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the listener on detach stops callbacks from reaching a host that is gone.
        mListener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is told before the base class finishes dismissing.
        mListener?.onFragmentDismiss()
        super.onDismiss(dialog)
    }

    companion object {
        private const val THREAD = "thread"

        /**
         * The only place the thread id gets into the arguments that onCreate reads.
         */
        fun newInstance(param: Long): LabelsFragment {
            val fragment = LabelsFragment()
            val args = Bundle()
            args.putLong(THREAD, param)
            fragment.arguments = args
            return fragment
        }

        /**
         * Works on a copy. Menu and stream labels are always removed. Poll labels are removed
         * unless all four flags are true. In that case, poll-chat labels are also removed when
         * neither discussion opt-in is set. For example, if only MEI_DATA_LOGGED_IN is false and
         * one opt-in is true, poll labels go and poll-chat labels stay.
         */
        fun List<Label>.filterWithPreferences(): List<Label> = toMutableList().apply {
            removeWhen { it.isMenu() }
            removeWhen { it.isStream() }

            if (!CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ||
                !CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) ||
                !CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) ||
                !CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                removeWhen { it.isPoll() }
                if (!CAPreferences.getBoolean(CAPreference.OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING) &&
                    !CAPreferences.getBoolean(CAPreference.OPT_INTO_INITIATE_A_DISCUSSION_POLLING)) {
                    // Not opted into any discussion polls
                    removeWhen { it.isPollChat() }
                }
            }
        }

        /**
         * Removing through the iterator lets items be dropped during traversal without a
         * ConcurrentModificationException.
         */
        fun <T> MutableList<T>.removeWhen(predicate: (T) -> Boolean) {
            val iterator = iterator()
            while (iterator.hasNext())
                if (predicate(iterator.next()))
                    iterator.remove()
        }
    }

    /**
     * The host gets the new label's id after each save, and a signal when the dialog is dismissed.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(labelId: Long?)
        fun onFragmentDismiss()
    }
}
