/*
 * Declares the single call that injects a MessageListActivity's dependencies.
 */
package com.zenrilor.messaging.ui.messagelist;

/**
 * Injection entry point for MessageListActivity.
 */
public interface MessageListActivity_GeneratedInjector {
  void injectMessageListActivity(MessageListActivity messageListActivity);
}
