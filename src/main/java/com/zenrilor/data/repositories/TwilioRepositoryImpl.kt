/*
 * Implements the Twilio repository by calling the injected data source and converting its API
 * models into the app's CD domain models. Each public method unwraps the response's data payload
 * with safe calls, so a null at any level gives null, or an empty list for the number lookup.
 * Private extension functions do the mapping: enum-like API values are uppercased and resolved
 * with valueOf, capabilities and phone numbers map to their own CD types, and timestamps go
 * through the shared toCDZonedDateTime helper. No state is kept beyond the data source reference.
 */
package com.zenrilor.data.repositories

import com.zenrilor.api.models.HttpMethod
import com.zenrilor.api.models.IncomingPhoneNumber
import com.zenrilor.api.models.Message
import com.zenrilor.api.models.PhoneNumber
import com.zenrilor.api.models.PhoneNumberCapabilities
import com.zenrilor.data.datasource.twilio.TwilioDataSource
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.models.twilio.CDMessage
import com.zenrilor.domain.models.twilio.CDNumber
import com.zenrilor.domain.models.twilio.CDPhoneNumber
import com.zenrilor.domain.models.twilio.CDPhoneNumberCapabilities
import com.zenrilor.domain.repositories.TwilioRepository

/**
 * Every call goes straight to twilioDataSource, so each method makes a fresh request and no result
 * is cached here.
 */
class TwilioRepositoryImpl(private val twilioDataSource: TwilioDataSource) : TwilioRepository {
    /**
     * A null response, data block or numbers list all collapse to emptyList, so callers cannot
     * tell a missing payload from an account with no numbers.
     */
    override suspend fun getMyPhoneNumbers(
        hashedUserID: String?,
        encryptedUserID: String?
    ): List<CDNumber> =
        twilioDataSource.getMyPhoneNumbers(hashedUserID, encryptedUserID)?.data?.numbers?.toCDNumberList()
            ?: emptyList()

    /**
     * Returns null when the response, its data or the incomingPhoneNumber field is missing;
     * otherwise the record is mapped field by field.
     */
    override suspend fun getNewSecondNumber(
        hashedUserID: String?,
        encryptedUserID: String?
    ): CDIncomingPhoneNumber? =
        twilioDataSource.getNewNumber(hashedUserID, encryptedUserID)?.data?.incomingPhoneNumber?.toCDIncomingPhoneNumber()

    /**
     * All five arguments are forwarded unchanged and in the same order; a missing response, data
     * or message yields null.
     */
    override suspend fun sendMessage(
        hashedUserID: String?,
        encryptedUserID: String?,
        toPhoneNumber: String?,
        fromPhoneNumber: String?,
        body: String?
    ): CDMessage? =
        twilioDataSource.sendMessage(
            hashedUserID,
            encryptedUserID,
            toPhoneNumber,
            fromPhoneNumber,
            body
        )?.data?.message?.toCDMessage()

    /**
     * Direction is normalised by replacing hyphens with underscores and uppercasing, so foo-bar
     * becomes FOO_BAR before valueOf, while status is only uppercased. valueOf throws
     * IllegalArgumentException for text with no matching constant. The three dates are never null,
     * because toCDZonedDateTime fills in defaults for missing parts.
     */
    private fun Message.toCDMessage(): CDMessage = CDMessage(
        body = this.body,
        numSegments = numSegments,
        direction = this.direction?.value?.replace(
            "-",
            "_"
        )?.uppercase()?.let(CDMessage.CDDirection::valueOf),
        from = this.from.toCDPhoneNumber(),
        to = this.to,
        dateUpdated = this.dateUpdated.toCDZonedDateTime(),
        price = this.price,
        errorMessage = this.errorMessage,
        uri = this.uri,
        accountSid = this.accountSid,
        numMedia = this.numMedia,
        status = this.status?.value?.uppercase()?.let(CDMessage.CDStatus::valueOf),
        messagingServiceSid = this.messagingServiceSid,
        sid = this.sid,
        dateSent = this.dateSent.toCDZonedDateTime(),
        dateCreated = this.dateCreated.toCDZonedDateTime(),
        errorCode = this.errorCode,
        priceUnit = this.priceUnit,
        apiVersion = this.apiVersion,
        subresourceUris = this.subresourceUris,
    )

    /**
     * Unlike direction in toCDMessage, these enum values are only uppercased, so the API text must
     * already use underscores wherever the constant does. HTTP method fields go through
     * toCDHttpMethod, capabilities may stay null, and each date gets defaults when absent.
     */
    private fun IncomingPhoneNumber.toCDIncomingPhoneNumber(): CDIncomingPhoneNumber =
        CDIncomingPhoneNumber(
            accountSid = this.accountSid,
            addressSid = this.addressSid,
            addressRequirements = this.addressRequirements?.value?.uppercase()
                ?.let(CDIncomingPhoneNumber.CDAddressRequirement::valueOf),
            apiVersion = this.apiVersion,
            beta = this.beta,
            capabilities = this.capabilities.toCDCapabilities(),
            dateCreated = this.dateCreated.toCDZonedDateTime(),
            dateUpdated = this.dateUpdated.toCDZonedDateTime(),
            friendlyName = this.friendlyName,
            identitySid = this.identitySid,
            phoneNumber = this.phoneNumber.toCDPhoneNumber(),
            origin = this.origin,
            sid = this.sid,
            smsApplicationSid = this.smsApplicationSid,
            smsFallbackMethod = this.smsFallbackMethod?.toCDHttpMethod(),
            smsFallbackUrl = this.smsFallbackUrl,
            smsMethod = this.smsMethod.toCDHttpMethod(),
            smsUrl = this.smsUrl,
            statusCallback = this.statusCallback,
            statusCallbackMethod = this.statusCallbackMethod.toCDHttpMethod(),
            trunkSid = this.trunkSid,
            uri = this.uri,
            voiceReceiveMode = this.voiceReceiveMode?.value?.uppercase()
                ?.let(CDIncomingPhoneNumber.CDVoiceReceiveMode::valueOf),
            voiceApplicationSid = this.voiceApplicationSid,
            voiceCallerIdLookup = this.voiceCallerIdLookup,
            voiceFallbackMethod = this.voiceFallbackMethod.toCDHttpMethod(),
            voiceFallbackUrl = this.voiceFallbackUrl,
            voiceMethod = this.voiceMethod.toCDHttpMethod(),
            voiceUrl = this.voiceUrl,
            emergencyStatus = this.emergencyStatus?.value?.uppercase()
                ?.let(CDIncomingPhoneNumber.CDEmergencyStatus::valueOf),
            emergencyAddressSid = this.emergencyAddressSid,
            emergencyAddressStatus = this.emergencyAddressStatus?.value?.uppercase()
                ?.let(CDIncomingPhoneNumber.CDEmergencyAddressStatus::valueOf),
            bundleSid = this.bundleSid,
            status = this.status,
        )

    /**
     * A null receiver or null method gives null; otherwise post becomes POST and must name a
     * CDHttpMethod constant, or valueOf throws.
     */
    private fun HttpMethod?.toCDHttpMethod(): CDIncomingPhoneNumber.CDHttpMethod? =
        this?.method?.uppercase()?.let(CDIncomingPhoneNumber.CDHttpMethod::valueOf)

    /**
     * Copies the four capability flags as they are; a null source stays null rather than becoming
     * an empty capabilities object.
     */
    private fun PhoneNumberCapabilities?.toCDCapabilities(): CDPhoneNumberCapabilities? =
        if (this != null) CDPhoneNumberCapabilities(
            mms = mms,
            sms = sms,
            voice = voice,
            fax = fax,
        ) else null

    /**
     * Only rawNumber is carried over; a null PhoneNumber maps to null.
     */
    private fun PhoneNumber?.toCDPhoneNumber(): CDPhoneNumber? =
        this?.let { CDPhoneNumber(rawNumber = it.rawNumber) }

    /**
     * The element type is written in full so it does not resolve to kotlin.Number, which Kotlin
     * imports by default. A null list returns null, which getMyPhoneNumbers turns into an empty
     * list.
     */
    private fun List<com.zenrilor.api.models.Number>?.toCDNumberList(): List<CDNumber>? =
        this?.map {
            // Fields are copied one to one; addressRequirements stays the raw value, unlike its
            // enum conversion in toCDIncomingPhoneNumber, and only capabilities is converted.
            CDNumber(
                friendlyName = it.friendlyName,
                phoneNumber = it.phoneNumber,
                lata = it.lata,
                locality = it.locality,
                rateCenter = it.rateCenter,
                latitude = it.latitude,
                longitude = it.longitude,
                region = it.region,
                postalCode = it.postalCode,
                isoCountry = it.isoCountry,
                addressRequirements = it.addressRequirements,
                beta = it.beta,
                capabilities = it.capabilities.toCDCapabilities(),
            )
        }

}
