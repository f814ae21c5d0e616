/*
 * Supplies the Configuration object by delegating to AppConfigurationModule; it takes no
 * dependencies, so get() needs only the module captured at construction.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.Configuration;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppConfigurationModule_ProvidesConfiguration$data_prodReleaseFactory implements Provider<Configuration> {
  private final AppConfigurationModule module;

  public AppConfigurationModule_ProvidesConfiguration$data_prodReleaseFactory(AppConfigurationModule module) {
    this.module = module;
  }

  @Override
  public Configuration get() {
    return providesConfiguration$data_prodRelease(module);
  }

  public static Configuration providesConfiguration$data_prodRelease(
      AppConfigurationModule instance) {
    // Throws if the module returns null, so consumers of this binding never receive a null
    // Configuration.
    return Preconditions.checkNotNullFromProvides(instance.providesConfiguration$data_prodRelease());
  }
}
