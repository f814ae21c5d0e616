/*
 * Holds KeyModule, whose provide() Hilt reads as a marker for the view model. Neither class can be
 * instantiated, because both constructors are private.
 */
package com.zenrilor.messaging.ui.acquire_number;

/**
 * Hilt modules of AcquireNumberViewModel: KeyModule marks it in the set of Hilt view models.
 */
public final class AcquireNumberViewModel_HiltModules {
  private AcquireNumberViewModel_HiltModules() {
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
