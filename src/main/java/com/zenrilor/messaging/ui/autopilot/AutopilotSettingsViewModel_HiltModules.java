package com.zenrilor.messaging.ui.autopilot;

/**
 * Hilt modules of AutopilotSettingsViewModel: KeyModule marks it in the set of Hilt view models.
 */
public final class AutopilotSettingsViewModel_HiltModules {
  private AutopilotSettingsViewModel_HiltModules() {
  }

  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true and takes no input.
     */
    public static boolean provide() {
      return true;
    }
  }
}
