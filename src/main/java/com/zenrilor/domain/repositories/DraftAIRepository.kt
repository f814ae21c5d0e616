/*
 * Declares a repository interface with no members; GetDraftAIUseCase receives it as its
 * dependency.
 */
package com.zenrilor.domain.repositories

interface DraftAIRepository {
}
