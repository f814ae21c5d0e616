/*
 * Lists the respondents to one poll question passed in by the caller and lets the user narrow that
 * list through a filter dialog. onCreate reads the QuestionsItem and poll id from the intent,
 * builds the adapter over them and titles the toolbar with its item count. The floating button
 * opens FilterFragment with mFilterListener. When filtering is done, the listener applies the
 * filter to the same adapter and resets the title with the new count.
 */
package com.zenrilor.poll.activities

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.poll.adapters.PollRespondentsAdapter
import com.zenrilor.poll.fragments.FilterFragment
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.QuestionsItem

class PollRespondentsActivity : CACompatActivity() {
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PollRespondentsAdapter? = null
    /**
     * Stays -1 when the intent has no poll_id extra; it is passed to the adapter unchanged.
     */
    private var mPollId = -1
    private var questionsItem: QuestionsItem? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_respondents)

        val serializableExtra = intent.getSerializableExtra("question_item")
        // The type check turns a missing extra, or one of another type, into null, and the screen
        // then closes at once. Returning here skips all view setup.
        this.questionsItem = if (serializableExtra is QuestionsItem) serializableExtra else null
        if (questionsItem == null) {
            finish()
            return
        }

        mPollId = intent.getIntExtra("poll_id", -1)
        showBackButton(true)
        showTokenBalance(false, false)
        mRecyclerView = findViewById(R.id.rv_respondents)
        mAdapter = PollRespondentsAdapter(this, questionsItem!!, mPollId)
        mRecyclerView!!.layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.adapter = mAdapter
        setToolbarTitle(mAdapter!!.itemCount)

        val fab: ImageButton = findViewById(R.id.fab)
        fab.setOnClickListener { onFabClick() }
        fab.setBackground(ThemeManager.getPressedColorRippleDrawable())
        fab.getDrawable().setColorFilter(
            ThemeManager.getTextOnColorPrimary(),
            PorterDuff.Mode.SRC_ATOP
        )

        val root = findViewById<CoordinatorLayout>(R.id.root)
        root.setBackgroundColor(ThemeManager.getBackgroundColor())
    }

    fun onFabClick() {
        // questionsItem!! can't fail here: when it was null, onCreate finished the activity before
        // the button was wired.
        FilterFragment.newInstance(mFilterListener, questionsItem!!, FilterFragment.INVOKED_FROM_DETAIL)
            .show(supportFragmentManager, "fragment_filter")
    }

    /**
     * Set at construction, before onCreate, so it is ready by the time the button can be clicked.
     */
    private val mFilterListener: FilterFragment.FilterListener = object : FilterFragment.FilterListener {
        override fun onFilterDone(filterItem: FilterItem) {
            mAdapter?.applyFilter(filterItem)
            setToolbarTitle(mAdapter!!.itemCount)
        }
    }

    fun setToolbarTitle(count: Int) {
        // Builds the details label followed by the count in brackets; a count of 7 gives "label
        // (7)".
        title = "${getString(R.string.details)} (${count})"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
