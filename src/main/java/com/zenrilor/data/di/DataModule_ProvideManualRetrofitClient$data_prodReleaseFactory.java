/*
 * Supplies a Retrofit that DataModule builds from a Moshi instance and the Configuration, each
 * fetched from its own provider when get() is called. No OkHttpClient is injected into this
 * factory; only the two inputs reach the module method.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.Configuration;
import com.squareup.moshi.Moshi;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class DataModule_ProvideManualRetrofitClient$data_prodReleaseFactory implements Provider<Retrofit> {
  private final DataModule module;

  private final Provider<Moshi> moshiProvider;

  private final Provider<Configuration> configurationProvider;

  public DataModule_ProvideManualRetrofitClient$data_prodReleaseFactory(DataModule module, Provider<Moshi> moshiProvider, Provider<Configuration> configurationProvider) {
    this.module = module;
    this.moshiProvider = moshiProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public Retrofit get() {
    // Moshi is fetched before Configuration, and both are fully resolved before the module method
    // runs.
    return provideManualRetrofitClient$data_prodRelease(module, moshiProvider.get(), configurationProvider.get());
  }

  public static Retrofit provideManualRetrofitClient$data_prodRelease(DataModule instance,
      Moshi moshi, Configuration configuration) {
    // A null Retrofit from the module throws here, so the binding fails at injection time.
    return Preconditions.checkNotNullFromProvides(instance.provideManualRetrofitClient$data_prodRelease(moshi, configuration));
  }
}
