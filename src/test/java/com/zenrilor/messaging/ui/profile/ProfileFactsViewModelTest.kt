/*
 * Drives ProfileFactsViewModel through its use case, repository and data source against the server
 * started first, and checks each change by reading the facts back: an empty list for a new
 * contact, then an added fact, its edit, the basics and the autopilot flag. Each step waits for
 * vm.facts to show the previous change before the next call is made.
 */
package com.zenrilor.messaging.ui.profile

import com.zenrilor.awaitMain
import com.zenrilor.data.Configuration
import com.zenrilor.data.datasource.profilefacts.ProfileFactsDataSource
import com.zenrilor.data.repositories.ProfileFactsRepositoryImpl
import com.zenrilor.domain.usecases.profilefacts.ProfileFactsUseCase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ProfileFactsViewModelTest {

    @Test
    fun factsAboutAContactAreAddedEditedAndReadBackFromTheServer() {
        StandInServer.start()
        val source = ProfileFactsDataSource(
            Configuration.url("https://botsettings.example/mei/profile/facts"), "key", { "" })
        val vm = ProfileFactsViewModel(ProfileFactsUseCase(ProfileFactsRepositoryImpl(source)))

        vm.init("user-facts", "contact-ana")
        awaitMain { vm.facts.value != null }
        assertEquals(0, vm.facts.value!!.facts.size)

        vm.addFact("Ana is vegetarian")
        awaitMain { vm.facts.value!!.facts.size == 1 }
        // The id comes from the server's copy of the added fact, and updateFact needs it to target
        // that fact.
        val id = vm.facts.value!!.facts[0].id
        vm.updateFact(id, "Ana is vegan")
        awaitMain { vm.facts.value!!.facts[0].text == "Ana is vegan" }
        vm.setBasics(mapOf("birthday" to "May 3", "city" to ""))
        // empty basics are dropped when read
        awaitMain { vm.facts.value!!.basics == mapOf("birthday" to "May 3") }
        vm.setUseInAutopilot(false)
        awaitMain { !vm.facts.value!!.useInAutopilot }
    }
}
