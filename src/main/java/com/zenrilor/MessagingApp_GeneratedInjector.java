/*
 * Contract the singleton component implements to fill MessagingApp's fields.
 */
package com.zenrilor;

/**
 * Injection entry point for MessagingApp.
 */
public interface MessagingApp_GeneratedInjector {
  void injectMessagingApp(MessagingApp messagingApp);
}
