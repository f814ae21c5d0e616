/*
 * Binds the AutopilotRepository interface to an implementation: get() obtains an
 * AutopilotRepositoryImpl from its provider and passes it through the RepositoryModule method,
 * whose result is typed as the domain interface.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.AutopilotRepositoryImpl;
import com.zenrilor.domain.repositories.AutopilotRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesAutopilotRepository$data_prodReleaseFactory implements Provider<AutopilotRepository> {
  private final RepositoryModule module;

  private final Provider<AutopilotRepositoryImpl> implProvider;

  public RepositoryModule_ProvidesAutopilotRepository$data_prodReleaseFactory(RepositoryModule module, Provider<AutopilotRepositoryImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public AutopilotRepository get() {
    // The implementation is requested on every call; any reuse of one instance comes from the impl
    // provider, not from this factory.
    return providesAutopilotRepository$data_prodRelease(module, implProvider.get());
  }

  public static AutopilotRepository providesAutopilotRepository$data_prodRelease(
      RepositoryModule instance, AutopilotRepositoryImpl impl) {
    // Throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.providesAutopilotRepository$data_prodRelease(impl));
  }
}
