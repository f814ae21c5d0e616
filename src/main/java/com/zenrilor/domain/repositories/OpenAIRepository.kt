/*
 * Declares a repository interface with no members, so any class can implement it.
 */
package com.zenrilor.domain.repositories

interface OpenAIRepository {
}
