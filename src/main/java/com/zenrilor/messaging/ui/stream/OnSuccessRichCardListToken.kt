package com.zenrilor.messaging.ui.stream

import com.google.gson.reflect.TypeToken
import com.zenrilor.messaging.crushh.models.RichCard
import java.util.ArrayList

/**
 * This object is used to know the type of the list.
*/
class OnSuccessRichCardListToken internal constructor(): TypeToken<ArrayList<RichCard>?>()
