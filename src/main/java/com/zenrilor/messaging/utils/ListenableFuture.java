/*
 * A Future whose outcome can also be pushed to listeners: success delivers the result, and failure
 * delivers an ExecutionException.
 */
package com.zenrilor.messaging.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface ListenableFuture<T> extends Future<T> {
    void addListener(final Listener<T> listener);

    public interface Listener<T> {
        void onSuccess(T result);
        void onFailure(ExecutionException exception);
    }
}
