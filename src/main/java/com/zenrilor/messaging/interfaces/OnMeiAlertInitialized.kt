/*
 * Callback interface whose single method signals that a component is ready.
 */
package com.zenrilor.messaging.interfaces

interface OnMeiAlertInitialized{

    fun onMeiAlertReady()
}
