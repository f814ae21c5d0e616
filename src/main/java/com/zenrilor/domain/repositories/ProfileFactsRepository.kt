/*
 * Declares storage calls on one contact's profile facts, each keyed by user hash and contact hash.
 * The calls read the facts, add, edit or delete a fact by id, set basics as a string map, and
 * toggle autopilot use. Every write returns a Boolean.
 */
package com.zenrilor.domain.repositories

import com.zenrilor.domain.models.profilefacts.MAProfileFacts

interface ProfileFactsRepository {
    suspend fun getProfileFacts(userHash: String, contactHash: String): MAProfileFacts?
    suspend fun addFact(userHash: String, contactHash: String, text: String): Boolean
    suspend fun updateFact(userHash: String, contactHash: String, id: String, text: String): Boolean
    suspend fun deleteFact(userHash: String, contactHash: String, id: String): Boolean
    suspend fun setBasics(userHash: String, contactHash: String, basics: Map<String, String>): Boolean
    suspend fun setUseInAutopilot(userHash: String, contactHash: String, value: Boolean): Boolean
}
