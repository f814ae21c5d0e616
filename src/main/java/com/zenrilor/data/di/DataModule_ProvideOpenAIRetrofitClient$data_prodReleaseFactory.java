/*
 * Supplies a Retrofit built by DataModule from Moshi, an OkHttpClient and the Configuration, each
 * taken from its own provider. Construction only stores the providers; the three dependencies are
 * resolved in argument order on every get() and then handed together to the module method.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.Configuration;
import com.squareup.moshi.Moshi;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DataModule_ProvideOpenAIRetrofitClient$data_prodReleaseFactory implements Provider<Retrofit> {
  private final DataModule module;

  private final Provider<Moshi> moshiProvider;

  private final Provider<OkHttpClient> okHttpProvider;

  private final Provider<Configuration> configurationProvider;

  public DataModule_ProvideOpenAIRetrofitClient$data_prodReleaseFactory(DataModule module, Provider<Moshi> moshiProvider, Provider<OkHttpClient> okHttpProvider, Provider<Configuration> configurationProvider) {
    this.module = module;
    this.moshiProvider = moshiProvider;
    this.okHttpProvider = okHttpProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public Retrofit get() {
    return provideOpenAIRetrofitClient$data_prodRelease(module, moshiProvider.get(), okHttpProvider.get(), configurationProvider.get());
  }

  public static Retrofit provideOpenAIRetrofitClient$data_prodRelease(DataModule instance,
      Moshi moshi, OkHttpClient okHttp, Configuration configuration) {
    // A null Retrofit from the module triggers an exception here, so a broken binding fails when
    // it is injected rather than on first use.
    return Preconditions.checkNotNullFromProvides(instance.provideOpenAIRetrofitClient$data_prodRelease(moshi, okHttp, configuration));
  }
}
