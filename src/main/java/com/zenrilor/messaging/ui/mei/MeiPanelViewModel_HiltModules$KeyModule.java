package com.zenrilor.messaging.ui.mei;

public final class MeiPanelViewModel_HiltModules$KeyModule {
  /**
   * Always returns true and takes no input.
   */
  public static boolean provide() {
    return true;
  }
}
