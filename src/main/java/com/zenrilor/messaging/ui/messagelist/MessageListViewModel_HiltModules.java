/*
 * Neither class can be instantiated: their private constructors leave only the static provide,
 * which Hilt reads as a key module entry.
 */
package com.zenrilor.messaging.ui.messagelist;

/**
 * Hilt modules of MessageListViewModel: KeyModule marks it in the set of Hilt view models.
 */
public final class MessageListViewModel_HiltModules {
  private MessageListViewModel_HiltModules() {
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
