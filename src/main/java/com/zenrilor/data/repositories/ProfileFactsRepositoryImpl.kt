/*
 * Converts profile facts for a user and contact pair between the data source's JSON and domain
 * models, running every data source call on the IO dispatcher. Reads go through getProfileFacts,
 * which passes a null response through as null and otherwise parses basics, facts and the
 * autopilot flag. Each mutation builds a JSON body tagged with an "op" string and hands it to the
 * shared op helper, which returns the data source's Boolean result.
 */
package com.zenrilor.data.repositories

import com.zenrilor.data.datasource.profilefacts.ProfileFactsDataSource
import com.zenrilor.domain.models.profilefacts.MAProfileFact
import com.zenrilor.domain.models.profilefacts.MAProfileFacts
import com.zenrilor.domain.repositories.ProfileFactsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ProfileFactsRepositoryImpl(
    private val dataSource: ProfileFactsDataSource
) : ProfileFactsRepository {

    override suspend fun getProfileFacts(userHash: String, contactHash: String): MAProfileFacts? =
        withContext(Dispatchers.IO) {
            // A null response skips parsing and is returned as null.
            dataSource.get(userHash, contactHash)?.let { mapFromRestToDomain(it) }
        }

    override suspend fun addFact(userHash: String, contactHash: String, text: String) =
        op(userHash, contactHash, JSONObject().put("op", "add_fact").put("text", text))

    override suspend fun updateFact(userHash: String, contactHash: String, id: String, text: String) =
        op(userHash, contactHash, JSONObject().put("op", "update_fact").put("id", id).put("text", text))

    override suspend fun deleteFact(userHash: String, contactHash: String, id: String) =
        op(userHash, contactHash, JSONObject().put("op", "delete_fact").put("id", id))

    override suspend fun setBasics(userHash: String, contactHash: String, basics: Map<String, String>): Boolean {
        val basicsObj = JSONObject().apply {
            // Each map entry becomes a key of the nested "basics" object, so an empty map sends an
            // empty object.
            basics.forEach { (k, v) -> put(k, v) }
        }
        return op(userHash, contactHash, JSONObject().put("op", "set_basics").put("basics", basicsObj))
    }

    override suspend fun setUseInAutopilot(userHash: String, contactHash: String, value: Boolean) =
        op(userHash, contactHash, JSONObject().put("op", "set_use_in_autopilot").put("value", value))

    // All mutations go through the same data source call, distinguished by the "op" field of the body.
    private suspend fun op(userHash: String, contactHash: String, body: JSONObject): Boolean =
        withContext(Dispatchers.IO) { dataSource.op(userHash, contactHash, body) }

    private fun mapFromRestToDomain(json: JSONObject): MAProfileFacts {
        // A missing "basics" object is treated as empty, which yields an empty basics map.
        val basicsJson = json.optJSONObject("basics") ?: JSONObject()
        // Basics with empty values are left out.
        val basics = mutableMapOf<String, String>().apply {
            for (key in basicsJson.keys()) {
                val v = basicsJson.optString(key, "")
                // For example, {"city":"", "job":"nurse"} produces a map with only "job".
                if (v.isNotEmpty()) put(key, v)
            }
        }
        val factsArr = json.optJSONArray("facts")
        val facts = mutableListOf<MAProfileFact>()
        if (factsArr != null) {
            for (i in 0 until factsArr.length()) {
                // Array entries that are not objects are skipped, so the list can be shorter than
                // the array.
                val f = factsArr.optJSONObject(i) ?: continue
                facts.add(
                    MAProfileFact(
                        id = f.optString("id"),
                        text = f.optString("text"),
                        source = f.optString("source", "user"),
                        active = f.optBoolean("active", true)
                    )
                )
            }
        }
        return MAProfileFacts(
            basics = basics,
            facts = facts,
            useInAutopilot = json.optBoolean("use_in_autopilot", true)
        )
    }
}
