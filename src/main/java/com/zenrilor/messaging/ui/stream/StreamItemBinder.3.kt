package com.zenrilor.messaging.ui.stream

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.R
import com.zenrilor.messaging.crushh.constants.CrushhConstants
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.models.RichCardsActions

class StreamItemBinder {

    /**
     * This holds card wrappers for every message bound so far, not just the current holder.
     * Entries are removed only when a card of the same type is replaced for the same message.
     */
    private val mPreviewRichCardsViews = HashSet<RichCardsViewWrapper>()

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Tags each stored wrapper so that a rebind can find and replace the earlier card of the same
     * kind.
     */
    enum class streamCardType {
        RichCard,
        GoogleAd,
        AmazonAd,
        CreatePost
    }

    // Opens the card's footer action URL, falling back to the given footer URL, and logs the click.
    private fun onRichCardFooterClicked(richCard: RichCard, footerUrl: String?,
                                        holder: StreamViewHolder, binder: StreamItemBinder, view: View) {
        var link: String? = footerUrl

        // footerUrlAction wins whenever it is non-null, non-empty and not the literal text "null"
        // in any case. Otherwise footerUrl is used, and the click is dropped without opening
        // anything or logging if that value is null, empty or "null".
        if (richCard.footerUrlAction != null
                && !richCard.footerUrlAction!!.isEmpty() && !richCard.footerUrlAction.equals("null", ignoreCase = true)) {
            link = richCard.footerUrlAction
        } else if (link == null) {
            return
        } else if (link.isEmpty()) {
            return
        } else if (link.equals("null", ignoreCase = true)) {
            return
        }

        // The URL is passed unchecked to ACTION_VIEW. If no activity can handle it, startActivity
        // throws and the analytics event below is not logged.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        holder.itemView.context.startActivity(browserIntent)
        val bundle = Bundle()
        bundle.putInt("value", 1)
        bundle.putString("title", richCard.title)
        // The logged "url" is the card's footer field, not the link that was opened.
        bundle.putString("url", richCard.footer)
        bundle.putString("type", richCard.richCardType)
        // mFirebaseAnalytics must be assigned before any footer click, or the non-null assertion
        // throws.
        mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
    }

    private fun onRichCardFooterLinkClicked(richCard: RichCard, footerUrl: String?,
                                            holder: StreamViewHolder, binder: StreamItemBinder, view: View) {
        var link: String? = footerUrl

        // Same link choice as onRichCardFooterClicked: a usable footerUrlAction overrides
        // footerUrl, and a null, empty or "null" fallback cancels the click.
        if (richCard.footerUrlAction != null
                && !richCard.footerUrlAction!!.isEmpty() && !richCard.footerUrlAction.equals("null", ignoreCase = true)) {
            link = richCard.footerUrlAction
        } else if (link == null) {
            return
        } else if (link.isEmpty()) {
            return
        } else if (link.equals("null", ignoreCase = true)) {
            return
        }

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        holder.itemView.context.startActivity(browserIntent)
        val bundle = Bundle()
        bundle.putInt("value", 1)
        bundle.putString("title", richCard.title)
        bundle.putString("url", richCard.footer)
        bundle.putString("type", richCard.richCardType)
        mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
    }

    private fun onCampaignAnswerClick1(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        // Every numbered answer handler reports the same ANSWERED status, so the chosen action is
        // carried only by actions.
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick2(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick3(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick4(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick5(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick6(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick7(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick8(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick9(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick10(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick11(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick12(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick13(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick14(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    fun bindAdMobNativeAd(holder: StreamViewHolder, unifiedNativeAd: NativeAd?, position: Int) {
        val inflater = LayoutInflater.from(holder.itemView.context)
        // The layout is inflated with no root so the card can be attached later with LinearLayout
        // parameters.
        val adView = inflater.inflate(R.layout.ad_unified, null) as CircularRevealCardView

        populateUnifiedNativeAdView(unifiedNativeAd, adView, holder, position)
        val wrappers = ArrayList<RichCardsViewWrapper>()
        // Cards are only rebuilt when this message already has at least one stored wrapper. With
        // none stored, the new ad view is inflated and populated but never added to the container.
        if (mPreviewRichCardsViews.size > 0) {
            for (w in mPreviewRichCardsViews) {
                if (w.messageId == holder.messageId) {
                    wrappers.add(w)
                }
            }
        }
        if (wrappers.size > 0) {
            // Replace any earlier ad card of this message with the new one
            val final = ArrayList<RichCardsViewWrapper>(wrappers)
            // Only the GoogleAd card is dropped, from both the local list and the shared set. All
            // other cards of this message are kept and re-laid out.
            for (w in wrappers) {
                if (w.type == StreamItemBinder.streamCardType.GoogleAd) {
                    final.remove(w)
                    mPreviewRichCardsViews.remove(w)
                }
            }
            val ridarr = ArrayList<RichCardsViewWrapper>(final)
            // The ad's position is one past the count of remaining cards for this message. For
            // example, two surviving cards give the ad position 3. It therefore sorts last only if
            // those cards hold positions below 3.
            val wrapper = RichCardsViewWrapper(adView, adView, holder.messageId, ridarr.size + 1, StreamItemBinder.streamCardType.GoogleAd)
            ridarr.add(wrapper)
            mPreviewRichCardsViews.add(wrapper)

            if (ridarr.size > 1) {
                // Sorting by the stored position decides the left-to-right order in which the
                // cards are re-added.
                ridarr.sortBy { it.position }
            }
            // The container is cleared first so every card is re-added exactly once, in sorted
            // order.
            holder._richCardsContainer?.removeAllViews()
            for (w in ridarr) {
                Log.d(StreamListAdapter.TAG, "Position: " + w.position)
                // Every entry in ridarr was already filtered to holder.messageId or created with
                // it, so this test holds for each one.
                if (w.messageId == holder.messageId) {
                    // A zero width with weight 1 shares the row equally among the cards. The 32
                    // margins are raw pixels, not dp.
                    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    params.gravity = Gravity.TOP
                    params.leftMargin = 32
                    params.bottomMargin = 32
                    params.topMargin = 32

                    // Detach the card from its previous container, if any
                    try {
                        // A view can have only one parent, so it is detached before being added
                        // again. A null parent or a non-LinearLayout parent makes the cast throw,
                        // and that is ignored.
                        val parentLayout = w.view.parent as LinearLayout
                        parentLayout.removeView(w.view)
                    } catch (e: Exception) {

                    }

                    try {
                        // If the view still has a parent here, addView throws
                        // IllegalStateException. The card is then skipped, and the remaining cards
                        // are still added.
                        holder._richCardsContainer?.addView(w.view, params)
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    fun bindAskOthersRichCard(holder: StreamViewHolder, position: Int) {
        val wrappers = ArrayList<RichCardsViewWrapper>()
        if (mPreviewRichCardsViews.size > 0) {
            for (w in mPreviewRichCardsViews) {
                if (w.messageId == holder.messageId) {
                    wrappers.add(w)
                }
            }
        }
        if (wrappers.size > 0) {
            // Replace any earlier "ask others" card of this message with the new one
            val final = ArrayList<RichCardsViewWrapper>(wrappers)
            for (w in wrappers) {
                // Only the earlier CreatePost card is replaced, from both the local list and the
                // shared set. Other cards of this message keep their positions.
                if (w.type == StreamItemBinder.streamCardType.CreatePost) {
                    final.remove(w)
                    mPreviewRichCardsViews.remove(w)
                }
            }
            val ridarr = ArrayList<RichCardsViewWrapper>(final)
            val view = createAskOthersCardView(holder, position)
            // Position 99 puts this card after any card whose position is below 99 once the list
            // is sorted.
            val wrapper = RichCardsViewWrapper(view, view, holder.messageId, 99, StreamItemBinder.streamCardType.CreatePost)
            ridarr.add(wrapper)
            mPreviewRichCardsViews.add(wrapper)

            if (ridarr.size > 1) {
                ridarr.sortBy { it.position }
            }
            holder._richCardsContainer?.removeAllViews()
            for (w in ridarr) {
                Log.d(StreamListAdapter.TAG, "Position: " + w.position)
                if (w.messageId == holder.messageId) {
                    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    params.gravity = Gravity.TOP
                    params.leftMargin = 32
                    params.bottomMargin = 32
                    params.topMargin = 32

                    // Detach the card from its previous container, if any
                    try {
                        val parentLayout = w.view.parent as LinearLayout
                        parentLayout.removeView(w.view)
                    } catch (e: Exception) {

                    }

                    try {
                        holder._richCardsContainer?.addView(w.view, params)
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

}
