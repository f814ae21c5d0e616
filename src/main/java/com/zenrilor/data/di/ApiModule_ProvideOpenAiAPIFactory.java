/*
 * Supplies OpenAiApi by having the ApiModule build it from whatever Retrofit the injected provider
 * returns at the moment get() is called.
 */
package com.zenrilor.data.di;

import com.zenrilor.api.apis.OpenAiApi;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideOpenAiAPIFactory implements Provider<OpenAiApi> {
  private final ApiModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideOpenAiAPIFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public OpenAiApi get() {
    return provideOpenAiAPI(module, retrofitProvider.get());
  }

  public static OpenAiApi provideOpenAiAPI(ApiModule instance, Retrofit retrofit) {
    // Rejects a null API from the module with an exception rather than passing it on.
    return Preconditions.checkNotNullFromProvides(instance.provideOpenAiAPI(retrofit));
  }
}
