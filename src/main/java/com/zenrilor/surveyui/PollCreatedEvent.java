/*
 * An empty class with no fields or methods, so only its type carries meaning.
 */
package com.zenrilor.surveyui;

public class PollCreatedEvent {
}
