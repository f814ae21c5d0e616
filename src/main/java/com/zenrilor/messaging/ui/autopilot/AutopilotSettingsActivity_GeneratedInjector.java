package com.zenrilor.messaging.ui.autopilot;

/**
 * Injection entry point for AutopilotSettingsActivity.
 */
public interface AutopilotSettingsActivity_GeneratedInjector {
  void injectAutopilotSettingsActivity(AutopilotSettingsActivity autopilotSettingsActivity);
}
