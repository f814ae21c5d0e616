/*
 * Holds no state; receivers can react only to its type.
 */
package com.zenrilor.messaging.crushh.events

class ThreadsReclassifiedEvent
