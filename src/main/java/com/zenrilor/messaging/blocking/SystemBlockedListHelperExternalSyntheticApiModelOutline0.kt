/*
 * Declares one empty class in the blocking package; it has no fields or methods.
 */
package com.zenrilor.messaging.blocking

class SystemBlockedListHelperExternalSyntheticApiModelOutline0
