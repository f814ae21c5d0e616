/*
 * Shows Places API results as RecyclerView cards, each with a name, an address and a circular
 * photo. Binding a row fills its text, tints the placeholder drawable with the theme color and
 * starts an asynchronous photo fetch through the shared PlacesClient. When that fetch succeeds,
 * the bitmap is cropped to a circle and handed to Glide, which sets it on the row's image view.
 * Tapping a card forwards its address and coordinates to the PlaceClickListener. swapPlaces
 * replaces the whole list and redraws every row.
 */
package com.zenrilor.messaging.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.model.PhotoMetadata
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPhotoRequest
import com.google.android.libraries.places.api.net.FetchPhotoResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.ui.views.CATextView

class PlaceListAdapter(
  private val mContext: Context,
  private var mPlaces: ArrayList<Place>?,
  private val placesClient: PlacesClient,
  private val placeClickListener: PlaceClickListener
) : RecyclerView.Adapter<PlaceListAdapter.PlaceViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
    val itemView: View = LayoutInflater.from(mContext).inflate(R.layout.item_place_card, parent, false)
    val newViewHolder = PlaceViewHolder(itemView)
    newViewHolder.root.background = ThemeManager.getRippleBackground()
    return newViewHolder
  }

  override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
    // Calling toString on a null name or address yields the text "null", so a missing field shows
    // that word instead of a blank.
    val placesName = mPlaces?.get(position)?.name.toString()
    val placesAddress = mPlaces?.get(position)?.address.toString()
    val placesLatLng = mPlaces?.get(position)?.latLng

    holder.nameTextView.text = placesName
    holder.addressTextView.text = placesAddress
    // The layout's placeholder drawable may be absent; the catch keeps a null drawable from
    // stopping the bind.
    try {
      holder.photoImageView.drawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
    } catch (e: NullPointerException) {
      e.printStackTrace()
    }

    mPlaces?.get(position)?.let { attemptFetchPhoto(it, holder.photoImageView, position) }

    // The click is forwarded only when the place has coordinates; otherwise the tap does nothing.
    holder.root.setOnClickListener {
      if (placesLatLng != null) {
        placeClickListener.onClick(placesAddress, placesLatLng)
      }
    }

  }

  fun swapPlaces(newPlaces: ArrayList<Place>) {
    mPlaces = newPlaces
    notifyDataSetChanged()
  }

  /**
   * A null list counts as empty.
   */
  override fun getItemCount(): Int = if (mPlaces == null) 0 else mPlaces!!.size

  override fun getItemId(position: Int): Long = position.toLong()

  override fun getItemViewType(position: Int): Int = position

  /**
   * Only the first photo metadata is fetched; a place with none keeps its placeholder.
   */
  private fun attemptFetchPhoto(place: Place, itemView: ImageView, position: Int) {
    place.photoMetadatas?.let {
      if (it.size > 0) {
        fetchPhoto(it[0], itemView, position)
      }
    }
  }

  private fun fetchPhoto(photoMetadata: PhotoMetadata, itemView: ImageView, position: Int) {
    val attributions: String = photoMetadata.attributions
    // The requested photo is limited to 500 by 300 pixels.
    val photoRequest = FetchPhotoRequest.builder(photoMetadata)
        .setMaxWidth(500)
        .setMaxHeight(300)
        .build()

    placesClient.fetchPhoto(photoRequest).addOnSuccessListener { response: FetchPhotoResponse ->

      val view = itemView
      val bitmap = response.bitmap
      // The view width is read when the response arrives; if getCircleBitmap throws
      // IllegalArgumentException, the row keeps its placeholder.
      val width = view.width

      try {

        val circleBitmap = ImageUtils.getCircleBitmap(bitmap, width)

        Glide.with(view)
            .asBitmap()
            .load(circleBitmap)
            .into(object : SimpleTarget<Bitmap>() {

              override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                view.setImageBitmap(bitmap)
              }

            })

      } catch (e: IllegalArgumentException) {
        e.printStackTrace()
      }

    }.addOnFailureListener { exception: Exception ->
      if (exception is ApiException) {
        val statusCode = exception.statusCode
        // Only ApiException failures are logged; other failures are dropped.
        Log.e(TAG, "Place not found: ${exception.message}")
      }
    }
  }

  /**
   * Each view is looked up once per holder; a cast throws if the layout lacks the id or uses
   * another view type.
   */
  inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val root: View = itemView
    val nameTextView: CATextView = itemView.findViewById(R.id.name_text_view) as CATextView
    val addressTextView: CATextView = itemView.findViewById(R.id.address_text_view) as CATextView
    val photoImageView: ImageView = itemView.findViewById(R.id.place_photo) as ImageView
  }

  companion object {
    private val TAG = PlaceListAdapter::class.java.simpleName
  }


}
