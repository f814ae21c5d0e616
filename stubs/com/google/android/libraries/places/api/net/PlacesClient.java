/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PlacesClient {
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    private static Place toPlace(Address a) {
        String name = a.getFeatureName() != null ? a.getFeatureName() : a.getLocality();
        String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : name;
        LatLng latLng = a.hasLatitude() && a.hasLongitude() ? new LatLng(a.getLatitude(), a.getLongitude()) : null;
        return new Place(null, name, line, latLng);
    }

    /** The addresses around the last known location, most likely first. Needs a location permission. */
    @SuppressWarnings("MissingPermission")
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location last = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
            List<PlaceLikelihood> likely = new ArrayList<>();
            if (last != null && Geocoder.isPresent()) {
                // The geocoder lookup blocks the calling thread and the returned task is already
                // complete, whereas the Places SDK completes its task asynchronously.
                List<Address> found = new Geocoder(context).getFromLocation(last.getLatitude(), last.getLongitude(), 5);
                for (int i = 0; found != null && i < found.size(); i++) {
                    // Likelihoods are set by rank alone (first 1.0, second 0.5, third about 0.33)
                    // rather than estimated as the Places SDK does.
                    likely.add(new PlaceLikelihood(toPlace(found.get(i)), 1.0 / (i + 1)));
                }
            }
            return Tasks.forResult(new FindCurrentPlaceResponse(likely));
        } catch (SecurityException | IOException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, e.getMessage())));
        }
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        try {
            // The request's location bias is ignored here, so matches come only from the
            // geocoder's name search.
            if (request.query != null && Geocoder.isPresent()) {
                List<Address> found = new Geocoder(context).getFromLocationName(request.query, 5);
                for (int i = 0; found != null && i < found.size(); i++) {
                    Place p = toPlace(found.get(i));
                    predictions.add(new AutocompletePrediction(String.valueOf(i), p.getName(), p.getAddress()));
                }
            }
        } catch (IOException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    /** Places here carry no photos, so there is none to fetch. */
    public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "no photo")));
    }
}
