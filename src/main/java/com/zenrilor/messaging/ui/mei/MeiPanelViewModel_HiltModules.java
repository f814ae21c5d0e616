/*
 * Holds a private constructor and the nested KeyModule, whose constructor is private too; neither
 * class can be instantiated, so provide() is only reached statically.
 */
package com.zenrilor.messaging.ui.mei;

/**
 * Hilt modules of MeiPanelViewModel: KeyModule marks it in the set of Hilt view models.
 */
public final class MeiPanelViewModel_HiltModules {
  private MeiPanelViewModel_HiltModules() {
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
