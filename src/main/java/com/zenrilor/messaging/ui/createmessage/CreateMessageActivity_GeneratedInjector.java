/*
 * Lets the activity's Hilt component fill CreateMessageActivity's injected members.
 */
package com.zenrilor.messaging.ui.createmessage;

/**
 * Injection entry point for CreateMessageActivity.
 */
public interface CreateMessageActivity_GeneratedInjector {
  void injectCreateMessageActivity(CreateMessageActivity createMessageActivity);
}
