/*
 * Callback for an API request. It reports success with the body and, optionally, cookies, progress
 * as bytes written out of a total size, or failure.
 */
package com.zenrilor.messaging.crushh.interfaces;

import java.util.List;

public interface IAPIResponseListener {
    void onSuccess(String response);
    void onSuccess(String response, List<String> cookies);
    void onProgress(long bytesWritten, long totalSize);
    void onFailure(String response);
}
