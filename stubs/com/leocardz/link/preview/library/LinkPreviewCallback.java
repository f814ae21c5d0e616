/*
 * Stand-in for com.leocardz:link-preview (Android-Link-Preview, JitPack only): only the members the
 * app calls. It does what the library does: fetches the page with jsoup and reads its title,
 * description and pictures.
 */
package com.leocardz.link.preview.library;

/** Told before the page is fetched and with what was read from it (isNull when nothing was). */
public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
