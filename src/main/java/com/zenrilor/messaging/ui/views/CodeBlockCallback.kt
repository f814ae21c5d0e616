/*
 * Callback contract with a single method that returns a Boolean.
 */
package com.zenrilor.messaging.ui.views

interface CodeBlockCallback {
    fun callback(): Boolean
}
