package com.zenrilor.messaging.ui.views.meicommand

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zenrilor.domain.models.meicommand.MAMeiCommandFamily

/**
 * One "@mei" command offered as a chip in the composer: its chip label and icon, the guide text
 * placed after the pill when it is picked, the family the request is sent as, and the words of a
 * typed request that bring its chip up.
 */
data class MeiCommand(
    val id: String,
    @StringRes val label: Int,
    @DrawableRes val icon: Int,
    @StringRes val guide: Int,
    val family: MAMeiCommandFamily,
    val keywords: List<String>
)
