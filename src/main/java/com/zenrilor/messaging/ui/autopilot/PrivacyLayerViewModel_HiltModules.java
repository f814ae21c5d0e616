/*
 * Holds a private constructor and a nested KeyModule whose provide returns true; neither class can
 * be instantiated.
 */
package com.zenrilor.messaging.ui.autopilot;

/**
 * Hilt modules of PrivacyLayerViewModel: KeyModule marks it in the set of Hilt view models.
 */
public final class PrivacyLayerViewModel_HiltModules {
  private PrivacyLayerViewModel_HiltModules() {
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
