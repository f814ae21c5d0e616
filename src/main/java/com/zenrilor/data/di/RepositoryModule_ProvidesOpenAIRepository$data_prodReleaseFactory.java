/*
 * Provides OpenAIRepository from an OpenAIRepositoryImpl supplied by the injected provider, passed
 * through the RepositoryModule method whose non-null result is returned.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.OpenAIRepositoryImpl;
import com.zenrilor.domain.repositories.OpenAIRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesOpenAIRepository$data_prodReleaseFactory implements Provider<OpenAIRepository> {
  private final RepositoryModule module;

  private final Provider<OpenAIRepositoryImpl> implProvider;

  public RepositoryModule_ProvidesOpenAIRepository$data_prodReleaseFactory(RepositoryModule module, Provider<OpenAIRepositoryImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public OpenAIRepository get() {
    // Resolves the implementation lazily, only when a consumer asks for the repository and not
    // when the factory is built.
    return providesOpenAIRepository$data_prodRelease(module, implProvider.get());
  }

  public static OpenAIRepository providesOpenAIRepository$data_prodRelease(RepositoryModule instance,
      OpenAIRepositoryImpl impl) {
    // A null from the module throws here.
    return Preconditions.checkNotNullFromProvides(instance.providesOpenAIRepository$data_prodRelease(impl));
  }
}
