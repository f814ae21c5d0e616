/*
 * Holds the content-type strings used by messages and attachments, and sorts a type into its
 * family by prefix or by exact match, ignoring case.
 */
package com.zenrilor.messaging.database

/**
 * The content types of messages and attachments, and the checks on them.
 */
object MimeType {
    val TEXT_PLAIN = "text/plain"
    val TEXT_HTML = "text/html"
    val TEXT_VCARD = "text/vcard"
    val TEXT_X_VCARD = "text/x-vcard"
    val TEXT_X_VCALENDAR = "text/x-vcalendar"
    val TEXT_DIRECTORY = "text/directory"
    val IMAGE_JPEG = "image/jpeg"
    val IMAGE_JPG = "image/jpg"
    val IMAGE_PNG = "image/png"
    val IMAGE_GIF = "image/gif"
    val IMAGE_BMP = "image/bmp"
    val IMAGE_WBMP = "image/vnd.wap.wbmp"
    val IMAGE_WEBP = "image/webp"
    val VIDEO_MPEG = "video/mpeg"
    val VIDEO_MP4 = "video/mp4"
    val VIDEO_3GPP = "video/3gpp"
    val AUDIO_MP3 = "audio/mp3"
    val AUDIO_MPEG = "audio/mpeg"
    val AUDIO_MP4 = "audio/mp4"
    val AUDIO_AMR = "audio/amr"
    val AUDIO_3GPP = "audio/3gpp"
    val AUDIO_OGG = "audio/ogg"

    /**
     * Any type starting with image/ in any case counts; null gives false.
     */
    fun isImage(mimeType: String?): Boolean = mimeType?.lowercase()?.startsWith("image/") == true

    /** A still picture: any image but a GIF. */
    fun isStaticImage(mimeType: String?): Boolean = isImage(mimeType) && !mimeType.equals(IMAGE_GIF, ignoreCase = true)

    /**
     * A prefix check after lowercasing, so "Video/MP4" is a video.
     */
    fun isVideo(mimeType: String?): Boolean = mimeType?.lowercase()?.startsWith("video/") == true

    fun isAudio(mimeType: String?): Boolean = mimeType?.lowercase()?.startsWith("audio/") == true

    /**
     * Lowercases once and compares with the three vCard types, so "TEXT/X-VCARD" counts; null
     * gives false.
     */
    fun isVcard(mimeType: String?): Boolean = mimeType?.lowercase()?.let {
        it == TEXT_VCARD || it == TEXT_X_VCARD || it == TEXT_DIRECTORY
    } == true

    /** A type a message can show: text, vCard, image, video or audio. */
    fun isSupported(mimeType: String?): Boolean =
        mimeType.equals(TEXT_PLAIN, ignoreCase = true) || isVcard(mimeType) ||
            isImage(mimeType) || isVideo(mimeType) || isAudio(mimeType)
}
