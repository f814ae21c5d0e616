package com.zenrilor.messaging.interfaces;

/**
 * An interface for embedder to provide permission request.
 */
public interface PermissionLauncher {
    /**
     * The request code identifies the later permission result.
     */
    void requestPermissions(String[] permissions, int requestCode);
}
