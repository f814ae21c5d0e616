/*
 * Binds the "create card" row from a RichCard. It themes the row's views and registers the
 * background-dependent styling with LiveViewManager. It then shows the card text and, for image
 * types, a rounded thumbnail, and wires the add button to start a poll campaign. Both the binding
 * and the fragment are held through WeakReference. bind returns early once the binding is gone,
 * and onDestroy unregisters the styling and clears the binding, so later bind calls do nothing.
 * Any exception inside bind is printed and swallowed.
 */
package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterCreateStreamCardLayoutBinding
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation
import com.zenrilor.poll.PollUtils
import java.lang.ref.WeakReference

class CreateCardViewHolder(
    binding: AdapterCreateStreamCardLayoutBinding,
    fragment: StreamListFragment?
) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * Nullable so onDestroy can drop it. This same reference object is the key passed to both
     * registerView and unRegisterView.
     */
    private var binding: WeakReference<AdapterCreateStreamCardLayoutBinding>?
    private val fragment: WeakReference<StreamListFragment>
    /**
     * body, data and mimeType cache the last bound card. data is read again later by the add
     * button's click handler.
     */
    private var body: String? = null
    private var data: String? = null
    private var mimeType: String? = null


    init {
        this.binding = WeakReference(binding)
        this.fragment = WeakReference(fragment)
    }

    fun bind(cardPreview: RichCard) {


        try {
            // Stops here if onDestroy cleared the reference or the binding object has already been
            // released.
            if (binding == null) return
            if (binding?.get() == null) return
            val binding = binding
            val binding2 = binding?.get()

            binding2?.addButton?.background =
                ThemeManager.getPressedColorRippleDrawable()
            binding2?.privacyText?.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            binding2?.previewDescription?.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            // The block holds every color that depends on the background setting. It is registered
            // under BACKGROUND with the weak reference, not with the binding itself.
            LiveViewManager.registerView(
                CAPreference.BACKGROUND,
                this.binding
            ) {
                binding2?.root?.background?.setColorFilter(
                    ThemeManager.getBackgroundColor(),
                    PorterDuff.Mode.SRC_ATOP
                )
                // mutate() lets the add button's drawable take its own tint without changing the
                // shared drawable state other views may use.
                binding2?.addButton?.drawable?.mutate()?.setColorFilter(
                    ThemeManager.getTextOnColorPrimary(),
                    PorterDuff.Mode.SRC_ATOP
                )
                binding2?.addButtonShadow?.backgroundTintList = ThemeManager.getWhiteButtonColorStateList(itemView.context)

                try {
                    // The bubble resource is set first so the darkened filter lands on the new
                    // drawable. A NullPointerException here is ignored, and the rest of the block
                    // still runs.
                    binding2?.cardText?.setBackgroundResource(R.drawable.message_neutral_2)
                    binding2?.cardText?.background?.setColorFilter(
                        ColorUtils.darken(ThemeManager.getBackgroundColor()),
                        PorterDuff.Mode.SRC_ATOP
                    )
                } catch (ignored: NullPointerException) {
                }
                binding2?.cardText?.setTypeface(
                    FontManager.getFont(itemView.context, 1),
                    Typeface.NORMAL
                )
                binding2?.cardText?.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            }
            body = cardPreview.content
            data = cardPreview.linkThumbnail
            mimeType = cardPreview.richCardType
            binding2?.cardText?.text = cardPreview.content
            // Only image types load a thumbnail. The request is a square sized to
            // galleryPreview.maxHeight on each side, then center-cropped and rounded with radius
            // 30.
            if (MimeType.isImage(cardPreview.richCardType)) {
                Glide.with(itemView.context)
                    .load(Uri.parse(data))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .override(
                                binding2?.galleryPreview?.maxHeight ?: 0,
                                binding2?.galleryPreview?.maxHeight ?: 0
                            )
                            .transform(
                                CenterCrop(),
                                RoundedCornersTransformation(itemView.context, 30, 0)
                            )
                    )
                    .into(binding2?.galleryPreview!!)
            }
            // The click reads the text shown in cardText at click time, together with the cached
            // thumbnail data.
            binding2?.addButton?.setOnClickListener { view ->
                PollUtils.createPollCampaign(
                    fragment.get()?.activity as CACompatActivity,
                    binding2.cardText.text.toString(),
                    data,
                    true
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unregisters with the same reference used at registration, then nulls it so bind returns
     * early from then on.
     */
    fun onDestroy() {
        LiveViewManager.unRegisterView(CAPreference.BACKGROUND, binding)
        binding = null
    }

}
