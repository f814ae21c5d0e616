/*
 * Hilt_ComposeView casts its generated component to this type to inject a ComposeView.
 */
package com.zenrilor.messaging.ui.views;

/**
 * Injection entry point for ComposeView.
 */
public interface ComposeView_GeneratedInjector {
  void injectComposeView(ComposeView composeView);
}
