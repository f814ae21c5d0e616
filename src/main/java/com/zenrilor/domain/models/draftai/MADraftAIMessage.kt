/*
 * Pairs message text with a Role; name and each Role's value are private but still count in
 * data-class equality.
 */
package com.zenrilor.domain.models.draftai

data class MADraftAIMessage (
    val content: String,
    val role: Role,
    private val name: String?,
) {

    enum class Role (private val value: String) {
        System("system"),
        User("user"),
        Assistant("assistant"),
    }

}
