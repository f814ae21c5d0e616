/*
 * Holds a coordinate pair as strings and renders it either as a 600x400 static map image URL with
 * one red marker or as JSON text; build creates an instance only when both coordinates are
 * present.
 */
package com.zenrilor.messaging.ui.map

import com.zenrilor.MessagingApp
import com.zenrilor.R
import org.json.JSONException
import org.json.JSONObject

class MapPreview {

  var latitude: String? = null
  var longitude: String? = null

  override fun toString(): String = serialize()?.toString() ?: ""

  /**
   * %7C is the URL-encoded pipe that separates marker style from location, so "1.5" and "2.5" give
   * markers=color:red%7C1.5,2.5.
   */
  fun generateMap(): String = "https://maps.googleapis.com/maps/api/staticmap" +
      "?size=600x400" +
      "&markers=" + "color:red%7C" +
      latitude + "," + longitude +
      "&key=" + MessagingApp.application.getString(R.string.google_maps_api_key)

  private fun serialize(): JSONObject? {
    return try {
      val obj = JSONObject()
      obj.put(JSON_LATITUDE, latitude)
      obj.put(JSON_LONGITUDE, longitude)
      obj
    } catch (ignored: JSONException) {
      null
    }
  }

  companion object {
    private const val JSON_LATITUDE = "latitude"
    private const val JSON_LONGITUDE = "longitude"

    fun build(latitude: String?, longitude: String?): MapPreview? {
      val preview = MapPreview()
      if (latitude != null && longitude != null) {
        preview.latitude = latitude
        preview.longitude = longitude
      } else {
        return null
      }
      return preview
    }
  }

}
