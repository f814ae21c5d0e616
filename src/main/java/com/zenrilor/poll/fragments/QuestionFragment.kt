/*
 * Shows one question of a poll result as a page in a pager. The whole result is read at creation
 * from an app-level store (or from the arguments when storing failed) and the question at the
 * page's position is picked out. Its respondents are filtered by the question's demographic
 * filter, and counts and percentages are recomputed on a clone. The recomputed item then feeds the
 * pie chart, the main answer list and the separate "None of the above" list. A FilterEvent for the
 * same question reruns that path. For detailed, non-general polls whose winners are not yet
 * rewarded, long presses select answers and the toolbar shows how many are selected. The chosen
 * winners are then uploaded, the result fetched again and the pager activity restarted.
 */
package com.zenrilor.poll.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.views.ChipTagsView
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.CustomPercentFormatter
import com.zenrilor.poll.PollSurface
import com.zenrilor.poll.PollTree
import com.zenrilor.poll.activities.PollRespondentsActivity
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.events.FilterEvent
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.RespondentsItem
import com.zenrilor.poll.models.WinnersItem
import com.zenrilor.poll.views.MyPieChart
import com.zenrilor.poll.views.StatusChipView
import com.zenrilor.surveyui.common.Utils
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener
import com.zenrilor.surveyui.models.CreatePollResponse

import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.ContentType

import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * Listens to both answer adapters. ItemClickListener2, for text answers, is registered only for
 * non-choice questions, so the TextAnswersItem overloads fire only there. Both ChoicesItem
 * overloads are shared by the two adapters, and the clicked view's id tells them apart.
 */
class QuestionFragment : CAFragment(),
    PollChoiceAnswersAdapter.ItemClickListener<com.zenrilor.poll.models.ChoicesItem?>,
    PollChoiceAnswersAdapter.MultiSelectListener,
    FreeFormsAdapter.ItemClickListener<com.zenrilor.poll.models.ChoicesItem?>,
    FreeFormsAdapter.MultiSelectListener,
    PollChoiceAnswersAdapter.ItemClickListener2<com.zenrilor.poll.models.TextAnswersItem> {
    /**
     * The whole poll result, shared by all pages of the pager and read-only from outside. It stays
     * null when neither the app-level store nor the arguments held a result; onCreate then stops
     * early.
     */
    var mResult: PollResult? = null
        private set
    /**
     * The question at pagerPosition as received, before any filter. initUI hands a clone of it to
     * updateDataByFilter, which writes choicePosition into the respondents it is given and
     * rebuilds respondent lists on its own clone.
     */
    var mOriginalQuestionsItem: QuestionsItem? = null
        private set

    /**
     * The lateinit views below are assigned in initUI, except rvAnswersFreeForms. That one is set
     * in setNonOfAboveAnswers only when a "None of the above" choice has rows to show. Reading any
     * of them before then throws.
     */
    lateinit var rootView: View
    lateinit var tvQuestion: TextView
    lateinit var pieChart: MyPieChart
    /**
     * Built in initUI for both question types and replaced by nothing later; onEvent only swaps
     * its data through setData.
     */
    lateinit var mPollChoiceAnswersAdapter: PollChoiceAnswersAdapter
    /**
     * Always assigned in setNonOfAboveAnswers, at first to an empty adapter. Menu, click and
     * upload code call it without an initialization check, while the freeForms helpers below still
     * check.
     */
    lateinit var mFreeFormsAdapter: FreeFormsAdapter
    lateinit var rlPie: LinearLayout
    lateinit var rlTable: LinearLayout
    lateinit var rlTableFreeForms: LinearLayout
    lateinit var picturePollQuestion: AppCompatImageView
    lateinit var rvAnswersFreeForms: RecyclerView
    lateinit var rvAnswers: RecyclerView
    lateinit var complementaryInfo: CATextView
    lateinit var endPollEarly: CATextView
    lateinit var labelFilterApplied: CATextView
    lateinit var filteredChipTagsView: ChipTagsView
    /**
     * These views are held as nullable and used only through safe calls, so a layout without one
     * of these ids leaves that feature hidden instead of failing.
     */
    private var chipConditional: StatusChipView? = null
    private var tvBase: CATextView? = null
    private var chartToggle: LinearLayout? = null
    private var toggleBars: CATextView? = null
    private var toggleDonut: CATextView? = null
    /**
     * False shows the bars view, true also shows the pie chart. setChartMode keeps this flag, the
     * toggle styling and the chart's visibility in step.
     */
    private var showDonut = false
    /**
     * Compared ignoring case. While it equals "general", winner selection stays off everywhere: no
     * showcase, no prompt, no long-press selection and no winner icon.
     */
    private var bidType: String = "general"

    /**
     * Copied from the result's isWinnerRewarded. Once true, the same winner-selection paths are
     * disabled as for a general bid.
     */
    private var winnerAwarded = false
    /**
     * Compared case-sensitively with "detailed" and "aggregate". Any other value skips
     * per-respondent filtering and keeps the server's counts.
     */
    private var resultType: String? = ""

    /**
     * Index into mResult.questions. It is also passed back as "position" when the pager activity
     * is restarted after winners are saved, so the user lands on the same question.
     */
    var pagerPosition = 0
        private set


    /**
     * Must finish before onCreateView, because initUI reads mResult, mOriginalQuestionsItem,
     * bidType and winnerAwarded set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultType = arguments?.getString("result_type")
        // Requires arguments built by newInstance. The !! throws if the fragment was created
        // without them.
        pagerPosition = arguments?.getInt("pager_position")!!
        // Lets this fragment take part in the options menu, so that onOptionsItemSelected receives
        // the cancel and mark-winner items.
        setHasOptionsMenu(true)

        // The app-level store holds a single "poll_result" entry for every page, so each page
        // reads the same JSON text. A JSONException while reading it falls back to the
        // Serializable copy that newInstance puts into the arguments only when its own write to
        // the store failed.
        mResult = try {
            val o: Any? = MessagingApp.application.getAppPollResultData()?.get("poll_result")
            // A missing entry becomes the string "null", which Gson parses as null, and the page
            // then stops below.
            val poll_result = o.toString()
            Gson().fromJson(poll_result, PollResult::class.java)
        } catch (e: JSONException) {
            e.printStackTrace()
            arguments?.getSerializable("poll_result") as PollResult?
        }
        // Recreated after process death, neither copy holds the result; the host activity finds
        // none either and closes before its pages are shown, so this page stops here.
        if (mResult == null) return

        // pagerPosition must be a valid index into the result's questions. The pager creates one
        // page per question with its index.
        mOriginalQuestionsItem = mResult!!.questions[pagerPosition]
        // A missing bid type is treated as "general", which keeps winner selection disabled.
        bidType = mResult!!.bidType ?: "general"
        winnerAwarded = mResult!!.isWinnerRewarded
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching it to the container, and initUI binds
        // everything before the view is returned.
        rootView = inflater.inflate(R.layout.fragment_question, container, false)
        initUI()
        return rootView
    }

    /**
     * The pager keeps neighbouring pages resumed, so this visibility hint, not the resume itself,
     * marks the page the user is actually seeing. Calling onResume here reruns the scroll reset,
     * showcase and winner prompt when a page already resumed is swiped into view.
     */
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (visible && isResumed) {
            // Only manually call onResume if fragment is already visible
            // Otherwise allow natural fragment lifecycle to call onResume
            onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // Hidden neighbour pages skip all of this, so the showcase and dialog appear only for the
        // visible question.
        if (userVisibleHint) {
            val scrollview = rootView.findViewById<View>(R.id.scroll_view) as NestedScrollView
            // Scrolling to the top is posted with a 250 ms delay so that it runs after the lists
            // and chart have been laid out. An immediate scroll could be undone by content
            // measured later.
            scrollview.postDelayed(
                Runnable { scrollview.fullScroll(View.FOCUS_UP) },
                250
            )
            // Winner selection is offered only for detailed results of a non-general bid whose
            // winners have not been rewarded. The same three checks guard long presses, the winner
            // dialog and the toolbar icon.
            if (resultType == "detailed" && !winnerAwarded && !bidType.equals(
                    "general",
                    ignoreCase = true
                )) {
                // Posted to the main looper so the showcase starts after the current frame, once
                // ib_filter in the activity and rvAnswers are attached.
                Handler().post { presentShowcaseSequence() }
                // A closed poll prompts for winners each time the page is shown, but not while
                // either list is already in multi-select mode. Otherwise the prompt would
                // interrupt a selection in progress.
                if (mResult!!.status.equals("closed",
                        ignoreCase = true
                    ) && !mPollChoiceAnswersAdapter.isInMultiSelectMode && !freeFormsSelecting()) {
                    showDialogToSelectWinner()
                }
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // The same delayed scroll as in onResume. It runs once for the fresh view even when the
        // page is not yet visible.
        val scrollview = view.findViewById<View>(R.id.scroll_view) as NestedScrollView
        scrollview.postDelayed(
            Runnable { scrollview.fullScroll(View.FOCUS_UP) },
            250
        )
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Order matters here. complementaryInfo must be found before updateDataByFilter, which writes
     * demographics into it through setDemographicData. rlTableFreeForms and the filter views must
     * exist before setNonOfAboveAnswers and setFilteredItemsChip. pieChart is assigned only after
     * bindChartToggle, which is why setChartMode checks for it.
     */
    private fun initUI() {
        rlPie = rootView.findViewById(R.id.rl_pie)
        rlTable = rootView.findViewById(R.id.rl_table)
        rlTableFreeForms = rootView.findViewById(R.id.rl_table_free_forms)
        complementaryInfo = rootView.findViewById(R.id.complementary_info)
        labelFilterApplied = rootView.findViewById(R.id.label_filters_applied)
        filteredChipTagsView = rootView.findViewById(R.id.chips_filters_applied)
        chipConditional = rootView.findViewById(R.id.chip_conditional)
        tvBase = rootView.findViewById(R.id.tv_base)
        chartToggle = rootView.findViewById(R.id.chart_toggle)
        toggleBars = rootView.findViewById(R.id.toggle_bars)
        toggleDonut = rootView.findViewById(R.id.toggle_donut)
        val theme = ThemeManager.getColor()
        // mutate() gives each background its own drawable state, so tinting one card does not
        // recolour others inflated from the same drawable resource. Backgrounds that are not
        // GradientDrawable are left as they are.
        for (r in listOf(rlPie, rlTable, rlTableFreeForms)) {
            (r.background?.mutate() as? GradientDrawable)?.apply {
                setColor(PollSurface.fill(0.06f))
                // The stroke is 1 dp converted to whole pixels by dpToPx.
                setStroke(dpToPx(1f), PollSurface.stroke(0.30f))
            }
        }
        endPollEarly = rootView.findViewById(R.id.tv_end_poll)

        bindConditionalHeader()
        bindChartToggle()

        // The clone keeps mOriginalQuestionsItem unfiltered, so later filter events start from
        // server data. With a null question, updateDataByFilter receives null and falls through to
        // its last line.
        val filteredQuestionsItem: QuestionsItem =
            updateDataByFilter(mOriginalQuestionsItem?.cloneIt())
        setFilteredItemsChip(filteredQuestionsItem)
        // Runs for both question types, so mFreeFormsAdapter is initialized before any click, menu
        // or resume code reads it.
        setNonOfAboveAnswers(filteredQuestionsItem)
        // Both branches show the chart and table cards and load the optional question picture.
        // Only choice questions get pie data. The other branch hides the chart, puts the question
        // text into the activity title and registers the text-answer listener.
        if ("choice" == mOriginalQuestionsItem?.questionType) {
            rlPie.visibility = View.VISIBLE
            rlTable.visibility = View.VISIBLE
            tvQuestion = rootView.findViewById(R.id.tv_question)
            picturePollQuestion = rootView.findViewById(R.id.picturePollQuestion)
            if (mOriginalQuestionsItem!!.isHasQuestionPicture) {
                picturePollQuestion.visibility = View.VISIBLE
                val imageUrl = mOriginalQuestionsItem!!.questionPictureUrl
                // An empty URL leaves the image view visible but with no image and no click
                // handler.
                if (imageUrl.length > 0) {
                    // Images are cropped to fill, given rounded corners of radius 10 and decoded
                    // at 500×500. A refresh icon shows while loading and a gallery icon on error.
                    val requestOptions = RequestOptions()
                        .centerCrop()
                        .transform(RoundedCornersTransformation(mContext, 10, 0))
                        .override(500, 500)
                        .placeholder(R.drawable.ic_refresh_black_24dp)
                        .error(R.drawable.ic_menu_gallery)
                    Glide.with(requireContext())
                        .load(imageUrl)
                        .apply(requestOptions)
                        .into(picturePollQuestion)
                    // Taps save whatever the view shows at that moment (the placeholder or error
                    // icon if loading has not finished) to a cache file named "temp". That file is
                    // opened in FullscreenViewer. When no file comes back, the tap does nothing.
                    picturePollQuestion.setOnClickListener {
                        val file: File? = ContentUtils.createCachedFileFromBitmap(
                            ImageUtils.drawableToBitmap(picturePollQuestion.drawable), "temp"
                        )
                        if (file != null) {
                            val intent = Intent(
                                picturePollQuestion.context,
                                FullscreenViewer::class.java
                            )
                            intent.setDataAndType(Uri.fromFile(file), "image/jpg")
                            intent.putExtra("delete_content", true)
                            // If no activity can handle the intent, a short toast is shown instead
                            // of a crash.
                            try {
                                picturePollQuestion.context.startActivity(intent)
                            } catch (ex: ActivityNotFoundException) {
                                Toast.makeText(
                                    mContext, getString(R.string.unable_find_app_space),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            } else {
                picturePollQuestion.visibility = View.GONE
            }
            tvQuestion.text = mOriginalQuestionsItem?.questionText
            tvQuestion.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            pieChart = rootView.findViewById(R.id.chart)
            // The chart is bound with the filtered clone before the adapter is built. getPieData
            // sorts that clone's choices in place, so the list below shows the same order as the
            // slices. setChartMode is then applied again because the earlier call from
            // bindChartToggle ran before pieChart existed.
            setDataForPieChart(filteredQuestionsItem)
            setChartMode(showDonut)

            rvAnswers = rootView.findViewById(R.id.rv_answers)
            rvAnswers.layoutManager = LinearLayoutManager(activity)
            // The adapter receives the filtered clone and the flags that decide whether answers
            // can be selected as winners. The poll id is passed along as well.
            mPollChoiceAnswersAdapter = PollChoiceAnswersAdapter(
                mContext,
                filteredQuestionsItem, resultType, winnerAwarded, bidType, mResult!!.pollId
            )
            mPollChoiceAnswersAdapter.setItemClickListener(this)
            mPollChoiceAnswersAdapter.setMultiSelectListener(this)
            rvAnswers.adapter = mPollChoiceAnswersAdapter
        } else {
            rlTable.visibility = View.VISIBLE
            rlPie.visibility = View.VISIBLE
            tvQuestion = rootView.findViewById(R.id.tv_question)
            picturePollQuestion = rootView.findViewById(R.id.picturePollQuestion)
            if (mOriginalQuestionsItem!!.isHasQuestionPicture) {
                picturePollQuestion.visibility = View.VISIBLE
                val imageUrl = mOriginalQuestionsItem!!.questionPictureUrl
                if (imageUrl.length > 0) {
                    val requestOptions = RequestOptions()
                        .centerCrop()
                        .transform(RoundedCornersTransformation(mContext, 10, 0))
                        .override(500, 500)
                        .placeholder(R.drawable.ic_refresh_black_24dp)
                        .error(R.drawable.ic_menu_gallery)
                    Glide.with(requireContext())
                        .load(imageUrl)
                        .apply(requestOptions)
                        .into(picturePollQuestion)
                    picturePollQuestion.setOnClickListener {
                        val file: File? = ContentUtils.createCachedFileFromBitmap(
                            ImageUtils.drawableToBitmap(picturePollQuestion.drawable), "temp"
                        )
                        if (file != null) {
                            val intent = Intent(
                                picturePollQuestion.context,
                                FullscreenViewer::class.java
                            )
                            intent.setDataAndType(Uri.fromFile(file), "image/jpg")
                            intent.putExtra("delete_content", true)
                            try {
                                picturePollQuestion.context.startActivity(intent)
                            } catch (ex: ActivityNotFoundException) {
                                Toast.makeText(
                                    mContext, getString(R.string.unable_find_app_space),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            } else {
                picturePollQuestion.visibility = View.GONE
            }
            tvQuestion.text = mOriginalQuestionsItem?.questionText
            tvQuestion.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            pieChart = rootView.findViewById(R.id.chart)
            // Non-choice questions never show the chart. setChartMode is not called again on this
            // path, so the view stays gone.
            pieChart.visibility = View.GONE
            // The activity title becomes the question text. inflateToolbar later replaces it with
            // "Q n" or the selection count when the menu is rebuilt. The !! requires the question
            // text to be non-null.
            mContext?.setTitle(mOriginalQuestionsItem?.questionText!!)
            rvAnswers = rootView.findViewById(R.id.rv_answers)
            rvAnswers.layoutManager = LinearLayoutManager(activity)
            mPollChoiceAnswersAdapter = PollChoiceAnswersAdapter(
                mContext,
                filteredQuestionsItem, resultType, winnerAwarded, bidType, mResult!!.pollId
            )
            mPollChoiceAnswersAdapter.setItemClickListener(this)
            mPollChoiceAnswersAdapter.setMultiSelectListener(this)
            // Only non-choice questions get this text-answer listener, which routes taps on
            // TextAnswersItem rows back to this fragment.
            mPollChoiceAnswersAdapter.setItemClickListener2(this)
            rvAnswers.adapter = mPollChoiceAnswersAdapter
        }
    }

    /**
     * A question is conditional when parentQuestionOrder is above zero. Its parent is the question
     * whose questionOrder matches, and the chip names the parent choice and the parent's order.
     * For example, parent order 2 and choice "Yes" give poll_conditional_detail filled with "Yes"
     * and "2". A blank choice text falls back to the generic poll_conditional string.
     */
    private fun bindConditionalHeader() {
        val item = mOriginalQuestionsItem ?: return
        val questions = mResult?.questions
        val targetQuestion = if (item.parentQuestionOrder > 0) {
            // parentQuestionOrder is converted with toInt before comparing. A conditional question
            // whose parent is not in this result hides the chip, just like an unconditional one.
            questions?.firstOrNull { it.questionOrder == item.parentQuestionOrder.toInt() }
        } else null

        if (targetQuestion != null) {
            val choiceText = PollTree.choiceTextOf(targetQuestion, item.parentChoiceOrder)
            chipConditional?.apply {
                visibility = View.VISIBLE
                set(
                    0,
                    StatusChipView.Tone.DOTTED,
                    if (choiceText.isNullOrBlank()) {
                        getString(R.string.poll_conditional)
                    } else {
                        getString(
                            R.string.poll_conditional_detail,
                            choiceText,
                            targetQuestion.questionOrder.toString()
                        )
                    }
                )
            }
        } else {
            chipConditional?.visibility = View.GONE
        }

        // The base line comes from the question's respondent count parsed as text. Text that is
        // null or not a number gives null and hides tvBase. For example, 12 answers of 40
        // respondents give poll_base_of("12", "40"), and 0 gives the no-answers text. A count
        // above the total, or any count when the total is 0, falls back to the plural respondents
        // text.
        val respondentsOnQuestion = item.questionNumberRespondents?.toIntOrNull()
        val totalRespondents = mResult?.numberOfRespondents ?: 0
        val baseText = respondentsOnQuestion?.let {
            when {
                it == 0 -> getString(R.string.poll_no_answers_yet)
                totalRespondents > 0 && it <= totalRespondents -> {
                    getString(R.string.poll_base_of, it.toString(), totalRespondents.toString())
                }
                else -> resources.getQuantityString(R.plurals.poll_respondents_count, it, it)
            }
        }
        tvBase?.apply {
            visibility = if (baseText == null) View.GONE else View.VISIBLE
            text = baseText ?: ""
        }
    }

    /**
     * Truncates toward zero. 1 dp at density 2.75 gives 2 px, and at density 0.75 it gives 0.
     */
    private fun dpToPx(value: Float): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Whether the toggle shows depends on the unfiltered question, so a filter that empties every
     * choice still keeps it. Each segment switches the mode, and the current mode is applied at
     * once.
     */
    private fun bindChartToggle() {
        val choices = mOriginalQuestionsItem?.choices
        if (choices.isNullOrEmpty()) {
            chartToggle?.visibility = View.GONE
            return
        }
        chartToggle?.visibility = View.VISIBLE
        (chartToggle?.background?.mutate() as? GradientDrawable)?.setColor(PollSurface.fill(0.12f))
        toggleBars?.setOnClickListener { setChartMode(false) }
        toggleDonut?.setOnClickListener { setChartMode(true) }
        setChartMode(showDonut)
    }

    /**
     * Each segment is paired with whether it is active: bars when donut is false, donut when true.
     * The active one gets the selected background tinted with the theme colour and
     * primary-on-colour text. The inactive one turns transparent with secondary text.
     */
    private fun setChartMode(donut: Boolean) {
        showDonut = donut
        val theme = ThemeManager.getColor()
        for ((view, active) in listOf(toggleBars to !donut, toggleDonut to donut)) {
            val selectedColor = theme
            view?.apply {
                setBackgroundResource(if (active) R.drawable.bg_segment_selected else android.R.color.transparent)
                if (active) {
                    (background?.mutate() as? GradientDrawable)?.setColor(selectedColor)
                }
                setTextColor(if (active) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundSecondary())
            }
        }
        // The chart is only bound for choice questions, after the toggle has been set up
        if (::pieChart.isInitialized) {
            pieChart.visibility = if (donut) View.VISIBLE else View.GONE
        }
    }

    /**
     * Walks the user through two steps: first the ib_filter button in the host activity, then the
     * answer list as a rectangle. The library stores the sequence under SHOWCASE_ID and does not
     * replay it once completed, so repeated onResume calls show it only until the user has seen
     * it. rvAnswers must already be assigned, which initUI does for both question types.
     */
    private fun presentShowcaseSequence() {
        val config = ShowcaseConfig()
        config.delay = 500 // half second between each showcase view
        // The sequence mask is the theme colour at 0.8 alpha, while each view sets its own mask at
        // 0.9.
        config.maskColor = ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.8f)
        val sequence = MaterialShowcaseSequence(mContext, SHOWCASE_ID)
        sequence.setConfig(config)
        val builder = MaterialShowcaseView.Builder(mContext)
        val materialShowcaseView = builder
            .setTarget(mContext?.findViewById<ImageButton>(R.id.ib_filter))
            .setShapePadding(10)
            .setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.9f))
            .setContentTextSize(16f)
            .setContentTextColor(ThemeManager.getTextOnColorPrimary())
            .setDismissOnTouch(true)
            .setContentText(resources.getString(R.string.select_winner_showcase))
            .build()
        sequence.addSequenceItem(materialShowcaseView)
        sequence.addSequenceItem(
            MaterialShowcaseView.Builder(mContext)
                .setTarget(rvAnswers)
                .withRectangleShape()
                .setShapePadding(10)
                .setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.9f))
                .setContentTextSize(16f)
                .setContentTextColor(ThemeManager.getTextOnColorPrimary())
                .setDismissOnTouch(true)
                .setContentText(resources.getString(R.string.select_winner_results_showcase))
                .build()
        )
        sequence.start()
    }

    /**
     * Builds the second list for the choice with choiceId -1 whose text is "None of the above",
     * ignoring case. The adapter starts out empty so it is always initialized, even when no such
     * choice exists or choices are empty. In detailed mode each respondent of that choice becomes
     * its own row with click listeners attached. Otherwise each free-text answer becomes a row
     * with no listeners, so those rows cannot be selected.
     */
    private fun setNonOfAboveAnswers(filteredQuestionsItem: QuestionsItem) {
        mFreeFormsAdapter = FreeFormsAdapter(
            mContext, ArrayList(), resultType,
            filteredQuestionsItem, winnerAwarded, bidType, mResult!!.pollId
        )
        // Calls from onEvent replace mFreeFormsAdapter with a new instance, so a selection made in
        // the previous free-form adapter is not carried over.
        if (resultType == "detailed") {
            if (filteredQuestionsItem.choices == null || filteredQuestionsItem.choices.size <= 0) {
                mFreeFormsAdapter = FreeFormsAdapter(
                    mContext,
                    ArrayList(), resultType, filteredQuestionsItem, winnerAwarded, bidType,
                    mResult!!.pollId
                )
                return
            }
            // Each copy carries the whole choice's count, percent, sum and flags plus a list
            // holding one respondent. For example, a none-of-the-above choice with 3 respondents
            // and count 3 gives 3 rows, each showing count 3.
            for (i in filteredQuestionsItem.choices.indices) {
                if (filteredQuestionsItem.choices[i].choiceId == -1 && filteredQuestionsItem.choices[i].choiceText.equals(
                        "None of the above",
                        ignoreCase = true
                    )) {
                    val listTextNoneOfAbove = ArrayList<com.zenrilor.poll.models.ChoicesItem>()
                    val getRespondents = filteredQuestionsItem.choices[i].respondents
                    val filterMale = filteredQuestionsItem.filterItem
                    for (q in getRespondents.indices) {
                        val respondentsItem: RespondentsItem = getRespondents.get(q)
                        val newChoiceItem = com.zenrilor.poll.models.ChoicesItem()
                        val respondentsItems = ArrayList<RespondentsItem>()
                        respondentsItems.add(respondentsItem)
                        newChoiceItem.setAnswerTextList(filteredQuestionsItem.choices[i].answerTextList)
                        newChoiceItem.respondents = respondentsItems
                        newChoiceItem.choiceCount = filteredQuestionsItem.choices[i].choiceCount
                        newChoiceItem.choiceId = filteredQuestionsItem.choices[i].choiceId
                        newChoiceItem.choiceOrder = filteredQuestionsItem.choices[i].choiceOrder
                        newChoiceItem.choicePercent = filteredQuestionsItem.choices[i].choicePercent
                        newChoiceItem.choiceText = filteredQuestionsItem.choices[i].choiceText
                        newChoiceItem.sum = filteredQuestionsItem.choices[i].sum
                        newChoiceItem.isSelected = filteredQuestionsItem.choices[i].isSelected
                        newChoiceItem.isWinner = filteredQuestionsItem.choices[i].isWinner
                        listTextNoneOfAbove.add(newChoiceItem)
                    }
                    // The list is shown only when the choice has respondents. Otherwise the card
                    // is hidden and an empty adapter stands in for later calls.
                    if (listTextNoneOfAbove.size > 0) {
                        rlTableFreeForms.visibility = View.VISIBLE
                        rvAnswersFreeForms =
                            rootView.findViewById<View>(R.id.rv_answers_free_forms) as RecyclerView
                        rvAnswersFreeForms.layoutManager = LinearLayoutManager(activity)
                        mFreeFormsAdapter = FreeFormsAdapter(
                            mContext, listTextNoneOfAbove, resultType,
                            filteredQuestionsItem, winnerAwarded, bidType, mResult!!.pollId
                        )
                        mFreeFormsAdapter.setItemClickListener(this)
                        mFreeFormsAdapter.setMultiSelectListener(this)
                        rvAnswersFreeForms.adapter = mFreeFormsAdapter
                    } else {
                        rlTableFreeForms.visibility = View.GONE
                        mFreeFormsAdapter = FreeFormsAdapter(
                            mContext, ArrayList(), resultType, filteredQuestionsItem,
                            winnerAwarded, bidType, mResult!!.pollId
                        )
                    }
                }
            }
        } else {
            if (filteredQuestionsItem.choices == null || filteredQuestionsItem.choices.size <= 0) {
                mFreeFormsAdapter = FreeFormsAdapter(
                    mContext, ArrayList(),
                    resultType, filteredQuestionsItem, winnerAwarded, bidType, mResult!!.pollId
                )
                return
            }
            for (i in filteredQuestionsItem.choices.indices) {
                if (filteredQuestionsItem.choices[i].choiceId == -1 && filteredQuestionsItem.choices[i].choiceText.equals(
                        "None of the above",
                        ignoreCase = true
                    )) {
                    val listTextNoneOfAbove = ArrayList<com.zenrilor.poll.models.ChoicesItem>()
                    val filterMale = filteredQuestionsItem.filterItem
                    // Each entry of answerTextList becomes a bare ChoicesItem whose text is the
                    // typed answer and whose winner flag is copied. Rows always start unselected.
                    for (q in 0 until filteredQuestionsItem.choices[i].answerTextList
                        .size) {
                        val answerTextItem = com.zenrilor.poll.models.ChoicesItem()
                        answerTextItem.choiceText =
                            filteredQuestionsItem.choices[i].answerTextList[q].answerText
                        answerTextItem.isWinner =
                            filteredQuestionsItem.choices[i].answerTextList[q].isWinner
                        answerTextItem.isSelected = false
                        listTextNoneOfAbove.add(answerTextItem)
                    }
                    if (listTextNoneOfAbove.size > 0) {
                        rlTableFreeForms.visibility = View.VISIBLE
                        rvAnswersFreeForms =
                            rootView.findViewById<View>(R.id.rv_answers_free_forms) as RecyclerView
                        rvAnswersFreeForms.layoutManager = LinearLayoutManager(activity)
                        mFreeFormsAdapter = FreeFormsAdapter(
                            mContext, listTextNoneOfAbove, resultType,
                            filteredQuestionsItem, winnerAwarded, bidType, mResult!!.pollId
                        )
                        // No item or multi-select listener is registered here, so taps on these
                        // rows never reach this fragment.
                        rvAnswersFreeForms.adapter = mFreeFormsAdapter
                    } else {
                        mFreeFormsAdapter = FreeFormsAdapter(
                            mContext, ArrayList(),
                            resultType, filteredQuestionsItem, winnerAwarded, bidType, mResult!!.pollId
                        )
                    }
                } else {
                    mFreeFormsAdapter = FreeFormsAdapter(
                        mContext, ArrayList(),
                        resultType, filteredQuestionsItem, winnerAwarded, bidType, mResult!!.pollId
                    )
                }
            }
        }
    }

    /**
     * A filter field counts as unset when it is null, empty or equal to the localized
     * all_uppercase string. When all nine fields are unset, or there is no filter item at all, the
     * label and chips stay hidden. Otherwise each set field is split on ", " and every token
     * becomes a Tag with the field's category name.
     */
    private fun setFilteredItemsChip(filteredQuestionsItem: QuestionsItem) {
        val filterMale = filteredQuestionsItem.filterItem
        if (filterMale != null) {
            if ((filterMale.age == null || filterMale.age.length == 0 || filterMale.age == getString(R.string.all_uppercase))
                && (filterMale.politicalParty == null || filterMale.politicalParty.length == 0 || filterMale.politicalParty == getString(
                    R.string.all_uppercase
                ))
                && (filterMale.education == null || filterMale.education.length == 0 || filterMale.education == getString(
                    R.string.all_uppercase
                ))
                && (filterMale.employmentStatus == null || filterMale.employmentStatus.length == 0 || filterMale.employmentStatus == getString(
                    R.string.all_uppercase
                ))
                && (filterMale.gender == null || filterMale.gender.length == 0 || filterMale.gender == getString(
                    R.string.all_uppercase
                ))
                && (filterMale.householdIncome == null || filterMale.householdIncome.length == 0 || filterMale.householdIncome == getString(
                    R.string.all_uppercase
                ))
                && (filterMale.parentalStatus == null || filterMale.parentalStatus.length == 0 || filterMale.parentalStatus == getString(
                    R.string.all_uppercase
                ))
                && (filterMale.race == null || filterMale.race.length == 0 || filterMale.race == getString(
                    R.string.all_uppercase
                ))
                && (filterMale.maritalStatus == null || filterMale.maritalStatus.length == 0 || filterMale.maritalStatus == getString(
                    R.string.all_uppercase
                ))
            ) {
                labelFilterApplied.visibility = View.GONE
                filteredChipTagsView.visibility = View.GONE
            } else {
                labelFilterApplied.visibility = View.VISIBLE
                filteredChipTagsView.visibility = View.VISIBLE
                val chipList = ArrayList<Tag>()
                var resources = R.array.age_array
                // Each token is looked up in the first list that Utils derives from the array
                // resource, and the label at the same index in the second list becomes the chip
                // text. A token must therefore appear in the first list. For example, two age
                // tokens give two "Age" chips in the order written.
                if (filteredQuestionsItem.filterItem.age != null && filteredQuestionsItem.filterItem.age.length > 0 && filterMale.age != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.age_array
                    val ageArray = filteredQuestionsItem.filterItem.age.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(ageArray.size)
                    if (ageArray.size > 0) {
                        for (q in ageArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(ageArray[q])]
                            chipList.add(Tag(finalLabels[q], "Age"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.education != null && filteredQuestionsItem.filterItem.education.length > 0 && filterMale.education != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.education_array
                    val educationArray = filteredQuestionsItem.filterItem.education.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(educationArray.size)
                    if (educationArray.size > 0) {
                        for (q in educationArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(educationArray[q])]
                            chipList.add(Tag(finalLabels[q], "Education"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.employmentStatus != null && filteredQuestionsItem.filterItem.employmentStatus.length > 0 && filterMale.employmentStatus != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.occupation_array
                    val employementArray = filteredQuestionsItem.filterItem.employmentStatus.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(employementArray.size)
                    if (employementArray.size > 0) {
                        for (q in employementArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(employementArray[q])]
                            chipList.add(Tag(finalLabels[q], "Employment"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.gender != null && filteredQuestionsItem.filterItem.gender.length > 0 && filterMale.gender != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.gender_array
                    val genderArray = filteredQuestionsItem.filterItem.gender.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(genderArray.size)
                    if (genderArray.size > 0) {
                        for (q in genderArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(genderArray[q])]
                            chipList.add(Tag(finalLabels[q], "Gender"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.householdIncome != null && filteredQuestionsItem.filterItem.householdIncome.length > 0 && filterMale.householdIncome != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.household_income
                    val householdIncomeArray =
                        filteredQuestionsItem.filterItem.householdIncome.split(", ")
                            .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(householdIncomeArray.size)
                    if (householdIncomeArray.size > 0) {
                        for (q in householdIncomeArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(householdIncomeArray[q])]
                            chipList.add(Tag(finalLabels[q], "Household Income"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.maritalStatus != null && filteredQuestionsItem.filterItem.maritalStatus.length > 0 && filterMale.maritalStatus != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.marital_status
                    val maritalStatusArray = filteredQuestionsItem.filterItem.maritalStatus.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(maritalStatusArray.size)
                    if (maritalStatusArray.size > 0) {
                        for (q in maritalStatusArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(maritalStatusArray[q])]
                            chipList.add(Tag(finalLabels[q], "Marital Status"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.parentalStatus != null && filteredQuestionsItem.filterItem.parentalStatus.length > 0 && filterMale.parentalStatus != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.parental_status
                    val parentalStatusArray = filteredQuestionsItem.filterItem.parentalStatus.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(parentalStatusArray.size)
                    if (parentalStatusArray.size > 0) {
                        for (q in parentalStatusArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(parentalStatusArray[q])]
                            chipList.add(Tag(finalLabels[q], "Parental Status"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.politicalParty != null && filteredQuestionsItem.filterItem
                        .politicalParty
                        .length > 0 && filterMale.politicalParty != getString(R.string.all_uppercase)
                ) {
                    resources = R.array.political_array
                    val politicalPartyArray = filteredQuestionsItem.filterItem.politicalParty.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(politicalPartyArray.size)
                    if (politicalPartyArray.size > 0) {
                        for (q in politicalPartyArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                )
                                .indexOf(politicalPartyArray[q])]
                            chipList.add(Tag(finalLabels[q], "Political Party"))
                        }
                    }
                }
                if (filteredQuestionsItem.filterItem.race != null && filteredQuestionsItem.filterItem.race.length > 0 && filterMale.race != getString(
                        R.string.all_uppercase
                    )) {
                    resources = R.array.ethnicity
                    val raceArray = filteredQuestionsItem.filterItem.race.split(", ")
                        .toTypedArray()
                    val finalLabels = arrayOfNulls<String>(raceArray.size)
                    if (raceArray.size > 0) {
                        for (q in raceArray.indices) {
                            finalLabels[q] = Utils.getSecondPartAsAList(mContext, resources)[Utils
                                .getFirstPartAsAList(
                                    mContext, resources
                                ).indexOf(raceArray[q])]
                            chipList.add(Tag(finalLabels[q], "Race"))
                        }
                    }
                }
                // Tags are collected in a fixed category order: age, education, employment,
                // gender, household income, marital status, parental status, political party,
                // race.
                filteredChipTagsView.setTags(chipList)
                // The listener is an empty object, which compiles only because ChipUpdatesListener
                // has no abstract members, so chip updates are not acted on.
                filteredChipTagsView.setUpdateListener(object : ChipUpdatesListener {})
            }
        } else {
            labelFilterApplied.visibility = View.GONE
            filteredChipTagsView.visibility = View.GONE
        }
    }

    /**
     * Writes the respondents summary line. Detailed results pass each percentage as a Double, so
     * "50" prints as "50.0%", along with the female, male and other counts and the average age.
     * Other results format only female against the rest: percentFemaleRespondents must be
     * whole-number text, and the counts are derived from it.
     */
    private fun setDemographicData(result: PollResult?) {
        if (result!!.resultType == "detailed") {
            val numberOfRespondents = result.numberOfRespondents
            val percentFemale: Double = if (result.percentFemaleRespondents == null) 0.0
            else result.percentFemaleRespondents!!.toDouble()
            val percentMale: Double = if (result.percentMaleRespondents == null) 0.0
            else result.percentMaleRespondents!!.toDouble()
            val percentOtherGender: Double = if (result.percentOtherGenderRespondents == null) 0.0
            else result.percentOtherGenderRespondents!!.toDouble()
            val avgAge = result.avgAgeRespondents
            val numberFemale = result.numberFemaleRespondents
            val numberMale = result.numberMaleRespondents
            val numberOtherGender = result.numberOtherGenderRespondents
            complementaryInfo.text =
                java.lang.String.format(
                    getString(R.string.respondents_complementary_info_other), numberOfRespondents.toString(),
                    "$percentFemale%", numberFemale.toString(), "$percentMale%", numberMale.toString(),
                    "$percentOtherGender%", numberOtherGender.toString(), avgAge.toString()
                )
        } else {
            val numberOfRespondents = result.numberOfRespondents
            val percentFemale: Int =
                if (result.percentFemaleRespondents == null) 0 else result.percentFemaleRespondents!!
                    .toInt()
            val avgAge = result.avgAgeRespondents
            // The female count is rounded half-to-even by Math.rint. For example, 50% of 37
            // respondents is 18.5, which rounds to 18, leaving "50%" and 19 for the rest.
            val numberFemale = Math.rint(percentFemale * numberOfRespondents / 100.0).toInt()
            complementaryInfo.text =
                java.lang.String.format(
                    getString(R.string.respondents_complementary_info), numberOfRespondents.toString(),
                    "$percentFemale%", numberFemale.toString(), "${100 - percentFemale}%",
                    (numberOfRespondents - numberFemale).toString(), avgAge.toString()
                )
        }
    }

    /**
     * Returns a recomputed copy of a question under its filter. Choice questions are handled
     * first, then questions with text answers. Anything else returns the unfiltered
     * mOriginalQuestionsItem without touching the demographics line. In detailed mode, respondents
     * are gathered from every choice, tagged with their choice index and tested against each
     * filter. Matches are put back into the same choice of a fresh clone whose respondent lists
     * were cleared.
     */
    private fun updateDataByFilter(filteredQuestionsItem: QuestionsItem?): QuestionsItem {
        val pollResult = PollResult()
        if (filteredQuestionsItem?.choices != null &&
            filteredQuestionsItem.choices.size > 0
        ) {

            // Flow get by filter
            val clone = filteredQuestionsItem.cloneIt()
            val respondents = ArrayList<RespondentsItem>()
            val respondentsFilteredMale = ArrayList<RespondentsItem>()
            if (resultType == "detailed") {
                if (filteredQuestionsItem.choices != null && filteredQuestionsItem.choices.size > 0) {
                    for (i in filteredQuestionsItem.choices.indices) {
                        clone.choices[i].respondents.clear()
                        val listRespondent = filteredQuestionsItem.choices[i].respondents
                        // choicePosition is written on the respondent objects of the item passed
                        // in. It is what lets a matching respondent be added back to the right
                        // choice of the clone below.
                        for (respondentsItem in listRespondent) {
                            respondentsItem.choicePosition = i
                        }
                        respondents.addAll(listRespondent)
                    }
                } else {
                    val listRespondent = filteredQuestionsItem.textAnswers
                    for (i in listRespondent.indices) {
                        val respondentsItem = listRespondent[i]
                        respondentsItem.choicePosition = i
                    }
                    respondents.addAll(listRespondent)
                }
                // Every non-empty filter field is a ", "-separated list. A respondent passes a
                // field when its value matches any entry ignoring case, and must pass every set
                // field. A respondent lacking the attribute is dropped whenever that field is set.
                // For example, with gender "Female, Other" and age "18–24", a female aged 30 fails
                // the age test and is skipped.
                val filterMale = filteredQuestionsItem.filterItem
                for (i in respondents.indices) {
                    val respondentsItem: RespondentsItem = respondents[i]

                    // Gender filters
                    if (!TextUtils.isEmpty(filterMale.gender)) {
                        if (respondentsItem.gender == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.gender!!, respondentsItem.gender)) continue
                        }
                    }

                    // Political Party filters
                    if (!TextUtils.isEmpty(filterMale.politicalParty)) {
                        if (respondentsItem.getPoliticalParty() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.politicalParty!!, respondentsItem.getPoliticalParty())) continue
                        }
                    }

                    // Education filters
                    if (!TextUtils.isEmpty(filterMale.education)) {
                        if (respondentsItem.getEducation() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.education!!, respondentsItem.getEducation())) continue
                        }
                    }

                    // Employment Status filters
                    if (!TextUtils.isEmpty(filterMale.employmentStatus)) {
                        if (respondentsItem.getEmploymentStatus() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.employmentStatus!!, respondentsItem.getEmploymentStatus())) continue
                        }
                    }

                    // Race filters
                    if (!TextUtils.isEmpty(filterMale.race)) {
                        if (respondentsItem.getRace() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.race!!, respondentsItem.getRace())) continue
                        }
                    }

                    // Marital Status filters
                    if (!TextUtils.isEmpty(filterMale.maritalStatus)) {
                        if (respondentsItem.getMaritalStatus() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.maritalStatus!!, respondentsItem.getMaritalStatus())) continue
                        }
                    }

                    // Parental Status filters
                    if (!TextUtils.isEmpty(filterMale.parentalStatus)) {
                        if (respondentsItem.getParentalStatus() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.parentalStatus!!, respondentsItem.getParentalStatus())) continue
                        }
                    }

                    // Age filters
                    if (!TextUtils.isEmpty(filterMale.age)) {
                        if (respondentsItem.age == null) {
                            continue
                        } else {
                            if (!isRespondentAgeIntoAgeFilters(filterMale.age!!, respondentsItem.age)) continue
                        }
                    }

                    // Household Income filters
                    if (!TextUtils.isEmpty(filterMale.householdIncome)) {
                        if (respondentsItem.getHouseholdIncome() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.householdIncome!!, respondentsItem.getHouseholdIncome())) continue
                        }
                    }
                    respondentsFilteredMale.add(respondentsItem)
                    clone.choices[respondentsItem.choicePosition].respondents.add(respondentsItem)
                }
            }

            /**
             * set demographic information when poll result type is Detailed
             */
            if (resultType == "detailed") {
                // When no respondent passes the filters, the demographics fall back to all
                // respondents. The choice percentages below still divide by the filtered count, so
                // they all become 0.
                val listRespondents: MutableList<RespondentsItem> =
                    if (respondentsFilteredMale.size == 0) respondents else respondentsFilteredMale
                pollResult.numberOfRespondents = listRespondents.size
                var averageAge = 0
                var respondentsFemale = 0
                var respondentsMale = 0
                var respondentsOtherGender = 0
                for (respondent in listRespondents) {
                    // A missing age adds 22 to the sum. Ages 20, 30, missing and 40 give 112 / 4 =
                    // 28 by integer division.
                    averageAge += if (respondent.age != null) respondent.age.toInt() else 22

                    //Gender
                    respondentsFemale += if ("female" == respondent.gender) 1 else 0
                    respondentsMale += if ("male" == respondent.gender) 1 else 0
                    respondentsOtherGender += if ("male" != respondent.gender && "female" != respondent.gender) 1 else 0
                }
                pollResult.avgAgeRespondents = if (averageAge == 0 || listRespondents.size == 0) "0" else (averageAge / listRespondents.size).toString()
                // Percentages use integer division. For example, 1 female of 3 respondents gives
                // "33", and no respondents gives "0" without dividing.
                pollResult.percentFemaleRespondents = if (listRespondents.size == 0) "0" else (respondentsFemale * 100 / listRespondents.size).toString()
                pollResult.percentMaleRespondents = if (listRespondents.size == 0) "0" else (respondentsMale * 100 / listRespondents.size).toString()
                pollResult.percentMaleRespondents = if (listRespondents.size == 0) "0" else (respondentsMale * 100 / listRespondents.size).toString()
                pollResult.percentOtherGenderRespondents = if (listRespondents.size == 0) "0" else (respondentsOtherGender * 100 / listRespondents.size).toString()
                pollResult.numberFemaleRespondents = respondentsFemale
                pollResult.numberMaleRespondents = respondentsMale
                pollResult.numberOtherGenderRespondents = respondentsOtherGender
                pollResult.resultType = mResult!!.resultType
                setDemographicData(pollResult)
            } else {
                // Non-detailed results take the totals from the server. questionNumberRespondents
                // must be numeric text here, and the average age and female percentage are copied
                // from mResult, with "0" when absent.
                pollResult.numberOfRespondents = filteredQuestionsItem.questionNumberRespondents.toInt()
                val averageAge = "0"
                pollResult.avgAgeRespondents = if (mResult == null || mResult!!.avgAgeRespondents == null) averageAge else mResult!!.avgAgeRespondents
                val percentFemale = "0"
                pollResult.percentFemaleRespondents =
                    if (mResult == null || mResult!!.percentFemaleRespondents == null) percentFemale else mResult!!.percentFemaleRespondents
                pollResult.resultType = mResult!!.resultType
                setDemographicData(pollResult)
            }
            if (resultType == "detailed") {
                // Set the numbers of respondent for choice
                // Set the percent of respondent for choice
                val numberOfRespondent = respondentsFilteredMale.size
                // choiceCount becomes the number of filtered respondents in that choice. The
                // percent is its float share of all filtered respondents: 2 of 3 gives 66.666…,
                // and no filtered respondents gives 0.
                for (i in clone.choices.indices) {
                    clone.choices[i].choiceCount = clone.choices[i].respondents.size
                    clone.choices[i].choicePercent =
                        if (numberOfRespondent > 0) (clone.choices[i].respondents.size * 100 /
                                numberOfRespondent.toFloat()) else 0f
                }
            } else if (resultType == "aggregate") {
                var totalSum = 0

                // Sum the points of all choices
                for (i in clone.choices.indices) {
                    totalSum += clone.choices[i].sum
                }
                for (i in clone.choices.indices) {
                    clone.choices[i].choiceCount = clone.choices[i].sum
                    clone.choices[i].choicePercent = if (totalSum > 0) (clone.choices[i].sum * 100 /
                            totalSum.toFloat()) else 0f
                }
            }

            // Sorted by ChoicesItem's natural ordering. getPieData later re-sorts the same list by
            // count for the chart.
            clone.choices.sort()
            return clone
        } else if (filteredQuestionsItem?.textAnswers != null &&
            filteredQuestionsItem.textAnswers.size > 0
        ) {

            // Flow get by filter
            val clone = filteredQuestionsItem.cloneIt()
            val respondents = ArrayList<com.zenrilor.poll.models.TextAnswersItem>()
            val respondentsFilteredMale = ArrayList<com.zenrilor.poll.models.TextAnswersItem>()
            if (resultType == "detailed") {
                val listRespondent = filteredQuestionsItem.textAnswers
                // Text answers are filtered the same way, but the clone's textAnswers list itself
                // is rebuilt from the matches. No per-choice counts are recomputed on this path.
                clone.textAnswers.clear()
                for (i in listRespondent.indices) {
                    val respondentsItem = listRespondent[i]
                    respondentsItem.choicePosition = i
                }
                respondents.addAll(listRespondent)
                val filterMale = filteredQuestionsItem.filterItem
                for (i in respondents.indices) {
                    val respondentsItem: com.zenrilor.poll.models.TextAnswersItem = respondents[i]

                    // Gender filters
                    if (!TextUtils.isEmpty(filterMale.gender)) {
                        if (respondentsItem.gender == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.gender!!, respondentsItem.gender)) continue
                        }
                    }

                    // Political Party filters
                    if (!TextUtils.isEmpty(filterMale.politicalParty)) {
                        if (respondentsItem.getPoliticalParty() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.politicalParty!!, respondentsItem.getPoliticalParty())) continue
                        }
                    }

                    // Education filters
                    if (!TextUtils.isEmpty(filterMale.education)) {
                        if (respondentsItem.getEducation() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.education!!, respondentsItem.getEducation())) continue
                        }
                    }

                    // Employment Status filters
                    if (!TextUtils.isEmpty(filterMale.employmentStatus)) {
                        if (respondentsItem.getEmploymentStatus() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.employmentStatus!!, respondentsItem.getEmploymentStatus())) continue
                        }
                    }

                    // Race filters
                    if (!TextUtils.isEmpty(filterMale.race)) {
                        if (respondentsItem.getRace() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.race!!, respondentsItem.getRace())) continue
                        }
                    }

                    // Marital Status filters
                    if (!TextUtils.isEmpty(filterMale.maritalStatus)) {
                        if (respondentsItem.getMaritalStatus() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.maritalStatus!!, respondentsItem.getMaritalStatus())) continue
                        }
                    }

                    // Parental Status filters
                    if (!TextUtils.isEmpty(filterMale.parentalStatus)) {
                        if (respondentsItem.getParentalStatus() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.parentalStatus!!, respondentsItem.getParentalStatus())) continue
                        }
                    }

                    // Age filters
                    if (!TextUtils.isEmpty(filterMale.age)) {
                        if (respondentsItem.age == null) {
                            continue
                        } else {
                            if (!isRespondentAgeIntoAgeFilters(filterMale.age!!, respondentsItem.age)) continue
                        }
                    }

                    // Household Income filters
                    if (!TextUtils.isEmpty(filterMale.householdIncome)) {
                        if (respondentsItem.getHouseholdIncome() == null) {
                            continue
                        } else {
                            if (!isRespondentValueIntoFilters(filterMale.householdIncome!!, respondentsItem.getHouseholdIncome())) continue
                        }
                    }
                    respondentsFilteredMale.add(respondentsItem)
                    clone.textAnswers.add(respondentsItem)
                }
            }

            /**
             * set demographic information when poll result type is Detailed
             */
            if (resultType == "detailed") {
                val listRespondents: MutableList<com.zenrilor.poll.models.TextAnswersItem> =
                    if (respondentsFilteredMale.size == 0) respondents else respondentsFilteredMale
                pollResult.numberOfRespondents = listRespondents.size
                var averageAge = 0
                var respondentsFemale = 0
                var respondentsMale = 0
                var respondentsOtherGender = 0
                for (respondent in listRespondents) {
                    averageAge += if (respondent.age != null) respondent.age.toInt() else 22

                    //Gender
                    respondentsFemale += if ("female" == respondent.gender) 1 else 0
                    respondentsMale += if ("male" == respondent.gender) 1 else 0
                    respondentsOtherGender += if ("male" != respondent.gender && "female" != respondent.gender) 1 else 0
                }
                pollResult.avgAgeRespondents = if (averageAge == 0 || listRespondents.size == 0) "0" else (averageAge / listRespondents.size).toString()
                pollResult.percentFemaleRespondents = if (listRespondents.size == 0) "0" else (respondentsFemale * 100 / listRespondents.size).toString()
                pollResult.percentMaleRespondents = if (listRespondents.size == 0) "0" else (respondentsMale * 100 / listRespondents.size).toString()
                pollResult.percentMaleRespondents = if (listRespondents.size == 0) "0" else (respondentsMale * 100 / listRespondents.size).toString()
                pollResult.percentOtherGenderRespondents = if (listRespondents.size == 0) "0" else (respondentsOtherGender * 100 / listRespondents.size).toString()
                pollResult.numberFemaleRespondents = respondentsFemale
                pollResult.numberMaleRespondents = respondentsMale
                pollResult.numberOtherGenderRespondents = respondentsOtherGender
                pollResult.resultType = mResult!!.resultType
                setDemographicData(pollResult)
            } else {
                pollResult.numberOfRespondents = filteredQuestionsItem.questionNumberRespondents.toInt()
                val averageAge = "0"
                pollResult.avgAgeRespondents = if (mResult == null || mResult!!.avgAgeRespondents == null) averageAge else mResult!!.avgAgeRespondents
                val percentFemale = "0"
                pollResult.percentFemaleRespondents =
                    if (mResult == null || mResult!!.percentFemaleRespondents == null) percentFemale else mResult!!.percentFemaleRespondents
                pollResult.resultType = mResult!!.resultType
                setDemographicData(pollResult)
            }

            return clone
        }
        return mOriginalQuestionsItem!!
    }

    /**
     * Splitting on ", " always yields at least one element. For example, "Male, Female" checked
     * against "female" is true, and a null respondent value never matches.
     */
    private fun isRespondentValueIntoFilters(filterItem: String, respondentValue: String?): Boolean {
        val filterItemsArray = filterItem.split(", ").toTypedArray()
        if (filterItemsArray.size > 0) {
            for (q in filterItemsArray.indices) {
                if (filterItemsArray[q].equals(respondentValue, ignoreCase = true)) return true
            }
        }
        return false
    }

    /**
     * True when the age falls into any of the listed buckets, such as "18–24, 65+".
     */
    private fun isRespondentAgeIntoAgeFilters(filterItem: String, respondentValue: String): Boolean {
        val filterItemsArray = filterItem.split(", ").toTypedArray()
        if (filterItemsArray.size > 0) {
            for (q in filterItemsArray.indices) {
                if (ageIsBetween(filterItemsArray[q], respondentValue)) return true
            }
        }
        return false
    }

    /**
     * A bucket with "+" is open-ended: "65+" accepts 65 and above. Any other bucket is split on
     * the en dash (U+2013) into inclusive bounds: "18–24" accepts 24 but not 25. Both the bounds
     * and the age must be integer text.
     */
    private fun ageIsBetween(filter: String, age: String): Boolean {
        return if (filter.contains("+")) {
            val filterAgeInit = filter.split("+")[0].toInt()
            age.toInt() >= filterAgeInit
        } else {
            val filterAgeInit = filter.split("\u2013")[0].toInt()
            val filterAgeEnd = filter.split("\u2013")[1].toInt()
            val respondentAge = age.toInt()
            filterAgeInit <= respondentAge && respondentAge <= filterAgeEnd
        }
    }

    /**
     * Requires pieChart to be assigned, which only the choice branch of initUI does. Data is set
     * first, then slice labels are turned off and the hole disabled. Values are shown as
     * percentages, rotation is turned off and any highlight is cleared before the chart is
     * redrawn.
     */
    fun setDataForPieChart(filteredQuestionsItem: QuestionsItem?) {
        pieChart.data = getPieData(filteredQuestionsItem)
        pieChart.setDrawSliceText(false)
        pieChart.setDrawHoleEnabled(false)
        pieChart.setUsePercentValues(true)
        pieChart.setDescription("")
        pieChart.isRotationEnabled = false
        pieChart.highlightValues(null)
        pieChart.invalidate()
        // Slice taps open the respondents screen only for detailed results. Because getPieData
        // sorted this item's own choices list by count, a slice index below 6 points at the same
        // choice in the item that is passed on.
        if (resultType == "detailed") {
            pieChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry, dataSetIndex: Int, h: Highlight) {
                    val intent = Intent(activity, PollRespondentsActivity::class.java)
                    // The tapped slice index is written into the filter item before it is passed
                    // along. Index 6 is the merged "others" slice when the pie has been
                    // collapsed: a copy holding just the merged choices goes, all of them kept.
                    val others = e.xIndex == 6 && (filteredQuestionsItem?.choices?.size ?: 0) > 7
                    filteredQuestionsItem?.filterItem?.choicePosition = if (others) -1 else e.xIndex
                    intent.putExtra("question_item", if (others) filteredQuestionsItem!!.cloneIt().apply { choices = ArrayList(choices.subList(6, choices.size)) } else filteredQuestionsItem)
                    intent.putExtra("poll_id", mResult!!.pollId)
                    startActivity(intent)
                }

                override fun onNothingSelected() {}
            })
        }

        // The legend sits below the chart on the left, wraps words and takes at most half of the
        // chart. Its text follows the theme colour and app font.
        val l = pieChart.legend
        l.position = Legend.LegendPosition.BELOW_CHART_LEFT
        l.xEntrySpace = 7f
        l.yEntrySpace = 0f
        l.yOffset = 5f
        val metrics = DisplayMetrics()
        val activity: Activity? = activity
        if (activity != null) {
            val windowManager = activity.windowManager
            if (windowManager != null) {
                val display = windowManager.defaultDisplay
                display?.getMetrics(metrics)
            }
        }
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // Both values divide pixels by densityDpi as integers. A 1080 px wide screen at 420 dpi
        // gives 2, so the legend's xOffset becomes -1.
        val widthDP = width / metrics.densityDpi
        val heightDP = height / metrics.densityDpi
        l.xOffset = (-widthDP / 2).toFloat()
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.setWordWrapEnabled(true)
        l.maxSizePercent = 0.5f
        l.textColor = ThemeManager.getTextOnBackgroundPrimary()
        l.typeface = FontManager.getFont(context)
    }

    /**
     * Sorts the item's own choices list by choiceCount, largest first, so the caller's item is
     * reordered too. Only choice questions get entries; for other types the data set stays empty.
     * Each entry's value is the choice percent, and its label is the choice text, or the
     * skipped-row text for choiceId -2.
     */
    private fun getPieData(filteredQuestionsItem: QuestionsItem?): PieData {
        val values = ArrayList<String>()
        var chartChoices: MutableList<com.zenrilor.poll.models.ChoicesItem> =
            filteredQuestionsItem?.choices!!

        // Largest choices first
        chartChoices.sortWith { o1: com.zenrilor.poll.models.ChoicesItem, o2: com.zenrilor.poll.models.ChoicesItem ->
            Integer.valueOf(o2.choiceCount)
                .compareTo(Integer.valueOf(o1.choiceCount))
        }

        val yVals1: MutableList<Entry> = ArrayList()
        if ("choice" == mOriginalQuestionsItem?.questionType) {
            // With more than 7 choices, keep the first 6 and merge the rest into one slice
            if (chartChoices.size > 7) {
                var othersChoice: com.zenrilor.poll.models.ChoicesItem
                val tempChoices = ArrayList(chartChoices.subList(0, 6))
                othersChoice = com.zenrilor.poll.models.ChoicesItem()
                othersChoice.choiceText = getString(R.string.poll_chart_others)
                for (i in 6 until chartChoices.size) {
                    othersChoice.choiceCount += chartChoices[i].choiceCount
                    othersChoice.choicePercent += chartChoices[i].choicePercent
                }
                tempChoices.add(othersChoice)
                chartChoices = tempChoices
            }
            for (i in chartChoices.indices) {
                val currentChoice = chartChoices[i]
                // The entry's x index is the slice's position after sorting and merging. The
                // slice-tap handler passes this index on as choicePosition, and for the merged
                // "others" slice the merged choices instead.
                yVals1.add(Entry(currentChoice.choicePercent, i))
                values.add(
                    if (currentChoice.choiceId == -2) {
                        getString(R.string.poll_skipped_row)
                    } else {
                        currentChoice.choiceText
                    }
                )
            }
        }
        val dataSet = PieDataSet(yVals1, "")
        dataSet.sliceSpace = 3f
        dataSet.selectionShift = 5f
        // One colour per slice, largest slice darkest. Value text on each slice is black when the
        // slice colour's luminance is above 0.5 and white otherwise.
        val brandedColors = buildSliceColors(yVals1.size)
        dataSet.colors = brandedColors
        val data = PieData(values, dataSet)
        data.setValueFormatter(CustomPercentFormatter())
        data.setValueTextSize(11f)
        dataSet.setValueTextColors(brandedColors.map { color ->
            if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE
        })
        return data
    }

    /**
     * Keeps the theme colour's hue, raises saturation to at least 0.25 and spreads lightness
     * evenly from 0.28 to 0.82. For 3 slices, t is 0, 0.5 and 1, giving lightness 0.28, 0.55 and
     * 0.82. A single slice, or none, gets the plain theme colour.
     */
    private fun buildSliceColors(count: Int): List<Int> {
        val base = ThemeManager.getColor()
        if (count <= 1) return listOf(base)
        val hsl = FloatArray(3).also { ColorUtils.colorToHSL(base, it) }
        val saturation = hsl[1].coerceAtLeast(0.25f)
        return (0 until count).map { index ->
            val t = index / (count - 1).toFloat()
            val lightness = 0.28f + (t * (0.82f - 0.28f))
            ColorUtils.HSLToColor(floatArrayOf(hsl[0], saturation, lightness))
        }
    }

    /**
     * An empty free-form adapter never counts as selecting, whatever its multi-select flag says.
     */
    private fun freeFormsSelecting(): Boolean {
        return ::mFreeFormsAdapter.isInitialized && mFreeFormsAdapter.getItemCount() > 0 && mFreeFormsAdapter.isInMultiSelectMode()
    }

    private fun freeFormsSelectedCount(): Int {
        return if (::mFreeFormsAdapter.isInitialized) mFreeFormsAdapter.getSelectedItems().size else 0
    }

    private fun freeFormsItemCount(): Int {
        return if (::mFreeFormsAdapter.isInitialized) mFreeFormsAdapter.getItemCount() else 0
    }

    /**
     * Until initUI has built the main adapter, only the default menu is inflated. During
     * selection, the title shows the total of selected choices, selected text answers and selected
     * free-form rows: 2, 1 and 0 give "3". Otherwise the title is "Q n", taken from the host's
     * ViewPager current item plus one.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: Context) {
        if (!::mPollChoiceAnswersAdapter.isInitialized) {
            inflater.inflate(R.menu.poll_result_questions_menu, menu)
            return
        }
        if (mPollChoiceAnswersAdapter.isInMultiSelectMode() || freeFormsSelecting()) {
            inflater.inflate(R.menu.choices_selection, menu)
            if (mContext != null) {
                val selectedNumber: String =
                    (mPollChoiceAnswersAdapter.selectedItems.size + mPollChoiceAnswersAdapter
                        .getSelectedTextItems().size + freeFormsSelectedCount()).toString()
                mContext?.setTitle(
                    getString(
                        R.string.title_conversations_selected,
                        selectedNumber
                    )
                )
            }
        } else {
            inflater.inflate(R.menu.poll_result_questions_menu, menu)
            mContext?.setTitle(
                "Q " + (mContext
                    ?.findViewById<ViewPager>(R.id.view_pager))
                    ?.currentItem?.plus(1)
            )
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The positive button checks the eligibility conditions again before acting. The main
     * adapter's setSelected runs first. When it returns false, selection moves on to the free-form
     * list if that list has rows, or a centred toast says no option is eligible yet.
     */
    fun showDialogToSelectWinner() {
        CADialog()
            .setContext(mContext)
            .setTitle(getString(R.string.winners_for_poll))
            .setMessage(getString(R.string.set_winners_force))
            .setPositiveButton(R.string.set_winners) {
                Log.d(TAG, "Setting winners")
                if (resultType == "detailed" && !winnerAwarded && !bidType.equals(
                        "general",
                        ignoreCase = true
                    ) && !mPollChoiceAnswersAdapter.setSelected()) {
                    if (freeFormsItemCount() > 0) {
                        mFreeFormsAdapter.setSelected()
                    } else {
                        val toast = Toast.makeText(
                            mContext,
                            getString(R.string.option_not_elegible_no_votes_wait),
                            Toast.LENGTH_SHORT
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel) { }
            .show()
    }

    /**
     * Cancel leaves multi-select mode in both lists. Mark-winner hands off to the host's
     * onFabClick, so the host must be a PollResultQuestionsPagerActivity or the cast throws.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_cancel -> {
                mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                mFreeFormsAdapter.disableMultiSelectMode(true)
                return true
            }
            R.id.menu_mark_winner -> {
                (mContext as PollResultQuestionsPagerActivity).onFabClick()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * A closed poll uploads at once. An open poll asks for confirmation first, and cancelling also
     * drops the current selection in both lists.
     */
    fun setPollWinners(selectedWinners: ArrayList<WinnersItem?>?) {
        if (mResult!!.status.equals("closed", ignoreCase = true)) {
            uploadWinners(selectedWinners)
        } else {
            CADialog()
                .setContext(mContext)
                .setTitle(getString(R.string.winners_for_poll))
                .setMessage(getString(R.string.set_winners_confirmation))
                .setPositiveButton(R.string.yes) { uploadWinners(selectedWinners) }
                .setNegativeButton(R.string.cancel) {
                    mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                    mFreeFormsAdapter.disableMultiSelectMode(true)
                }
                .show()
        }
    }

    /**
     * The winners list is turned into JSON by Gson, wrapped as an object with a "winners" array
     * and saved as poll_winners.json. It is posted as a multipart file together with the user ids
     * and poll id. If the array cannot be built, the exception is only printed and the object goes
     * out without a winners key. The progress dialog shown here is hidden in every callback.
     */
    fun uploadWinners(selectedWinners: ArrayList<WinnersItem?>?) {
        Log.d(TAG, "Sending winners")
        mContext?.setProgressMessage("Uploading your winners")
        mContext?.showProgressDialog()
        val params = RequestParams()
        val mWinnersArray = Gson().toJson(selectedWinners, ArrayList::class.java)
        try {
            val winners = JSONObject()
            try {
                winners.put("winners", JSONArray(mWinnersArray))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val finalMyFile: File =
                com.zenrilor.poll.utils.Utils.saveToLocalMemory(requireContext(), "poll_winners.json", winners)
            params.put("json_file", finalMyFile, ContentType.MULTIPART_FORM_DATA.toString())
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
            params.put("poll_id", mResult!!.pollId)
            CACompatActivity.asyncHttpClient?.post(WebService.SET_WINNERS, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray?) {
                    val responseStringMessage = if (responseBody != null) String(responseBody) else ""
                    Log.e(TAG, responseStringMessage)
                    mContext?.hideProgressDialog()
                    val gson = Gson()
                    // Gson returns null for an empty body, and in that case nothing is shown
                    // beyond hiding the progress dialog.
                    val createPollResponse: CreatePollResponse? = gson.fromJson(responseStringMessage, CreatePollResponse::class.java)
                    if (createPollResponse != null) {
                        // Only a "SUCCESS" result clears the selections, deletes the temporary
                        // file and refreshes the poll. Any other result shows the server's error
                        // in a snackbar.
                        if ("SUCCESS" == createPollResponse.result) {
                            mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                            mFreeFormsAdapter.disableMultiSelectMode(true)
                            com.zenrilor.poll.utils.Utils.deleteFile(finalMyFile)
                            fetchPollDetails()
                        } else {
                            Snackbar.make(rootView, createPollResponse.error, Snackbar.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseBody: ByteArray?,
                    error: Throwable
                ) {
                    val errorUtils = ApiErrorUtils()
                    mContext?.hideProgressDialog()
                    val errorMessage = errorUtils.getErrorMessage(error, statusCode)
                    Log.e(TAG, errorMessage)
                    // The temporary winners file is deleted on failure as well before the error is
                    // shown.
                    com.zenrilor.poll.utils.Utils.deleteFile(finalMyFile)
                    Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG).show()
                }
            })
        } catch (e: JSONException) {
            mContext?.hideProgressDialog()
            e.printStackTrace()
            Snackbar.make(rootView, e.localizedMessage, Snackbar.LENGTH_LONG).show()
        } catch (e: FileNotFoundException) {
            mContext?.hideProgressDialog()
            e.printStackTrace()
            Snackbar.make(rootView, e.localizedMessage, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Reloads the full result after winners were saved. On success the JSON is stored back into
     * the app-level store, or put into the intent if storing throws. The pager activity is then
     * restarted at this page's position with CLEAR_TOP and no animation, so every page reads the
     * new result.
     */
    private fun fetchPollDetails() {
        mContext?.setProgressMessage("Refreshing the data")
        mContext?.showProgressDialog()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        // we need to send an extra param to tell the server to send us json values
        params.put("filetype", "json")
        params.put("poll_id", mResult!!.pollId)
        val url: String = WebService.GET_POLL_RESULTS
        CACompatActivity.asyncHttpClient2?.get(url, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                Log.d(TAG, "fetchPollDetails -> Success")
                mContext?.hideProgressDialog()
                if (response != null) {
                    var intent: Intent
                    // The response is parsed and then serialized again with Gson, so the store
                    // receives the same JSON form that newInstance writes.
                    val result = Gson().fromJson(response.toString(), PollResult::class.java)
                    val data = Gson().toJson(result, PollResult::class.java)
                    intent = Intent(mContext, PollResultQuestionsPagerActivity::class.java)
                    intent.putExtra("position", pagerPosition)
                    intent.putExtra("result_type", result.resultType)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    try {
                        MessagingApp.application.getAppPollResultData()?.put("poll_result", data)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        intent.putExtra("poll_result", result)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        intent.putExtra("poll_result", result)
                    }
                    Console.toastThemed(
                        getString(R.string.poll_winners_selected_successfully), true, TimeUnit.SECONDS.toMillis(
                            5
                        ).toInt()
                    )
                    // Transitions are cleared around finish() and the new start so that the reload
                    // looks like an in-place refresh.
                    mContext?.overridePendingTransition(0, 0)
                    mContext?.finish()
                    mContext?.overridePendingTransition(0, 0)
                    mContext?.startActivity(intent)
                }
            }

            // Both failure overloads fall back to restartPagerActivity. The winners upload had
            // already succeeded before this fetch, so its success toast still holds even though
            // only the refresh failed.
            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                throwable: Throwable,
                errorResponse: JSONObject?
            ) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                mContext?.hideProgressDialog()
                restartPagerActivity()
                ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "fetchPollDetails -> Fail -> $errorResponse")
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {
                super.onFailure(statusCode, headers, responseString, throwable)
                mContext?.hideProgressDialog()
                restartPagerActivity()
            }
        })
    }

    /**
     * Builds a PollItem from the current result's id, status, SMS type and title. It finishes the
     * pager without animation and opens PollResultActivity for that poll.
     */
    fun restartPagerActivity() {
        val pollItem = PollItem()
        pollItem.pollId = mResult!!.pollId
        pollItem.status = mResult!!.status
        pollItem.setSmsType(mResult!!.isSmsType)
        pollItem.title = mResult!!.title
        Console.toastThemed(
            getString(R.string.poll_winners_selected_successfully), true, TimeUnit.SECONDS.toMillis(
                5
            ).toInt()
        )
        mContext?.overridePendingTransition(0, 0)
        mContext?.finish()
        mContext?.overridePendingTransition(0, 0)
        PollResultActivity().launch(
            requireActivity() as CACompatActivity,
            pollItem,
            true
        )
    }

    /**
     * Filter events are received only between onStart and onStop, so a page stopped in the pager
     * misses events sent meanwhile.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Every registered page receives each FilterEvent, and only the page whose question id matches
     * reacts. The event's own item is filtered, not a clone of mOriginalQuestionsItem. With the
     * default posting thread mode, the handler runs on the sender's thread, and since it updates
     * views it needs the event posted on the main thread.
     */
    @Subscribe
    fun onEvent(filterEvent: FilterEvent) {
        if (mOriginalQuestionsItem != null && mOriginalQuestionsItem!!.questionId == filterEvent.questionsItem
                .questionId
        ) {
            val filteredQuestionsItem: QuestionsItem =
                updateDataByFilter(filterEvent.questionsItem)
            // Choice questions rebuild the pie data, the main list, the free-form list and the
            // chips. Other questions update only the main list and the chips.
            if ("choice" == mOriginalQuestionsItem?.questionType) {
                pieChart.data = getPieData(filteredQuestionsItem)
                pieChart.notifyDataSetChanged()
                pieChart.invalidate()
                mPollChoiceAnswersAdapter.setData(filteredQuestionsItem)
                mPollChoiceAnswersAdapter.notifyDataSetChanged()
                setNonOfAboveAnswers(filteredQuestionsItem)
                mFreeFormsAdapter.notifyDataSetChanged()
                // Chips are built from the event's item, whose filter fields are the same ones
                // applied above.
                setFilteredItemsChip(filterEvent.questionsItem)
            } else {
                mPollChoiceAnswersAdapter.setData(filteredQuestionsItem)
                mPollChoiceAnswersAdapter.notifyDataSetChanged()
                setFilteredItemsChip(filterEvent.questionsItem)
            }
        }
    }

    /**
     * The options menu is rebuilt so the title and items follow the mode. The activity's ib_filter
     * icon shows a done mark during selection, a winner icon while selection is allowed and the
     * filter icon otherwise. It is tinted again after every change because setImageResource
     * installs a fresh drawable.
     */
    override fun onMultiSelectStateChanged(multiSelectMode: Boolean) {
        mContext?.invalidateOptionsMenu()
        val showButton = resultType == "detailed" && !winnerAwarded && !bidType.equals(
            "general",
            ignoreCase = true
        )
        val buttonSelectWinner: ImageView? =
            mContext?.findViewById<ImageButton>(R.id.ib_filter)
        buttonSelectWinner?.setImageResource(
            when {
                multiSelectMode -> R.drawable.ic_winner_bid_done_01
                showButton -> R.drawable.ic_winner_bid_01
                else -> R.drawable.ic_filter_list
            }
        )
        buttonSelectWinner?.let { button ->
            button.getDrawable()?.setColorFilter(
                ThemeManager.getTextOnColorPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    /**
     * Rebuilding the menu after each added or removed item keeps the selected count in the title
     * current.
     */
    override fun onItemAdded(id: Long) {
        mContext?.invalidateOptionsMenu()
    }

    override fun onItemRemoved(id: Long) {
        mContext?.invalidateOptionsMenu()
    }

    /**
     * A plain tap only toggles a row once either list is already in multi-select mode. The row's
     * view id decides which adapter owns it.
     */
    override fun onItemClick(`object`: com.zenrilor.poll.models.ChoicesItem?, view: View?) {
        if (mPollChoiceAnswersAdapter.isInMultiSelectMode || mFreeFormsAdapter.isInMultiSelectMode) {
            if (view != null && view.id == R.id.item_choices_answer) {
                mPollChoiceAnswersAdapter.toggleSelection(`object`)
            } else if (view != null && view.id == R.id.free_forms_item) {
                mFreeFormsAdapter.toggleSelection(`object`)
            }
        }
    }

    /**
     * A long press toggles a row whenever winner selection is allowed, whether or not a list is
     * already in multi-select mode.
     */
    override fun onItemLongClick(`object`: com.zenrilor.poll.models.ChoicesItem?, view: View?) {
        if (resultType == "detailed" && !winnerAwarded && !bidType.equals(
                "general",
                ignoreCase = true
            )) {
            if (view != null && view.id == R.id.item_choices_answer) {
                mPollChoiceAnswersAdapter.toggleSelection(`object`)
            } else if (view != null && view.id == R.id.free_forms_item) {
                mFreeFormsAdapter.toggleSelection(`object`)
            }
        }
    }

    /**
     * Text answers live only in the main adapter, so only its row id is checked.
     */
    override fun onItemClick(`object`: com.zenrilor.poll.models.TextAnswersItem?, view: View?) {
        if (mPollChoiceAnswersAdapter.isInMultiSelectMode || mFreeFormsAdapter.isInMultiSelectMode) {
            if (view != null && view.id == R.id.item_choices_answer) {
                mPollChoiceAnswersAdapter.toggleSelection(`object`)
            }
        }
    }

    override fun onItemLongClick(`object`: com.zenrilor.poll.models.TextAnswersItem?, view: View?) {
        if (resultType == "detailed" && !winnerAwarded && !bidType.equals(
                "general",
                ignoreCase = true
            ) && view != null && view.id == R.id.item_choices_answer) {
            mPollChoiceAnswersAdapter.toggleSelection(`object`)
        }
    }

    companion object {
        private val TAG = QuestionFragment::class.java.simpleName
        /**
         * The result goes into the app-level store as Gson JSON under the single "poll_result"
         * key, so each call replaces what earlier pages stored. Only when storing throws does the
         * bundle carry the result as a Serializable, which onCreate then reads as its fallback.
         */
        fun newInstance(resultType: String, result: PollResult, position: Int): QuestionFragment {
            val bundle = Bundle()
            bundle.putString("result_type", resultType)
            bundle.putInt("pager_position", position)
            val data = Gson().toJson(result, PollResult::class.java)
            try {
                MessagingApp.application.getAppPollResultData()?.put("poll_result", data)
            } catch (e: JSONException) {
                e.printStackTrace()
                bundle.putSerializable("poll_result", result)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                bundle.putSerializable("poll_result", result)
            }
            val fragment = QuestionFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    val TAG = QuestionFragment::class.java.simpleName
    /**
     * Key under which the showcase library remembers that the winner-selection walkthrough has
     * been shown.
     */
    private val SHOWCASE_ID = "poll_winners_fragment"

}
