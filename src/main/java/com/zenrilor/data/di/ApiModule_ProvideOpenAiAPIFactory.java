package com.zenrilor.data.di;

import com.zenrilor.api.apis.OpenAiApi;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideOpenAiAPIFactory implements Provider<OpenAiApi> {
  public static OpenAiApi provideOpenAiAPI(ApiModule instance, Retrofit retrofit) {
    // A null returned by the module's provideOpenAiAPI throws here, at injection, rather than
    // reaching callers.
    return Preconditions.checkNotNullFromProvides(instance.provideOpenAiAPI(retrofit));
  }
}
