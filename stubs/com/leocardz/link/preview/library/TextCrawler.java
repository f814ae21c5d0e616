/*
 * Stand-in for com.leocardz:link-preview (Android-Link-Preview, JitPack only): only the members the
 * app calls. It does what the library does: fetches the page with jsoup and reads its title,
 * description and pictures.
 */
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.net.URI;

/** Fetches a page off the main thread and hands what it read to the callback on the main thread. */
public class TextCrawler {
    private static final int TIMEOUT_MS = 10000;

    public void makePreview(LinkPreviewCallback callback, String url) {
        makePreview(callback, url, 1);
    }

    /** imageQuantity: how many pictures to collect at most. */
    public void makePreview(LinkPreviewCallback callback, String url, int imageQuantity) {
        if (callback != null) callback.onPre();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            SourceContent content = crawl(url, imageQuantity);
            if (callback != null) main.post(() -> callback.onPos(content, !content.isSuccess()));
        }, "link-preview").start();
    }

    static SourceContent crawl(String url, int imageQuantity) {
        SourceContent content = new SourceContent();
        content.setUrl(url == null ? "" : url);
        if (url == null || url.trim().isEmpty()) return content;
        String target = url.trim().matches("(?i)^https?://.*") ? url.trim() : "http://" + url.trim();
        try {
            Connection.Response response = Jsoup.connect(target).timeout(TIMEOUT_MS).followRedirects(true).execute();
            Document doc = response.parse();
            content.setFinalUrl(response.url().toString());
            content.setCannonicalUrl(new URI(response.url().toString()).getHost());
            content.setTitle(first(meta(doc, "og:title"), doc.title()));
            content.setDescription(first(meta(doc, "og:description"), meta(doc, "description")));
            String og = meta(doc, "og:image");
            if (!og.isEmpty()) content.getImages().add(og);
            for (Element img : doc.select("img[src]")) {
                if (content.getImages().size() >= Math.max(1, imageQuantity)) break;
                String src = img.absUrl("src");
                if (!src.isEmpty() && !content.getImages().contains(src)) content.getImages().add(src);
            }
            content.setSuccess(true);
        } catch (Exception e) {
            content.setSuccess(false);
        }
        return content;
    }

    private static String meta(Document doc, String name) {
        Element e = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return e == null ? "" : e.attr("content").trim();
    }

    private static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : (b == null ? "" : b.trim());
    }
}
