/*
 * Both classes hold only static members and have private constructors, so neither is ever created.
 */
package com.zenrilor.messaging.ui.profile;

/**
 * Hilt modules of ProfileFactsViewModel: KeyModule marks it in the set of Hilt view models.
 */
public final class ProfileFactsViewModel_HiltModules {
  private ProfileFactsViewModel_HiltModules() {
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
