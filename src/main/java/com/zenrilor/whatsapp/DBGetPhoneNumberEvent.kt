/*
 * Bundles an activity, a URI string and file text into one event object.
 */
package com.zenrilor.whatsapp

import com.zenrilor.messaging.ui.base.CACompatActivity

class DBGetPhoneNumberEvent(val anActivity: CACompatActivity, val uriString: String, val fileAsString: String)
