/*
 * Single-method callback interface for signalling that a component has become ready.
 */
package com.zenrilor.messaging.interfaces

interface OnShowCaseInitialized {

    fun onShowCaseReady()

}
