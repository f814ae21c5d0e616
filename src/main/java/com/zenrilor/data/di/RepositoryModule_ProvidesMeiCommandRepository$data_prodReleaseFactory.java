/*
 * Provides MeiCommandRepository by routing a MeiCommandRepositoryImpl, taken from its provider,
 * through RepositoryModule. Code outside this factory can call the static helper with its own
 * module and impl.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.MeiCommandRepositoryImpl;
import com.zenrilor.domain.repositories.MeiCommandRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesMeiCommandRepository$data_prodReleaseFactory implements Provider<MeiCommandRepository> {
  private final RepositoryModule module;

  private final Provider<MeiCommandRepositoryImpl> implProvider;

  public RepositoryModule_ProvidesMeiCommandRepository$data_prodReleaseFactory(RepositoryModule module, Provider<MeiCommandRepositoryImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public MeiCommandRepository get() {
    // The impl is resolved only now, when a consumer asks for the repository.
    return providesMeiCommandRepository$data_prodRelease(module, implProvider.get());
  }

  public static MeiCommandRepository providesMeiCommandRepository$data_prodRelease(
      RepositoryModule instance, MeiCommandRepositoryImpl impl) {
    // Throws if the module returns null, so a MeiCommandRepository injection never receives null.
    return Preconditions.checkNotNullFromProvides(instance.providesMeiCommandRepository$data_prodRelease(impl));
  }
}
