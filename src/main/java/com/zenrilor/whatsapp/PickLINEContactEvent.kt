/*
 * Carries an activity and a URI string together as one event object.
 */
package com.zenrilor.whatsapp

import com.zenrilor.messaging.ui.base.CACompatActivity

class PickLINEContactEvent(val anActivity: CACompatActivity,  val uriString: String)
