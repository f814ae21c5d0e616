/*
 * Provides TwilioRepository from a TwilioRepositoryImpl supplied by its provider, run through the
 * RepositoryModule method and checked for null before it is returned.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.TwilioRepositoryImpl;
import com.zenrilor.domain.repositories.TwilioRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesTwilioRepository$data_prodReleaseFactory implements Provider<TwilioRepository> {
  private final RepositoryModule module;

  private final Provider<TwilioRepositoryImpl> implProvider;

  /**
   * Only stores the module and provider; the implementation is not requested until get() runs.
   */
  public RepositoryModule_ProvidesTwilioRepository$data_prodReleaseFactory(RepositoryModule module, Provider<TwilioRepositoryImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public TwilioRepository get() {
    // Each call asks the impl provider again, so instance reuse depends on that provider.
    return providesTwilioRepository$data_prodRelease(module, implProvider.get());
  }

  public static TwilioRepository providesTwilioRepository$data_prodRelease(
      RepositoryModule instance, TwilioRepositoryImpl impl) {
    // Throws when the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.providesTwilioRepository$data_prodRelease(impl));
  }
}
