package com.zenrilor.messaging.ui.gallery

/**
 * Combine a list of MIME types into a broader MIME type.
 * Example:
 * [text/plain, text/html] -> text / *
 * [image/jpg, image/bmp] -> image / *
 * [text/plain, image/jpg] -> * / *
 */
fun combineMimeTypes(pStrings: List<String>): String {
    if (pStrings.isEmpty()) {
        return "*/*"
    } else if (pStrings.size == 1) {
        return pStrings[0]
    }
    // The parts are split on the first slash, so every entry must contain one; an entry without a
    // slash throws at index 1.
    val uniqueMimeTypeMainPartSet = pStrings.map { it.split("/")[0] }.toSortedSet()
    val uniqueMimeTypeSubPartSet = pStrings.map { it.split("/")[1] }.toSortedSet()
    if (uniqueMimeTypeMainPartSet.size == 1 && uniqueMimeTypeSubPartSet.size == 1) {
        return "${uniqueMimeTypeMainPartSet.first()}/${uniqueMimeTypeSubPartSet.first()}"
    } else if (uniqueMimeTypeMainPartSet.size == 1 && uniqueMimeTypeSubPartSet.size != 1) {
        return "${uniqueMimeTypeMainPartSet.first()}/*"
    } else {
        return "*/*"
    }
}
