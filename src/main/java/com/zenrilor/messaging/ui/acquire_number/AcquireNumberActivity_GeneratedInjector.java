/*
 * The activity component implements this call to fill an AcquireNumberActivity's injected fields.
 */
package com.zenrilor.messaging.ui.acquire_number;

/**
 * Injection entry point for AcquireNumberActivity.
 */
public interface AcquireNumberActivity_GeneratedInjector {
  void injectAcquireNumberActivity(AcquireNumberActivity acquireNumberActivity);
}
