package com.zenrilor.data.di;

import com.zenrilor.api.apis.DraftAIAPI;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideDraftAIAPIFactory implements Provider<DraftAIAPI> {
  public static DraftAIAPI provideDraftAIAPI(ApiModule instance, Retrofit retrofit) {
    // A null returned by the module's provideDraftAIAPI throws here, at injection, rather than
    // reaching callers.
    return Preconditions.checkNotNullFromProvides(instance.provideDraftAIAPI(retrofit));
  }
}
