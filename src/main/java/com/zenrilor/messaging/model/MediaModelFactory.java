/*
 * Turns a PDU part into a media model chosen by its content type: image, video and audio types
 * match by prefix, while vCard and plain text need an exact case-insensitive match. Image, video
 * and audio constructor failures are printed and turned into null, and any other type also yields
 * null.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.util.Log;

import com.google.android.mms.pdu_alt.PduPart;

public class MediaModelFactory {

public static MediaModel getGenericMediaModel(Context context,
										String contentType,
										PduPart part ) {
	// Prefix checks are case-sensitive, so "IMAGE/png" skips every branch and is logged as
	// unsupported.
	if (contentType.startsWith("image/")) {
		try {
			return new ImageModel(context, part.getDataUri(), null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	if (contentType.startsWith("video/")){
		try {
			return new VideoModel(context, part.getDataUri(), null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	if (contentType.startsWith("audio/")) {
		try {
			return new AudioModel(context, part.getDataUri());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	if (contentType.equalsIgnoreCase("text/x-vcard")) {
		return new VCardModel(context, contentType, null, part.getCharset(), part.getData(), null);
	}

	if (contentType.equalsIgnoreCase("text/plain")) {
		return new TextModel(context, contentType, null, part.getCharset(), part.getData(), null);
	}

	// SMIL parts return null without a log entry.
	if (!contentType.equals("application/smil")){
		Log.e("MediaModel", "unsupported media type: " + contentType);
	}
	return null;
}

}
