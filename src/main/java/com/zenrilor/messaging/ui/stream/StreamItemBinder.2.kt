package com.zenrilor.messaging.ui.stream

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.crushh.constants.CrushhConstants
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.models.RichCardsActions
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.HorizontalBarChart
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.QuestionsItem

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.util.Locale

import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist

class StreamItemBinder {
    private val adapter: WeakReference<StreamListAdapter>
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    // Builds the rich card view of a stream item: thumbnail, title, content, footer, actions and poll results.
    private fun createRichCardView(inflater: LayoutInflater, richCard: RichCard, holder: StreamViewHolder, position: Int, conversationId: Long): View {
        val view = inflater.inflate(R.layout.rcs_rich_card, holder.itemView as ViewGroup, false)
        // The view type is read from the adapter through a WeakReference; if the adapter has been
        // collected, get() returns null, null != 0 is true, and the card is styled as a sent
        // message.
        val isSentMessage = this.adapter.get()?.getItemViewType(position) != 0

        if (richCard.linkThumbnail != null) {
            if (richCard.linkThumbnail!!.isNotEmpty()) {
                val requestOptions = RequestOptions().apply {
                    diskCacheStrategy(DiskCacheStrategy.DATA)
                    placeholder(ColorDrawable(Color.TRANSPARENT))
                    error(R.drawable.ic_broken_image_black_24dp)
                    // The corner rounding applies only to the top edge, since the thumbnail sits
                    // at the top of the card.
                    transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 20, 0, RoundedCornersTransformation.CornerType.TOP))
                }

                // An IllegalArgumentException from Glide here is swallowed, and the thumbnail view
                // keeps its inflated state.
                try {
                    Glide
                        .with(inflater.context)
                        .load(Uri.parse(richCard.linkThumbnail))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(view.findViewById<ImageView>(R.id.link_thumbnail))
                }
                catch (ie: IllegalArgumentException) {
                }
            }
            else {
                view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
        }

        if (richCard.title != null) {
            if (richCard.title!!.isNotEmpty()) {
                view.findViewById<CATextView>(R.id.link_title).text = richCard.title
            }
            else {
                view.findViewById<View>(R.id.link_title).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_title).visibility = View.GONE
        }

        if (richCard.content != null) {
            if (richCard.content!!.isNotEmpty()) {
                // The content is reduced to Jsoup's simpleText whitelist before Html.fromHtml, so
                // only the basic inline formatting tags it allows reach the TextView.
                val sanitizedContent = Jsoup.clean(richCard.content, Whitelist.simpleText())
                view.findViewById<CATextView>(R.id.link_content).text = Html.fromHtml(sanitizedContent)
            }
            else {
                view.findViewById<View>(R.id.link_content).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_content).visibility = View.GONE
        }

        if (richCard.footer != null) {
            if (richCard.footer!!.isNotEmpty()) {
                val footer = richCard.footer!!
                val footerUrlAction = richCard.footerUrlAction
                // parseUrl only runs when there is no footer URL action. If it throws
                // MalformedURLException, the raw footer text is used instead.
                if (footerUrlAction == null || footerUrlAction.isEmpty()) {
                    try {
                        view.findViewById<CATextView>(R.id.link_footer).text = MessageUtils.parseUrl(richCard.footer)
                    }
                    catch (use: MalformedURLException) {
                        view.findViewById<CATextView>(R.id.link_footer).text = footer
                        use.printStackTrace()
                    }
                }
                else {
                    view.findViewById<CATextView>(R.id.link_footer).text = richCard.footer
                }

                // For google_news cards the extra data is prepended with a space to whatever
                // footer text was set above, including parsed text.
                if ((richCard.richCardExtraData != null) && richCard.richCardType.equals("google_news", true)) {
                    view.findViewById<CATextView>(R.id.link_footer).text = String.format("%s %s", richCard.richCardExtraData, view.findViewById<CATextView>(R.id.link_footer).text.toString())
                }

                // The footer label always opens the footer string in the browser. A card-level
                // click, set below, may do something else depending on richCardType.
                view.findViewById<CATextView>(R.id.link_footer).setOnClickListener { v -> MessageUtils.openBrowser(footer, v, holder.itemView.context) }
                // A null richCardType leaves the card body without a click handler; only the
                // footer label reacts.
                if (richCard.richCardType != null) {
                    if (richCard.richCardType.equals("stream_card_type", true)) {
                        view.setOnClickListener {
                            // The first action with a non-empty web URL, call number or message
                            // number is reported as answered, and the loop stops there. If no
                            // action qualifies, nothing is reported but the analytics event below
                            // is still logged. actions is asserted non-null.
                            for (action in richCard.actions!!) {
                                if (action.urlToWebAction != null && action.urlToWebAction!!.isNotEmpty()) {
                                    onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
                                    break
                                }
                                else if (action.numberToCallAction != null && action.numberToCallAction!!.isNotEmpty()) {
                                    onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
                                    break
                                }
                                else if (action.numberToMessageAction != null && action.numberToMessageAction!!.isNotEmpty()) {
                                    onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
                                    break
                                }
                            }
                            val bundle = Bundle()
                            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            // mFirebaseAnalytics starts as null and is asserted here, so a click
                            // before it is assigned throws.
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    }
                    else if (richCard.richCardExtraData2 != null && richCard.richCardType.equals("poll_result_type", true) || richCard.richCardExtraData != null && richCard.richCardType.equals("poll_result_type_free_text", true)) {
                        view.setOnClickListener {
                            val intent = Intent(holder.itemView.context, PollResultActivity::class.java)
                            // The branch is chosen again at click time; the final else only
                            // returns if neither pair still holds. The !! throws if Gson yields
                            // null for the stored string.
                            val pollResultItem = if (richCard.richCardExtraData2 != null && richCard.richCardType.equals("poll_result_type", true)) Gson().fromJson(richCard.richCardExtraData2, PollItem::class.java)!! else if (richCard.richCardExtraData != null && richCard.richCardType.equals("poll_result_type_free_text", true)) Gson().fromJson(richCard.richCardExtraData, PollItem::class.java)!! else return@setOnClickListener
                            intent.putExtra("poll_item", pollResultItem)
                            holder.itemView.context.startActivity(intent)
                            val bundle = Bundle()
                            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    }
                    else {
                        view.setOnClickListener { v -> MessageUtils.openBrowser(footer, v, holder.itemView.context) }
                    }
                }
            }
            else {
                view.findViewById<View>(R.id.link_footer).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_footer).visibility = View.GONE
        }

        // Visibility depends only on the thumbnail, title and content being non-null, not on the
        // footer or actions. A card with only a footer and actions is hidden even though its
        // action rows were built, and empty strings still count as present.
        val contentVisible = richCard.linkThumbnail != null || richCard.title != null || richCard.content != null

        // Bar charts are built from richCardExtraData for poll_result_type. The click handler
        // above instead parses richCardExtraData2 for this type, so the two fields carry different
        // payloads.
        if (richCard.richCardType != null && richCard.richCardType.equals("poll_result_type", true) && richCard.richCardExtraData != null) {
            // The choices list is non-null-asserted, so poll_result_type data without choices
            // throws here while binding. It must be mutable because sortWith sorts it in place.
            var choices = Gson().fromJson(richCard.richCardExtraData, QuestionsItem::class.java).choices!!
            // The comparator compares t1 with the first item, which sorts choices by choiceCount
            // in descending order, so the largest counts come first before the top choices are
            // taken.
            choices.sortWith(Comparator { choicesItem, t1 -> t1.choiceCount.compareTo(choicesItem.choiceCount) })
            // Keep the top three choices and sum the rest into "Others"
            if (choices.size > 4) {
                val modified = ArrayList(choices.subList(0, 3))
                val othersChoice = ChoicesItem()
                othersChoice.choiceText = "Others"
                // The loop starts at index 3, the first choice not copied by subList(0, 3). Both
                // count and percent are summed, so the "Others" percentage equals the share of
                // everything folded into it.
                for (counter in 3..choices.size - 1) {
                    othersChoice.choiceCount += choices[counter].choiceCount
                    othersChoice.choicePercent += choices[counter].choicePercent
                }
                modified.add(othersChoice)
                choices = modified
            }

            for (item in choices) {
                val padding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
                val layoutPadding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)

                val barChart = HorizontalBarChart(holder.itemView.context).apply {
                    // The percent is shown to one decimal, while the bar's progress on the next
                    // line truncates it toward zero; for example, 33.7 shows as "33.7%" but fills
                    // 33.
                    text = String.format("%s (%.1f%%)", item.choiceText, item.choicePercent)
                    progressColor = ColorUtils.lighten(if (isSentMessage) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor())
                    unfilledSectionColor = ColorUtils.darken(if (isSentMessage) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor())
                    textColor = if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary()
                    progress = item.choicePercent.toInt()

                    setPadding(padding, padding, padding, padding)
                }

                view.findViewById<LinearLayout>(R.id.action_container).addView(barChart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Units.dpToPx(holder.itemView.context, 25), 1f).apply {
                    gravity = Gravity.START
                    setMargins(layoutPadding, layoutPadding, layoutPadding, layoutPadding)
                })
            }
        }

        // For free-text poll results the user's own answer comes from richCardExtraData2, and this
        // branch replaces all action rows. Any other card falls through to the action and share
        // rows below.
        if (richCard.richCardType != null && richCard.richCardType.equals("poll_result_type_free_text", true) && richCard.richCardExtraData2 != null) {

            val padding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
            val layoutPadding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)

            val freeTextUser = CATextView(holder.itemView.context).apply {
                text = richCard.richCardExtraData2
                setPadding(padding, padding, padding, padding)
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
            }

            view.findViewById<LinearLayout>(R.id.action_container).addView(freeTextUser, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                gravity = Gravity.START
                setMargins(layoutPadding, layoutPadding, layoutPadding, layoutPadding)
            })
        }
        else {
            if (richCard.actions != null && !richCard.actions!!.isEmpty()) {
                // The enclosures array is sized to the action list and filled by
                // actions.indexOf(action). indexOf returns the first equal element, so duplicate
                // actions overwrite the same slot.
                val enclosures = arrayOfNulls<CATextView>(richCard.actions!!.size)
                val actions = richCard.actions!!
                var hasThumbnailAction = false

                // If any single action has a thumbnail, every action uses the row layout with an
                // image slot. Otherwise the plain list below is used, where button-type actions
                // are bare text rows.
                for (action in actions) {
                    if (action.thumbnailLink != null && action.thumbnailLink!!.isNotEmpty()) {
                        hasThumbnailAction = true
                        break
                    }
                }
                val actionContainer = view.findViewById<LinearLayout>(R.id.action_container)
                val enclosureMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)

                // In each branch below, the first non-empty field wins in this order: web URL,
                // call number, message number. Each handled branch ends with continue, so later
                // checks never see that action.
                if (hasThumbnailAction) {
                    for (action in actions) {
                        // Url Type
                        if (action.urlToWebAction != null) {
                            if (action.urlToWebAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    // The first letter is uppercased with Locale.ROOT and the rest
                                    // kept. An empty textAction makes substring(0, 1) throw.
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val thumbnailLink = action.thumbnailLink
                                if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                                    val imageView = AppCompatImageView(holder.itemView.context)
                                    imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    val requestOptions = RequestOptions().apply {
                                        diskCacheStrategy(DiskCacheStrategy.DATA)
                                        // Glide decodes at most 300dp square; the view shows it in
                                        // a 100dp box, or wrapped for call actions.
                                        override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                        placeholder(ColorDrawable(Color.TRANSPARENT))
                                        error(R.drawable.ic_broken_image_black_24dp)
                                        transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                                    }

                                    try {
                                        Glide.with(holder.itemView.context)
                                            .load(thumbnailLink)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(requestOptions)
                                            .into(imageView)
                                    }
                                    catch (ie: IllegalArgumentException) {
                                    }

                                    imageView.setOnClickListener {
                                        // On tap, the displayed drawable is copied to a cached
                                        // file named "temp" and opened in the fullscreen viewer.
                                        // If the image has not loaded yet, that drawable is
                                        // whatever the view currently holds.
                                        val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                        val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                        rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                        // delete_content is passed so the viewer is told the file
                                        // is disposable.
                                        rcsImageIntent.putExtra("delete_content", true)
                                        try { imageView.context.startActivity(rcsImageIntent) }
                                        catch (e: ActivityNotFoundException) {
                                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                    val imageParams = LinearLayout.LayoutParams(Units.dpToPx(holder.itemView.context, 100), Units.dpToPx(holder.itemView.context, 100)).apply { gravity = Gravity.CENTER }
                                    val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    // In URL rows with a thumbnail the text comes before the
                                    // image. The other thumbnail rows place the image first.
                                    actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                    actionLayout.addView(imageView, imageParams)
                                    actionContainer.addView(actionLayout, params)
                                    continue
                                }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_browser_01))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Call Type
                        if (action.numberToCallAction != null) {
                            if (action.numberToCallAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val thumbnailLink = action.thumbnailLink
                                if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                                    val imageView = AppCompatImageView(holder.itemView.context)
                                    imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    val requestOptions = RequestOptions().apply {
                                        diskCacheStrategy(DiskCacheStrategy.DATA)
                                        override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                        placeholder(ColorDrawable(Color.TRANSPARENT))
                                        error(R.drawable.ic_broken_image_black_24dp)
                                        transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                                    }

                                    try {
                                        Glide.with(holder.itemView.context)
                                            .load(thumbnailLink)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(requestOptions)
                                            .into(imageView)
                                    }
                                    catch (ie: IllegalArgumentException) {
                                    }

                                    imageView.setOnClickListener {
                                        val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                        val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                        rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                        rcsImageIntent.putExtra("delete_content", true)
                                        try { imageView.context.startActivity(rcsImageIntent) }
                                        catch (e: ActivityNotFoundException) {
                                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                    // Unlike the URL and message rows, the call row with a
                                    // thumbnail uses wrap-content image params and puts the image
                                    // before the text.
                                    val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    actionLayout.addView(imageView, imageParams)
                                    actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                    actionContainer.addView(actionLayout, params)
                                    continue
                                }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_call))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Message Type
                        if (action.numberToMessageAction != null) {
                            if (action.numberToMessageAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val thumbnailLink = action.thumbnailLink
                                if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                                    val imageView = AppCompatImageView(holder.itemView.context)
                                    imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    val requestOptions = RequestOptions().apply {
                                        diskCacheStrategy(DiskCacheStrategy.DATA)
                                        override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                        placeholder(ColorDrawable(Color.TRANSPARENT))
                                        error(R.drawable.ic_broken_image_black_24dp)
                                        transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                                    }

                                    try {
                                        Glide.with(holder.itemView.context)
                                            .load(thumbnailLink)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(requestOptions)
                                            .into(imageView)
                                    }
                                    catch (ie: IllegalArgumentException) {
                                    }

                                    imageView.setOnClickListener {
                                        val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                        val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                        rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                        rcsImageIntent.putExtra("delete_content", true)
                                        try { imageView.context.startActivity(rcsImageIntent) }
                                        catch (e: ActivityNotFoundException) {
                                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                    val imageParams = LinearLayout.LayoutParams(Units.dpToPx(holder.itemView.context, 100), Units.dpToPx(holder.itemView.context, 100)).apply { gravity = Gravity.CENTER }
                                    val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    actionLayout.addView(imageView, imageParams)
                                    actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                    actionContainer.addView(actionLayout, params)
                                    continue
                                }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_chat))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Other action types
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        val actionLayout = LinearLayout(holder.itemView.context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            id = View.generateViewId()
                        }
                        enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                            // This fallback uppercases with the device's default locale, unlike
                            // the typed branches, which use Locale.ROOT.
                            text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.getDefault()), action.textAction.substring(1))
                            type = 2
                            gravity = Gravity.CENTER
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                        }
                        val thumbnailLink = action.thumbnailLink
                        if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                            val imageView = AppCompatImageView(holder.itemView.context)
                            imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            val requestOptions = RequestOptions().apply {
                                diskCacheStrategy(DiskCacheStrategy.DATA)
                                override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                placeholder(ColorDrawable(Color.TRANSPARENT))
                                error(R.drawable.ic_broken_image_black_24dp)
                                transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                            }

                            try {
                                Glide.with(holder.itemView.context)
                                    .load(thumbnailLink)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(requestOptions)
                                    .into(imageView)
                            }
                            catch (ie: IllegalArgumentException) {
                            }

                            imageView.setOnClickListener {
                                val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                rcsImageIntent.putExtra("delete_content", true)
                                try { imageView.context.startActivity(rcsImageIntent) }
                                catch (e: ActivityNotFoundException) {
                                    Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                }
                            }

                            val imageParams = LinearLayout.LayoutParams(Units.dpToPx(holder.itemView.context, 100), Units.dpToPx(holder.itemView.context, 100)).apply { gravity = Gravity.CENTER }
                            val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                            actionLayout.addView(imageView, imageParams)
                            actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                            actionContainer.addView(actionLayout, params)
                        }
                        else {
                            val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                            val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                            // An empty image view is added so this row keeps the same two-child
                            // structure as the typed rows.
                            actionLayout.addView(AppCompatImageView(holder.itemView.context), imageParams)
                            actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                            actionContainer.addView(actionLayout, params)
                        }
                    }
                    // The "none of the above", skip and share rows all report against actions[0].
                    // This is safe here because this block is only reached when the action list is
                    // non-empty.
                    if (!richCard.isShowChoicesOnly) {
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }

                        val noneLayout = LinearLayout(holder.itemView.context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            id = View.generateViewId()
                        }
                        actionContainer.addView(noneLayout, params)
                        val noneText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.non_above)
                            gravity = Gravity.CENTER
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            // "None of the above" reports as CUSTOM, not ANSWERED, and it is tied
                            // to the first action.
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM, richCard, holder) }
                        }
                        noneLayout.addView(noneText, textParams)
                        noneLayout.addView(AppCompatImageView(holder.itemView.context), imageParams)

                        val skipLayout = LinearLayout(holder.itemView.context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            id = View.generateViewId()
                        }
                        val skipText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.skip_mei_message)
                            // The gravity value 4 is used as given, unlike Gravity.CENTER in the
                            // typed rows.
                            gravity = 4
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED, richCard, holder) }
                        }
                        skipLayout.addView(skipText, textParams)
                        skipLayout.addView(AppCompatImageView(holder.itemView.context), imageParams)
                        actionContainer.addView(skipLayout, params)

                        // The share row only appears when the login preference is set, and it
                        // passes conversationId, which other answers do not.
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val shareLayout = LinearLayout(holder.itemView.context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER
                                id = View.generateViewId()
                            }
                            val shareText = CATextView(holder.itemView.context).apply {
                                type = 2
                                text = holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                                gravity = 4
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                isFocusable = true
                                isClickable = true
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                                setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            }
                            val shareIcon = AppCompatImageView(holder.itemView.context).apply {
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_share))
                                drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                            }
                            shareText.setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareIcon.setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareLayout.addView(shareIcon, imageParams)
                            shareLayout.addView(shareText, textParams)
                            actionContainer.addView(shareLayout, params)
                        }
                    }
                }
                else {
                    for (action in actions) {
                        // Url Type
                        if (action.urlToWebAction != null) {
                            if (action.urlToWebAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_browser_01))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Call Type
                        if (action.numberToCallAction != null) {
                            if (action.numberToCallAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_call))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Message Type
                        if (action.numberToMessageAction != null) {
                            if (action.numberToMessageAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_chat))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Button Type
                        enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                            text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                            type = 2
                            gravity = Gravity.CENTER
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                        }
                        // A height of 0 with weight 1 makes every action row share the container
                        // height equally.
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        actionContainer.addView(enclosures[actions.indexOf(action)], params)
                    }
                    if (!richCard.isShowChoicesOnly) {
                        val noneText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.non_above)
                            gravity = 4
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM, richCard, holder) }
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                        }
                        // This params object is shared by the none, skip and share rows. A
                        // LayoutParams instance reused across sibling views means any later change
                        // to it affects all three.
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        actionContainer.addView(noneText, params)

                        val skipText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.skip_mei_message)
                            gravity = 4
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED, richCard, holder) }
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                        }
                        actionContainer.addView(skipText, params)

                        val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val shareLayout = LinearLayout(holder.itemView.context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER
                                id = View.generateViewId()
                            }
                            val shareText = CATextView(holder.itemView.context).apply {
                                type = 2
                                text = holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                                gravity = 4
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                isFocusable = true
                                isClickable = true
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                                setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            }
                            val shareIcon = AppCompatImageView(holder.itemView.context).apply {
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_share))
                                drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                            }
                            shareIcon.setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareText.setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareLayout.addView(shareIcon, imageParams)
                            shareLayout.addView(shareText, textParams)
                            actionContainer.addView(shareLayout, params)
                        }
                    }
                }
            }
            else if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                val actionContainer = view.findViewById<LinearLayout>(R.id.action_container)
                val enclosureMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
                val shareLayout = LinearLayout(holder.itemView.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    id = View.generateViewId()
                }
                val shareText = CATextView(holder.itemView.context).apply {
                    type = 2
                    text = holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                    gravity = 4
                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                    isFocusable = true
                    isClickable = true
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                }
                val shareIcon = AppCompatImageView(holder.itemView.context).apply {
                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_share))
                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                }
                shareIcon.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                shareText.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                shareLayout.addView(shareIcon, imageParams)
                shareLayout.addView(shareText, textParams)
                actionContainer.addView(shareLayout, params)
            }
        }

        // This runs after every action row has been added, so a card hidden here still holds its
        // built action views.
        view.visibility = if (contentVisible) View.VISIBLE else View.GONE

        // These callbacks are registered against holder.itemView, so background and text colours
        // are reapplied when the theme preference changes, not just at bind time.
        LiveViewManager.registerView(CAPreference.BACKGROUND, holder.itemView) {
            view.setBackgroundResource(if (isSentMessage) ThemeManager.getSentBubbleRes() else ThemeManager.getReceivedBubbleRes())
            // The bubble resource is set first, then tinted. Reversing the order would tint the
            // old background.
            view.background.setColorFilter(if (isSentMessage) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
        }

        LiveViewManager.registerView(CAPreference.THEME, holder.itemView) {
            view.findViewById<CATextView>(R.id.link_title).setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
            view.findViewById<CATextView>(R.id.link_content).setTextColor(if (isSentMessage) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
            view.findViewById<CATextView>(R.id.link_footer).setTextColor(if (isSentMessage) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
        }

        return view
    }

}
