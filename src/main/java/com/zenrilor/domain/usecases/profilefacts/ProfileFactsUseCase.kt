/*
 * Forwards each profile-fact read or change for one user/contact hash pair to
 * ProfileFactsRepository and returns that repository's result unchanged.
 */
package com.zenrilor.domain.usecases.profilefacts

import com.zenrilor.domain.models.profilefacts.MAProfileFacts
import com.zenrilor.domain.repositories.ProfileFactsRepository

// Thin pass-through to the profile facts repository.
class ProfileFactsUseCase(private val repository: ProfileFactsRepository) {

    /**
     * Null comes straight from the repository; nothing is cached or mapped here.
     */
    suspend fun get(userHash: String, contactHash: String): MAProfileFacts? =
        repository.getProfileFacts(userHash, contactHash)

    suspend fun addFact(userHash: String, contactHash: String, text: String): Boolean =
        repository.addFact(userHash, contactHash, text)

    /**
     * The fact to replace is picked by id within the user/contact pair.
     */
    suspend fun updateFact(userHash: String, contactHash: String, id: String, text: String): Boolean =
        repository.updateFact(userHash, contactHash, id, text)

    suspend fun deleteFact(userHash: String, contactHash: String, id: String): Boolean =
        repository.deleteFact(userHash, contactHash, id)

    /**
     * The basics map passes through as given; no keys are checked here.
     */
    suspend fun setBasics(userHash: String, contactHash: String, basics: Map<String, String>): Boolean =
        repository.setBasics(userHash, contactHash, basics)

    /**
     * Only the Autopilot flag is sent; the facts themselves are untouched.
     */
    suspend fun setUseInAutopilot(userHash: String, contactHash: String, value: Boolean): Boolean =
        repository.setUseInAutopilot(userHash, contactHash, value)
}
