/*
 * Turns coordinates into readable addresses with the platform Geocoder, caches the device's last
 * location and its address parts in CAPreferences, and builds a map link for sharing.
 * getAddressFromCoordinates falls back to a coordinates string. cacheLocation relies on
 * getAddressesFromCoordinates and stores address parts only when geocoding succeeds.
 */
package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /**
     * buildUrlToShare fills the {address}, {latitude} and {longitude} placeholders; the rest of
     * the template is used as is.
     */
    public static String MAP_URL_ADDRESS_LOCATION = "https://www.google.com/maps/place/{address}/@{latitude},{longitude},15z";

    /**
     * Get address strings from coordinates
     */
    public static String getAddressFromCoordinates(Context mContext, LatLng feedbackLatLng) throws IOException {
        Geocoder coder;
        List<Address> addresses = null;

        // Uses the device's default locale, unlike getAddressesFromCoordinates, which always asks
        // in US English.
        coder = new Geocoder(mContext, Locale.getDefault());

        try {
            // May throw an IOException
            addresses = coder.getFromLocation(feedbackLatLng.latitude, feedbackLatLng.longitude,
                    1);
        } catch (IOException ex) {
            // A geocoder failure does not propagate. It gives the same text as an empty result,
            // e.g. "Latitude: 40.4 Longitude: -3.7".
            ex.printStackTrace();
            return new StringBuilder().append("Latitude: ").append(feedbackLatLng.latitude).
                    append(" Longitude: ").append(feedbackLatLng.longitude).toString();
        }

        if (addresses == null || addresses.isEmpty()) {
            return new StringBuilder().append("Latitude: ").append(feedbackLatLng.latitude).
                    append(" Longitude: ").append(feedbackLatLng.longitude).toString();
        }

        // Only the first line of the first match is returned.
        return addresses.get(0).getAddressLine(0);


    }

    public static void cacheLocation(Context context, Location currentLocation) {
        // Coordinates are stored before geocoding, so they are kept even when the lookup fails.
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE,
                String.valueOf(currentLocation.getLongitude()));
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE,
                String.valueOf(currentLocation.getLatitude()));

        LatLng feedbackLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        try {
            // A null list raises IOException and an empty one makes get(0) throw
            // IndexOutOfBoundsException. Both are caught below, leaving the address preferences
            // from the last successful call untouched.
            Address address = getAddressesFromCoordinates(context, feedbackLatLng);

            // Address getters may return null for parts the geocoder lacks; those nulls are passed
            // on to the preferences.
            String strAddress = address.getAddressLine(0);
            String strCity = address.getLocality();
            String strState = address.getAdminArea();
            String strCountry = address.getCountryName();
            String strZipCode = address.getPostalCode();

            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_ADDRESS,
                    strAddress);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_CITY,
                    strCity);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_COUNTRY,
                    strCountry);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_POSTAL_CODE,
                    strZipCode);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_STATE,
                    strState);

        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    public static Address getAddressesFromCoordinates(Context mContext, LatLng feedbackLatLng) throws IOException {
        Geocoder gcd = new Geocoder(mContext, Locale.US);
        List<Address> addresses= gcd.getFromLocation(feedbackLatLng.latitude, feedbackLatLng.longitude, 1);
        if (addresses == null) {
            throw new IOException("No address found");
        }
        return addresses.get(0);
    }

    public static String buildUrlToShare(LatLng coords, String address) throws UnsupportedEncodingException {

        // The address is form-encoded, so spaces become "+". For example, (40.4, -3.7) with "Main
        // St" fills the place path with "Main+St" and the position with "40.4,-3.7".
        return MAP_URL_ADDRESS_LOCATION
                .replace("{latitude}", String.valueOf(coords.latitude))
                .replace("{longitude}", String.valueOf(coords.longitude))
                .replace("{address}", URLEncoder.encode(address, "utf-8"));
    }

}
