/*
 * Declares the hook through which a MessageListFragment receives its injected dependencies.
 */
package com.zenrilor.messaging.ui.messagelist;

public interface MessageListFragment_GeneratedInjector {
  void injectMessageListFragment(MessageListFragment messageListFragment);
}
