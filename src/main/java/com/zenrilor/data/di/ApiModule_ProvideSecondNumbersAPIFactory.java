package com.zenrilor.data.di;

import com.zenrilor.api.apis.SecondNumbersAPI;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideSecondNumbersAPIFactory implements Provider<SecondNumbersAPI> {
  public static SecondNumbersAPI provideSecondNumbersAPI(ApiModule instance, Retrofit retrofit) {
    // The module's result is null-checked so a null SecondNumbersAPI fails at injection time, not
    // at first use.
    return Preconditions.checkNotNullFromProvides(instance.provideSecondNumbersAPI(retrofit));
  }
}
