/*
 * Declares how an injector supplies this fragment with its dependencies.
 */
package com.zenrilor.messaging.ui.createmessage;

public interface CreateMessageFragment_GeneratedInjector {
  void injectCreateMessageFragment(CreateMessageFragment fragment);
}
