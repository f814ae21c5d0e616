/*
 * Keeps the gallery file list in LiveData that lasts across configuration changes.
 */
package com.zenrilor.messaging.ui.gallery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GalleryViewModel : ViewModel() {

    val listOfFiles = MutableLiveData<List<GalleryTuple>>()

}
