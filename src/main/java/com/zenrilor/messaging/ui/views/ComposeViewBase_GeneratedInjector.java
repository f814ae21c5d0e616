/*
 * Declares the single call that injects dependencies into a ComposeViewBase.
 */
package com.zenrilor.messaging.ui.views;

/**
 * Injection entry point for ComposeViewBase.
 */
public interface ComposeViewBase_GeneratedInjector {
  void injectComposeViewBase(ComposeViewBase composeViewBase);
}
