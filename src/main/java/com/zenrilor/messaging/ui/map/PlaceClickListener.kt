/*
 * Callback contract the place list uses to report a tapped place's address and coordinates.
 */
package com.zenrilor.messaging.ui.map

import com.google.android.gms.maps.model.LatLng

interface PlaceClickListener {
  fun onClick(address: String, latLng: LatLng)
}
