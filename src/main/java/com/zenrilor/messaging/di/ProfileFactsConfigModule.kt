/*
 * Supplies the named base URL and key strings plus a user id function for profile facts. Reusable
 * lets Dagger cache the results without promising a single instance.
 */
package com.zenrilor.messaging.di

import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.data.Configuration
import dagger.Module
import dagger.Provides
import dagger.Reusable
import javax.inject.Named

@Module
class ProfileFactsConfigModule {

    @Reusable
    @Provides
    @Named("profileFactsBaseUrl")
    fun providesProfileFactsBaseUrl(): String = Configuration.url("https://botsettings.example/mei/profile/facts")

    @Reusable
    @Provides
    @Named("profileFactsMeiMobileKey")
    fun providesMeiMobileKey(): String = "YOUR_MEI_MOBILE_KEY"

    /**
     * Returns a function, so the preference is read on each call rather than at injection, and a
     * missing value becomes an empty string.
     */
    @Reusable
    @Provides
    fun providesEncryptedUserIdProvider(): () -> String = {
        CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID) ?: ""
    }


}
