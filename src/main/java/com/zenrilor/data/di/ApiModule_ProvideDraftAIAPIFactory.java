/*
 * Supplies DraftAIAPI: get() pulls a Retrofit from its provider and passes it, with the module, to
 * the static helper, which can also be called directly with any module and Retrofit.
 */
package com.zenrilor.data.di;

import com.zenrilor.api.apis.DraftAIAPI;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideDraftAIAPIFactory implements Provider<DraftAIAPI> {
  private final ApiModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideDraftAIAPIFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DraftAIAPI get() {
    return provideDraftAIAPI(module, retrofitProvider.get());
  }

  public static DraftAIAPI provideDraftAIAPI(ApiModule instance, Retrofit retrofit) {
    // A null result from the module raises an exception here instead of being injected.
    return Preconditions.checkNotNullFromProvides(instance.provideDraftAIAPI(retrofit));
  }
}
