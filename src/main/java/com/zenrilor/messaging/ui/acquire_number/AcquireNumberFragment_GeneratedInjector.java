/*
 * The fragment component implements this call to fill an AcquireNumberFragment's injected fields.
 */
package com.zenrilor.messaging.ui.acquire_number;

/**
 * Injection entry point for AcquireNumberFragment.
 */
public interface AcquireNumberFragment_GeneratedInjector {
  void injectAcquireNumberFragment(AcquireNumberFragment acquireNumberFragment);
}
