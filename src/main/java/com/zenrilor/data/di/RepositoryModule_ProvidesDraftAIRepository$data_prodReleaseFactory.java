package com.zenrilor.data.di;

import com.zenrilor.data.repositories.DraftAIRepositoryImpl;
import com.zenrilor.domain.repositories.DraftAIRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RepositoryModule_ProvidesDraftAIRepository$data_prodReleaseFactory implements Provider<DraftAIRepository> {
  public static DraftAIRepository providesDraftAIRepository$data_prodRelease(
      RepositoryModule instance, DraftAIRepositoryImpl impl) {
    // The module maps the concrete DraftAIRepositoryImpl to its domain interface, and a null
    // return throws at injection time.
    return Preconditions.checkNotNullFromProvides(instance.providesDraftAIRepository$data_prodRelease(impl));
  }
}
