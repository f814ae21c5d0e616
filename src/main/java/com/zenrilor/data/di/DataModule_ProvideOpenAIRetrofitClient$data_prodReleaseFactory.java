package com.zenrilor.data.di;

import com.zenrilor.data.Configuration;
import com.squareup.moshi.Moshi;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DataModule_ProvideOpenAIRetrofitClient$data_prodReleaseFactory implements Provider<Retrofit> {
  public static Retrofit provideOpenAIRetrofitClient$data_prodRelease(DataModule instance,
      Moshi moshi, OkHttpClient okHttp, Configuration configuration) {
    // The OkHttpClient is passed in rather than built here, so this Retrofit uses whatever client
    // its own provider supplies. A null result throws at injection.
    return Preconditions.checkNotNullFromProvides(instance.provideOpenAIRetrofitClient$data_prodRelease(moshi, okHttp, configuration));
  }
}
