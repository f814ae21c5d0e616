package com.zenrilor.messaging.interfaces;

import android.content.Intent;

/**
 * An interface for embedder to provide activity launch function
  */
public interface ActivityLauncher {
    /**
     * The request code comes back with the result so the caller can match it.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
