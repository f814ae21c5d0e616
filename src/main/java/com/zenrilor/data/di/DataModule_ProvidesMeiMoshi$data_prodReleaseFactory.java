/*
 * Supplies the Moshi instance from DataModule; with no inputs, get() just calls the module through
 * the static helper, which rejects a null result with an exception.
 */
package com.zenrilor.data.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvidesMeiMoshi$data_prodReleaseFactory implements Provider<Moshi> {
  private final DataModule module;

  public DataModule_ProvidesMeiMoshi$data_prodReleaseFactory(DataModule module) {
    this.module = module;
  }

  @Override
  public Moshi get() {
    return providesMeiMoshi$data_prodRelease(module);
  }

  public static Moshi providesMeiMoshi$data_prodRelease(DataModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesMeiMoshi$data_prodRelease());
  }
}
