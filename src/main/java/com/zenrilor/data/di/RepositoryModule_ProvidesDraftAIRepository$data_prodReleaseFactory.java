/*
 * Exposes a DraftAIRepository: the DraftAIRepositoryImpl from the injected provider is handed to
 * RepositoryModule, and the module's return value, once checked for null, is what consumers of the
 * domain interface receive.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.DraftAIRepositoryImpl;
import com.zenrilor.domain.repositories.DraftAIRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesDraftAIRepository$data_prodReleaseFactory implements Provider<DraftAIRepository> {
  private final RepositoryModule module;

  private final Provider<DraftAIRepositoryImpl> implProvider;

  public RepositoryModule_ProvidesDraftAIRepository$data_prodReleaseFactory(RepositoryModule module, Provider<DraftAIRepositoryImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public DraftAIRepository get() {
    // No instance is kept here, so each get() returns whatever the impl provider and the module
    // give at that time.
    return providesDraftAIRepository$data_prodRelease(module, implProvider.get());
  }

  public static DraftAIRepository providesDraftAIRepository$data_prodRelease(
      RepositoryModule instance, DraftAIRepositoryImpl impl) {
    return Preconditions.checkNotNullFromProvides(instance.providesDraftAIRepository$data_prodRelease(impl));
  }
}
