/*
 * Declares an empty API interface that defines no endpoints.
 */
package com.zenrilor.api.apis

interface DraftAIAPI
