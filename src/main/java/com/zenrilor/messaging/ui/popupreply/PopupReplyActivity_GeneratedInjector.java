/*
 * Declares the hook through which the dependency-injection component fills the injected fields of
 * a PopupReplyActivity.
 */
package com.zenrilor.messaging.ui.popupreply;

public interface PopupReplyActivity_GeneratedInjector {
    void injectPopupReplyActivity(PopupReplyActivity popupReplyActivity);
}
