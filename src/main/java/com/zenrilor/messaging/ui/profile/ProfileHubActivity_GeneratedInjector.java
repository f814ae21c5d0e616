/*
 * Hilt_ProfileHubActivity.inject casts its component to this type.
 */
package com.zenrilor.messaging.ui.profile;

/**
 * Injection entry point for ProfileHubActivity.
 */
public interface ProfileHubActivity_GeneratedInjector {
  void injectProfileHubActivity(ProfileHubActivity profileHubActivity);
}
