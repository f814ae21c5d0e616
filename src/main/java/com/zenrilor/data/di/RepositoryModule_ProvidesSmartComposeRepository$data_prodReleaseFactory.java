/*
 * Provides SmartComposeRepository by letting RepositoryModule map a SmartComposeRepositoryImpl,
 * obtained from its provider, to the domain interface. Each get() repeats the whole chain, with no
 * caching inside the factory.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.SmartComposeRepositoryImpl;
import com.zenrilor.domain.repositories.SmartComposeRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesSmartComposeRepository$data_prodReleaseFactory implements Provider<SmartComposeRepository> {
  private final RepositoryModule module;

  private final Provider<SmartComposeRepositoryImpl> implProvider;

  public RepositoryModule_ProvidesSmartComposeRepository$data_prodReleaseFactory(RepositoryModule module, Provider<SmartComposeRepositoryImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public SmartComposeRepository get() {
    return providesSmartComposeRepository$data_prodRelease(module, implProvider.get());
  }

  public static SmartComposeRepository providesSmartComposeRepository$data_prodRelease(
      RepositoryModule instance, SmartComposeRepositoryImpl impl) {
    // The null check throws if the module hands back null, so consumers of the interface never see
    // a null repository.
    return Preconditions.checkNotNullFromProvides(instance.providesSmartComposeRepository$data_prodRelease(impl));
  }
}
