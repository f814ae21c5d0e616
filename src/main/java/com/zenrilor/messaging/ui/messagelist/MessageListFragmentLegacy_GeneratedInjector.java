/*
 * Declares one method that takes a MessageListFragmentLegacy to inject its dependencies into.
 */
package com.zenrilor.messaging.ui.messagelist;

public interface MessageListFragmentLegacy_GeneratedInjector {
  void injectMessageListFragmentLegacy(MessageListFragmentLegacy messageListFragmentLegacy);
}
