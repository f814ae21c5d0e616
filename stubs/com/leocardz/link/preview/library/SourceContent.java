/*
 * Stand-in for com.leocardz:link-preview (Android-Link-Preview, JitPack only): only the members the
 * app calls. It does what the library does: fetches the page with jsoup and reads its title,
 * description and pictures.
 */
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

/** What was read from a page. */
public class SourceContent {
    private boolean success;
    private String url = "";
    private String finalUrl = "";
    private String cannonicalUrl = "";
    private String title = "";
    private String description = "";
    private List<String> images = new ArrayList<>();

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getFinalUrl() { return finalUrl; }

    public void setFinalUrl(String finalUrl) { this.finalUrl = finalUrl; }

    public String getCannonicalUrl() { return cannonicalUrl; }

    public void setCannonicalUrl(String cannonicalUrl) { this.cannonicalUrl = cannonicalUrl; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public List<String> getImages() { return images; }

    public void setImages(List<String> images) { this.images = images; }
}
