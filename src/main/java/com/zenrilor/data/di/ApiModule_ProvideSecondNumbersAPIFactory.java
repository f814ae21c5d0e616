/*
 * Supplies SecondNumbersAPI from the ApiModule and resolves the Retrofit dependency lazily:
 * nothing is built when the factory is constructed, only when get() runs.
 */
package com.zenrilor.data.di;

import com.zenrilor.api.apis.SecondNumbersAPI;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideSecondNumbersAPIFactory implements Provider<SecondNumbersAPI> {
  private final ApiModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideSecondNumbersAPIFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SecondNumbersAPI get() {
    // The Retrofit provider is asked again on each call, so whether callers share one instance
    // depends on that provider, not on this factory.
    return provideSecondNumbersAPI(module, retrofitProvider.get());
  }

  public static SecondNumbersAPI provideSecondNumbersAPI(ApiModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(instance.provideSecondNumbersAPI(retrofit));
  }
}
