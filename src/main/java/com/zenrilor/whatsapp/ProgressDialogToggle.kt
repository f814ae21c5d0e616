/*
 * Wraps a ToggleType, ON or OFF, as a single event object.
 */
package com.zenrilor.whatsapp

class ProgressDialogToggle (val toggleType: ToggleType)
