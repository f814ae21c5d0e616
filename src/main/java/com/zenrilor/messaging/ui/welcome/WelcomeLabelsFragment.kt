/*
 * Builds a welcome page that previews an inbox, with a toolbar, folder tabs over a ViewPager, and
 * a title and slogan whose colors come from ThemeManager. The activity drives
 * onScrollOffsetChanged during swipes, and the fragment blends the activity's background and page
 * indicators between theme colors according to the offset. lastOffset carries the previous offset
 * from one scroll callback to the next, so the swipe direction can be worked out. onResume starts
 * the two arrow drawables and keeps them looping.
 */
package com.zenrilor.messaging.ui.welcome

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.FolderTabLayout2

class WelcomeLabelsFragment : BaseWelcomeFragment(), BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {
    /**
     * Offset from the previous scroll callback, starting at 0; comparing against it gives the
     * swipe direction.
     */
    private var lastOffset = 0f
    private val TAG = "CarouselLabelsFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        val layout: View = inflater.inflate(R.layout.fragment_welcome_labels, container, false)

        val welcome_title = layout.findViewById(R.id.welcome_labels_title) as CATextView
        val welcome_slogan = layout.findViewById(R.id.welcome_labels_description) as CATextView

        val tabLayout = layout.findViewById(R.id.folder_tabs) as FolderTabLayout2
        val viewPager = layout.findViewById(R.id.viewpager) as ViewPager
        val marginSpacer = layout.findViewById(R.id.marginSpacer_) as View

        val mToolbar = layout.findViewById(R.id.toolbar) as Toolbar
        val toolbar_title = layout.findViewById(R.id.toolbar_title) as CATextView
        val toolbar_subtitle = layout.findViewById(R.id.toolbar_subtitle) as CATextView

        marginSpacer.setBackgroundColor(ThemeManager.getBackgroundColor())
        welcome_title.setTextSize(35.0f)
        welcome_slogan.setTextSize(18.0f)
        // The text colors are applied inside blocks registered with LiveViewManager under
        // CAPreference.THEME, while the spacer color above is read from ThemeManager only once.
        LiveViewManager.registerView(CAPreference.THEME, this) {
            welcome_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            welcome_slogan.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        }

        tabLayout.setViewPager(viewPager, null)
        mToolbar.popupTheme = R.style.PopupTheme
        // If mContext is null, the toolbar is not installed as the action bar, but the rest of the
        // setup still runs.
        mContext?.setSupportActionBar(mToolbar)

        LiveViewManager.registerView(CAPreference.THEME, this) {
            mToolbar.setBackgroundColor(ThemeManager.getColor())
            welcome_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            welcome_slogan.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        }

        showBallView()

        toolbar_title.text = getString(R.string.Inbox)
        toolbar_title.gravity = Gravity.CENTER
        // Width MATCH_CONSTRAINT makes the title span from the barrier to token_container, and
        // Gravity.CENTER centers the text within that span; the height fills the toolbar.
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        params.startToEnd = R.id.barrier
        params.endToStart = R.id.token_container
        toolbar_title.layoutParams = params

        return layout
    }

    private val mArgbEvaluator: ArgbEvaluator = ArgbEvaluator()
    override fun onScrollOffsetChanged(activity: WelcomeActivity, offset: Float) {
        // True when the offset fell since the last call, e.g. lastOffset 0.4 and offset 0.3.
        val scrollingNextFragment: Boolean = lastOffset > offset

        // Colors change only when the activity's movingRight agrees with the direction: true with
        // a falling offset, or false with a rising one. Any other combination, including a null
        // mContext, leaves the colors unchanged.
        when {
            (mContext as WelcomeActivity?)?.movingRight == true && scrollingNextFragment -> {
                // abs treats negative offsets like positive ones. For offset -0.25 the background
                // is 25% of the way from the theme background to the theme color, and the
                // indicators are 75% of the way from white to the theme color.
                val newBG =
                    mArgbEvaluator.evaluate(kotlin.math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager.getColor()) as Int
                val newIndicatorColor =
                    mArgbEvaluator.evaluate(1f - kotlin.math.abs(offset), Color.WHITE, ThemeManager.getColor()) as Int
                activity.setColorBackground(newBG)
                activity.tintIndicators(newIndicatorColor)
            }
            (mContext as WelcomeActivity?)?.movingRight == false && !scrollingNextFragment -> {
                // Same blend as the branch above.
                val newBG =
                    mArgbEvaluator.evaluate(kotlin.math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager.getColor()) as Int
                val newIndicatorColor =
                    mArgbEvaluator.evaluate(1f - kotlin.math.abs(offset), Color.WHITE, ThemeManager.getColor()) as Int
                activity.setColorBackground(newBG)
                activity.tintIndicators(newIndicatorColor)
            }
        }

        // Stored after blending so that the next call compares against this offset.
        lastOffset = offset
    }

    override fun onClick(v: View) {
        when (v.id) {
        }
    }

    override fun onResume() {
        super.onResume()
        // requireView throws if no view exists; onResume runs after onCreateView has returned one.
        val left_drawable: Drawable = requireView().findViewById<AppCompatImageView>(R.id.animated_arrow_left).drawable
        val right_drawable: Drawable = requireView().findViewById<AppCompatImageView>(R.id.animated_arrow_right).drawable
        if (left_drawable is Animatable2){
            val animated_left_drawable = left_drawable
            animated_left_drawable.start()
            animated_left_drawable.start()
            val animated_right_drawable = right_drawable as Animatable2
            animated_right_drawable.start()
            // Each end callback starts the same drawable again, so the arrows animate in a
            // continuous loop.
            animated_left_drawable.registerAnimationCallback(object : Animatable2.AnimationCallback(){
                override fun onAnimationEnd(drawable: Drawable?) {
                    (drawable as Animatable2).start()
                    super.onAnimationEnd(drawable)
                }
            })
            animated_right_drawable.registerAnimationCallback(object : Animatable2.AnimationCallback(){
                override fun onAnimationEnd(drawable: Drawable?) {
                    (drawable as Animatable2).start()
                    super.onAnimationEnd(drawable)
                }
            })
        }
    }
}
