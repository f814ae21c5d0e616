/*
 * Supplies AutopilotAPI by handing a Retrofit instance, fetched from the injected provider on
 * every get(), to the ApiModule method that builds the API.
 */
package com.zenrilor.data.di;

import com.zenrilor.api.apis.AutopilotAPI;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideAutopilotAPIFactory implements Provider<AutopilotAPI> {
  private final ApiModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideAutopilotAPIFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AutopilotAPI get() {
    return provideAutopilotAPI(module, retrofitProvider.get());
  }

  public static AutopilotAPI provideAutopilotAPI(ApiModule instance, Retrofit retrofit) {
    // Fails with an exception if the module returns null, so a null API surfaces here rather than
    // at a later call.
    return Preconditions.checkNotNullFromProvides(instance.provideAutopilotAPI(retrofit));
  }
}
