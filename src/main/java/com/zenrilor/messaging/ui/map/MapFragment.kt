/*
 * Shows a bottom-sheet dialog with a Google map where the user picks a location and sends it back
 * to a MapListener as a share URL, with a preview bitmap when one loads. onViewCreated asks for
 * the map asynchronously, and onMapReady then starts a device location lookup, turns on the
 * my-location layer and fills a list of nearby places from the Places API. Device fixes, map taps
 * and picks from the place list all write the same latitude, longitude, address and single marker.
 * applyCoordinates reads that state, so the last writer wins. The map must be ready before any
 * code that adds a marker or moves the camera runs, because that code uses the lateinit map.
 */
package com.zenrilor.messaging.ui.map

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.LocationUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.VerticalDividerItemDecoration

import java.util.ArrayList

/**
 * The fragment is its own map-ready, map-click and my-location-button listener; onMapReady
 * registers it for the two map events.
 */
class MapFragment : BottomSheetDialogFragment(), OnMapReadyCallback,
    GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener {
    /**
     * Reverse-geocoded text copied from the subtitle view. It stays empty until a fix or tap fills
     * it, and it is passed with the coordinates to LocationUtils.buildUrlToShare.
     */
    private var address: String = ""
    private var PROXIMITY_RADIUS = 10000
    private val DEFAULT_ZOOM = 11f
    lateinit var mContext: Context
    /**
     * Together with latitude, this holds the position that applyCoordinates sends. Device fixes,
     * map taps and place picks all overwrite it.
     */
    private var longitude = 0.0
    private var latitude = 0.0
    private val TAG = "MapFragment"
    /**
     * Written only by the location-update callback.
     */
    private var lastlocation: Location? = null
    /**
     * Holds at most one marker: every path that sets a new position removes this marker before
     * adding the next one.
     */
    private var currentLocationmMarker: Marker? = null
    /**
     * locationRequest and fusedLocationClient are first assigned in createLocationRequest, before
     * locationCallback is. A check that locationCallback is initialized therefore also guarantees
     * that the client exists.
     */
    lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Set only by device fixes, never by taps or place picks. applyCoordinates uses it and the
     * marker to tell whether any position has been chosen.
     */
    private var mCurrentLocation: Location? = null
    /**
     * Request code handed to startResolutionForResult when the location settings check fails with
     * a resolvable error.
     */
    private val REQUEST_CHECK_SETTINGS = 2525
    /**
     * Assigned in onMapReady. Adding markers and animating the camera both need it.
     */
    lateinit var map: GoogleMap
    lateinit var placesClient: PlacesClient
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: PlaceListAdapter
    /**
     * Set only through newInstance. Every result goes through it with a safe call, so a null
     * listener just drops the result.
     */
    private var mMapListener: MapListener? = null
    /**
     * mContext is the hosting activity, and the Places client is built from it once per fragment
     * instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mContext = requireActivity()
        // Construct a PlacesClient
        placesClient = Places.createClient(mContext)
    }

    /**
     * By now onViewCreated has run, so requireView succeeds. The list starts with no places until
     * findCurrentPlace swaps some in.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set up the recycler view
        mRecyclerView = requireView().findViewById(R.id.places_list_recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        // The address the adapter passes is ignored: changeToThisLocation builds its own address
        // by reverse geocoding the LatLng.
        mAdapter = PlaceListAdapter(mContext, null, placesClient, object : PlaceClickListener {
            override fun onClick(address: String, latLng: LatLng) {
                changeToThisLocation(latLng)
            }
        })
        mRecyclerView.adapter = mAdapter
        mRecyclerView.addItemDecoration(VerticalDividerItemDecoration(0, false))
        // The send button and the tick icon both lead to applyCoordinates.
        val yourButton = requireView().findViewById(R.id.send_button) as AppCompatImageButton
        yourButton.setOnClickListener(View.OnClickListener {
            applyCoordinates()
        })
    }

    /**
     * Updates are removed only if a callback exists, because stopLocationUpdates reads lateinit
     * fields that are set only once createLocationRequest has run. Errors from removing the map
     * fragment are printed, not thrown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (::locationCallback.isInitialized) {
            stopLocationUpdates()
        }
        try {
            val f = childFragmentManager.findFragmentById(R.id.map)
            val ft = activity?.supportFragmentManager?.beginTransaction()
            if (f != null && ft != null) {
                ft.remove(f)
            }
            ft?.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The layout holds the SupportMapFragment with id map that onViewCreated looks up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getMapAsync calls onMapReady later. If no map fragment is found, map stays unset and the
        // location and tap paths never start.
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        val ivBack = view.findViewById<ImageView>(R.id.iv_back)
        val ivTick = view.findViewById<ImageView>(R.id.iv_tick)
        val ivRefresh = view.findViewById<ImageView>(R.id.iv_refresh)
        val ivIconView = view.findViewById<ImageView>(R.id.icon_view)
        ivBack.setOnClickListener(View.OnClickListener {
            dismiss()
        })
        ivTick.setOnClickListener(View.OnClickListener {
            applyCoordinates()
        })
        // Refresh repeats the startup steps: a new location lookup and a new nearby-places query.
        ivRefresh.setOnClickListener(View.OnClickListener {
            createLocationRequest()
            findCurrentPlace()
        })
        // Header, texts, icons and background all take their colors from ThemeManager.
        view.findViewById<RelativeLayout>(R.id.rl_top).setBackgroundColor(ThemeManager.getColor())
        view.findViewById<CATextView>(R.id.map_text_view).setTextColor(ThemeManager.getTextOnColorPrimary())
        ivBack.drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
        ivTick.drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
        ivRefresh.drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
        view.findViewById<CATextView>(R.id.title_map).setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        view.findViewById<CATextView>(R.id.subtitle_map).setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        view.findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())
        view.findViewById<CATextView>(R.id.map_privacy_text).setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        ivIconView.setImageResource(R.drawable.ic_my_location_black_24dp)
        ivIconView.drawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
        view.findViewById<AppCompatImageButton>(R.id.send_button).setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)


    }

    /**
     * The send is asynchronous. dismiss() at the end runs right after the Glide request is queued,
     * before any result. Glide is bound to the activity context rather than the fragment, so the
     * callback can still reach the listener after the sheet closes.
     */
    private fun applyCoordinates() {
        // Latitude and longitude are 0.0 until a location or tap sets them, so confirming before
        // either does nothing.
        if (mCurrentLocation == null && currentLocationmMarker == null) return
        // A null preview skips the image and sends only the URL.
        val mapPreview = MapPreview.build(latitude.toString(), longitude.toString())
        if (mapPreview != null) {
            // The bitmap is fit-centered, and nothing is kept in Glide's disk cache.
            val options = RequestOptions()
                .encodeFormat(Bitmap.CompressFormat.JPEG)
                .encodeQuality(80)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
            Glide.with(mContext)
                .asBitmap()
                .load(Uri.parse(mapPreview.generateMap()))
                .apply(options)
                .into(object : CustomTarget<Bitmap>() {
                    // Success uses the two-argument onMapDone. The fields are read when the
                    // callback runs, not when the request starts.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        mMapListener?.onMapDone(
                            LocationUtils.buildUrlToShare(LatLng(latitude, longitude), address), resource
                        )
                    }
                    // If the image fails, the URL is still delivered, just without a bitmap.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        mMapListener?.onMapDone(LocationUtils.buildUrlToShare(LatLng(latitude, longitude), address))
                        super.onLoadFailed(errorDrawable)
                    }
                    // Nothing keeps a reference to the bitmap, so there is nothing to release
                    // here.
                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        } else {
            mMapListener?.onMapDone(LocationUtils.buildUrlToShare(LatLng(latitude, longitude), address))
        }
        dismiss()
    }

    /**
     * The result callback has two overloads: URL only, or URL plus the loaded preview bitmap.
     */
    interface MapListener {
        fun onMapDone(url: String)
        fun onMapDone(url: String, bitmap: Bitmap)
    }

    /**
     * The location lookup starts here only when fine location is granted, while the other
     * permission checks also accept coarse. The click listeners are registered either way, so taps
     * still work without permission.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap == null) {
            return
        }
        map = googleMap
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        // The local shadows the fragment property and is null if the fragment is detached.
        val context = context
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            createLocationRequest()
            updateLocationUI()
            findCurrentPlace()
        }
        map.setOnMapClickListener(this)
        map.setOnMyLocationButtonClickListener(this)
    }

    /**
     * Provides a list of places that are likely at the device's current location.
     */
    private fun findCurrentPlace() {
        // Use fields to define the data types to return.
        val placeFields = ArrayList<Place.Field>()
        // These fields decide which Place data the response carries to the adapter; LAT_LNG is the
        // position a list click reports.
        placeFields.add(Place.Field.NAME)
        placeFields.add(Place.Field.ADDRESS)
        placeFields.add(Place.Field.LAT_LNG)
        placeFields.add(Place.Field.PHOTO_METADATAS)

        // Get the likely places - that is, the businesses and other points of interest that
        // are the best match for the device's current location.
        val request = FindCurrentPlaceRequest.newInstance(placeFields)

        // Call findCurrentPlace and handle the response (first check that the user has granted permission).
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The task completes on the main thread. On success the adapter's list is replaced by
            // the places in likelihood order. On failure only an ApiException status is logged,
            // and the list keeps its old contents.
            val placeResponse = placesClient.findCurrentPlace(request)
            placeResponse.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val response = task.result
                    val places = ArrayList<Place>()

                    // Build list of places
                    for (placeLikelihood in response!!.placeLikelihoods) {
                        places.add(placeLikelihood.place)
                    }

                    // Pass places to the adapter to update the view.
                    mAdapter.swapPlaces(places)
                } else {
                    val exception = task.exception
                    if (exception is ApiException) {
                        val apiException = exception
                        Log.e(TAG, "Place not found: " + apiException.statusCode)
                    }
                }
            }


        }
    }

    /**
     * Enables the my-location layer and its button on the map.
     */

    private fun updateLocationUI() {
        // A SecurityException, thrown when the location permission is missing, is printed, and the
        // map keeps its layer and button off.
        try {
            map.setMyLocationEnabled(true)
            map.getUiSettings().setMyLocationButtonEnabled(true)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * The listener runs each time the dialog is shown, after the bottom-sheet view exists.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            // Drop the bottom sheet behavior so the sheet cannot be dragged away
            val layoutParams = dialog.window?.findViewById<View>(com.zenrilor.R.id.design_bottom_sheet)?.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.behavior = null
        }
        return dialog
    }

    /**
     * It returns early once the view is gone, so no new updates are registered for a closed sheet.
     * Results come on the main looper, so the callback can touch the map and views directly.
     */
    private fun startLocationUpdates() {
        if (view == null) return
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback, Looper.getMainLooper())
        }

    }

    /**
     * The order is: remove any old callback, build the request and callback, check the device
     * settings, use the cached last location if there is one, and finally register for updates.
     */
    private fun createLocationRequest(): Boolean {
        // Captured by the callback below, but the callback runs later on the main looper, so this
        // function always returns false: nothing can change it before the return.
        var changed = false
        // Each call builds a new request, client and callback, and first removes the callback
        // from an earlier call.
        if (::locationCallback.isInitialized) {
            stopLocationUpdates()
        }
        locationRequest = LocationRequest.create()
        // Intervals are in milliseconds: one update every 10 s, never faster than every 5 s, at
        // balanced power accuracy.
        locationRequest.interval = (10000).toLong()
        locationRequest.fastestInterval = (5000).toLong()
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
        // Each delivered fix is saved to preferences and the fields, replaces the marker, animates
        // the camera to zoom 15.5 and reverse-geocodes the subtitle.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (!locationResult.equals(null)) {
                    for (location in locationResult.locations) {
                        if (lastlocation != null) {
                            changed = lastlocation != location
                        }
                        mCurrentLocation = location
                        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE, location.longitude.toString())
                        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE, location.latitude.toString())
                        latitude = location.latitude
                        longitude = location.longitude
                        lastlocation = location
                        if (currentLocationmMarker != null) {
                            currentLocationmMarker!!.remove()
                        }
                        val latlng = LatLng(location.latitude, location.longitude)
                        val markerOptions = MarkerOptions()
                        markerOptions.position(latlng)
                        markerOptions.title("Current Location")
                        currentLocationmMarker = map.addMarker(markerOptions)
                        val cameraPosition = CameraPosition.Builder()
                            .target(latlng)      // Sets the center of the map to location user
                            .zoom(15.5f)                   // Sets the zoom
                            .bearing(0f)                // Points the camera north
                            .tilt(0f)                   // No tilt
                            .build() // Creates a CameraPosition from the builder

                        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
                        changeCamera(cameraUpdate)

                        // Once the view is gone, the subtitle is skipped and address keeps its
                        // earlier value.
                        view?.findViewById<CATextView>(R.id.subtitle_map)?.let {
                            it.text = LocationUtils.getAddressFromCoordinates(mContext, latlng)
                            address = it.text.toString()
                        }
                        // The callback is removed after the first fix, so each
                        // createLocationRequest call yields one fresh fix. Any other locations in
                        // the same result are still handled by the loop.
                        stopLocationUpdates()
                    }


                }
            }
        }

        // Check that the device location settings satisfy the request
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        // If the device settings meet the request, the cached last location is used. If they do
        // not and the failure is resolvable, the system resolution dialog is shown.
        val client: SettingsClient = LocationServices.getSettingsClient(mContext)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(requireActivity(), OnSuccessListener<LocationSettingsResponse> {
            if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The cached location can be null, for example when no fix has been taken yet. In
                // that case only live updates can supply a position.
                fusedLocationClient.lastLocation?.addOnSuccessListener(requireActivity(), OnSuccessListener { location ->
                    if (location == null) {
                        startLocationUpdates()
                    } else {
                        // Location settings are satisfied and a last known location is available
                        mCurrentLocation = location
                        // Unlike the update callback, this path moves the camera but places no
                        // marker. mCurrentLocation alone lets applyCoordinates pass its guard.
                        latitude = location.latitude
                        longitude = location.longitude
                        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE,
                        location.longitude.toString()) // USER LAST LONGITUDE
                        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE,
                        location.latitude.toString()) // USER LAST LATITUDE
                        val cameraPosition = CameraPosition.Builder()
                            .target(LatLng(
                                location.latitude,
                                location.longitude))   // Sets the center of the map to location user
                            .zoom(15.5f)                   // Sets the zoom
                            .bearing(0f)                // Points the camera north
                            .tilt(0f)                   // No tilt
                            .build() // Creates a CameraPosition from the builder

                        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
                        changeCamera(cameraUpdate)
                        view?.findViewById<CATextView>(R.id.subtitle_map)?.let { subtitle ->
                            subtitle.text = LocationUtils.getAddressFromCoordinates(
                                mContext,
                                LatLng(location.latitude,location.longitude)
                            )
                            address = subtitle.text.toString()
                        }
                    }
                })
            }
        })
        // A failure to launch the resolution intent is dropped, and updates are still registered
        // below.
        task.addOnFailureListener(requireActivity(), OnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(requireActivity(), REQUEST_CHECK_SETTINGS)
                } catch (ignored: IntentSender.SendIntentException) {
                }
            }
        })
        // This runs whether or not a cached location was found. A later fresh fix then overwrites
        // the cached position, address and camera.
        startLocationUpdates()
        return changed
    }

    /**
     * Map taps and place picks both come here. The point is written to preferences and the fields,
     * and the marker is moved there before the camera is animated and the subtitle is updated.
     */
    private fun changeToThisLocation(newLocation: LatLng?) {
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE,newLocation?.longitude.toString()) // USER LAST LONGITUDE
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE,newLocation?.latitude.toString()) // USER LAST LATITUDE
        latitude  = newLocation!!.latitude
        longitude = newLocation!!.longitude
        if (currentLocationmMarker != null) {
            currentLocationmMarker!!.remove()
        }
        //Place current location marker
        val markerOptions = MarkerOptions()
        markerOptions.position(newLocation)
        markerOptions.title("Current Location")
        currentLocationmMarker = map.addMarker(markerOptions)

        //move map camera
        val cameraPosition = CameraPosition.Builder()
            .target(newLocation!!)      // Sets the center of the map to location user
            .zoom(15.5f)                   // Sets the zoom
            .bearing(0f)                // Points the camera north
            .tilt(0f)                   // No tilt
            .build() // Creates a CameraPosition from the builder

        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
        changeCamera(cameraUpdate)
        // requireView is used here, unlike the location callbacks, which use view? and skip
        // updates when the view is gone.
        val subtitle = requireView().findViewById<CATextView>(R.id.subtitle_map)
        try {
            subtitle.text = LocationUtils.getAddressFromCoordinates(mContext
                , newLocation)
            address = subtitle.text.toString()
        }catch (e:IndexOutOfBoundsException){
            subtitle.text  = "Latitude: " + newLocation.latitude + " Longitude: " + newLocation.longitude
            address = subtitle.text.toString()
        }


    }

    /**
     * Animates with no completion callback.
     */
    private fun changeCamera(update: CameraUpdate) {
        changeCamera(update, null)
    }

    /**
     * Every camera move takes one second. The map must already be set by onMapReady.
     */
    private fun changeCamera(update: CameraUpdate, callback: GoogleMap.CancelableCallback?) {
        val duration = 1000
        // The duration must be strictly positive so we make it at least 1.
        map.animateCamera(
            update,
            Math.max(duration, 1),
            callback)
    }

    /**
     * This needs both fusedLocationClient and locationCallback to be initialized, which callers
     * check first.
     */
    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * A tap moves the marker and the chosen point to the tapped position.
     */
    override fun onMapClick(newLocation: LatLng?) {
        changeToThisLocation(newLocation)
    }

    /**
     * Returning false lets the map also run its own centering. The later fix from
     * createLocationRequest then animates the camera again and places the marker.
     */
    override fun onMyLocationButtonClick(): Boolean {
        createLocationRequest()
        findCurrentPlace()
        return false
    }

    companion object {
        fun newInstance(listener: MapListener): MapFragment {
            // The listener belongs to this instance and ends with it. A fragment rebuilt by the
            // system without newInstance has none, so a place confirmed there goes nowhere.
            return MapFragment().also { it.mMapListener = listener }
        }
    }
}
