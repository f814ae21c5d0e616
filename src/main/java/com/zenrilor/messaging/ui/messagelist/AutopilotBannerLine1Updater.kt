package com.zenrilor.messaging.ui.messagelist

import android.content.res.ColorStateList
import com.zenrilor.R
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsActivity

/**
 * Receives the dominant capability label for Line 1 (null → shows "Attending you") and
 * maps it to the goal-icon asset + label resource, then writes Line 1.
 */
internal class AutopilotBannerLine1Updater(
  private val focus: String?,
  private val activity: MessageListActivity,
  private val onColor: Int,
) : () -> Unit {
  override fun invoke() {
    val binding = activity.binding
    // A non-null focus is mapped through bannerGoalForCap to a goal icon and label. A null focus
    // shows the robot icon and the attending label.
    if (focus != null) {
      val goal = activity.bannerGoalForCap(focus)
      binding.autopilotBannerGoalIcon.setImageResource(AutopilotSettingsActivity.goalIconRes(goal))
      binding.autopilotBannerGoalLabel.setText(AutopilotSettingsActivity.goalLabelRes(goal))
    } else {
      binding.autopilotBannerGoalIcon.setImageResource(R.drawable.ic_robot)
      binding.autopilotBannerGoalLabel.setText(R.string.autopilot_banner_attending)
    }
    // The tint and text colour are applied on both branches, so the null case also gets the
    // banner's colour.
    binding.autopilotBannerGoalIcon.imageTintList = ColorStateList.valueOf(onColor)
    binding.autopilotBannerGoalLabel.setTextColor(onColor)
  }
}
