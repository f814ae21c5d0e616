package com.zenrilor.messaging.ui.messagelist;

/**
 * Supplies a constant true for the view model's key module. Its value is fixed and takes no input.
 */
public final class MessageListViewModel_HiltModules$KeyModule {
  public static boolean provide() {
    return true;
  }
}
