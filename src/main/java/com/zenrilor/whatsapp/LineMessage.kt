package com.zenrilor.whatsapp

//messageEpoch is UNIX timestamp (milliseconds)
data class LineMessage(val nickName: String, val messageEpoch: Long, val body: String)
