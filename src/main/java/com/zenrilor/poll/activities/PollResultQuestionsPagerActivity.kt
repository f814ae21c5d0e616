/*
 * Shows a poll's results as a swipeable pager with one QuestionFragment per question, and uses one
 * toolbar button to either filter answers or pick winners. onCreate reads the PollResult from the
 * app's held JSON via Gson, falls back to the intent extra, and closes the screen if both are
 * missing. It then builds the adapter, pager and button. currentPage and the per-question flags in
 * questionsItemArrayList carry winner progress between button clicks: each confirmed selection
 * goes to PollsDBHelper, and the pager moves to the first question still lacking winners.
 * getCurrentFragment finds the visible fragment by its pager tag, so it needs mViewPager to be
 * assigned.
 */
package com.zenrilor.poll.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.poll.events.FilterEvent
import com.zenrilor.poll.fragments.FilterFragment
import com.zenrilor.poll.fragments.QuestionFragment
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.TextAnswersItem

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.json.JSONException

class PollResultQuestionsPagerActivity : CACompatActivity() {

    /**
     * "detailed" enables the details button, filtering and winner picking. Any other value,
     * including the "aggregate" default, only gets a snackbar from the toolbar button.
     */
    private lateinit var resultType: String
    private val TAG = PollResultQuestionsPagerActivity::class.java.simpleName

    private lateinit var questionsPagerAdapter: QuestionsPagerAdapter
    /**
     * The positionOffset from the previous onPageScrolled call, kept so the next call can compute
     * the change.
     */
    private var lastOffset: Float = 0.toFloat()
    /**
     * Index of the question that onFabClick marks as having winners. It is seeded from the intent
     * and updated by both pager callbacks.
     */
    private var currentPage: Int = 0

    private lateinit var mViewPager: ViewPager

    private lateinit var questionsItemArrayList: ArrayList<QuestionsItem>
    private lateinit var pollResult: PollResult
    /**
     * Together with winnerAwarded, this decides the button icon and whether a click filters or
     * selects winners. A missing value counts as "general".
     */
    private var bidType: String = "general"
    private var winnerAwarded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_result_questions_pager)
        // Defaults to 0, so without the extra the pager opens on the first question.
        var position = intent.getIntExtra("position", 0)
        currentPage = position
        resultType = intent.getStringExtra("result_type") ?: "aggregate"

        // When the app holds no data, the safe-call chain yields null and toString turns it into
        // the text "null". Gson parses that as a null result, so the intent fallback below runs.
        var pollResult: PollResult? = null
        try {
            pollResult = Gson().fromJson<PollResult>(
                MessagingApp.getApplication()?.getAppPollResultData()?.get("poll_result").toString(),
                PollResult::class.java
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (pollResult == null) pollResult =
            intent.getSerializableExtra("poll_result") as? PollResult
        // Must return before the lateinit fields below are assigned, because every later method
        // reads them.
        if (pollResult == null) {
            finish()
            return
        }

        this.pollResult = pollResult
        this.questionsItemArrayList = pollResult.questions

        // The adapter is created before onPageChange, because onPageChange reads its page title.
        questionsPagerAdapter = QuestionsPagerAdapter(supportFragmentManager, this.resultType, this.pollResult)
        this.bidType = this.pollResult.bidType ?: "general"
        this.winnerAwarded = this.pollResult.isWinnerRewarded

        // Sets the first title directly, since the listener is attached only after the initial
        // setCurrentItem. For example, position 2 gives "Q 3".
        onPageChange(position)

        showBackButton(true)
        showTokenBalance(false, false)
        val btnDetails =
            findViewById<androidx.appcompat.widget.AppCompatButton>(R.id.btn_details)
        val button = findViewById<ImageButton>(R.id.ib_filter)
        if (this.resultType == "detailed") {
            btnDetails.visibility = View.VISIBLE
            // The question is read when the button is clicked, from mViewPager, which is assigned
            // further down before any click can occur.
            btnDetails.setOnClickListener {
                val intent = Intent(this, PollRespondentsActivity::class.java)
                intent.putExtra("question_item", this.questionsItemArrayList[mViewPager.currentItem])
                intent.putExtra("poll_id", this.pollResult.pollId)
                startActivity(intent)
            }
        } else {
            btnDetails.visibility = View.GONE
        }
        btnDetails.background = ThemeManager.pressedColorRippleDrawableButton
        button.background = ThemeManager.pressedColorRippleDrawable
        button.drawable.setColorFilter(ThemeManager.textOnColorPrimary, PorterDuff.Mode.SRC_ATOP)

        // Registers a callback tied to the BACKGROUND preference that recolours the root layout
        // with the theme background.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND, this
        ) {
            findViewById<RelativeLayout>(R.id.root)
                .setBackgroundColor(ThemeManager.backgroundColor)
        }

        mViewPager = findViewById(R.id.view_pager)
        mViewPager.adapter = this.questionsPagerAdapter
        // Called before the listener below is added, so this initial jump does not pass through
        // onPageScrolled.
        mViewPager.setCurrentItem(position)
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Both branches do the same thing. position is the leftmost page on screen during
                // a drag, so the title follows that page.
                val thisOffsetDiff = positionOffset - lastOffset
                if (thisOffsetDiff > 0.5f) {
                    //page 2
                    onPageChange(position)
                    currentPage = position
                } else {
                    //page 1
                    onPageChange(position)
                    currentPage = position
                }
                lastOffset = positionOffset
            }

            // Only tracks the index; the title is updated by onPageScrolled.
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Shows the winner icon under the same condition that makes onFabClick start winner
        // selection: detailed results, no reward given yet, and a non-general bid.
        button.setImageResource(
            if (this.resultType == "detailed" && !this.winnerAwarded && !this.bidType.equals("general", ignoreCase = true))
                R.drawable.ic_winner_bid_01
            else
                R.drawable.ic_filter_list
        )
        // setImageResource replaced the drawable, so the tint applied earlier is gone and has to
        // be reapplied.
        button.drawable.setColorFilter(ThemeManager.textOnColorPrimary, PorterDuff.Mode.SRC_ATOP)
        button.setOnClickListener {
            onFabClick()
        }
    }

    /**
     * The first click (winner icon) puts the current fragment's adapters into selection mode. A
     * later click while in that mode saves the chosen winners. Otherwise the click opens the
     * filter dialog, or shows a snackbar for non-detailed results.
     */
    fun onFabClick() {
        val questionFragment = questionsPagerAdapter.getCurrentFragment(this)
        // Free-form answers count only when that adapter has items and is in multi-select mode,
        // matching the check used when adding them.
        if (questionFragment.mPollChoiceAnswersAdapter.isInMultiSelectMode || (questionFragment.mFreeFormsAdapter.itemCount > 0 && questionFragment.mFreeFormsAdapter.isInMultiSelectMode)) {
            // Choice and free-form selections go into one ChoicesItem list. Text answers are
            // stored through a separate call.
            val questionsItem = ArrayList<ChoicesItem>()
            questionsItem.addAll(questionFragment.mPollChoiceAnswersAdapter.selectedItems)

            if (questionFragment.mFreeFormsAdapter.itemCount > 0 && questionFragment.mFreeFormsAdapter.isInMultiSelectMode) {
                questionsItem.addAll(questionFragment.mFreeFormsAdapter.selectedItems)
            }

            val mPollTextAnswersItem = ArrayList<TextAnswersItem>()
            mPollTextAnswersItem.addAll(questionFragment.mPollChoiceAnswersAdapter.selectedTextItems)

            // Three cases: several questions with the current one not last, several with the
            // current one last, or exactly one. The first two have identical bodies. With an empty
            // list, no branch runs.
            if (this.questionsItemArrayList.size > 1 && this.currentPage < this.questionsItemArrayList.size - 1) {
                PollsDBHelper.getInstance(this)
                    .addWinners(this.pollResult.pollId.toLong(), questionsItem, questionFragment.mOriginalQuestionsItem!!.questionId.toLong())
                PollsDBHelper.getInstance(this).addWinnersText(
                    this.pollResult.pollId.toLong(),
                    mPollTextAnswersItem,
                    questionFragment.mOriginalQuestionsItem!!.questionId.toLong()
                )
                this.questionsItemArrayList[this.currentPage].setWinnersSelected(true)

                // Scans from index 0, so questions that were skipped are revisited first. For
                // example, with three questions and winners on 0 and 2, the pager jumps to 1. Only
                // when every question has winners are they read back for the fragment.
                for (i in this.questionsItemArrayList.indices) {
                    if (!this.questionsItemArrayList[i].areWinnersSelected()) {
                        mViewPager.setCurrentItem(i, true)
                        return
                    }
                }
                questionFragment.setPollWinners(PollsDBHelper.getInstance(this).getWinners(this.pollResult.pollId.toLong()))
                return
            } else if (this.questionsItemArrayList.size > 1 && this.currentPage == this.questionsItemArrayList.size - 1) {

                PollsDBHelper.getInstance(this)
                    .addWinners(this.pollResult.pollId.toLong(), questionsItem, questionFragment.mOriginalQuestionsItem!!.questionId.toLong())
                PollsDBHelper.getInstance(this).addWinnersText(
                    this.pollResult.pollId.toLong(),
                    mPollTextAnswersItem,
                    questionFragment.mOriginalQuestionsItem!!.questionId.toLong()
                )
                this.questionsItemArrayList[this.currentPage].setWinnersSelected(true)

                for (i in this.questionsItemArrayList.indices) {
                    if (!this.questionsItemArrayList[i].areWinnersSelected()) {
                        mViewPager.setCurrentItem(i, true)
                        return
                    }
                }
                questionFragment.setPollWinners(PollsDBHelper.getInstance(this).getWinners(this.pollResult.pollId.toLong()))
                return
            } else if (this.questionsItemArrayList.size == 1) {

                PollsDBHelper.getInstance(this)
                    .addWinners(this.pollResult.pollId.toLong(), questionsItem, questionFragment.mOriginalQuestionsItem!!.questionId.toLong())
                PollsDBHelper.getInstance(this).addWinnersText(
                    this.pollResult.pollId.toLong(),
                    mPollTextAnswersItem,
                    questionFragment.mOriginalQuestionsItem!!.questionId.toLong()
                )
                this.questionsItemArrayList[this.currentPage].setWinnersSelected(true)

                // With a single question there is nothing left to visit, so winners are loaded
                // right away.
                questionFragment.setPollWinners(PollsDBHelper.getInstance(this).getWinners(this.pollResult.pollId.toLong()))
            }
        } else {
            if (this.resultType == "detailed") {
                // Inside this branch the first test is false. The dialog therefore opens only when
                // the winner was already rewarded or the bid type is general; otherwise the click
                // starts selection.
                if (this.resultType != "detailed" || this.winnerAwarded || this.bidType.equals("general", ignoreCase = true)) {
                    FilterFragment.newInstance(
                        object : FilterFragment.FilterListener {
                            override fun onFilterDone(filterItem: FilterItem) {
                                // The filter is stored on the question visible when filtering
                                // finishes, which may differ from the one shown when the dialog
                                // opened. It is then broadcast through EventBus.
                                this@PollResultQuestionsPagerActivity.questionsItemArrayList[mViewPager.currentItem].filterItem =
                                    filterItem
                                EventBus.getDefault()
                                    .post(FilterEvent(this@PollResultQuestionsPagerActivity.questionsItemArrayList[mViewPager.currentItem]))
                            }
                        },
                        this.questionsItemArrayList[mViewPager.currentItem],
                        FilterFragment.INVOKED_FROM_LIST
                    ).show(supportFragmentManager, "fragment_filter")
                } else {
                    // A false result from the choices adapter falls through to the free-form
                    // adapter. If there are no free-form answers either, a centred toast is shown.
                    if (!questionFragment.mPollChoiceAnswersAdapter.setSelected()) {
                        if (questionFragment.mFreeFormsAdapter.itemCount > 0) {
                            questionFragment.mFreeFormsAdapter.setSelected()
                        } else {
                            val toast = Toast.makeText(
                                this,
                                getString(R.string.option_not_elegible_no_votes_wait),
                                Toast.LENGTH_SHORT
                            )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                    }
                }
            } else {
                // Passes 5000 ms as a custom duration instead of one of the Snackbar length
                // constants.
                Snackbar.make(
                    findViewById(R.id.ib_filter),
                    R.string.only_available_creator,
                    TimeUnit.SECONDS.toMillis(5).toInt()
                ).show()
            }
        }
    }

    private fun onPageChange(position: Int) {
        title = questionsPagerAdapter.getPageTitle(position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    companion object {}

    /**
     * The menu is cleared and rebuilt each time, so items from the previously visible fragment do
     * not pile up.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        menu.clear()
        questionsPagerAdapter.getCurrentFragment(this).inflateToolbar(menu, inflater, this)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Builds one QuestionFragment per question in pollResult. Only the current fragment is
     * resumed.
     */
    class QuestionsPagerAdapter(
        fm: FragmentManager,
        private val resultType: String,
        private val pollResult: PollResult
    ) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Holds the last fragment found. It is returned unchanged when the tag lookup finds
         * nothing.
         */
        lateinit var questionFragment: QuestionFragment

        fun getCurrentFragment(context: CACompatActivity): QuestionFragment {
            // Matches FragmentPagerAdapter's default tag, built from the container id and item id,
            // which here equals the position. The cast limits this method to this activity.
            val fragment = context.supportFragmentManager.findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + (context as PollResultQuestionsPagerActivity).mViewPager.currentItem
            )
            if (fragment != null)
                questionFragment = fragment as QuestionFragment

            return questionFragment
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment with the page's tag exists yet.
         * Each call creates a new instance.
         */
        override fun getItem(position: Int): Fragment {
            return QuestionFragment.newInstance(
                resultType,
                pollResult,
                position
            )
        }

        override fun getCount(): Int {
            return pollResult.questions.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles are one-based: position 0 becomes "Q 1".
            return "Q " + (position + 1)
        }

        /**
         * Reports every page as changed, so notifyDataSetChanged makes the pager re-evaluate all
         * of them.
         */
        override fun getItemPosition(`object`: Any): Int {
            return FragmentPagerAdapter.POSITION_NONE
        }
    }

}
