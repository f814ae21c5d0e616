/*
 * Shows one tab's Conversation list through a DiffUtil-based BaseListAdapter, mixing ad rows and
 * thread rows by each item's type value. onCreateViewHolder picks the holder from that view type.
 * onBindViewHolder either binds a thread with its selection state and the adapter's click
 * listener, or hands an ad row its NativeAd.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.zenrilor.R
import com.zenrilor.databinding.AdUnifiedConversationListBinding
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.database.model.ConversationType
import com.zenrilor.messaging.ui.base.BaseListAdapter
import java.lang.ref.WeakReference

/**
 * The threads of one conversation list tab. A row of type UNIFIED_NATIVE_AD_VIEW_TYPE shows the
 * native ad it carries (or nothing until one is loaded); every other row is a thread.
 */
class ConversationListAdapter(fragment: ConversationListFragment) :
    BaseListAdapter<Conversation, RecyclerView.ViewHolder>(DIFF) {

    /**
     * The activity is held weakly and shared with every thread holder, so the holders do not keep
     * a destroyed activity reachable.
     */
    private val activity = WeakReference(fragment.requireActivity() as AppCompatActivity)

    /** The rows now shown. */
    val conversations: List<Conversation>
        get() = currentList

    /**
     * The id alone is returned, while DIFF also compares type, so an ad row and a thread that
     * share an id count as different items to the differ.
     */
    override fun getItemId(position: Int): Long = getItem(position).id

    /**
     * Any type value other than the ad's goes to the thread branch of onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).type.value

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == ConversationType.UNIFIED_NATIVE_AD_VIEW_TYPE.value) {
            AdViewHolder(AdUnifiedConversationListBinding.inflate(inflater, parent, false))
        } else {
            ConversationListViewHolder(
                activity, inflater.inflate(R.layout.list_item_conversation, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val conversation = getItem(position)
        if (holder is ConversationListViewHolder) {
            // The listener is set on every bind because holders are reused across rows.
            holder.mClickListener = mItemClickListener
            holder.bind(conversation, isSelected(conversation.id))
        } else if (holder is AdViewHolder) {
            // A null nativeAd hides the ad view, so a recycled holder does not go on showing an
            // earlier ad.
            holder.bind(conversation.nativeAd)
        }
    }

    /** The ad row: its views are handed to the NativeAdView, which then shows the ad. */
    class AdViewHolder(val binding: AdUnifiedConversationListBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(ad: NativeAd?) {
            if (ad == null) {
                binding.adView.visibility = View.GONE
                return
            }
            binding.adView.visibility = View.VISIBLE
            // Each asset view is registered with the NativeAdView before setNativeAd, so the ads
            // SDK can tie clicks and impressions to those views.
            binding.adView.headlineView = binding.adHeadline
            binding.adView.bodyView = binding.adBody
            binding.adView.iconView = binding.adIcon
            binding.adView.callToActionView = binding.adCallToAction
            binding.adView.advertiserView = binding.adAdvertiser
            binding.adView.priceView = binding.adPrice
            binding.adView.storeView = binding.adStore
            binding.adView.starRatingView = binding.adStars
            binding.adView.mediaView = binding.adMedia
            binding.adHeadline.text = ad.headline
            binding.adBody.text = ad.body
            binding.adCallToAction.text = ad.callToAction
            binding.adAdvertiser.text = ad.advertiser
            binding.adPrice.text = ad.price
            binding.adStore.text = ad.store
            // A missing rating gives 0f and hides the stars; for example 4.5 shows four and a half
            // stars and stays visible.
            binding.adStars.rating = ad.starRating?.toFloat() ?: 0f
            binding.adStars.visibility = if (ad.starRating == null) View.GONE else View.VISIBLE
            ad.icon?.drawable?.let { binding.adIcon.setImageDrawable(it) }
            binding.adMedia.mediaContent = ad.mediaContent
            // setNativeAd comes last, after every asset view has been registered and filled.
            binding.adView.setNativeAd(ad)
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Conversation>() {
            override fun areItemsTheSame(oldItem: Conversation, newItem: Conversation) =
                oldItem.id == newItem.id && oldItem.type == newItem.type

            // Contents are compared with Conversation's equals, so a change in any compared field
            // rebinds the row.
            override fun areContentsTheSame(oldItem: Conversation, newItem: Conversation) =
                oldItem == newItem
        }
    }
}
