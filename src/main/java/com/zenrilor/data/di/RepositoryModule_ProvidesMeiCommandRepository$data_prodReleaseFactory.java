package com.zenrilor.data.di;

import com.zenrilor.data.repositories.MeiCommandRepositoryImpl;
import com.zenrilor.domain.repositories.MeiCommandRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesMeiCommandRepository$data_prodReleaseFactory implements Provider<MeiCommandRepository> {
  public static MeiCommandRepository providesMeiCommandRepository$data_prodRelease(
      RepositoryModule instance, MeiCommandRepositoryImpl impl) {
    // The module maps the concrete MeiCommandRepositoryImpl to its domain interface, and a null
    // return throws at injection time.
    return Preconditions.checkNotNullFromProvides(instance.providesMeiCommandRepository$data_prodRelease(impl));
  }
}
