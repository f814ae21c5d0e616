/*
 * Connects the autopilot data source to the domain repository interface. Save methods unpack
 * domain models into named arguments and return the source's result unchanged. Read methods turn
 * nullable response fields into domain models, filling most missing fields with fixed defaults. A
 * null from the source on any read is returned as null, so callers can tell "nothing returned"
 * apart from "returned with defaults". FAQ and escalation lists drop entries whose id is missing
 * or blank, and the privacy read accepts two response shapes.
 */
package com.zenrilor.data.repositories

import com.zenrilor.data.datasource.autopilot.AutopilotDataSource
import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.domain.models.autopilot.MAFaqEscalation
import com.zenrilor.domain.models.autopilot.MAFaqQa
import com.zenrilor.domain.models.autopilot.MAObjectiveState
import com.zenrilor.domain.models.autopilot.MAPrivacyLayerConfig
import com.zenrilor.domain.models.autopilot.MAPrivacyRules
import com.zenrilor.domain.models.autopilot.MAProposedSlot
import com.zenrilor.domain.repositories.AutopilotRepository

class AutopilotRepositoryImpl(
    private val autopilotDataSource: AutopilotDataSource,
) : AutopilotRepository {

    /**
     * Only the editable settings are sent: exchangesUsed, objectiveResult and objectiveState on
     * the model are not passed to the data source.
     */
    override suspend fun saveConfig(hashedUserID: String, encryptedUserID: String, contactHash: String, config: MAAutopilotConfig): Boolean {
        return autopilotDataSource.saveConfig(
            hashedUserID = hashedUserID,
            encryptedUserID = encryptedUserID,
            contactHash = contactHash,
            enabled = config.enabled,
            mode = config.mode,
            objective = config.objective,
            objectiveParams = config.objectiveParams,
            tone = config.tone,
            maxExchanges = config.maxExchanges,
            activeHoursStartUtc = config.activeHoursStartUtc,
            activeHoursEndUtc = config.activeHoursEndUtc,
            language = config.language,
            scheduledDelayMinMinutes = config.scheduledDelayMinMinutes,
            scheduledDelayMaxMinutes = config.scheduledDelayMaxMinutes,
        )
    }

    override suspend fun getConfig(hashedUserID: String, encryptedUserID: String, contactHash: String): MAAutopilotConfig? {
        // A null response yields null here rather than a config built entirely from defaults.
        val response = autopilotDataSource.getConfig(hashedUserID, encryptedUserID, contactHash) ?: return null
        // Missing scalar fields get fixed defaults. For example, a response with no scheduledDelay
        // gives a 2 to 10 minute window, and one with no maxExchanges gives 20. Active hours,
        // objectiveParams and objectiveResult stay null when absent.
        return MAAutopilotConfig(
            enabled = response.enabled ?: false,
            mode = response.mode ?: "ask_first",
            objective = response.objective ?: "free",
            objectiveParams = response.objectiveParams,
            tone = response.tone ?: "casual",
            maxExchanges = response.maxExchanges ?: 20,
            activeHoursStartUtc = response.activeHours?.start,
            activeHoursEndUtc = response.activeHours?.end,
            language = response.language ?: "auto",
            scheduledDelayMinMinutes = response.scheduledDelay?.min ?: 2,
            scheduledDelayMaxMinutes = response.scheduledDelay?.max ?: 10,
            exchangesUsed = response.exchangesUsed ?: 0,
            objectiveResult = response.objectiveResult,
            objectiveState = response.objectiveState
                ?.takeIf { !it.state.isNullOrBlank() }
                ?.let { s ->
                    // Keep only proposed slots that have both a non-blank start and end.
                    val proposed = s.proposedSlots.orEmpty().mapNotNull { ps ->
                        val start = ps.start?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                        // A slot with start "10:00" and a blank end is dropped entirely rather
                        // than kept half-filled.
                        val end = ps.end?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                        MAProposedSlot(start = start, end = end)
                    }
                    // The `!!` cannot throw because the takeIf above already turned any objective
                    // state with a null or blank state into a null objectiveState.
                    MAObjectiveState(s.state!!, s.lastAction, s.data ?: emptyMap(), proposed)
                },
        )
    }

    /**
     * Writes the flat rule fields plus useGlobal; the model's global rules are not sent.
     */
    override suspend fun savePrivacyLayer(hashedUserID: String, encryptedUserID: String, config: MAPrivacyLayerConfig, contactHash: String): Boolean {
        return autopilotDataSource.savePrivacyLayer(
            hashedUserID = hashedUserID,
            encryptedUserID = encryptedUserID,
            personalDates = config.personalDates,
            addresses = config.addresses,
            financial = config.financial,
            thirdParty = config.thirdParty,
            phoneNumbers = config.phoneNumbers,
            opinions = config.opinions,
            calendar = config.calendar,
            contactHash = contactHash,
            useGlobal = config.useGlobal,
        )
    }

    override suspend fun getPrivacyLayer(hashedUserID: String, encryptedUserID: String, contactHash: String): MAPrivacyLayerConfig? {
        val r = autopilotDataSource.getPrivacyLayer(hashedUserID, encryptedUserID, contactHash) ?: return null
        // Server may return either legacy flat shape `{personalDates, ...}` or
        // structured `{rules, useGlobal, global}`. Handle both defensively.
        val rules = r.rules
        // The presence of rules alone picks the shape. When it is set, any top-level flat fields
        // in the same response are ignored.
        return if (rules != null) {
            // Missing flags default to true for personalDates and opinions and to false for the
            // other four, and calendar falls back to freebusy. The global block repeats these
            // defaults, and a missing useGlobal counts as true only in this shape.
            MAPrivacyLayerConfig(
                personalDates = rules.personalDates ?: true,
                addresses = rules.addresses ?: false,
                financial = rules.financial ?: false,
                thirdParty = rules.thirdParty ?: false,
                phoneNumbers = rules.phoneNumbers ?: false,
                opinions = rules.opinions ?: true,
                calendar = rules.calendar ?: "freebusy",
                useGlobal = r.useGlobal ?: true,
                global = r.global?.let { g ->
                    MAPrivacyRules(
                        personalDates = g.personalDates ?: true,
                        addresses = g.addresses ?: false,
                        financial = g.financial ?: false,
                        thirdParty = g.thirdParty ?: false,
                        phoneNumbers = g.phoneNumbers ?: false,
                        opinions = g.opinions ?: true,
                        calendar = g.calendar ?: "freebusy",
                    )
                },
            )
        } else {
            // In the flat shape useGlobal and global are not set, so they take the constructor's
            // defaults.
            MAPrivacyLayerConfig(
                personalDates = r.personalDates ?: true,
                addresses = r.addresses ?: false,
                financial = r.financial ?: false,
                thirdParty = r.thirdParty ?: false,
                phoneNumbers = r.phoneNumbers ?: false,
                opinions = r.opinions ?: true,
                calendar = r.calendar ?: "freebusy",
            )
        }
    }

    /**
     * A null list from the source stays null and an empty list stays empty. Entries without a
     * usable id are dropped, since save and delete address entries by id.
     */
    override suspend fun getFaqKnowledge(hashedUserID: String, encryptedUserID: String): List<MAFaqQa>? {
        return autopilotDataSource.getFaqKnowledge(hashedUserID, encryptedUserID)
            ?.mapNotNull { dto ->
                val id = dto.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Missing question or answer text becomes an empty string, and a missing source
                // becomes user.
                MAFaqQa(
                    id = id,
                    question = dto.question ?: "",
                    answer = dto.answer ?: "",
                    source = dto.source ?: "user",
                )
            }
    }

    override suspend fun saveFaqKnowledge(hashedUserID: String, encryptedUserID: String, question: String, answer: String, id: String?): String? {
        return autopilotDataSource.saveFaqKnowledge(hashedUserID, encryptedUserID, question, answer, id)
    }

    override suspend fun deleteFaqKnowledge(hashedUserID: String, encryptedUserID: String, id: String): Boolean {
        return autopilotDataSource.deleteFaqKnowledge(hashedUserID, encryptedUserID, id)
    }

    /**
     * Uses the same filtering as the FAQ list: blank or missing ids are dropped and a missing
     * question becomes an empty string.
     */
    override suspend fun getFaqEscalations(hashedUserID: String, encryptedUserID: String): List<MAFaqEscalation>? {
        return autopilotDataSource.getFaqEscalations(hashedUserID, encryptedUserID)
            ?.mapNotNull { e ->
                val id = e.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                MAFaqEscalation(id = id, question = e.question ?: "")
            }
    }

    override suspend fun resolveFaqEscalation(hashedUserID: String, encryptedUserID: String, id: String, answer: String): Boolean {
        return autopilotDataSource.resolveFaqEscalation(hashedUserID, encryptedUserID, id, answer)
    }
}
