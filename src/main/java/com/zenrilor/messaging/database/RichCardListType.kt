package com.zenrilor.messaging.database

import com.google.gson.reflect.TypeToken
import com.zenrilor.messaging.crushh.models.RichCard

import java.util.ArrayList

// Subclass of TypeToken so Gson can read the generic list type at runtime
internal class RichCardListType : TypeToken<ArrayList<RichCard>>()
