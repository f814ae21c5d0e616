/*
 * Shows the parts of a message being written as a list of thumbnails, each with a delete button.
 * onBindViewHolder passes each part to its holder's bindThumbnail, which picks what to show by
 * MIME type. Images decode from their bytes as a GIF or a downsampled bitmap, and videos get a
 * first frame from Glide with a play icon drawn on top. vCards show a one-line contact summary,
 * and audio and other types show a tinted icon. The adapter keeps the caller's list itself, so the
 * delete button removes parts from that same list.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.klinker.android.send_message.Message;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.Utils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PartAdapter extends RecyclerView.Adapter<PartAdapter.AttachmentHolder> {
    /**
     * Held by reference, not copied: removals from the delete button change the caller's list, and
     * getItemCount reads its current size.
     */
    private List<Message.Part> parts;

    public PartAdapter(List<Message.Part> parts) {
        this.parts = parts;
    }

    /**
     * Caches the row's child views once per inflated row; frameTarget carries a pending
     * video-frame load from one bind to the next so that it can be cancelled.
     */
    public static class AttachmentHolder extends RecyclerView.ViewHolder {
        public GifImageView imageView;
        public ImageView removeButton;
        public ProgressBar loading;
        public CATextView details;
        public View parentView;
        /**
         * Null until the first video bind; each video bind replaces it, and bindThumbnail clears
         * it before showing anything else.
         */
        private CustomTarget<Bitmap> frameTarget;

        public AttachmentHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.mmsView);
            removeButton = view.findViewById(R.id.deleteImageView);
            loading = view.findViewById(R.id.loadingAttachment);
            details = view.findViewById(R.id.attachment_details);
            parentView = view;


            // One circular drawable, tinted with the secondary text-on-color, serves as both the
            // determinate and the indeterminate progress drawable.
            GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(view.getContext(), R.drawable.circle_progress);
            if (gradientDrawable != null) {
                gradientDrawable.setColor(ThemeManager.getTextOnColorSecondary());
                loading.setProgressDrawable(gradientDrawable);
                loading.setIndeterminateDrawable(gradientDrawable);
            }
        }

        // Draws bitmap2 centered on top of bitmap1 into a new bitmap
        public Bitmap bitmapOverlayToCenter(Bitmap bitmap1, Bitmap bitmap2) {
            // The result has bitmap1's size and config and is drawn into a new bitmap, so neither
            // input is changed.
            int width = bitmap1.getWidth();
            int height = bitmap1.getHeight();
            int width2 = bitmap2.getWidth();
            int height2 = bitmap2.getHeight();

            Bitmap resultBitmap = Bitmap.createBitmap(width, height, bitmap1.getConfig());
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(bitmap1, new Matrix(), null);

            // The shifts are half the size difference on each axis: for a 200x120 frame and a
            // 48x48 icon, rightShift is 100-24 = 76 and bottomShift is 60-24 = 36. A bitmap2
            // larger than bitmap1 gets negative shifts, and the canvas cuts off its edges.
            float rightShift = (float) (width * 0.5 - width2 * 0.5);
            float bottomShift = (float) (height * 0.5 - height2 * 0.5);
            canvas.drawBitmap(bitmap2, rightShift, bottomShift, null);
            return resultBitmap;
        }

        /**
         * Holders are reused, so this resets what an earlier item may have changed (the visibility
         * of all four views, the tint, the tap handler and any pending video load) before it picks
         * a layout for the part.
         */
        public void bindThumbnail(final Message.Part part) {
            // A video frame still loading for the earlier item must not land on this one.
            Glide.with(imageView.getContext()).clear(frameTarget);
            // A null part shows only the loading spinner.
            if (part == null) {
                loading.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                details.setVisibility(View.GONE);
                return;
            }

            imageView.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
            // The delete button's background takes the theme color and its icon the secondary
            // text-on-color on every bind.
            removeButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            removeButton.setColorFilter(ThemeManager.getTextOnColorSecondary());
            // A recycled holder drops the tint and tap of its earlier item: only images and
            // videos set a tap, and only icons a tint.
            imageView.clearColorFilter();
            imageView.setOnClickListener(null);
            // Each type check tests for a null content type first; a null type falls through to
            // the generic file icon.
            if (part.getContentType() != null && part.getContentType().startsWith("image/")) { // Image
                try {
                    // GifDrawable throws for bytes that are not a GIF; those bytes are then
                    // decoded as a still bitmap through decodeThumbnail.
                    imageView.setImageDrawable(new GifDrawable(part.getMedia()));
                } catch (IOException | RuntimeException e) {
                    imageView.setImageBitmap(decodeThumbnail(part.getMedia()));
                }
                // The bytes are written to a cache file named temp only when the image is tapped;
                // the viewer gets that file's URI, the part's content type and the delete_content
                // flag.
                imageView.setOnClickListener(v -> {
                    File file = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMedia()), "temp");
                    Intent intent = new Intent(imageView.getContext(), FullscreenViewer.class);
                    intent.setDataAndType(Uri.fromFile(file), part.getContentType());
                    intent.putExtra("delete_content", true);
                    imageView.getContext().startActivity(intent);
                });
            } else if (part.getContentType() != null && part.getContentType().startsWith("audio/")) {
                // Audio parts get only a tinted play icon and no tap handler.
                imageView.setImageResource(R.drawable.ic_play_circle_filled);
                imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            } else if (part.getContentType() != null && part.getContentType().startsWith("video/")) {
                imageView.setImageResource(R.drawable.ic_play_circle_filled);
                // Unlike images, a video is written to a file at bind time, because both the frame
                // load and the tap handler read that file.
                File file = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMedia()), "temp");
                // Hardware bitmaps are disallowed because bitmapOverlayToCenter draws the frame
                // onto a software Canvas, which cannot read them; the frame is fit-centered before
                // its corners are rounded.
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE) // No caching
                        .disallowHardwareConfig()     // Disable hardware config
                        .placeholder(R.drawable.ic_menu_gallery)
                        .error(R.drawable.ic_broken_image_black_24dp)
                        .transform(new FitCenter(), new RoundedCornersTransformation(imageView.getContext(), 15, 0));

                // Load the video frame as a bitmap and superimpose the play icon on it
                Glide.with(imageView.getContext())
                        .asBitmap().load(file)
                        .apply(requestOptions)
                        .into(frameTarget = new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                // Builds a bitmap of the tinted play icon through a throwaway
                                // ImageView, then centers it on the decoded frame.
                                Bitmap overlay = null;
                                ImageView overlayView = new ImageView(parentView.getContext()); //converts the play button resource to a bitmap

                                overlayView.setImageResource(R.drawable.ic_play_circle_filled);
                                overlayView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                                overlay = ImageUtils.drawableToBitmap(overlayView.getDrawable());
                                Bitmap withOverlay = bitmapOverlayToCenter(bitmap, overlay);
                                imageView.setImageBitmap(withOverlay);
                            }

                            // Nothing to release here: the view holds the new bitmap from
                            // bitmapOverlayToCenter, never Glide's frame.
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                // do nothing
                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                // Glide passes the error drawable here, which is the broken-image
                                // resource set above, so a video whose frame cannot be read shows
                                // that image with the play icon centered on it.
                                Bitmap overlay = null;
                                ImageView overlayView = new ImageView(parentView.getContext()); //converts the play button resource to a bitmap
                                overlayView.setImageResource(R.drawable.ic_play_circle_filled);
                                overlayView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                                overlay = ImageUtils.drawableToBitmap(overlayView.getDrawable());
                                Bitmap withOverlay = bitmapOverlayToCenter(ImageUtils.drawableToBitmap(placeholder), overlay);
                                imageView.setImageBitmap(withOverlay);
                            }
                        });

                imageView.setOnClickListener(v -> {
                    Intent intent = new Intent(imageView.getContext(), FullscreenViewer.class);
                    intent.setDataAndType(Uri.fromFile(file), part.getContentType());
                    intent.putExtra("delete_content", true);
                    imageView.getContext().startActivity(intent);
                });
            } else if (part.getContentType() != null && part.getContentType().equalsIgnoreCase("text/x-vCard")) {
                String contactDetails = getContactDetails(part);
                // An empty summary hides the details line and leaves only the contact icon.
                if (contactDetails.isEmpty()) {
                    details.setVisibility(View.GONE);
                } else {
                    details.setVisibility(View.VISIBLE);
                    details.setText(contactDetails);
                }
                imageView.setImageResource(R.drawable.ic_contacts);
                imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                imageView.setImageResource(R.drawable.ic_attachment_file);
                imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }

        }

        /**
         * Picks one line for the first vCard in the bytes: the formatted name, or else the given
         * and family names joined by a space, or else the first phone number, or else the first
         * email. For a card with no FN or N but one TEL, the result is that number. The result is
         * empty when the media is null, no card parses, or none of these fields exist.
         */
        public String getContactDetails(Message.Part part) {
            String details = "";

            if (part.getMedia() != null) {
                // The bytes are read as a String in the platform's default charset; Ezvcard's
                // first() yields null when the text holds no vCard.
                VCard vcard = Ezvcard.parse(new String(part.getMedia())).first();
                if (vcard != null) {
                    details = vcard.getFormattedName() != null ? vcard.getFormattedName().getValue() :
                            vcard.getStructuredName() != null ? vcard.getStructuredName().getGiven() + " " +
                                    vcard.getStructuredName().getFamily() : "";
                    if (details.isEmpty()) {
                        List<Telephone> numbers = vcard.getTelephoneNumbers();
                        if (numbers.size() > 0) {
                            details = numbers.get(0).getText();
                        } else {
                            List<Email> emails = vcard.getEmails();
                            if (emails.size() > 0) {
                                details = emails.get(0).getValue();
                            }
                        }
                    }
                }
            }

            return details;
        }
    }

    @Override
    public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, since RecyclerView adds it
        // itself.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.attachment_view, parent, false);

        // Return a new holder instance
        return new AttachmentHolder(contactView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final AttachmentHolder holder, final int position) {
        // Setting the listener on each bind replaces the one left from the holder's earlier item.
        holder.bindThumbnail(parts.get(position));
        holder.removeButton.setOnClickListener(view -> {
            // The position is read at tap time rather than taken from the bind-time position,
            // because earlier removals shift later rows; notifyItemRemoved then animates only that
            // row.
            int index = holder.getBindingAdapterPosition();
            try {
                holder.imageView.setImageDrawable(null);
                parts.remove(holder.getBindingAdapterPosition());
                notifyItemRemoved(index);
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return parts.size();
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills the width and height
     * in options. Utils.calculateInSampleSize turns those and the 512x512 target into a sample
     * size, and the second pass decodes at that reduced scale. Null or empty input returns null,
     * which leaves the image view empty.
     */
    private static Bitmap decodeThumbnail(final byte[] media) {
        if (media == null || media.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(media, 0, media.length, options);
        options.inSampleSize = Utils.calculateInSampleSize(options, 512, 512);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(media, 0, media.length, options);
    }
}
