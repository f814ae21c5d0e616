/*
 * Shows a bottom sheet that lists filter options for a question item and reports the chosen filter
 * through a listener. newInstance stores the listener, item and origin string in companion fields
 * and returns a fresh fragment. onViewCreated reads those fields to build the adapter, so
 * newInstance must run before the sheet's view is created. The tick button passes the item's
 * filterItem to the listener and closes the sheet, and the back button only closes it.
 */
package com.zenrilor.poll.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.poll.adapters.FilterAdapter
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.QuestionsItem

class FilterFragment : BottomSheetDialogFragment() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_filter, container, false)
		if (view != null) {
			ButterKnife.bind(this, view)
		}
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The shared fields are not restored with the fragment, so a recreated sheet is closed.
		if (savedInstanceState != null) {
			dismiss()
			return
		}
		val backButton : ImageView = view.findViewById(R.id.iv_back)
		val tickImageView : ImageView = view.findViewById(R.id.iv_tick)
		val rvFilter : RecyclerView = view.findViewById(R.id.rv_filter)
		backButton.setOnClickListener {
			dismiss()
		}
		tickImageView.setOnClickListener { applyFilter() }
		// applyFilter later reads filterItem from this same QuestionsItem, so it reports that
		// object's state when the tick is pressed.
		val filterAdapter = FilterAdapter(requireContext(), mQuestionsItem, mInvokedFrom)
		val linearLayoutManager = LinearLayoutManager(requireContext())
		rvFilter.layoutManager = linearLayoutManager
		rvFilter.adapter = filterAdapter
		view.findViewById<RelativeLayout>(R.id.rl_top).setBackgroundColor(ThemeManager.getColor())
		view.findViewById<CATextView>(R.id.filter_text_view).setTextColor(ThemeManager.getTextOnColorPrimary())
		// SRC_ATOP tints only the icon's opaque pixels, so the shape stays while its color matches
		// the header text.
		backButton.drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
		tickImageView.drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
		view.findViewById<RelativeLayout>(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())
	}

	private fun applyFilter() {
		Toast.makeText(activity,"Filter applied!",Toast.LENGTH_SHORT).show()
		// The listener is called before dismiss, while the shared fields still hold the values
		// from the latest newInstance.
		mFilterListener.onFilterDone(mQuestionsItem.filterItem)
		dismiss()
	}

	interface FilterListener {
		fun onFilterDone(filterItem: FilterItem)
	}

	companion object {
		/**
		 * These two values are meant to be passed as invokedFrom and are forwarded to the adapter.
		 */
		val INVOKED_FROM_LIST = "list"
		val INVOKED_FROM_DETAIL = "detail"
		// Set by newInstance and read by the created fragment
		private lateinit var mFilterListener: FilterListener
		private lateinit var mQuestionsItem: QuestionsItem
		private lateinit var mInvokedFrom: String

		/**
		 * Each call overwrites the shared fields, so if two sheets are created in a row, both use
		 * the last call's listener and item.
		 */
		fun newInstance(listener: FilterListener, questionsItem: QuestionsItem, invokedFrom:String): FilterFragment {
			this.mFilterListener = listener
			mQuestionsItem = questionsItem
			mInvokedFrom = invokedFrom
			return FilterFragment()
		}
	}
}
