/*
 * Sets a MessageListActivity's autopilotConfigSyncer from outside the class, through one static
 * method on a class that can't be instantiated.
 */
package com.zenrilor.messaging.ui.messagelist;

import com.zenrilor.messaging.ui.autopilot.AutopilotConfigSyncer;

/**
 * Member injection of MessageListActivity.
 */
public final class MessageListActivity_MembersInjector {
  private MessageListActivity_MembersInjector() {
  }

  public static void injectAutopilotConfigSyncer(MessageListActivity instance,
      AutopilotConfigSyncer autopilotConfigSyncer) {
    // The field is written directly, so it can't be private.
    instance.autopilotConfigSyncer = autopilotConfigSyncer;
  }
}
