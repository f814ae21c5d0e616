/*
 * Renders a poll's questions as a RecyclerView list of cards, indented to show how the questions
 * branch. PollTree.build flattens the questions into rows once, at construction. Each row carries
 * its question, depth, conditional flag and parent choice text, and every bind reads only that
 * fixed list. onBindViewHolder passes the row through helpers for the picture, chips, respondent
 * base and branch lines, each of which clears or overwrites its views because holders are
 * recycled. A tap finds the question's index in the unflattened list and starts the pager, passing
 * the poll result through the shared app JSON or as an intent extra.
 */
package com.zenrilor.poll.adapters

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.poll.PollSurface
import com.zenrilor.poll.PollTree
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import org.json.JSONException

/**
 * List of a poll's questions as rows built by [PollTree].
 *
 * Each card shows: the "If answered …" context line for branched questions,
 * number + text, an optional picture, metadata chips
 * (choices / text / conditional), respondent base and the branch summary.
 * Unless the poll is being moderated, tapping opens the questions pager
 * starting at that question.
 */
class PollQuestionTreeAdapter(
    private val mContext: CACompatActivity,
    private val mPollResult: PollResult
) : RecyclerView.Adapter<PollQuestionTreeAdapter.ViewHolder>() {

    /**
     * Falls back to an empty list when the result has no questions, so rows is empty and the list
     * shows nothing. This list, not rows, is the index space that openQuestion sends to the pager
     * and that branchTargets searches.
     */
    private val questions: ArrayList<QuestionsItem> = mPollResult.questions ?: arrayListOf()
    /**
     * Built once; later changes to mPollResult.questions are not reflected, since nothing here
     * rebuilds rows or notifies the adapter.
     */
    private val rows: List<PollTree.Row> = PollTree.build(questions)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: LinearLayout = view.findViewById(R.id.card)
        val tvBranchFrom: CATextView = view.findViewById(R.id.tv_branch_from)
        val tvQuestion: CATextView = view.findViewById(R.id.tv_question)
        val picture: AppCompatImageView = view.findViewById(R.id.picture_question)
        val chips: FlexboxLayout = view.findViewById(R.id.chips)
        val tvBase: CATextView = view.findViewById(R.id.tv_base)
        val branches: LinearLayout = view.findViewById(R.id.branches)

        // Converts dp to pixels and truncates; at density 2.75, 16f gives 44 px and 1f gives 2 px
        // rather than 2.75.
        fun dp(value: Float): Int =
            (value * itemView.resources.displayMetrics.density).toInt()
    }

    /**
     * Inflating with the parent but attachToRoot false yields RecyclerView.LayoutParams, which the
     * indentation cast in onBindViewHolder depends on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_poll_question_tree, parent, false)
        )

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]
        val question = row.question
        val accent = ThemeManager.getColor()

        // Indentation by tree depth.
        (holder.itemView.layoutParams as? RecyclerView.LayoutParams)?.let {
            // A depth-2 row gets a 32 dp start margin and a depth-0 row gets 0, which also resets
            // a recycled holder that was indented before; reassigning layoutParams triggers a new
            // layout.
            it.marginStart = holder.dp(row.depth * 16f)
            holder.itemView.layoutParams = it
        }
        (holder.card.background?.mutate() as? GradientDrawable)?.apply {
            // Conditional cards get a lighter fill.
            setColor(PollSurface.fill(if (row.isConditional) 0.04f else 0.06f))
            // mutate() above gives this card its own drawable state, so these colors do not leak
            // into other cards that share the same background resource.
            setStroke(holder.dp(1f), PollSurface.stroke(0.3f))
        }

        // ── Question text ──────────────────────────────────────────────────
        holder.tvQuestion.text = mContext.getString(
            R.string.poll_question_numbered,
            question.questionOrder,
            question.questionText ?: ""
        )

        // ── Branch-from context ────────────────────────────────────────────
        val parentChoice = row.parentChoiceText
        // A conditional row whose parent choice text is null or blank shows no context line.
        // Visibility is set on both paths because the holder may still be showing a previous row's
        // line.
        if (row.isConditional && !parentChoice.isNullOrBlank()) {
            holder.tvBranchFrom.visibility = View.VISIBLE
            holder.tvBranchFrom.text =
                mContext.getString(R.string.poll_if_answered, parentChoice)
        } else {
            holder.tvBranchFrom.visibility = View.GONE
        }

        // ── Picture ────────────────────────────────────────────────────────
        bindPicture(holder, question.questionPictureUrl)

        // ── Metadata chips ─────────────────────────────────────────────────
        bindChips(holder, row, accent)

        // ── Respondent base ────────────────────────────────────────────────
        bindBase(holder, question)

        // ── Branch summary ─────────────────────────────────────────────────
        bindBranches(holder, question, accent)

        // The listener is set or cleared on every bind so that a recycled holder cannot keep a
        // previous click action while the poll is moderated.
        if (!mPollResult.isModerating) {
            holder.itemView.setOnClickListener { openQuestion(question) }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }

    private fun bindPicture(holder: ViewHolder, url: String?) {
        if (url.isNullOrBlank()) {
            holder.picture.visibility = View.GONE
        } else {
            holder.picture.visibility = View.VISIBLE
            // centerCrop scales the image to fill the view bounds and crops the overflow.
            Glide.with(mContext).load(url).centerCrop().into(holder.picture)
        }
    }

    private fun bindChips(holder: ViewHolder, row: PollTree.Row, accent: Int) {
        // Clearing first prevents a recycled holder from piling up chips from earlier rows.
        holder.chips.removeAllViews()
        val q = row.question
        if (!q.choices.isNullOrEmpty()) {
            addChip(holder,
                mContext.getString(R.string.poll_chip_options), accent, false)
        }
        // The type match ignores case, so "Text" and "TEXT" both count. A question with choices
        // and text answers gets both chips.
        val isText = "text".equals(q.questionType, true)
        if (!q.textAnswers.isNullOrEmpty() || isText) {
            addChip(holder,
                mContext.getString(R.string.poll_chip_text), accent, false)
        }
        if (row.isConditional) {
            addChip(holder,
                mContext.getString(R.string.poll_conditional), accent, true)
        }
        // The chip row is hidden when no chip was added, for example for a non-conditional,
        // non-text question with no choices and no text answers.
        holder.chips.visibility =
            if (holder.chips.childCount == 0) View.GONE else View.VISIBLE
    }

    private fun addChip(
        holder: ViewHolder, label: String, accent: Int, conditional: Boolean
    ) {
        // Conditional chips outline in the secondary text color instead of the accent.
        val chipAccent =
            if (conditional) ThemeManager.getTextOnBackgroundSecondary() else accent
        val chip = CATextView(mContext).apply {
            text = label
            textSize = 11f
            setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            maxLines = 1
            val px = holder.dp(8f)
            val py = holder.dp(3f)
            setPadding(px, py, px, py)
            // Each chip mutates its own copy of the pill drawable. If the resource is missing or
            // is not a GradientDrawable, the safe cast yields null and the chip has no background.
            background = (ContextCompat.getDrawable(
                mContext,
                if (conditional) R.drawable.bg_pill_chip_dashed else R.drawable.bg_pill_chip
            )?.mutate() as? GradientDrawable)?.apply {
                // Conditional markers are drawn outlined and dashed.
                if (conditional) {
                    setColor(Color.TRANSPARENT)
                    // The arguments are a 1 dp stroke width, a 5 dp dash length and a 3 dp gap.
                    setStroke(
                        holder.dp(1f), chipAccent, holder.dp(5f).toFloat(),
                        holder.dp(3f).toFloat()
                    )
                } else {
                    // The fill is the accent at 12% alpha and the border is the accent at 50%
                    // alpha.
                    setColor(ThemeManager.adjustAlpha(chipAccent, 0.12f))
                    setStroke(holder.dp(1f), ThemeManager.adjustAlpha(chipAccent, 0.5f))
                }
            }
            layoutParams = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = holder.dp(6f)
                bottomMargin = holder.dp(4f)
            }
        }
        holder.chips.addView(chip)
    }

    private fun bindBase(holder: ViewHolder, q: QuestionsItem) {
        // The per-question count is stored as a string; a null or non-numeric value becomes null,
        // which leaves the text empty and the view hidden.
        val answered = q.questionNumberRespondents?.toIntOrNull()
        val respondents = mPollResult.numberOfRespondents
        holder.tvBase.text = when {
            // Unknown count — show nothing.
            answered == null -> ""
            answered == 0 -> mContext.getString(R.string.poll_no_answers_yet)
            // With answered 12 and respondents 40, the text is poll_base_of filled with "12" and
            // "40". If answered is 50 against 40, or respondents is 0, control falls to the plural
            // count instead.
            respondents > 0 && answered <= respondents ->
                mContext.getString(
                    R.string.poll_base_of, answered.toString(), respondents.toString()
                )
            else -> mContext.resources.getQuantityString(
                R.plurals.poll_respondents_count, answered, answered
            )
        }
        holder.tvBase.visibility =
            if (holder.tvBase.text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun bindBranches(holder: ViewHolder, q: QuestionsItem, accent: Int) {
        holder.branches.removeAllViews()
        val targets = PollTree.branchTargets(q, questions)
        // The summary is hidden unless there is at least one branch target and the question has
        // choices.
        if (targets.isEmpty() || q.choices.isNullOrEmpty()) {
            holder.branches.visibility = View.GONE
            return
        }
        holder.branches.visibility = View.VISIBLE
        q.choices?.forEach { choice ->
            if (choice.choiceId >= 0) {
                // Targets are looked up by choiceOrder; a lookup that yields null shows the
                // branch-end label.
                val target = targets[choice.choiceOrder]
                val targetLabel = if (target != null) {
                    mContext.getString(R.string.poll_question_short, target)
                } else {
                    mContext.getString(R.string.poll_branch_end)
                }
                holder.branches.addView(CATextView(mContext).apply {
                    text = mContext.getString(
                        R.string.poll_branch_line,
                        "A${choice.choiceOrder}",
                        choice.choiceText ?: "",
                        targetLabel
                    )
                    textSize = 12f
                    setTextColor(ThemeManager.getTextOnBackgroundSecondary())
                    setPadding(0, holder.dp(2f), 0, holder.dp(2f))
                })
            }
        }
    }

    private fun openQuestion(q: QuestionsItem) {
        // The question is matched by questionOrder rather than by identity, so with duplicate
        // orders the first match wins.
        val position = questions.indexOfFirst { it.questionOrder == q.questionOrder }
        // If the question is not in the list, the tap does nothing.
        if (position < 0) return
        val intent = Intent(mContext, PollResultQuestionsPagerActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("result_type", mPollResult.resultType)
        // Prefer the app's shared poll-result JSON; otherwise pass the
        // result as an intent extra.
        try {
            val app = MessagingApp.getApplication()
            val pollResultJson = app.getAppPollResultData()
            if (pollResultJson != null) {
                // When the shared JSON exists, the serialized result is stored only there and the
                // intent carries no poll_result extra.
                pollResultJson.put(
                    "poll_result",
                    Gson().toJson(mPollResult, PollResult::class.java)
                )
            } else {
                intent.putExtra("poll_result", mPollResult)
            }
        } catch (_: JSONException) {
            // A JSONException from put falls back to the extra, and the activity is still started.
            intent.putExtra("poll_result", mPollResult)
        }
        mContext.startActivity(intent)
    }
}
