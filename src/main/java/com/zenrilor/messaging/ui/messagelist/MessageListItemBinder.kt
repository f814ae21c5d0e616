/*
 * Binds the parts of one message row in the message list: the body text (search hits in bold,
 * links added later), the avatar, the timestamp, the type label, the delivery ticks, the reaction
 * flag, the SIM tag, and media bubbles for images, GIFs, videos, audio and vCards. The adapter is
 * held only through a weak reference, so the search highlight and the self contact are skipped
 * once it is gone. Background work runs on the app executor and returns through post or
 * runOnUiThread. Each return first checks that the recycled holder or view still shows the same
 * data. All media binders share the companion's sizing: stored dimensions or a read from the URI,
 * then applyBubbleSize, whose result also sets Glide's decode size.
 */
package com.zenrilor.messaging.ui.messagelist

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.ImageUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.common.vcard.ContactOperations
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.BackgroundRoundedColorSpan
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.LinkifyUtils
import com.zenrilor.messaging.utils.LongClickLinkMovementMethod
import com.zenrilor.whatsapp.ImportType

import ezvcard.Ezvcard

import java.lang.ref.WeakReference

/**
 * Holds no per-row state. Every bind call takes its views and message as arguments, so one binder
 * can serve all holders of the adapter it weakly references.
 */
@Suppress("DEPRECATION")
class MessageListItemBinder(
    private val adapter: WeakReference<MessageListAdapter>
) {

    /**
     * Writes visibility only when it actually changes, so repeated binds of the same row don't
     * touch the view. A null view is ignored. setGone below follows the same rule.
     */
    internal fun setVisible(v: View?) {
        if (v != null && v.visibility == View.VISIBLE) return
        v?.visibility = View.VISIBLE
    }

    internal fun setGone(v: View?) {
        if (v != null && v.visibility == View.GONE) return
        v?.visibility = View.GONE
    }

    /** The text with the hits of the thread's search (the adapter's highlight) in bold. */
    private fun marked(text: CharSequence?): CharSequence? {
        // With no adapter or no highlight pattern the text is returned as is.
        // SpannableStringBuilder copies any spans already on the input, so link spans survive and
        // only bold spans are added. Each regex match gets its own bold span.
        val pattern = adapter.get()?.highlight ?: return text
        if (text.isNullOrEmpty()) return text
        val marked = SpannableStringBuilder(text)
        val m = pattern.matcher(text)
        while (m.find()) marked.setSpan(StyleSpan(Typeface.BOLD), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return marked
    }

    /**
     * Bind the message body. Links are built off the main thread and applied
     * only if the holder still shows the same text.
     */
    fun bindBody(
        holder: BaseMessageListViewHolder,
        sMSBodyText: TextView,
        position: Int
    ) {
        // Keeps TextView from linkifying on its own. Links come only from LinkifyUtils below, so
        // the two ways of making links never mix.
        sMSBodyText.autoLinkMask = 0
        val msgText = holder.data
        // System messages are set in italic and all others in normal style, using the same font
        // from FontManager.
        if (SmsHelper.isSystemMessage(holder.data)) {
            sMSBodyText.setTypeface(
                FontManager.getFont(holder.itemView.context, 1),
                Typeface.ITALIC
            )
        } else {
            sMSBodyText.setTypeface(
                FontManager.getFont(holder.itemView.context, 1),
                Typeface.NORMAL
            )
        }
        // Shows the plain text with search marks at once, so the row has content while the links
        // are built in the background.
        sMSBodyText.text = marked(msgText)

        if (!msgText.isNullOrEmpty()) {
            // The movement method is set before the links exist, so they respond to taps and
            // long-presses as soon as the spanned text arrives.
            sMSBodyText.movementMethod = LongClickLinkMovementMethod.getInstance()
            // The text captured here is held by the task. The task compares it with holder.data
            // when it returns, because the holder may be rebound meanwhile.
            MessagingApp.application.mExecutor.execute {
                var linkified: Spannable? = null
                try {
                    linkified = LinkifyUtils.buildLinkedText(msgText)
                } catch (e: Exception) {
                    // On failure the exception is reported and the row keeps the plain marked text
                    // already set.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                if (linkified != null) {
                    val finalText = linkified
                    sMSBodyText.post {
                        // Skips the update if the holder was recycled to another message while
                        // linkifying ran. The check compares string content, so a row rebound to
                        // identical text still takes the links.
                        if (holder.data == msgText) {
                            // The search marks are applied again because linkified text is built
                            // from the raw body without the bold spans.
                            sMSBodyText.text = marked(finalText)
                        }
                    }
                }
            }
        }
        sMSBodyText.autoLinkMask = 0
        // An empty or null body hides the view entirely, so image-only rows show no empty bubble.
        sMSBodyText.visibility = if (TextUtils.isEmpty(holder.data)) View.GONE else View.VISIBLE
        // The holder gets both clicks and raw touches, so the row's own click and selection
        // handling also works on the body.
        sMSBodyText.setOnClickListener(holder)
        sMSBodyText.setOnTouchListener(holder)
    }

    /**
     * Binds the sender's avatar, or our own for outgoing messages.
     */
    fun bindAvatar(
        adapter: WeakReference<MessageListAdapter>,
        avatarView: AvatarView,
        message: Message,
        activity: FragmentActivity?,
        group: Boolean,
        phoneNumbers: String?
    ) {

        // Our own messages use the self contact
        if (message.isMe) {
            // Load our own contact in the background when it isn't in the contacts database
            val selfContact = adapter.get()?.self
            // If the adapter's self contact is not in the contacts database, it is rebuilt in the
            // background with Contact.getMe and the method returns early. The view keeps its old
            // content until then, and it is never updated when activity is null.
            if (selfContact != null && !selfContact.existsInDatabase()) {
                MessagingApp.application.mExecutor.execute {
                    val me = Contact.getMe(false, false)
                    activity?.runOnUiThread {
                        avatarView.setImageDrawable(me.getAvatar(avatarView.context, null))
                        avatarView.setContactName(me.name)
                        avatarView.assignContactUri(me.uri)
                    }
                }
                return
            }
            // Covers a self contact that exists in the database, and also a collected adapter, in
            // which case each call gets null.
            avatarView.setImageDrawable(adapter.get()?.self?.getAvatar(avatarView.context, null))
            avatarView.setContactName(adapter.get()?.self?.name)
            avatarView.assignContactUri(adapter.get()?.self?.uri)
        } else {
            var number = phoneNumbers
            // In a group each message carries its own sender number. One-to-one rows use the
            // conversation's phoneNumbers.
            if (group) {
                number = message.fromNumber
            }
            val contact = Contact.get(number, true, false)
            avatarView.setImageDrawable(contact.getAvatar(avatarView.context, null))
            avatarView.setContactName(contact.name)
            // A known contact clears the tag, so a background retry still pending for the number
            // this view showed before fails its tag check and won't overwrite this avatar.
            if (contact.existsInDatabase()) {
                avatarView.tag = null
                avatarView.assignContactUri(contact.uri)
            } else {
                avatarView.assignContactFromPhone(contact.number, true)
            }
            // Unknown contacts with a non-empty number get a background lookup. The phone-based
            // assignment above stays in place until the lookup succeeds.
            if (!contact.existsInDatabase()) {
                if (number != null && number.isNotEmpty()) {
                    // Retry the lookup in the background; apply it only if the view
                    // still shows this number.
                    avatarView.tag = number
                    val sc = number
                    MessagingApp.application.mExecutor.execute {
                        var freshContact = Contact.get(sc, true, true)
                        if (!freshContact.existsInDatabase()) {
                            // A miss is removed from the contact cache and looked up once more, so
                            // a cached negative result is not simply returned again.
                            freshContact.removeFromCache()
                            freshContact = Contact.get(sc, true, true)
                        }
                        if (freshContact.existsInDatabase()) {
                            activity?.runOnUiThread {
                                // Applies the result only if the view still waits for this number.
                                if (avatarView.tag == sc) {
                                    avatarView.setImageDrawable(freshContact.getAvatar(avatarView.context, null))
                                    avatarView.setContactName(freshContact.name)
                                    avatarView.assignContactUri(freshContact.uri)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bind the message timestamp text, prefixed with the sender in groups.
     */
    fun bindTimestamp(
        holder: BaseMessageListViewHolder,
        timestampTextView: TextView,
        message: Message,
        group: Boolean
    ) {
        // Sending and failed messages show their status; everything else uses
        // the shared formatter.
        val datetime = if (message.isSending && !message.isScheduledMessage && !message.isExpiring && !message.isDisappearing) {
            holder.itemView.context.getString(R.string.status_sending)
        } else if (message.isOutgoingMessage && message.isFailedMessage) {
            // The failed status is shown only for outgoing messages. A failed incoming message
            // shows its time.
            holder.itemView.context.resources.getString(R.string.status_failed)
        } else {
            DateFormatter.getMessageTimestamp(holder.itemView.context, message.timestamp)
        }

        // Incoming group messages combine the time and the sender through the format string,
        // unless the sender is empty. Outgoing messages and one-to-one rows show only the time.
        if (group && !message.isMe) {
            if (!TextUtils.isEmpty(message.from)) {
                timestampTextView.text = holder.itemView.context.getString(
                    R.string.message_timestamp_format, datetime, message.from
                )
            } else {
                timestampTextView.text = datetime
            }
        } else {
            timestampTextView.text = datetime
        }
    }


    /**
     * Displays a static image in a message bubble.
     */
    fun staticImage(
        holder: BaseMessageListViewHolder,
        imageView: ImageView
    ) {
        val ctx: Context = holder.itemView.context
        // holder.data carries the media URI as a string for media rows, not body text.
        val uri: Uri = Uri.parse(holder.data)
        // Prefer the stored dimensions so the bubble is sized before Glide
        // finishes. Fall back to a synchronous read for rows without them
        // (and persist back for next time).
        val dims = if (holder.mediaWidth > 0 && holder.mediaHeight > 0) {
            intArrayOf(holder.mediaWidth, holder.mediaHeight)
        } else {
            // Read on the calling thread, but the result is cached by URI in sDimsCache, so later
            // binds of the same URI skip the stream read.
            val measured = readImageDimensions(ctx, uri)
            if (measured[0] > 0 && measured[1] > 0) {
                // The id is captured before going to the executor, so a holder rebound in the
                // meantime can't redirect the write to another message.
                val msgId = holder.messageId
                MessagingApp.application.mExecutor.execute {
                    DataSource.updateMessageMediaDimensions(
                        ctx.applicationContext,
                        msgId,
                        measured[0],
                        measured[1]
                    )
                }
            }
            measured
        }
        // The size laid out for the view is also the size Glide decodes to, so the bitmap matches
        // the bubble and is not scaled again.
        val bound = applyBubbleSize(imageView, dims[0], dims[1], ctx, holder.itemView)
        // Caches both source and result on disk and avoids hardware bitmaps. A grey placeholder
        // fills the already-sized bubble. The image is center-cropped before the corners are
        // rounded, so the rounding follows the bubble's edges.
        Glide.with(ctx)
            .load(uri)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .disallowHardwareConfig()
                    .placeholder(ColorDrawable(Color.LTGRAY))
                    .override(bound[0], bound[1])
                    .transform(
                        CenterCrop(),
                        RoundedCornersTransformation(ctx, 30, 0)
                    )
            )
            .into(imageView)
        // The listener reads holder.messageId when it is clicked, so the viewer gets the id of the
        // message bound at that moment.
        imageView.setOnClickListener {
            val intent = Intent(ctx, FullscreenViewer::class.java)
            intent.data = uri
            intent.putExtra("msgId", holder.messageId)
            ctx.startActivity(intent)
        }
    }

    fun animatedGif(
        holder: BaseMessageListViewHolder,
        imageView: ImageView
    ) {
        val ctx: Context = holder.itemView.context
        // Sets the GIF's maximum width from the max_gif_width dimension before the shared bubble
        // sizing runs.
        imageView.maxWidth = ctx.resources.getDimensionPixelSize(R.dimen.max_gif_width)
        val uri: Uri = Uri.parse(holder.data)
        val dims = if (holder.mediaWidth > 0 && holder.mediaHeight > 0) {
            intArrayOf(holder.mediaWidth, holder.mediaHeight)
        } else {
            val measured = readImageDimensions(ctx, uri)
            if (measured[0] > 0 && measured[1] > 0) {
                val msgId = holder.messageId
                MessagingApp.application.mExecutor.execute {
                    DataSource.updateMessageMediaDimensions(
                        ctx.applicationContext,
                        msgId,
                        measured[0],
                        measured[1]
                    )
                }
            }
            measured
        }
        val bound = applyBubbleSize(imageView, dims[0], dims[1], ctx, holder.itemView)
        // asGif keeps the animation. The override is the bubble size, so each frame is decoded at
        // display size.
        Glide.with(ctx)
            .asGif()
            .load(uri)
            .apply(
                RequestOptions()
                    .override(bound[0], bound[1]) // decode at bubble size
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .disallowHardwareConfig()
                    .placeholder(ColorDrawable(Color.LTGRAY))
                    .transform(
                        CenterCrop(),
                        RoundedCornersTransformation(ctx, 30, 0)
                    )
            )
            .into(imageView)
        imageView.setOnClickListener {
            val intent = Intent(ctx, FullscreenViewer::class.java)
            intent.data = uri
            intent.putExtra("msgId", holder.messageId)
            ctx.startActivity(intent)
        }
    }

    fun video(
        holder: BaseMessageListViewHolder,
        imageView: ImageView,
        position: Int
    ) {
        val ctx: Context = holder.itemView.context
        val uri: Uri = Uri.parse(holder.data)
        val dims = if (holder.mediaWidth > 0 && holder.mediaHeight > 0) {
            intArrayOf(holder.mediaWidth, holder.mediaHeight)
        } else {
            // Videos are measured with MediaMetadataRetriever instead of bitmap bounds, and the
            // result goes through the same cache and database write-back as images.
            val measured = readVideoDimensions(ctx, uri)
            if (measured[0] > 0 && measured[1] > 0) {
                val msgId = holder.messageId
                MessagingApp.application.mExecutor.execute {
                    DataSource.updateMessageMediaDimensions(
                        ctx.applicationContext,
                        msgId,
                        measured[0],
                        measured[1]
                    )
                }
            }
            measured
        }
        val bound = applyBubbleSize(imageView, dims[0], dims[1], ctx, holder.itemView)
        // The play icon is both placeholder and error drawable, so a video whose frame can't be
        // loaded still shows as playable.
        val playIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_play)
        Glide.with(ctx)
            .asBitmap()
            .load(uri)
            .apply(
                RequestOptions()
                    .error(playIcon)
                    .placeholder(playIcon)
                    .override(bound[0], bound[1])
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .disallowHardwareConfig()
                    .transform(
                        CenterCrop(),
                        RoundedCornersTransformation(ctx, 30, 0)
                    )
            )
            .into(object : CustomViewTarget<ImageView, Bitmap>(imageView) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The play icon is drawn onto the loaded frame itself, not as a separate view.
                    // A cleared load shows the placeholder in place of the last bitmap.
                    ImageUtils.overlayBitmap(ctx, resource, R.drawable.ic_play)
                    // The bitmap is shown after the overlay has been drawn onto it.
                    imageView.setImageBitmap(resource)
                }

                override fun onResourceLoading(placeholder: Drawable?) {
                    imageView.setImageDrawable(placeholder)
                }

                // Receives the play icon given as the error drawable.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    imageView.setImageDrawable(errorDrawable)
                }

                override fun onResourceCleared(placeholder: Drawable?) {
                    imageView.setImageDrawable(placeholder)
                }
            })

        imageView.setOnClickListener {
            val intent = Intent(ctx, FullscreenViewer::class.java)
            intent.data = uri
            intent.putExtra("msgId", holder.messageId)
            ctx.startActivity(intent)
        }
    }

    fun audio(
        holder: BaseMessageListViewHolder,
        mmsView: LinearLayout,
        position: Int
    ) {
        val adapter = this.adapter.get()
        // View type 0 counts as outgoing. With a collected adapter the row counts as incoming.
        // bindAudio gets the negated flag.
        val outgoing = adapter != null && adapter.getItemViewType(position) == 0
        holder.bindAudio(holder, !outgoing, null, null, mmsView)
    }

    fun vCard(
        holder: BaseMessageListViewHolder,
        mmsView: LinearLayout,
        position: Int
    ) {
        val adapter = this.adapter.get()
        val outgoing = adapter != null && adapter.getItemViewType(position) == 0
        // The vCard bubble's click handler inserts the card into the contacts through openVcard.
        holder.bindVcard(holder, !outgoing,
            { openVcard(holder) }, null, mmsView)
    }

    private fun openVcard(holder: BaseMessageListViewHolder) {
        // holder.data holds the vCard text here, and only the first card it contains is inserted.
        // An insertion error is only printed, and the user gets no message.
        val vcard = Ezvcard.parse(holder.data).first()
        val operation = ContactOperations(holder.itemView.context)
        try {
            operation.insertContact(vcard)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @SuppressLint("SetTextI18n")
    fun bindType(
        holder: BaseMessageListViewHolder,
        messageTypeTextView: TextView,
        message: Message
    ) {
        // The order of checks sets the priority: scheduled, then expiring, then disappearing, then
        // type 11 (the note label), and only then the messageType string.
        if (message.isScheduledMessage) {
            val info = DateFormatter.generateFutureTimestamp(message.delayAdvanced)
            val text = holder.itemView.context.getString(R.string.draft_label, info)
            messageTypeTextView.text = text
        } else if (message.isExpiring) {
            // Expiring and disappearing messages format delayAdvanced in different ways before it
            // goes into their labels.
            val advExp: String = DateFormatter.getAdvFeatureTimeStamp(message.delayAdvanced)
            val text = holder.itemView.context.getString(R.string.explode_label, advExp)
            messageTypeTextView.text = text
        } else if (message.isDisappearing) {
            val advExp: String =
                DateFormatter.getRelativeSecOrMinOrHour(message.delayAdvanced)
            val text =
                holder.itemView.context.getString(R.string.disappearing_label, advExp)
            messageTypeTextView.text = text
        } else if (message.type == 11) {
            val text = holder.itemView.context.getString(R.string.type_note)
            messageTypeTextView.text = text
        } else {
            // "rcs" and "dm" share one label. The comparisons are null-safe, so a null messageType
            // matches no branch.
            if (message.messageType.equals("rcs") || message.messageType.equals("dm")) {
                val text = holder.itemView.context.getString(R.string.rcs_message_label)
                messageTypeTextView.text = text
            } else if (message.messageType.equals("whatsapp") || message.messageType.equals("line")) {
                val import = if (message.messageType.equals("whatsapp")) {
                    ImportType.WhatsApp
                } else {
                    ImportType.LINE
                }
                // The 3dp radius is used both as the background corner radius and as the padding
                // on all four sides. Horizontal padding inside the span is 5dp.
                val radius = Units.dpToPx(holder.itemView.context, 3)
                val paddingHorizontal = Units.dpToPx(holder.itemView.context, 5)
                val shadowRadius = Units.dpToPx(holder.itemView.context, 10).toFloat()

                val bgColor = ContextCompat.getColor(
                    holder.itemView.context,
                    if (import == ImportType.WhatsApp) R.color.whatsapp_color else R.color.line_color
                )
                val customBg = BackgroundRoundedColorSpan(bgColor, radius, paddingHorizontal)

                val fullText = holder.itemView.context.resources.getString(
                    if (import == ImportType.WhatsApp) {
                        R.string.whatsapp_imported_label
                    } else {
                        R.string.line_imported_label
                    }
                )
                // Bold, the text color and the rounded background all span the whole label, from 0
                // to its length.
                val spannable = SpannableStringBuilder(fullText).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(holder.itemView.context, R.color.text_primary_dark)),
                        0,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(customBg, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The shadow has a 10dp radius but a transparent color, so nothing visible is
                // drawn.
                messageTypeTextView.setShadowLayer(shadowRadius, 0f, 0f, Color.TRANSPARENT)
                messageTypeTextView.setPadding(radius, radius, radius, radius)
                messageTypeTextView.text = spannable
            } else if (message.messageType.equals("sms")) {
                val text = holder.itemView.context.getString(R.string.text_message_label)
                messageTypeTextView.text = text
            } else if (message.messageType.equals("mms")) {
                val text = holder.itemView.context.getString(R.string.mms_label)
                messageTypeTextView.text = text
            }
        }
    }

    /**
     * Binds delivery/status indicators.
     */
    fun bindIndicators(
        holder: BaseMessageListViewHolder,
        mDeliveredIndicator: ImageView,
        mSentIndicator: ImageView,
        mDetailsIndicator: ImageView,
        mFlagIndicator: ImageView,
        message: Message
    ) {
        // Each view gets its own mutated copy so the tint doesn't leak to
        // other users of the same drawable resource.
        fun applyTintedTick(icon: Int, color: Int, view: ImageView) {
            // Clears any color filter set earlier, so it can't combine with the tint list applied
            // below.
            view.clearColorFilter()
            var drawable: Drawable? = null
            try {
                drawable = AppCompatResources.getDrawable(view.context, icon)?.mutate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            view.setImageDrawable(drawable)
            ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color))
        }

        // Indicators
        val outgoing = message.isOutgoingMessage
        // Only outgoing messages get ticks. Type 16 counts as read and as delivered, type 4 as
        // delivered, and type 1 as sent. Outgoing type 16 shows both ticks with the read icon in
        // the read color. Type 1 shows only the sent tick, with the grey accept icon.
        val read = outgoing && message.type == 16
        val delivered = read || (outgoing && message.type == 4)
        val sent = outgoing && message.type == 1

        if (delivered) {
            setVisible(mDeliveredIndicator)
        } else {
            setGone(mDeliveredIndicator)
        }

        // The sent tick stays visible once the message is delivered, so delivered rows show two
        // ticks.
        if (sent || delivered) {
            setVisible(mSentIndicator)
        } else {
            setGone(mSentIndicator)
        }

        // Read messages get the read tick in the read color, others a grey tick.
        val icon = if (read) R.drawable.ic_tick_read else R.drawable.ic_accept
        val color = ContextCompat.getColor(
            holder.itemView.context,
            if (read) R.color.colorReadTicks else R.color.colorGrey
        )
        // Both views are tinted even while hidden, so they are already right when a later bind
        // makes them visible.
        applyTintedTick(icon, color, mDeliveredIndicator)
        applyTintedTick(icon, color, mSentIndicator)

        // Only type 5 shows the details indicator.
        if (message.type == 5) {
            setVisible(mDetailsIndicator)
        } else {
            setGone(mDetailsIndicator)
        }

        if (message.hasFlag()) {
            setVisible(mFlagIndicator)
            // Flag types 1 to 7 each map to one reaction drawable. Any other value keeps the
            // drawable the view already had, though the view is shown.
            when (message.flagType) {
                1 -> mFlagIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context, R.drawable.ic_like
                    )
                )
                2 -> mFlagIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context, R.drawable.ic_love
                    )
                )
                3 -> mFlagIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context, R.drawable.ic_haha
                    )
                )
                4 -> mFlagIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context, R.drawable.ic_wow
                    )
                )
                5 -> mFlagIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context, R.drawable.ic_sad
                    )
                )
                6 -> mFlagIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context, R.drawable.ic_angry
                    )
                )
                7 -> mFlagIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context, R.drawable.ic_add
                    )
                )
            }

        } else {
            setGone(mFlagIndicator)
        }
    }

    /**
     * Shows the message's SIM subscription (dual SIM).
     */
    @SuppressLint("SetTextI18n")
    fun bindSimCardSubscription(
        holder: BaseMessageListViewHolder,
        timestampTextView: TextView,
        subscriptionText: TextView,
        subscriptionView: View,
        message: Message
    ) {
        // Shown for a subscription id above -1, or for -2 (shown as "V");
        // otherwise the view is hidden.
        if ((message.simSubscriptionId ?: -1) > -1 || message.simSubscriptionId == -2) {
            // Subscription Timestamp
            timestampTextView.text = timestampTextView.text.toString() + " " + holder.itemView.context.getString(
                R.string.via_prefix_sub
            )

            if (message.simSubscriptionId == -2) {
                subscriptionText.text = "V"
            } else {
                // The label shows the SIM slot, not the subscription id tested above. A null id
                // counts as -1 and hides the view.
                subscriptionText.text = message.simSubscriptionSlot.toString()
            }
            setVisible(subscriptionView)
        } else {
            setGone(subscriptionView)
        }
    }

    companion object {
        // --- Dynamic attachment sizing ---
        // Horizontal space kept free beside a media bubble.
        private const val SIDE_MARGIN_DP = 114

        /**
         * Rounds to the nearest pixel. For example, 80dp at density 2.75 gives 220px.
         */
        private fun dp(ctx: Context, dp: Int): Int =
            Math.round(dp * ctx.resources.displayMetrics.density)

        /** LRU cache of media dimensions (width/height) keyed by URI string. */
        private val sDimsCache = LruCache<String, IntArray>(200)

        private fun maxBubbleWidth(ctx: Context, itemView: View): Int {
            // Before the row is first laid out its width is 0, and the screen width is used
            // instead. For example, 1080px at density 3 gives 1080 - 342 = 738px.
            val containerWidth = if (itemView.width > 0) itemView.width
                                 else ctx.resources.displayMetrics.widthPixels
            return containerWidth - dp(ctx, SIDE_MARGIN_DP)
        }

        /**
         * Read bitmap bounds without decoding the full bitmap. Used only when
         * the DB doesn't already carry the dimensions. Returns (0, 0) if the
         * URI can't be resolved.
         */
        internal fun readImageDimensions(ctx: Context, uri: Uri): IntArray {
            val key = uri.toString()
            sDimsCache.get(key)?.let { return it }
            val opts = BitmapFactory.Options()
            // Only the header is decoded, so no pixel memory is allocated. Afterwards outWidth and
            // outHeight hold the size, or non-positive values if decoding failed.
            opts.inJustDecodeBounds = true
            try {
                // A null stream skips decoding. use closes the stream even if decodeStream throws.
                ctx.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, opts)
                }
            } catch (e: Exception) {
                // Unreadable URI / IO error — return zeros. applyBubbleSize
                // will fall back to the default size.
            }
            val dims = intArrayOf(opts.outWidth, opts.outHeight)
            if (dims[0] > 0 && dims[1] > 0) sDimsCache.put(key, dims)
            return dims
        }

        /**
         * Read video dimensions via MediaMetadataRetriever. Used only when
         * the DB doesn't already carry the dimensions. Returns (0, 0) on failure.
         */
        internal fun readVideoDimensions(ctx: Context, uri: Uri): IntArray {
            val key = uri.toString()
            sDimsCache.get(key)?.let { return it }
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(ctx, uri)
                val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                if (w != null && h != null) {
                    // A non-numeric metadata value makes parseInt throw. That is caught below and
                    // gives (0, 0).
                    val dims = intArrayOf(Integer.parseInt(w), Integer.parseInt(h))
                    sDimsCache.put(key, dims)
                    return dims
                }
            } catch (e: Exception) {
                // Not a video / unrecoverable — leave at (0, 0).
            } finally {
                // Runs on every path, including the early return above, so the retriever is always
                // released.
                try { r.release() } catch (ignored: Exception) {}
            }
            return intArrayOf(0, 0)
        }

        /**
         * Shared dimension math. Takes the true original media dimensions,
         * computes the bubble size from the aspect ratio, assigns it to the
         * view's LayoutParams, and returns the final (width, height) that
         * Glide should .override() with.
         */
        private fun applyBubbleSize(
            view: ImageView,
            origW: Int,
            origH: Int,
            ctx: Context,
            itemView: View
        ): IntArray {
            // The starting box is the maximum bubble width by a 280dp height cap, with 80dp as the
            // smallest side. At density 3 and a 1080px row that is 738 by 840, with a 240px
            // minimum.
            var w = maxBubbleWidth(ctx, itemView)
            var h = dp(ctx, 280)
            val minDim = dp(ctx, 80)
            if (origW > 0 && origH > 0) {
                // A 4000x3000 photo gives scaledH = 0.75 * 738 = 553, which is at most 840, so the
                // result is 738x553. On a wide row (1772 by 560) a 1600x1200 photo gives scaledH
                // 1329 > 560. The width is then narrowed to min(746, 1772) = 746, and the result
                // is 746x560.
                if (origW >= origH) {
                    // Landscape/square: fill the width; if the height would pass
                    // the cap, keep the cap and narrow the width instead.
                    val scaledH = (origH.toFloat() / origW.toFloat() * w).toInt()
                    if (scaledH > h) {
                        w = Math.min((origW.toFloat() / origH.toFloat() * h).toInt(), w)
                    } else {
                        h = scaledH
                    }
                } else {
                    // Portrait: fill the height cap; if the width would pass the
                    // maximum, keep the maximum and lower the height instead.
                    val scaledW = (origW.toFloat() / origH.toFloat() * h).toInt()
                    if (scaledW > w) {
                        h = Math.min((origH.toFloat() / origW.toFloat() * w).toInt(), h)
                    } else {
                        w = scaledW
                    }
                }
            } else {
                // Dimensions unknown — fall back to a fixed height so the
                // bubble isn't empty.
                h = dp(ctx, 200)
            }
            val lp = view.layoutParams.apply {
                // Both sides are at least 80dp, so very thin media still gets a tappable bubble.
                // Center-crop then fills the enlarged box.
                width = Math.max(w, minDim)
                height = Math.max(h, minDim)
            }
            view.layoutParams = lp
            // Returns the clamped layout values, not w and h, so Glide's override matches the size
            // actually laid out.
            return intArrayOf(lp.width, lp.height)
        }
    }
}
