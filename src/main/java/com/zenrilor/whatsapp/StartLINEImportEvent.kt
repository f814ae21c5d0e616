/*
 * Bundles an activity, an intent and file text into one event object.
 */
package com.zenrilor.whatsapp

import android.content.Intent

import com.zenrilor.messaging.ui.base.CACompatActivity

class StartLINEImportEvent(val anActivity: CACompatActivity,val anIntent: Intent, val fileAsString: String)
