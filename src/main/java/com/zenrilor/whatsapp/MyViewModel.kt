/*
 * ViewModel keeping a URI string and a string pair as observable LiveData that outlives
 * configuration changes.
 */
package com.zenrilor.whatsapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kotlin.Pair

class MyViewModel: ViewModel() {
    val tmpUri = MutableLiveData<String>()
    private val tmpNickname = MutableLiveData<String>()
    val detectedParticipants = MutableLiveData<Pair<String, String>>()
}
