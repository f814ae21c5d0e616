package com.zenrilor.messaging.ui.acquire_number

import com.zenrilor.api.apis.SecondNumbersAPI
import com.zenrilor.awaitMain
import com.zenrilor.data.datasource.twilio.TwilioDataSource
import com.zenrilor.data.repositories.TwilioRepositoryImpl
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.repositories.TwilioRepository
import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase
import com.zenrilor.domain.usecases.twilio.SendTwilioMessageUseCase
import com.zenrilor.manualRetrofit
import com.zenrilor.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AcquireNumberViewModelTest {

    @Test
    fun aNewSecondNumberIsAcquiredListedAndSentThrough() {
        signIn("user-numbers")
        val repository = TwilioRepositoryImpl(TwilioDataSource(manualRetrofit().create(SecondNumbersAPI::class.java)))
        val vm = AcquireNumberViewModel(GetMyPhoneNumbersUseCase(repository), GetNewPhoneNumberUseCase(repository))

        vm.getMyNumbers()
        awaitMain { vm.numberList.value != null }
        assertEquals(0, vm.numberList.value!!.size)

        vm.getNewNumber()
        awaitMain { vm.numberList.value!!.size == 1 }
        val number = vm.newNumber.value!!.phoneNumber!!.rawNumber
        assertEquals(number, vm.numberList.value!![0].phoneNumber)

        runBlocking { SendTwilioMessageUseCase(repository)("user-numbers", "enc-user-numbers", "+15550001111", number, "On my way") }
        assertEquals(listOf("+15550001111|On my way"), StandInServer.get("twilio.sent.$number"))
    }

    /** A request answered without a number is reported, and the empty list comes again (the switch goes off). */
    @Test
    fun aNewNumberRequestAnsweredWithoutANumberIsReported() {
        signIn("user-no-number")
        val repository = TwilioRepositoryImpl(TwilioDataSource(manualRetrofit().create(SecondNumbersAPI::class.java)))
        val noNumber = object : TwilioRepository by repository {
            override suspend fun getNewSecondNumber(hashedUserID: String?, encryptedUserID: String?): CDIncomingPhoneNumber? = null
        }
        val vm = AcquireNumberViewModel(GetMyPhoneNumbersUseCase(repository), GetNewPhoneNumberUseCase(noNumber))
        vm.getMyNumbers()
        awaitMain { vm.numberList.value != null }
        var lists = 0
        vm.numberList.observeForever { lists++ }

        vm.getNewNumber()
        awaitMain { vm.errorHandler.value != null }
        assertEquals(2, lists)
        assertEquals(0, vm.numberList.value!!.size)
    }
}
