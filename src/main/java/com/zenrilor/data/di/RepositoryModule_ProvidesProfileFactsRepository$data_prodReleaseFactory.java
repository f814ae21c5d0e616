/*
 * Provides ProfileFactsRepository: get() pulls a ProfileFactsRepositoryImpl from its provider,
 * gives it to RepositoryModule, and returns the module's result after a null check. The factory
 * stores only the module and the provider.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.ProfileFactsRepositoryImpl;
import com.zenrilor.domain.repositories.ProfileFactsRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesProfileFactsRepository$data_prodReleaseFactory implements Provider<ProfileFactsRepository> {
  private final RepositoryModule module;

  private final Provider<ProfileFactsRepositoryImpl> implProvider;

  public RepositoryModule_ProvidesProfileFactsRepository$data_prodReleaseFactory(RepositoryModule module, Provider<ProfileFactsRepositoryImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public ProfileFactsRepository get() {
    return providesProfileFactsRepository$data_prodRelease(module, implProvider.get());
  }

  public static ProfileFactsRepository providesProfileFactsRepository$data_prodRelease(
      RepositoryModule instance, ProfileFactsRepositoryImpl impl) {
    // A null from the module makes this throw instead of returning, so injection fails at the
    // point of binding.
    return Preconditions.checkNotNullFromProvides(instance.providesProfileFactsRepository$data_prodRelease(impl));
  }
}
