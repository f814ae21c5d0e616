/*
 * Supplies an OkHttpClient that DataModule builds from the Configuration; the Configuration is
 * fetched from its provider on each get(), and the factory itself holds no client.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.Configuration;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class DataModule_ProvidesOpenAIOkHttpClient$data_prodReleaseFactory implements Provider<OkHttpClient> {
  private final DataModule module;

  private final Provider<Configuration> configurationProvider;

  public DataModule_ProvidesOpenAIOkHttpClient$data_prodReleaseFactory(DataModule module, Provider<Configuration> configurationProvider) {
    this.module = module;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public OkHttpClient get() {
    return providesOpenAIOkHttpClient$data_prodRelease(module, configurationProvider.get());
  }

  public static OkHttpClient providesOpenAIOkHttpClient$data_prodRelease(DataModule instance,
      Configuration configuration) {
    // Wraps the module result in Dagger's null check, which throws on a null client instead of
    // returning it.
    return Preconditions.checkNotNullFromProvides(instance.providesOpenAIOkHttpClient$data_prodRelease(configuration));
  }
}
