/*
 * Single no-argument callback for telling an implementer about a configuration change.
 */
package com.zenrilor.messaging.interfaces;

public interface DialogOnConfigurationChanged {
    void onConfigurationChanged();
}
