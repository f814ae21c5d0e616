/*
 * Builds a smart-compose draft request as a JSON body, posts it through the data source on the IO
 * dispatcher and maps the reply to a result. A null reply becomes null. Optional request fields
 * are added to the body only when they hold a value.
 */
package com.zenrilor.data.repositories

import com.zenrilor.data.datasource.smartcompose.SmartComposeDataSource
import com.zenrilor.domain.models.smartcompose.MASmartComposeRequest
import com.zenrilor.domain.models.smartcompose.MASmartComposeResult
import com.zenrilor.domain.repositories.SmartComposeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SmartComposeRepositoryImpl(
    private val dataSource: SmartComposeDataSource
) : SmartComposeRepository {

    override suspend fun getDraft(request: MASmartComposeRequest): MASmartComposeResult? =
        withContext(Dispatchers.IO) {
            dataSource.postDraft(toBody(request))?.let { mapFromRestToDomain(it) }
        }

    // Optional fields are only sent when present and not blank/empty.
    private fun toBody(r: MASmartComposeRequest): JSONObject {
        val body = JSONObject()
        r.instructions?.takeIf { it.isNotBlank() }?.let { body.put("instructions", it) }
        // Personality lists are sent as JSON arrays, and an empty list is left out just like a
        // null one.
        r.userPersonality?.takeIf { it.isNotEmpty() }?.let { body.put("user_personality", JSONArray(it)) }
        r.contactPersonality?.takeIf { it.isNotEmpty() }?.let { body.put("contact_personality", JSONArray(it)) }
        // Messages are always written in their original order, so an empty list sends "messages":
        // [].
        val arr = JSONArray()
        for (m in r.messages) {
            arr.put(JSONObject().put("role", m.role).put("content", m.content))
        }
        body.put("messages", arr)
        body.put("user_hash", r.userHash)
        body.put("contact_hash", r.contactHash)
        // Only null is checked here and for user_local_time, so an empty string is still sent,
        // unlike instructions.
        r.contactName?.let { body.put("contact_name", it) }
        body.put("source", r.source)
        body.put("include_business_context", r.includeBusinessContext)
        r.userLocalTime?.let { body.put("user_local_time", it) }
        return body
    }

    private fun mapFromRestToDomain(json: JSONObject): MASmartComposeResult =
        MASmartComposeResult(
            draft = json.optString("draft", ""),
            creditsDebited = json.optBoolean("credits_debited", false)
        )
}
