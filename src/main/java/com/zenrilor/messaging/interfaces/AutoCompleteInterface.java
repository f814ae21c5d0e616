/*
 * Empty marker interface with no methods; implementing it adds no behavior.
 */
package com.zenrilor.messaging.interfaces;

public interface AutoCompleteInterface {
}
