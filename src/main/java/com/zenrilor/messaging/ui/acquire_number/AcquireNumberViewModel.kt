/*
 * Loads the user's phone numbers and requests new ones, then exposes the results to the UI as
 * observable state. Both calls run in viewModelScope coroutines and read the hashed and encrypted
 * user ids from CAPreferences. They map the domain CDNumber list to MASecondNumber rows and post
 * it to numberList. A new number is posted to newNumber, and failures are posted to errorHandler
 * as text. After a successful request, getNewNumber reloads the full list itself.
 */
package com.zenrilor.messaging.ui.acquire_number

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.models.twilio.CDNumber
import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.MeiCredentials
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.utils.KSingleLiveEvent

import kotlinx.coroutines.launch

class AcquireNumberViewModel(
    private val getMyPhoneNumbersUseCase: GetMyPhoneNumbersUseCase,
    private val getNewPhoneNumberUseCase: GetNewPhoneNumberUseCase
) : ViewModel() {

    /**
     * Backing list for numberList, written only through postValue, so updates can start on any
     * thread and reach observers on the main thread.
     */
    private val mutableNumberList = MutableLiveData<List<MASecondNumber>>()
    val numberList: LiveData<List<MASecondNumber>> = mutableNumberList
    var newNumber = KSingleLiveEvent<CDIncomingPhoneNumber>()
        private set
    var errorHandler = KSingleLiveEvent<String>()
        private set

    fun getMyNumbers() {
        // Without usable credentials, the list is set to empty and no request is made and no error
        // is posted.
        if (!MeiCredentials.areUsable()) {
            mutableNumberList.postValue(emptyList())
            return
        }
        viewModelScope.launch {
            try {
                getMyPhoneNumbersUseCase(
                    CAPreferences.getString(CAPreference.HASHED_USER_ID),
                    CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                ).let { list: List<CDNumber> ->
                    mutableNumberList.postValue(list.toUISecondNumber())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Falls back to the fixed text when the exception has no localized message.
                errorHandler.postValue(
                    e.localizedMessage ?: "Generic error"
                )
            }
        }
    }

    /**
     * A null result from the use case, or a number without its raw value, is reported through
     * errorHandler, and the unchanged list is posted again so the switch goes back off.
     */
    fun getNewNumber() {
        viewModelScope.launch {
            try {
                getNewPhoneNumberUseCase(
                    CAPreferences.getString(CAPreference.HASHED_USER_ID),
                    CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                )?.let { cdIncomingPhoneNumber: CDIncomingPhoneNumber ->
                    if((cdIncomingPhoneNumber.phoneNumber?.rawNumber?.isEmpty() != false))
                        return@let null

                    // The new number is posted before the list reload. If the reload throws,
                    // observers already have the number and then also receive the error.
                    newNumber.postValue(cdIncomingPhoneNumber)
                    getMyPhoneNumbersUseCase(
                        CAPreferences.getString(CAPreference.HASHED_USER_ID),
                        CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                    ).let { list: List<CDNumber> ->
                        mutableNumberList.postValue(list.toUISecondNumber())
                    }
                } ?: run {
                    // Re-posts only when a list was loaded before. If numberList never had a
                    // value, only the error is posted.
                    mutableNumberList.value?.let { mutableNumberList.postValue(it) }
                    errorHandler.postValue("Generic error")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                errorHandler.postValue(
                    e.localizedMessage ?: "Generic error"
                )
            }
        }
    }

    private fun List<CDNumber>.toUISecondNumber(): List<MASecondNumber> {
        return map { number ->
            MASecondNumber(
                friendlyName = number.friendlyName,
                phoneNumber = number.phoneNumber,
                locality = number.locality,
                region = number.region,
                isoCountry = number.isoCountry,
            )
        }
    }
}
