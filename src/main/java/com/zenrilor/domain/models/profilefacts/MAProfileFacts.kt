package com.zenrilor.domain.models.profilefacts

/**
 * Domain model for profile facts.
 */
data class MAProfileFacts(
    val basics: Map<String, String>,
    val facts: List<MAProfileFact>,
    val useInAutopilot: Boolean,
)
