/*
 * Writes the send-message use case into a ComposeView's field; the private constructor keeps this
 * class a holder of that one static method.
 */
package com.zenrilor.messaging.ui.views;

import com.zenrilor.domain.usecases.twilio.SendTwilioMessageUseCase;

/**
 * Member injection of ComposeView.
 */
public final class ComposeView_MembersInjector {
  private ComposeView_MembersInjector() {
  }

  public static void injectSendMessageUseCase(ComposeView instance,
      SendTwilioMessageUseCase sendMessageUseCase) {
    instance.sendMessageUseCase = sendMessageUseCase;
  }
}
