/*
 * Binds one message row: its text body, MMS attachments, an image link, a map location or a single
 * link preview, all placed into the mMmsView container. Each public bind path first moves
 * mPreviewViews aside as the "previous" list and starts a fresh one. It then reuses any previous
 * view whose media or url matches, builds the rest with the static create*Preview factories, and
 * finally removes from the container whatever previous views were left unclaimed. The factories
 * inflate a layout, size it against the bubble width, load pixels with Glide and register
 * LiveViewManager callbacks that recolor the view when the theme or background preference changes.
 * Image and video sizes are kept in a static LRU, and crawled link metadata in a static set, both
 * shared by every holder.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.mms.ContentType;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.LiveView;
import com.zenrilor.messaging.interfaces.SlideViewInterface;
import com.zenrilor.messaging.model.MediaModel;
import com.zenrilor.messaging.model.SlideModel;
import com.zenrilor.messaging.model.SlideshowModel;
import com.zenrilor.messaging.model.TextModel;
import com.zenrilor.messaging.model.VCardModel;
import com.zenrilor.messaging.submanagement.SubscriptionView;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ClickyViewHolder;
import com.zenrilor.messaging.ui.map.MapPreview;
import com.zenrilor.messaging.ui.mms.Presenter;
import com.zenrilor.messaging.ui.views.AudioPlayer;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifImageView;

/**
 * Row holder for one MessageItem; every bind method relies on mMmsView and mRoot having been set
 * up by the constructor.
 */
public class MessageListViewHolderLegacy extends ClickyViewHolder<MessageItem> implements SlideViewInterface {
    /**
     * Shared by all holders and keyed by uri.toString(), holding {width, height}; with LruCache's
     * default per-entry size it keeps up to 200 URIs. Failed reads are not stored, so they are
     * retried on the next bind.
     */
    private static final LruCache<String, int[]> sDimsCache = new LruCache<>(200);


    @BindView(R.id.SMSdeliveryText)
    CATextView SMSdeliveryText;
    @BindView(R.id.SMStypeText)
    CATextView SMStypeText;
    @BindView(R.id.SMStimeText)
    CATextView SMStimeText;
    @BindView(R.id.SMSBodyText)
    MAEmojiTextView SMSBodyText;
    @BindView(R.id.space_indicator)
    View mSpaceIndicator;
    /**
     * Container that receives every attachment, map, image-link and link-preview view;
     * mPreviewViews records which of its children this holder currently owns.
     */
    @BindView(R.id.mms_view)
    LinearLayout mMmsView;
    @BindView(R.id.delivered_indicator)
    ImageView mDeliveredIndicator;
    @BindView(R.id.details_indicator)
    ImageView mDetailsIndicator;
    @BindView(R.id.details_flag)
    AppCompatImageView mFlagIndicator;
    @BindView(R.id.subscription_prefix)
    CATextView subscriptionPrefix;
    @BindView(R.id.subscription_received)
    SubscriptionView subscriptionView;
    @BindView(R.id.avatar)
    @Nullable
    AvatarView avatarView;

    /**
     * Stays null until inflateDownloadControls runs, which is also how that method knows it has
     * already run.
     */
    Button mDownloadButton;
    CATextView mDownloadingLabel;
    Presenter mPresenter;
    /**
     * Item root view; the factories take it, cast to ViewGroup, as the inflation parent so layout
     * params are generated without attaching.
     */
    protected View mRoot;
    private final String TAG = "MessageListViewHolder";

    /**
     * Pairs a created view with the key used to recognize it on the next bind. Exactly one key is
     * set: media for slideshow attachments, url for image links, map links and link previews.
     */
    private static class ViewWrapper {
        final View view;
        final MediaModel media;
        final String url;

        ViewWrapper(final View view, final MediaModel media) {
            this.view = view;
            this.media = media;
            this.url = null;
        }

        ViewWrapper(final View view, final String url) {
            this.view = view;
            this.media = null;
            this.url = url;
        }
    }

    /**
     * Views this holder placed in mMmsView during the latest bind; each bind path replaces this
     * list, and clearMMS empties it.
     */
    private ArrayList<ViewWrapper> mPreviewViews;

    MessageListViewHolderLegacy(CACompatActivity context, View view) {
        super(context, view);
        mRoot = view;
        // Must run before anything touches the @BindView fields; until then they are null.
        ButterKnife.bind(this, view);
        mPreviewViews = new ArrayList<>();
    }

    /**
     * Registers this holder under the THEME preference, so the given callback runs when the theme
     * changes.
     */
    void setLiveViewCallback(LiveView call){
        LiveViewManager.registerView(CAPreference.THEME, this, call);
    }

    /**
     * Shows the download stub and looks up its button and label only on the first call; the null
     * check makes later calls no-ops, so both fields are non-null after any call.
     */
    void inflateDownloadControls() {
        if (mDownloadButton == null) {
            mRoot.findViewById(R.id.mms_downloading_view_stub).setVisibility(View.VISIBLE);
            mDownloadButton = mRoot.findViewById(R.id.btn_download_msg);
            mDownloadingLabel = mRoot.findViewById(R.id.label_downloading);
        }
     }

    /**
     * Identity search over the views currently owned. It returns null for an unknown view and for
     * url-keyed views (maps, image links, link previews), whose media is null.
     */
    public MediaModel getMedia(View v) {
        for (ViewWrapper w : mPreviewViews) {
            if (v == w.view) {
                return w.media;
            }
        }

        return null;
    }

    @Override
    public void setImage(String name, Bitmap bitmap) {

    }

    @Override
    public void setImageRegionFit(String fit) {

    }

    @Override
    public void setImageVisibility(boolean visible) {

    }

    @Override
    public void setVideo(String name, Uri video) {

    }

    @Override
    public void setVideoVisibility(boolean visible) {

    }

    @Override
    public void startVideo() {

    }

    @Override
    public void pauseVideo() {

    }

    @Override
    public void stopVideo() {

    }

    @Override
    public void seekVideo(int seekTo) {

    }

    @Override
    public void setAudio(Uri audio, String name, Map<String, ?> extras) {

    }

    @Override
    public void setText(String name, String text) {

    }

    @Override
    public void setTextVisibility(boolean visible) {

    }

    @Override
    public void startAudio() {

    }

    @Override
    public void pauseAudio() {

    }

    @Override
    public void stopAudio() {

    }

    @Override
    public void seekAudio(int seekTo) {

    }

    @Override
    public void reset() {
    }

    /**
     * Rebinds all slides of an MMS. Each slide step pulls matching wrappers out of previousViews,
     * so what remains afterwards is exactly the set of stale views. A null slideshow binds
     * nothing, and every previous view is then removed.
     */
    void bindAttachments(SlideshowModel sm, boolean presenterSent, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        // Save away the current set of attachments so we can tell if they change.
        ArrayList<ViewWrapper> previousViews = mPreviewViews;

        // Setup the container for the presenter's elements
        mPreviewViews = new ArrayList<ViewWrapper>();

        if (sm != null) {
            for (SlideModel slide : sm) {
                bindAttachments(slide, presenterSent, previousViews, onClickListener,onLongClickListener);
            }
        }

        // Remove all of the previous attachments that are no longer being used.
        for (ViewWrapper w : previousViews) {
            // Runs after all slides are bound, so a reused view is never removed and re-added;
            // only leftovers leave the container.
            mMmsView.removeView(w.view);
        }
    }

    /**
     * Same swap-reuse-remove cycle for an image URL; a null or empty link just removes every
     * previous view.
     */
    void bindImageAttachments(String link, boolean presenterSent, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        // Save away the current set of attachments so we can tell if they change.
        ArrayList<ViewWrapper> previousViews = mPreviewViews;

        // Setup the container for the presenter's elements
        mPreviewViews = new ArrayList<ViewWrapper>();

        if (link != null && !link.isEmpty()) {
            bindImageAttachments(link, previousViews, onClickListener,onLongClickListener);
        }

        // Remove all of the previous attachments that are no longer being used.
        for (ViewWrapper w : previousViews) {
            mMmsView.removeView(w.view);
        }
    }

    /**
     * Expects coordinates as "lat,lng": "40.7,-74.0" gives LatLng(40.7, -74.0). Empty input, fewer
     * than two parts or an empty link binds nothing and clears the previous views. A non-numeric
     * part makes Float.parseFloat throw, so the method exits before the removal loop runs.
     */
    void bindMapAttachments(String link, String google_coordinates, boolean presenterSent, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        // Save away the current set of attachments so we can tell if they change.
        ArrayList<ViewWrapper> previousViews = mPreviewViews;

        // Setup the container for the presenter's elements
        mPreviewViews = new ArrayList<ViewWrapper>();

        if (google_coordinates != null && !google_coordinates.isEmpty()){
            String[] coords = google_coordinates.split(",");
            if (coords.length >= 2) {
                LatLng location = new LatLng(Float.parseFloat(coords[0]), Float.parseFloat(coords[1]));

                if (link != null && !link.isEmpty()) {
                    bindMapAttachments(link, location, presenterSent, previousViews, onClickListener,onLongClickListener);
                }
            }
        }

        // Remove all of the previous attachments that are no longer being used.
        for (ViewWrapper w : previousViews) {
            mMmsView.removeView(w.view);
        }
    }

    /**
     * Reuse is keyed by the link string alone, so a previous view with the same link is kept even
     * if the coordinates passed now differ.
     */
    private void bindMapAttachments(String link, LatLng coords, boolean presenterSent,
                                    ArrayList<ViewWrapper> previousViews,
                                    View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        // Find the first view matching link from previous views.
        ViewWrapper foundView = null;
        for (int i = 0, size = previousViews.size(); i < size; i++) {
            ViewWrapper current = previousViews.get(i);
            if (current != null && current.url != null && current.url.equals(link)) {
                // Removing inside the loop is fine only because of the immediate break; the
                // removed wrapper is then claimed rather than deleted by the caller.
                foundView = previousViews.remove(i);
                break;
            }
        }

        // If necessary, create a new attachment view
        if (mContext.isFinishing() || mContext.isDestroyed()) {
            return;
        }
        if (foundView == null) {
            View view = createMapPreview(LayoutInflater.from(mContext), coords, (ViewGroup) mRoot,onClickListener, onLongClickListener);
            if (view == null) {
                return;
            }
            mMmsView.addView(view);
            foundView = new ViewWrapper(view, link);
        }
        mPreviewViews.add(foundView);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(ctx, 80) = round(220.0) = 220.
     */
    private static int dp(Context ctx, int n) {
        return Math.round(n * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the parent's measured width, or the screen width when the parent has not been laid out
     * yet (width 0), minus 114 dp of margins. Example: 1080 px at density 2.75 gives 1080 −
     * round(313.5) = 1080 − 314 = 766.
     */
    private static int maxBubbleWidth(ViewGroup parent) {
        int w = parent.getWidth();
        if (w <= 0) {
            w = parent.getContext().getResources().getDisplayMetrics().widthPixels;
        }
        return w - dp(parent.getContext(), 48 + 60 + 6);
    }

    /**
     * Decodes only the image header (inJustDecodeBounds), so no pixel buffer is allocated. Any
     * stream error is swallowed and whatever outWidth/outHeight hold is returned. Only positive
     * pairs are cached, and applyBubbleSize treats non-positive ones as unknown. The cached array
     * is returned shared, so callers must not modify it.
     */
    private static int[] readImageDimensions(Context ctx, Uri uri) {
        String key = uri.toString();
        int[] cached = sDimsCache.get(key);
        if (cached != null) return cached;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            if (is != null) BitmapFactory.decodeStream(is, null, opts);
        } catch (Exception ignored) {}

        int[] result = new int[]{opts.outWidth, opts.outHeight};
        if (result[0] > 0 && result[1] > 0) {
            sDimsCache.put(key, result);
        }
        return result;
    }

    /**
     * Reads width and height from the media metadata. Missing metadata or any exception, including
     * a non-numeric value, yields {0, 0}, which is not cached. The finally block releases the
     * retriever on every path, including the early return.
     */
    private static int[] readVideoDimensions(Context ctx, Uri uri) {
        String key = uri.toString();
        int[] cached = sDimsCache.get(key);
        if (cached != null) return cached;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(ctx, uri);
            String w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (w == null || h == null) return new int[]{0, 0};
            int[] result = new int[]{Integer.parseInt(w), Integer.parseInt(h)};
            sDimsCache.put(key, result);
            return result;
        } catch (Exception ignored) {
            return new int[]{0, 0};
        } finally {
            try { mmr.release(); } catch (Exception ignored2) {}
        }
    }

    /**
     * Scales a GifImageView to fit within the chat bubble without distorting
     * the image's aspect ratio.
     */
    private static void applyBubbleSize(GifImageView view, int imgW, int imgH, ViewGroup parent) {
        Context ctx = view.getContext();
        int maxW = maxBubbleWidth(parent);
        // Height is capped at 280 dp, and neither side ends up below 80 dp. At density 2.75 these
        // are 770 px and 220 px.
        int maxH = dp(ctx, 280);
        int minSz = dp(ctx, 80);

        int w, h;
        // Unknown size (either side ≤ 0) gets a full-width, 200 dp tall box; the later CenterCrop
        // fills it whatever the real shape.
        if (imgW <= 0 || imgH <= 0) {
            // unknown dimensions - fall back to a safe landscape default
            w = maxW;
            h = dp(ctx, 200);
        } else if (imgW >= imgH) {
            // landscape / square: fit to width, constrain height
            w = maxW;
            // Example with maxW 766: 1600×900 gives h = 900/1600·766 = 430.875 → 430, under the
            // cap, so the box is 766×430.
            h = (int) ((float) imgH / imgW * w);
            if (h > maxH) {
                h = maxH;
                // The cap only bites when maxW exceeds maxH, e.g. a 1500 px wide parent showing a
                // 1000×1000 image: h = 1500 → 770, then w = min(770, 1500) = 770.
                w = Math.min((int) ((float) imgW / imgH * h), maxW);
            }
        } else {
            // portrait: fit to height, constrain width
            h = maxH;
            // Example with maxH 770: 900×1600 gives w = 900/1600·770 = 433.125 → 433, within maxW,
            // so the box is 433×770.
            w = (int) ((float) imgW / imgH * h);
            if (w > maxW) {
                w = maxW;
                h = Math.min((int) ((float) imgH / imgW * w), maxH);
            }
        }
        // The minimum is applied last and may break the aspect ratio: 2000×100 at maxW 766 gives h
        // = 38, raised to 220. CenterCrop then crops the image to that box.
        w = Math.max(w, minSz);
        h = Math.max(h, minSz);

        // Relies on the inflated layout having given the view layout params; the factories read
        // these same params afterwards as Glide's target size.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = w;
        lp.height = h;
        view.setLayoutParams(lp);
    }

    /**
     * Builds a square map thumbnail whose side is maxBubbleWidth(parent). When MapPreview.build
     * returns null, the inflated view is still returned, with listeners but no image loaded.
     */
    public static View createMapPreview(final LayoutInflater layoutInflater,
                                         LatLng link, final ViewGroup parent,
                                         final View.OnClickListener onClickListener,
                                         final View.OnLongClickListener onLongClickListener){

        // attachToRoot is false, so the caller decides where the view is added; the private bind
        // paths add it to mMmsView.
        final View view = layoutInflater.inflate(R.layout.mms_image_view, parent, false);
        final GifImageView gifview = view.findViewById(R.id.mmsGIFView);

        MapPreview preview = MapPreview.Companion.build(String.valueOf(link.latitude), String.valueOf(link.longitude));

        if (preview != null) {
            int mapSize = maxBubbleWidth(parent);
            ViewGroup.LayoutParams lp = gifview.getLayoutParams();
            lp.width = mapSize;
            lp.height = mapSize;
            gifview.setLayoutParams(lp);

            // override matches the size just set on the layout params, so the decoded bitmap
            // equals the displayed size; CenterCrop runs before rounding the corners.
            Glide
                .with(parent.getContext())
                .load(Uri.parse(preview.generateMap()))
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(mapSize, mapSize)
                .transform(new CenterCrop(), new RoundedCornersTransformation(parent.getContext(), 30, 0))
                .into(gifview);
        }

        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        if (onLongClickListener != null) {
            view.setOnLongClickListener(onLongClickListener);
        }

        return view;
    }


    /**
     * Thin wrapper around bindImageAttachment; both take the same previousViews list, so reuse and
     * removal work as in the other paths.
     */
    private void bindImageAttachments(String link,
                                      ArrayList<ViewWrapper> previousViews,
                                      View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        // Recycle an attachment view if possible
        bindImageAttachment(link, previousViews, onClickListener,onLongClickListener);
    }

    /**
     * Walks one slide's media. Text parts are collected into one body, and every other part goes
     * through bindAttachment with the shared previousViews list.
     */
    private void bindAttachments(SlideModel slide, boolean presenterSent,
                                 ArrayList<ViewWrapper> previousViews, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        String body = "";
        StringBuilder multipleBody = null;
        boolean bodySet = false;
        for(MediaModel media: slide) {
            if(media.isText()) {
                TextModel text = (TextModel) media;
                String t = "";
                // Non-UTF-8 text is re-encoded with its declared charset and those bytes are read
                // back as UTF-8. If the charset name is unsupported, the text is used as is.
                if (text.getCharset() != CharacterSets.UTF_8) {
                    try {
                        t = new String(text.getText().getBytes(CharacterSets.getMimeName(text.getCharset())), CharacterSets.MIMENAME_UTF_8);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        t = text.getText();
                    }
                } else {
                    t = text.getText();
                }
                // The first text part becomes the body. Later parts start a builder seeded with
                // that body, and non-empty pieces are appended with no separator: "Hi" then
                // "there" gives "Hithere".
                if (!bodySet) {
                    bodySet = true;
                    body = t;
                } else {
                    if (multipleBody == null) {
                        multipleBody = new StringBuilder();
                        if(!TextUtils.isEmpty(body)) {
                            multipleBody.append(body);
                        }
                    }
                    if (!TextUtils.isEmpty(t)) {
                        multipleBody.append(t);
                    }
                }
            } else {
                bindAttachment(media, presenterSent, previousViews,
                        onClickListener,onLongClickListener);
            }
        }

        // Show the text body only if it has any characters.
        if (bodySet) {
            if (multipleBody != null) {
                body = multipleBody.toString();
            }

            // Removes every " [Data Messaging]" marker, then keeps only the text before the first
            // "[Scheduled]", "[Expire]" or "[Disappearing]". "See you [Expire] x" becomes "See you
            // ". A body that starts with a marker becomes empty.
            body = body.replace(" [Data Messaging]", "");
            body = body.split("\\[Scheduled\\]", -1)[0].split("\\[Expire\\]", -1)[0].split("\\[Disappearing\\]", -1)[0];

            SMSBodyText.setText(body);

            // Runs after setText because Linkify adds link spans to the text currently shown.
            Linkify.addLinks(
                    SMSBodyText,
                    Linkify.ALL
            );

            // Hidden when nothing is left after stripping, e.g. a body that was only a marker.
            SMSBodyText.setVisibility(SMSBodyText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void bindLinks(String body, boolean presenterSent){
        if(body == null || body.isEmpty()) return;
        String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(body);


        String link = "";
        int count = 0;
        boolean isOnePluralLink = false;
        while(m.find()) {
            count++;
            isOnePluralLink = true;

            if(count == 2){
                isOnePluralLink = false;
                break;
            }

            link = m.group();

        }

        if(isOnePluralLink){
            // Save away the current set of previews so we can tell if they change.
            ArrayList<ViewWrapper> previousViews = mPreviewViews;
            mPreviewViews = new ArrayList<ViewWrapper>();

            if(link != null && !link.isEmpty()) {
                // Find the first view matching link from previous views.
                ViewWrapper foundView = null;
                for (int i = 0, size = previousViews.size(); i < size; i++) {
                    ViewWrapper current = previousViews.get(i);
                    if (current != null && current.url != null && current.url.equals(link)) {
                        foundView = previousViews.remove(i);
                        break;
                    }
                }

                // If necessary, create a new attachment view
                if (!mContext.isFinishing() && !mContext.isDestroyed()) {
                    if (foundView == null) {
                        View view = createLinkPreview(LayoutInflater.from(mContext), link, (ViewGroup) mRoot, presenterSent);
                        if (view == null) {
                            // Returning here skips the removal loop, so previous views would stay
                            // in the container; createLinkPreview as shown always returns a view.
                            return;
                        }
                        mMmsView.addView(view);
                        foundView = new ViewWrapper(view, link);
                    }
                    mPreviewViews.add(foundView);
                }
            }

            // Remove all of the previous attachments that are no longer being used.
            for (ViewWrapper w : previousViews) {
                mMmsView.removeView(w.view);
            }
        }
    }

    /**
     * Removes only the views recorded in mPreviewViews and resets the list; children of mMmsView
     * that are not tracked stay.
     */
    void clearMMS(){
        for (ViewWrapper w : mPreviewViews) {
            mMmsView.removeView(w.view);
        }

        mPreviewViews = new ArrayList<>();
    }

    /**
     * Reuse is decided by MediaModel.equals, so a rebind of the same message keeps its attachment
     * views instead of inflating new ones.
     */
    private void bindAttachment(MediaModel attachment, boolean presenterSent,
                                ArrayList<ViewWrapper> previousViews,
                                View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {


        // Find the first view matching the attachment from previous views.
        ViewWrapper foundView = null;
        for (int i = 0, size = previousViews.size(); i < size; i++) {
            ViewWrapper current = previousViews.get(i);
            if (current != null && current.media != null && current.media.equals(attachment)) {
                foundView = previousViews.remove(i);
                break;
            }
        }

        // If necessary, create a new attachment view
        if (mContext.isFinishing() || mContext.isDestroyed()) {
            return;
        }
        if (foundView == null) {
            // A null result from the factory is not tracked and not added, so that attachment
            // shows nothing.
            View view = createAttachmentPreview(LayoutInflater.from(mContext), attachment, (ViewGroup) mRoot, presenterSent, onClickListener, onLongClickListener);
            if (view == null) {
                return;
            }
            mMmsView.addView(view);
            foundView = new ViewWrapper(view, attachment);
        }
        mPreviewViews.add(foundView);
    }

    /**
     * Same reuse rule keyed by url. createImagePreview(link) always returns a view, so no null
     * check is needed before adding it.
     */
    private void bindImageAttachment(String link,
                                     ArrayList<ViewWrapper> previousViews, View.OnClickListener onClickListener,
                                     View.OnLongClickListener onLongClickListener) {
        // Find the first view matching the attachment from previous views.
        ViewWrapper foundView = null;
        for (int i = 0, size = previousViews.size(); i < size; i++) {
            ViewWrapper current = previousViews.get(i);
            if (current != null && current.url != null && current.url.equals(link)) {
                foundView = previousViews.remove(i);
                break;
            }
        }

        // If necessary, create a new attachment view
        if (mContext.isFinishing() || mContext.isDestroyed()) {
            return;
        }
        if (foundView == null) {
            View view = createImagePreview(LayoutInflater.from(mContext), link, (ViewGroup) mRoot, onClickListener,onLongClickListener);
            mMmsView.addView(view);
            foundView = new ViewWrapper(view, link);
        }
        mPreviewViews.add(foundView);
    }

    /**
     * Dispatches on the content type in a fixed order: image, audio, video, then vCard, compared
     * case-insensitively. Anything else falls through to the document card. Listeners are attached
     * to the returned root only when both the view and the listener are non-null.
     */
    public static View createAttachmentPreview(final LayoutInflater layoutInflater,
            final MediaModel attachmentData,
            final ViewGroup parent,
            final boolean presenterSent,
            final View.OnClickListener onClickListener,
            final View.OnLongClickListener onLongClickListener) {

        final View view;
        String cType = attachmentData.getContentType();

        if(ContentType.isImageType(cType)) {
            view = createImagePreview(layoutInflater, attachmentData,
                    parent);
        } else if(ContentType.isAudioType(cType)) {
            view = createAudioPreview(layoutInflater, attachmentData,
                    parent, presenterSent);
        } else if(ContentType.isVideoType(cType)) {
            view = createVideoPreview(layoutInflater, attachmentData,
                    parent);
        } else if("text/x-vCard".equalsIgnoreCase(cType)) {
            view = createVCardPreview(layoutInflater, attachmentData,
                    parent, presenterSent);
        } else {
            view = createDocumentPreview(layoutInflater, attachmentData,
                    parent, presenterSent);
        }

        if (view != null && onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        if (view != null && onLongClickListener != null) {
            view.setOnLongClickListener(onLongClickListener);
        }
        return view;
    }

    /**
     * Builds a file card with a size label and a display name, recolored for sent or received
     * bubbles.
     */
    private static View createDocumentPreview(LayoutInflater layoutInflater, MediaModel attachmentData, ViewGroup parent, final boolean presenterSent) {
        final View retView = layoutInflater.inflate(R.layout.mms_document_view, parent, false);

        ImageView documentIcon = retView.findViewById(R.id.icon_view);
        CATextView fileNameText = retView.findViewById(R.id.file_name);
        CATextView fileSizeText = retView.findViewById(R.id.file_size);

        long size = attachmentData.getMediaSize();
        String sizeText = "";

        // Integer division with decimal thresholds, strict ">": 2,500,000 gives "2MiBs", 45,300
        // gives "45 KiBs", and exactly 1000 gives "1000 bytes".
        if (size > 1000 * 1000) { // MB
            size = size / 1000 / 1000;
            sizeText = size + "MiBs";
        } else if (size > 1000) { // kilobytes
            size = size / 1000;
            sizeText = size + " KiBs";
        } else {
            sizeText = size + " bytes";
        }
        fileSizeText.setText(sizeText);

        // Any failure while resolving the file details leaves an empty name and logs a warning
        // instead of failing the bind.
        try {
            fileNameText.setText(ContentUtils.getFileDetails(attachmentData.getUri(),true).getDisplayName());
        } catch (Exception e) {
            fileNameText.setText("");
            Log.w("TitleView", "Error getting file name");
        }

        // The same coloring is registered under both BACKGROUND and THEME, so a change to either
        // preference repaints the card. Received cards use the received bubble with
        // background-text colors, and sent cards the reverse. Both need the layout to define a
        // foreground drawable.
        LiveViewManager.registerView(CAPreference.BACKGROUND, parent, view -> {
            if(!presenterSent) {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                documentIcon.setColorFilter(ThemeManager.getSentBubbleColor());
                fileNameText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                fileSizeText.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            } else {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                documentIcon.setColorFilter(ThemeManager.getReceivedBubbleColor());
                fileNameText.setTextColor(ThemeManager.getTextOnColorPrimary());
                fileSizeText.setTextColor(ThemeManager.getTextOnColorSecondary());
            }
        });
        LiveViewManager.registerView(CAPreference.THEME, parent, view -> {
            if(!presenterSent) {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                documentIcon.setColorFilter(ThemeManager.getSentBubbleColor());
                fileNameText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                fileSizeText.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            } else {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                documentIcon.setColorFilter(ThemeManager.getReceivedBubbleColor());
                fileNameText.setTextColor(ThemeManager.getTextOnColorPrimary());
                fileSizeText.setTextColor(ThemeManager.getTextOnColorSecondary());
            }
        });

        return retView;
    }

    /**
     * Builds an MMS image preview. It must size the box through applyBubbleSize before calling
     * Glide, because the override reads the layout params set there.
     */
    public static View createImagePreview(final LayoutInflater layoutInflater,
            final MediaModel data, final ViewGroup parent) {
        final View view = layoutInflater.inflate(R.layout.mms_image_view, parent, false);
        final GifImageView gifview = view.findViewById(R.id.mmsGIFView);

        // Set the max possible width for the image
        if (data.getContentType().contains("gif")) {
            gifview.setMaxWidth(MessagingApp.application
                    .getApplicationContext().getResources()
                    .getDimensionPixelSize(R.dimen.max_gif_width));
        }

        int[] dims = readImageDimensions(parent.getContext(), data.getUri());
        applyBubbleSize(gifview, dims[0], dims[1], parent);

        Glide
            .with(parent.getContext())
            .load(data.getUri())
            .transition(DrawableTransitionOptions.withCrossFade(200))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(gifview.getLayoutParams().width, gifview.getLayoutParams().height)
            .transform(new CenterCrop(), new RoundedCornersTransformation(parent.getContext(), 30, 0))
            .into(gifview);

        return view;
    }

    /**
     * Builds the preview for a remote image URL. No dimensions are read, so passing 0, 0 always
     * gives the default box (bubble width × 200 dp) and the image is center-cropped into it.
     */
    public static View createImagePreview(final LayoutInflater layoutInflater,
                                          final String link, final ViewGroup parent,
                                          final View.OnClickListener onClickListener,
                                          final View.OnLongClickListener onLongClickListener){

        final View view = layoutInflater.inflate(R.layout.mms_image_view, parent, false);
        final GifImageView gifview = view.findViewById(R.id.mmsGIFView);

        applyBubbleSize(gifview, 0, 0, parent);

        Glide
            .with(parent.getContext())
            .load(link)
            .transition(DrawableTransitionOptions.withCrossFade(200))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(gifview.getLayoutParams().width, gifview.getLayoutParams().height)
            .transform(new CenterCrop(), new RoundedCornersTransformation(parent.getContext(), 30, 0))
            .into(gifview);

        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        if (onLongClickListener != null) {
            view.setOnLongClickListener(onLongClickListener);
        }

        return view;
    }

    /**
     * The layout root must be an AudioPlayer, because the cast fails otherwise; the boolean is
     * passed to setTheme to tell sent and received apart.
     */
    public static View createAudioPreview(final LayoutInflater layoutInflater,
            final MediaModel audios, final ViewGroup parent, boolean type) {

        View retView = layoutInflater.inflate(R.layout.mms_audio_view, parent, false);
        AudioPlayer player = ((AudioPlayer)retView);
        player.setContent(audios.getUri());
        player.setTheme(type);

        return retView;
    }

    /**
     * Builds a video thumbnail with the same sizing and Glide chain as images, using dimensions
     * from the video metadata. The play icon is re-tinted with the theme color on each THEME
     * change.
     */
    public static View createVideoPreview(final LayoutInflater layoutInflater, final MediaModel video, final ViewGroup parent) {
        final View view =  layoutInflater.inflate(R.layout.mms_video_view, parent, false);

        final GifImageView gifview = view.findViewById(R.id.mmsGIFView);

        int[] dims = readVideoDimensions(parent.getContext(), video.getUri());
        applyBubbleSize(gifview, dims[0], dims[1], parent);

        Glide
            .with(parent.getContext())
            .load(video.getUri())
            .transition(DrawableTransitionOptions.withCrossFade(200))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(gifview.getLayoutParams().width, gifview.getLayoutParams().height)
            .transform(new CenterCrop(), new RoundedCornersTransformation(parent.getContext(), 30, 0))
            .into(gifview);

        final ImageView icon = view.findViewById(R.id.play_slideshow_button);

        LiveViewManager.registerView(CAPreference.THEME, parent, theme -> {
            icon.setColorFilter(ThemeManager.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        });

        return view;
    }

    /**
     * Builds a contact card. The sent or received palette is chosen once, here, rather than inside
     * the callbacks, and is registered under both BACKGROUND and THEME.
     */
    public static View createVCardPreview(final LayoutInflater layoutInflater,
            final MediaModel media, final ViewGroup parent, final boolean presenterSent) {
        final View retView = layoutInflater.inflate(R.layout.mms_vcard_view, parent, false);

        AvatarView icon = retView.findViewById(R.id.avatar_view);
        CATextView nameText = retView.findViewById(R.id.contact_name);
        CATextView detailText = retView.findViewById(R.id.contact_detail);

        if(!presenterSent) {
            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, view -> {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                icon.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                nameText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                detailText.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });
            LiveViewManager.registerView(CAPreference.THEME, parent, view -> {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                icon.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                nameText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                detailText.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });
        } else {
            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, view -> {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                icon.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                nameText.setTextColor(ThemeManager.getTextOnColorPrimary());
                detailText.setTextColor(ThemeManager.getTextOnColorSecondary());
            });
            LiveViewManager.registerView(CAPreference.THEME, parent, view -> {
                retView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                retView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                icon.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                nameText.setTextColor(ThemeManager.getTextOnColorPrimary());
                detailText.setTextColor(ThemeManager.getTextOnColorSecondary());
            });
        }

        // The dispatcher routes only text/x-vCard here, and the cast requires the model to be a
        // VCardModel.
        VCardModel vCardModel = (VCardModel) media;

        String fullName = vCardModel.getFullName();
        String contactDetail = vCardModel.getContactDetail();
        // A name, when present, fills both the name line and the avatar. With no name, the avatar
        // shows "##" until a contact detail is found.
        if (fullName != null && !fullName.isEmpty()) {
            icon.setContactName(fullName);
            nameText.setText(fullName);
        } else {
            nameText.setText("");
            icon.setContactName("##");
        }

        // With a detail but no name, the detail moves up to the name line and the avatar, and the
        // detail line is cleared; with both, the detail appears under the name.
        if (contactDetail == null || contactDetail.isEmpty()) {
            detailText.setText("");
        } else if (fullName == null || fullName.isEmpty()) {
            nameText.setText(contactDetail);
            detailText.setText("");
            icon.setContactName(contactDetail);
        } else {
            detailText.setText(contactDetail);
        }

        return retView;
    }

    /**
     * Process-wide set of crawled link metadata, shared by every holder. All access locks
     * sInstance, and the set is never pruned: replace re-adds what it removes. The initial
     * capacity of 10 is not a size limit.
     */
    private static class ArticleCache {
        private final HashSet<SourceContent> mCache = new HashSet<>(10);
        private static ArticleCache sInstance = new ArticleCache();

        static ArticleCache getInstance() {
            return sInstance;
        }

        /**
         * Linear scan comparing each entry's getUrl() to the link; returns the first match, or
         * null when none exists.
         */
        static SourceContent get(String link) {
            synchronized (sInstance) {
                Log.d("MessageListViewHolder", "SourceContent get with url: " + link);
                for (SourceContent sc : sInstance.mCache) {
                    Log.d("MessageListViewHolder", "SourceContent get with url: " + link);
                    if (sc.getUrl().equals(link)) {
                        return sc;
                    }
                }
            }

            return null;
        }

        /**
         * Throws IllegalStateException when the set already contains an equal entry, as
         * SourceContent defines equality; the crawler callback catches it and falls back to
         * replace.
         */
        static void put(final SourceContent conversation) {
            synchronized (sInstance) {
                Log.d("MessageListViewHolder", "SourceContent.Cache.put: " + "conv= " + conversation
                        + ", hash: " + conversation.hashCode());
                final boolean alreadyInCache = sInstance.mCache.contains(conversation);
                if (alreadyInCache) {
                    String url = conversation.getUrl();
                    throw new IllegalStateException("cache already contains " + conversation + " link: " + url);
                }
                sInstance.mCache.add(conversation);
            }
        }

        /**
         * Removes and re-adds so the newer object is the one stored; returns false, changing
         * nothing, when no equal entry exists.
         */
        static boolean replace(final SourceContent conversation) {
            synchronized (sInstance) {
                if (sInstance.mCache.contains(conversation)) {
                    sInstance.mCache.remove(conversation);
                    sInstance.mCache.add(conversation);
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Returns a link card that starts hidden. A cache hit fills it and shows it at once; a miss
     * starts a crawl whose callback fills and shows it later. Rows without a title, description or
     * canonical URL are hidden individually.
     */
    private static View createLinkPreview(final LayoutInflater inflater, String link, final ViewGroup parent, final boolean presenterSent) {

        final TextCrawler textCrawler = new TextCrawler();

        final View view = inflater.inflate(R.layout.message_link_preview, parent, false);

        view.setVisibility(View.GONE);
        final SourceContent sc = ArticleCache.get(link);
        if (sc != null) {
            // Only the first crawled image is used as the thumbnail; with no images, the thumbnail
            // slot is hidden.
            if(sc.getImages().size() > 0) {
                ImageView image = view.findViewById(R.id.link_thumbnail);
                Glide
                    .with(inflater.getContext())
                    .asBitmap()
                    .load(Uri.parse((String) sc.getImages().get(0)))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CenterCrop(), new RoundedCornersTransformation(parent.getContext(), 30, 0))
                    .into(image);
            } else {
                view.findViewById(R.id.link_thumbnail).setVisibility(View.GONE);
            }

            if(!sc.getTitle().isEmpty()){
                CATextView title = view.findViewById(R.id.link_title);
                title.setText(sc.getTitle());
            } else {
                view.findViewById(R.id.link_title).setVisibility(View.GONE);
            }

            if(!sc.getDescription().isEmpty()){
                CATextView content = view.findViewById(R.id.link_content);
                content.setText(sc.getDescription());
            } else {
                view.findViewById(R.id.link_content).setVisibility(View.GONE);
            }

            if(!sc.getCannonicalUrl().isEmpty()) {
                CATextView footer = view.findViewById(R.id.link_footer);
                footer.setText(sc.getCannonicalUrl());
            } else {
                view.findViewById(R.id.link_footer).setVisibility(View.GONE);
            }

            view.setVisibility(View.VISIBLE);
        } else {
            // The crawl runs through a callback, so this method returns the hidden view before the
            // metadata arrives; the caller adds it to the container meanwhile.
            textCrawler.makePreview(new LinkPreviewCallback() {

                View attachmentView;

                @Override
                public void onPre() {
                    attachmentView = view;
                }

                @Override
                public void onPos(SourceContent sourceContent, boolean b) {
                    // Proceeds only when the result is flagged successful, the boolean flag is
                    // false and the final URL is non-empty; otherwise the view stays hidden.
                    if (!b && !sourceContent.getFinalUrl().equals("") && sourceContent.isSuccess()) {
                        // Key the cached content by the link originally passed to the crawler.
                        sourceContent.setUrl(link);
                        try {
                            synchronized (ArticleCache.getInstance()) {
                                ArticleCache.put(sourceContent);
                            }
                        } catch (IllegalStateException e) {
                            // A duplicate put is not an error here: the existing entry is swapped
                            // for this fresher result, and only a failed swap is logged.
                            Log.e("MessageListViewHolder", "Tried to add duplicate SourceContent to Cache for link: "
                                    + link + " new SourceContent: " + sourceContent);
                            // replace the old value matching this SourceContent
                            if (!ArticleCache.replace(sourceContent)) {
                                Log.e("MessageListViewHolder", "cacheAllArticles cache.replace failed on " + sourceContent);
                            }
                        }

                        if(sourceContent.getImages().size() > 0) {

                            // With images but neither title nor description, the method returns
                            // before setVisibility, so the card stays hidden.
                            if (sourceContent.getDescription().isEmpty() && sourceContent.getTitle().isEmpty()) {
                                switchToImageView();
                                return;
                            }

                            ImageView image = view.findViewById(R.id.link_thumbnail);
                            // An IllegalArgumentException from starting the thumbnail load is
                            // swallowed, leaving the thumbnail empty while the text rows are still
                            // filled.
                            try {
                                Glide
                                        .with(inflater.getContext())
                                        .asBitmap()
                                        .load(Uri.parse((String) sourceContent.getImages().get(0)))
                                        .dontAnimate()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .transform(new CenterCrop(), new RoundedCornersTransformation(parent.getContext(), 30, 0))
                                        .into(image);
                            } catch (IllegalArgumentException e) {
                            }
                        } else {
                            view.findViewById(R.id.link_thumbnail).setVisibility(View.GONE);
                        }

                        if(!sourceContent.getTitle().isEmpty()){
                            CATextView title = view.findViewById(R.id.link_title);
                            title.setText(sourceContent.getTitle());
                        } else {
                            view.findViewById(R.id.link_title).setVisibility(View.GONE);
                        }

                        if(!sourceContent.getDescription().isEmpty()){
                            CATextView content = view.findViewById(R.id.link_content);
                            content.setText(sourceContent.getDescription());
                        } else {
                            view.findViewById(R.id.link_content).setVisibility(View.GONE);
                        }

                        if(!sourceContent.getCannonicalUrl().isEmpty()) {
                            CATextView footer = view.findViewById(R.id.link_footer);
                            footer.setText(sourceContent.getCannonicalUrl());
                        } else {
                            view.findViewById(R.id.link_footer).setVisibility(View.GONE);
                        }

                        view.setVisibility(View.VISIBLE);
                    }
                }

                private void switchToImageView(){
                }
            }, link, 1);
        }

        // The BACKGROUND callback swaps in the sent or received bubble drawable and tints it;
        // setting the resource first gives the color filter a fresh background to apply to.
        LiveViewManager.registerView(CAPreference.BACKGROUND, parent, view1 -> {
            view.setBackgroundResource(
                    presenterSent ? ThemeManager.getSentBubbleRes() : ThemeManager.getReceivedBubbleRes());
            view.getBackground().setColorFilter(
                    presenterSent ? ThemeManager.getSentBubbleColor() : ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
        });

        // The THEME callback looks the three text rows up again each time and assumes each is a
        // CATextView; sent bubbles use on-color text, received ones on-background text.
        LiveViewManager.registerView(CAPreference.THEME, parent, view1 -> {
            ((CATextView)view.findViewById(R.id.link_title)).setTextColor(
                    presenterSent ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
            ((CATextView)view.findViewById(R.id.link_content)).setTextColor(
                    presenterSent ? ThemeManager.getTextOnColorSecondary() : ThemeManager.getTextOnBackgroundSecondary());
            ((CATextView)view.findViewById(R.id.link_footer)).setTextColor(
                    presenterSent ? ThemeManager.getTextOnColorSecondary() : ThemeManager.getTextOnBackgroundSecondary());
        });

        return view;
    }
}
