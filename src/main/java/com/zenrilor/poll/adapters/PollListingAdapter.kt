/*
 * RecyclerView adapter that shows poll cards and opens PollResultActivity when a card is tapped.
 * The constructor copies the given items into one backing list, and submit later replaces that
 * list's contents after diffing them through Callback. onBindViewHolder styles the card, the role
 * icon, the status chip and the meta line, then hands off to bindRespondents, bindWinner and
 * bindTags. Views are recycled, so each bind step sets every view it controls to visible or gone,
 * or clears it, before filling it.
 */
package com.zenrilor.poll.adapters

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.poll.PollSurface
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.views.PollBarView
import com.zenrilor.poll.views.StatusChipView

import java.util.Locale

class PollListingAdapter @JvmOverloads constructor(
    private val mContext: Context,
    list: ArrayList<PollItem>? = null
) : RecyclerView.Adapter<PollListingAdapter.ViewHolder>() {

    /**
     * Copies the caller's list, so later changes to that list do not change the rows; a null list
     * gives an empty adapter.
     */
    private val mArrayList: ArrayList<PollItem> = ArrayList(list.orEmpty())

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.poll_list_root)
        val roleIconBox: FrameLayout = view.findViewById(R.id.role_icon_box)
        val ivRole: AppCompatImageView = view.findViewById(R.id.iv_role)
        val chipStatus: StatusChipView = view.findViewById(R.id.chip_status)
        val tvTitle: CATextView = view.findViewById(R.id.tv_title)
        val tvMeta: CATextView = view.findViewById(R.id.tv_meta)
        val tvRespondents: CATextView = view.findViewById(R.id.tv_respondents)
        val tvWinner: CATextView = view.findViewById(R.id.tv_winner)
        val barWinner: PollBarView = view.findViewById(R.id.bar_winner)
        val tagsContainer: FlexboxLayout = view.findViewById(R.id.tags_container)

        // Converts dp to pixels and truncates, so 1dp at density 2.75 gives 2.75, which becomes
        // 2px.
        fun dp(value: Float): Int =
            (value * itemView.resources.displayMetrics.density).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_poll_listing, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val pollItem = mArrayList[position]
        val themeColor = ThemeManager.getColor()

        // Card surface fill and thin border.
        (viewHolder.root.background?.mutate() as? GradientDrawable)?.apply {
            // mutate() gives this card its own background state, so recoloring does not spread to
            // other views that share the drawable. A background that is not a GradientDrawable is
            // left unstyled.
            setColor(PollSurface.fill(0.06f))
            setStroke(viewHolder.dp(1f), PollSurface.stroke(0.35f))
        }

        // Title
        viewHolder.tvTitle.text = pollItem.title

        // Role icon + status chip.
        val spec = StatusChipView.forRole(pollItem.participationType, pollItem.status)
        // An icon resource of 0 means there is no role icon; INVISIBLE keeps the box's space,
        // unlike GONE.
        viewHolder.roleIconBox.visibility = if (spec.iconRes == 0) View.INVISIBLE else View.VISIBLE
        if (spec.iconRes != 0) {
            viewHolder.ivRole.setImageResource(spec.iconRes)
            // ACCENT roles use the theme color and others the secondary text color; the icon box
            // gets the same color at 12% alpha.
            val tint = if (spec.tone == StatusChipView.Tone.ACCENT) themeColor
            else ThemeManager.getTextOnBackgroundSecondary()
            viewHolder.ivRole.imageTintList = ColorStateList.valueOf(tint)
            (viewHolder.roleIconBox.background?.mutate() as? GradientDrawable)
                ?.setColor(ThemeManager.adjustAlpha(tint, 0.12f))
        }
        // The chip is built from the status alone, apart from the role spec used for the icon and
        // the label.
        viewHolder.chipStatus.set(StatusChipView.forStatus(pollItem.status))

        // Meta: role · relevant date.
        val dateLabel = PollUtils.formatRelative(PollUtils.relevantDateFor(pollItem))
        // Blank parts are dropped, so a blank role label leaves only the date, with no leading " ·
        // ".
        viewHolder.tvMeta.text = listOf(spec.label, dateLabel).filter { it.isNotBlank() }.joinToString(" · ")

        bindRespondents(viewHolder, pollItem)
        bindWinner(viewHolder, pollItem, themeColor)
        bindTags(viewHolder, pollItem)

        // The listener is set again on every bind, so a recycled view opens the item it shows now
        // and not an earlier one.
        viewHolder.itemView.setOnClickListener {
            val intent = Intent(mContext, PollResultActivity::class.java)
            intent.putExtra("poll_item", pollItem)
            // The role is matched without regard to case; for other roles the "moderating" extra
            // is left out.
            if ("moderator".equals(pollItem.participationType, ignoreCase = true)) {
                intent.putExtra("moderating", true)
            }
            mContext.startActivity(intent)
        }
    }

    /**
     * A null count hides the line, 0 shows the no-responses string, and any other number uses the
     * plural resource.
     */
    private fun bindRespondents(viewHolder: ViewHolder, pollItem: PollItem) {
        val count = pollItem.numberOfRespondents
        if (count == null) {
            viewHolder.tvRespondents.visibility = View.GONE
            return
        }
        viewHolder.tvRespondents.visibility = View.VISIBLE
        viewHolder.tvRespondents.text = if (count == 0) {
            mContext.getString(R.string.poll_no_responses)
        } else {
            // count goes in twice: once to choose the plural form, and once as the format
            // argument.
            mContext.resources.getQuantityString(R.plurals.poll_respondents_count, count, count)
        }
    }

    /**
     * Checks run in order (status, then zero respondents, then missing winner data), and the first
     * match hides what does not apply and returns.
     */
    private fun bindWinner(viewHolder: ViewHolder, pollItem: PollItem, themeColor: Int) {
        // Only show results for closed or approved polls.
        val status = pollItem.status ?: ""
        if (!status.equals("closed", true) && !status.equals("approved", true)) {
            viewHolder.tvWinner.visibility = View.GONE
            viewHolder.barWinner.visibility = View.GONE
            return
        }
        // No respondents: nothing to show.
        val respondents = pollItem.numberOfRespondents
        // A null count does not stop here; only an explicit 0 hides the winner section.
        if (respondents == 0) {
            viewHolder.tvWinner.visibility = View.GONE
            viewHolder.barWinner.visibility = View.GONE
            return
        }
        val winnerText = pollItem.winningChoiceText
        val winnerPercent = pollItem.winningChoicePercent
        if (winnerText.isNullOrBlank() || winnerPercent == null) {
            // No winner data; "No winner yet" shows only when a respondent count is known.
            viewHolder.tvWinner.visibility = if (pollItem.numberOfRespondents != null) View.VISIBLE else View.GONE
            viewHolder.tvWinner.text = mContext.getString(R.string.poll_no_winner_yet)
            viewHolder.barWinner.visibility = View.GONE
            return
        }
        viewHolder.tvWinner.visibility = View.VISIBLE
        // The percent is formatted with no decimals in the device locale, so 66.6 shows as "67%".
        viewHolder.tvWinner.text = mContext.getString(
            R.string.poll_wins_format,
            winnerText,
            String.format(Locale.getDefault(), "%.0f%%", winnerPercent)
        )
        viewHolder.barWinner.visibility = View.VISIBLE
        // Converts the percent to a 0–1 fraction, so 67.0 becomes 0.67.
        viewHolder.barWinner.fraction = (winnerPercent / 100.0).toFloat()
        // The bar fill uses the theme color, and its track uses the same color at 15% alpha.
        viewHolder.barWinner.setColors(themeColor, ThemeManager.adjustAlpha(themeColor, 0.15f))
    }

    private fun bindTags(viewHolder: ViewHolder, pollItem: PollItem) {
        val tags = ArrayList<String>()
        // when takes only the first match, so there is at most one campaign-type tag. The SMS,
        // connect and prize tags are added on their own, in this fixed order.
        when {
            "campaign".equals(pollItem.campaignType, true) -> tags.add(mContext.getString(R.string.poll_tag_campaign))
            "quiz".equals(pollItem.campaignType, true) -> tags.add(mContext.getString(R.string.poll_tag_quiz))
            "chatbot".equals(pollItem.campaignType, true) -> tags.add(mContext.getString(R.string.poll_tag_chatbot))
        }
        if (pollItem.isSmsType) tags.add(mContext.getString(R.string.poll_tag_sms))
        if (pollItem.isConnectMeiPoll) tags.add(mContext.getString(R.string.poll_tag_connect_mei))
        if (pollItem.hasPrize()) tags.add(mContext.getString(R.string.poll_tag_prize))

        // A recycled row still holds the previous item's chips, so they are removed before
        // rebuilding.
        viewHolder.tagsContainer.removeAllViews()
        if (tags.isEmpty()) {
            viewHolder.tagsContainer.visibility = View.GONE
            return
        }
        viewHolder.tagsContainer.visibility = View.VISIBLE

        val textSecondary = ThemeManager.getTextOnBackgroundSecondary()
        for (label in tags) {
            val chip = CATextView(mContext).apply {
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(textSecondary)
                maxLines = 1
                val hPad = viewHolder.dp(8f)
                val vPad = viewHolder.dp(3f)
                setPadding(hPad, vPad, hPad, vPad)
                // Each chip gets its own mutated copy of the tag drawable so the tint stays per
                // chip; if the drawable is missing or is not a GradientDrawable, the background is
                // null.
                background = (ContextCompat.getDrawable(mContext, R.drawable.bg_poll_tag)?.mutate() as? GradientDrawable)
                    ?.apply { setColor(ThemeManager.adjustAlpha(textSecondary, 0.12f)) }
            }
            // The end and bottom margins space chips apart when the Flexbox wraps them onto more
            // lines.
            val lp = FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = viewHolder.dp(6f)
                bottomMargin = viewHolder.dp(4f)
            }
            chip.layoutParams = lp
            viewHolder.tagsContainer.addView(chip)
        }
    }

    override fun getItemCount(): Int = mArrayList.size

    /** DiffUtil hands back only the rows that actually changed instead of rebinding every
     *  card. */
    fun submit(newList: List<PollItem>?) {
        // Callback holds a reference to mArrayList itself, not a copy, so the diff must be
        // calculated before the list is cleared. Otherwise the old size would read as 0.
        val incoming = newList.orEmpty()
        val diff = DiffUtil.calculateDiff(Callback(mArrayList, incoming))
        mArrayList.clear()
        mArrayList.addAll(incoming)
        // Updates are dispatched only after the new contents are in place, so the bind calls they
        // trigger read the new items.
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Returns the same backing instance that submit changes, not a copy.
     */
    val list: ArrayList<PollItem> get() = mArrayList

    private class Callback(
        private val old: List<PollItem>,
        private val new: List<PollItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = new.size
        /**
         * Rows are matched by pollId, so an item whose id is the same but whose fields changed is
         * treated as changed, not as removed and inserted.
         */
        override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean =
            old[oldPos].pollId == new[newPos].pollId

        override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
            val o = old[oldPos]
            val n = new[newPos]
            // Returns false when any compared field differs, which makes DiffUtil rebind that row.
            // Dates are compared through relevantDateFor, the same value the meta line shows.
            return o.title == n.title &&
                o.status == n.status &&
                o.participationType == n.participationType &&
                o.campaignType == n.campaignType &&
                o.isSmsType == n.isSmsType &&
                o.isConnectMeiPoll == n.isConnectMeiPoll &&
                o.numberOfRespondents == n.numberOfRespondents &&
                o.winningChoiceText == n.winningChoiceText &&
                o.winningChoicePercent == n.winningChoicePercent &&
                PollUtils.relevantDateFor(o) == PollUtils.relevantDateFor(n)
        }
    }
}
