/*
 * Helps the survey screens in three ways: it turns stored integer answers into display text,
 * builds a rich card's views from a RichCard model, and saves or clears the survey state held on
 * the application object. The gender, ethnicity, political, education, occupation and language
 * lookups all go through getSecondPartAsAList, so an answer index must match the position of an
 * entry in a pipe-separated string-array resource. generateRichCard fills a layout the caller has
 * already inflated, finding its parts by id, then appends one row per action plus a sharing row,
 * and registers background and theme callbacks with LiveViewManager. saveAppState and
 * resetAppState share the private preferences file "surveyui", key "state", and the JSON object
 * kept by MessagingApp.application.
 */
package com.zenrilor.surveyui.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.crushh.models.RichCardsActions;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Has only static methods and no fields; the survey data it reads and writes lives on
 * MessagingApp.application, and the answer resources come from that application's context.
 */
public class Utils {


    /**
     * Reads gender_array on every call and returns the text after the first '|' of the entry at
     * position whatGender. An index below zero or past the end of the array throws
     * IndexOutOfBoundsException from the list.
     */
    public static String getGenderText(int whatGender) {
        List<String> ge = getSecondPartAsAList(MessagingApp.application.getApplicationContext(),R.array.gender_array);
        return ge.get(whatGender);
    }

    /**
     * Same lookup as getGenderText, against the ethnicity array. The index is the value that
     * getEthnicityIndex produces from a radio button id, so 0 is the entry used when no known
     * button matched.
     */
    public static String getEthnicityText(int ethnicity) {
        List<String> ge = getSecondPartAsAList(MessagingApp.application.getApplicationContext(),R.array.ethnicity);
        return ge.get(ethnicity);
    }


    /**
     * Fills rootView, which must already contain link_thumbnail, link_title, link_content,
     * link_footer, action_container and rich_card_root, from richCard. Each text part is shown
     * only when the model has a non-empty value. Action rows are appended to action_container and
     * never cleared, so a second call on the same root adds a second set of rows. Parts hidden
     * with GONE are never set back to VISIBLE.
     */
    public static void generateRichCard(Context mContext, RichCard richCard, View rootView) {

        // A null or empty thumbnail link hides the image view in the else branch, so the card
        // keeps no blank image area.
        if(richCard.getLinkThumbnail()!=null&&!richCard.getLinkThumbnail().isEmpty()){
            ImageView imageView = rootView.findViewById(R.id.link_thumbnail);
            // FitCenter runs first and the rounded corners are cut from the scaled bitmap, 20 px
            // radius on the top corners only. DiskCacheStrategy.DATA caches the downloaded source
            // data rather than the transformed result.
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 20, 0, RoundedCornersTransformation.CornerType.TOP));
            // Glide rejects some contexts with IllegalArgumentException, for example an activity
            // that has already been destroyed. When that happens the load is skipped and the view
            // keeps whatever it showed before.
            try {
                Glide.with(mContext)
                        .asBitmap()
                        .load(Uri.parse(richCard.getLinkThumbnail()))
                        .apply(requestOptions)
                        .into(imageView);
            } catch (IllegalArgumentException ignored){

            }
        } else {
            // GONE takes the view out of layout, so the text below moves up instead of leaving a
            // gap where the image would be.
            rootView.findViewById(R.id.link_thumbnail).setVisibility(View.GONE);
        }

        // The title, content and footer follow the same rule as the thumbnail: set the text when
        // it is non-empty, otherwise hide the view.
        if(richCard.getTitle()!=null&&!richCard.getTitle().isEmpty()){

            CATextView tvTitle = rootView.findViewById(R.id.link_title);
            tvTitle.setText(richCard.getTitle());
        } else {
            rootView.findViewById(R.id.link_title).setVisibility(View.GONE);
        }

        if(richCard.getContent()!=null&&!richCard.getContent().isEmpty()) {
            CATextView tvContent = rootView.findViewById(R.id.link_content);
            tvContent.setText(richCard.getContent());
        } else {
            rootView.findViewById(R.id.link_content).setVisibility(View.GONE);
        }

        if(richCard.getFooter()!=null&&!richCard.getFooter().isEmpty()){
            CATextView tvFooter = rootView.findViewById(R.id.link_footer);
            tvFooter.setText(richCard.getFooter());

        } else {
            rootView.findViewById(R.id.link_footer).setVisibility(View.GONE);
        }

        // Action rows are built only for a non-null, non-empty action list. Without actions, no
        // action rows and no sharing row are added.
        if(richCard.getActions()!=null&&!richCard.getActions().isEmpty()){

            // One slot per action. A slot is found again through indexOf(action), which returns
            // the first equal element, so actions that compare equal share the slot of the first
            // one.
            CATextView actions[] = new CATextView[richCard.getActions().size()];
            ArrayList<RichCardsActions> richCardsActions = richCard.getActions();
            // One thumbnail on any action switches every row to the layout that has room for an
            // image. For example, with a web action that has no thumbnail followed by a call
            // action that has one, this becomes true and the web row also takes the image-capable
            // branch, showing its browser icon.
            boolean hasThumbnails = false;
            // The labeled break stops the scan at the first action that has a thumbnail, because
            // one match is enough to decide the layout.
            outer:
            for(RichCardsActions action : richCardsActions){
                if(action.getThumbnailLink()!=null&&!action.getThumbnailLink().isEmpty()){
                    hasThumbnails = true;
                    break outer;
                }
            }

            LinearLayout container = rootView.findViewById(R.id.action_container);
            // One padding value, read once, is used for every text, icon and image view the loops
            // create.
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);

            if(hasThumbnails){
                for(RichCardsActions action : richCardsActions){
                    // An action's type is chosen in this order: web URL, then call number, then
                    // message number. An action that has both a URL and a number is treated as a
                    // web action.
                    if(action.getUrlToWebAction()!=null&&!action.getUrlToWebAction().isEmpty()){
                        // Zero height with weight 1 lets each row take an equal share of the
                        // container's height when the container lays its children out vertically.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        LinearLayout subContainer = new LinearLayout(mContext);
                        subContainer.setOrientation(LinearLayout.HORIZONTAL);
                        subContainer.setGravity(Gravity.CENTER);
                        // Each runtime-created row gets a generated id, because it has no id from
                        // XML.
                        subContainer.setId(View.generateViewId());

                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        // Upper-cases only the first character with the default locale and keeps
                        // the rest, so "open site" becomes "Open site". An empty action text
                        // throws StringIndexOutOfBoundsException, and a null one throws
                        // NullPointerException.
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        String thumnbailLink = action.getThumbnailLink();
                        // Only an action that has its own thumbnail gets a loaded image. The other
                        // actions in this branch get a fixed icon, or an empty view for actions
                        // that are not web, call or message.
                        if(thumnbailLink!=null&&!thumnbailLink.isEmpty()){
                            AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            String s = thumnbailLink;
                            // Glide decodes at 300 dp square before FitCenter scales the image.
                            // The refresh icon shows while loading and the gallery icon shows on
                            // failure, and corners are rounded with a 10 px radius on all sides.
                            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .override(Units.dpToPx(mContext,300), Units.dpToPx(mContext,300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));
                            try {
                                Glide.with(mContext)
                                        .asBitmap()
                                        .load(s)
                                        .apply(requestOptions)
                                        .into(iv);
                            } catch (IllegalArgumentException ignored){

                            }

                            // open the loaded thumbnail in the fullscreen viewer
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Uses whatever drawable the view holds at click time. If the
                                    // load has not finished, that is the placeholder; if it
                                    // failed, the error icon. That drawable is what gets written
                                    // to the cache file.
                                    Bitmap bitmap = ImageUtils.drawableToBitmap(iv.getDrawable());
                                    File tempFile = ContentUtils.createCachedFileFromBitmap(bitmap, "temp");

                                    // The viewer gets a file Uri and the "delete_content" flag set
                                    // to true. The flag is read only by FullscreenViewer.
                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);
                                    intent.setDataAndType(Uri.fromFile(tempFile), "image/jpg");
                                    intent.putExtra("delete_content", true);

                                    // If no activity can handle the intent, a short toast is shown
                                    // instead of letting ActivityNotFoundException end the click.
                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });


                            // In web rows the image sits in a fixed 100 dp square after the label,
                            // so the text comes first and the image second.
                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(Units.dpToPx(mContext,100), Units.dpToPx(mContext,100));
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;

                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                            subContainer.addView(iv, containerParams);

                            container.addView(subContainer, layoutParams);
                        } else {
                            // A web action without its own thumbnail shows the browser icon before
                            // the label, in wrap-content views.
                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;
                            AppCompatImageView onlyText = new AppCompatImageView(mContext);
                            onlyText.setPadding(padding, padding, padding, padding);
                            onlyText.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_browser_01));
                            // mutate() gives this icon its own drawable state, so the tint does
                            // not carry over to other views that use the same resource. The color
                            // comes from the current theme at build time.
                            onlyText.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            subContainer.addView(onlyText, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                            container.addView(subContainer, layoutParams);
                        }
                    } else if(action.getNumberToCallAction()!=null&&!action.getNumberToCallAction().isEmpty()){
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        LinearLayout subContainer = new LinearLayout(mContext);
                        subContainer.setOrientation(LinearLayout.HORIZONTAL);
                        subContainer.setGravity(Gravity.CENTER);
                        subContainer.setId(View.generateViewId());

                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        String thumnbailLink = action.getThumbnailLink();
                        if(thumnbailLink!=null&&!thumnbailLink.isEmpty()){
                            AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            String s = thumnbailLink;
                            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .override(Units.dpToPx(mContext,300), Units.dpToPx(mContext,300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));
                            try {
                                Glide.with(mContext)
                                        .asBitmap()
                                        .load(s)
                                        .apply(requestOptions)
                                        .into(iv);
                            } catch (IllegalArgumentException ignored){

                            }

                            // open the loaded thumbnail in the fullscreen viewer
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Bitmap bitmap = ImageUtils.drawableToBitmap(iv.getDrawable());
                                    File tempFile = ContentUtils.createCachedFileFromBitmap(bitmap, "temp");

                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);
                                    intent.setDataAndType(Uri.fromFile(tempFile), "image/jpg");
                                    intent.putExtra("delete_content", true);

                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });


                            // Unlike the web and message rows, the call row's loaded image wraps
                            // its content instead of using a 100 dp square, and it comes before
                            // the label.
                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;

                            subContainer.addView(iv, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);

                            container.addView(subContainer, layoutParams);
                        } else {
                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;
                            AppCompatImageView onlyText = new AppCompatImageView(mContext);
                            onlyText.setPadding(padding, padding, padding, padding);
                            // Without its own thumbnail, a call row shows the tinted phone icon
                            // followed by the label.
                            onlyText.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_call));
                            onlyText.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            subContainer.addView(onlyText, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                            container.addView(subContainer, layoutParams);
                        }
                    } else if(action.getNumberToMessageAction()!=null&&!action.getNumberToMessageAction().isEmpty()){
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        LinearLayout subContainer = new LinearLayout(mContext);
                        subContainer.setOrientation(LinearLayout.HORIZONTAL);
                        subContainer.setGravity(Gravity.CENTER);
                        subContainer.setId(View.generateViewId());

                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        String thumnbailLink = action.getThumbnailLink();
                        if(thumnbailLink!=null&&!thumnbailLink.isEmpty()){
                            AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            String s = thumnbailLink;
                            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .override(Units.dpToPx(mContext,300), Units.dpToPx(mContext,300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));
                            try {
                                Glide.with(mContext)
                                        .asBitmap()
                                        .load(s)
                                        .apply(requestOptions)
                                        .into(iv);
                            } catch (IllegalArgumentException ignored){

                            }

                            // open the loaded thumbnail in the fullscreen viewer
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Bitmap bitmap = ImageUtils.drawableToBitmap(iv.getDrawable());
                                    File tempFile = ContentUtils.createCachedFileFromBitmap(bitmap, "temp");

                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);
                                    intent.setDataAndType(Uri.fromFile(tempFile), "image/jpg");
                                    intent.putExtra("delete_content", true);

                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(Units.dpToPx(mContext,100), Units.dpToPx(mContext,100));
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;

                            subContainer.addView(iv, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);

                            container.addView(subContainer, layoutParams);
                        } else {
                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;
                            AppCompatImageView onlyText = new AppCompatImageView(mContext);
                            onlyText.setPadding(padding, padding, padding, padding);
                            // The chat icon is tinted the same way as the other fallback icons,
                            // through a mutated copy.
                            onlyText.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chat));
                            onlyText.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            subContainer.addView(onlyText, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                            container.addView(subContainer, layoutParams);
                        }
                    } else {
                        // Handles an action with no URL and no numbers. It still gets a label,
                        // plus an image when it has a thumbnail.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        LinearLayout subContainer = new LinearLayout(mContext);
                        subContainer.setOrientation(LinearLayout.HORIZONTAL);
                        subContainer.setGravity(Gravity.CENTER);
                        subContainer.setId(View.generateViewId());

                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        String thumnbailLink = action.getThumbnailLink();
                        if(thumnbailLink!=null&&!thumnbailLink.isEmpty()){
                            AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            String s = thumnbailLink;
                            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .override(Units.dpToPx(mContext,300), Units.dpToPx(mContext,300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));
                            try {
                                Glide.with(mContext)
                                        .asBitmap()
                                        .load(s)
                                        .apply(requestOptions)
                                        .into(iv);
                            } catch (IllegalArgumentException ignored){

                            }

                            // open the loaded thumbnail in the fullscreen viewer
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Bitmap bitmap = ImageUtils.drawableToBitmap(iv.getDrawable());
                                    File tempFile = ContentUtils.createCachedFileFromBitmap(bitmap, "temp");

                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);
                                    intent.setDataAndType(Uri.fromFile(tempFile), "image/jpg");
                                    intent.putExtra("delete_content", true);

                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            // The image uses the same 100 dp square as the web and message rows,
                            // placed before the label.
                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(Units.dpToPx(mContext,100), Units.dpToPx(mContext,100));
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;

                            subContainer.addView(iv, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                        } else {
                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = Gravity.CENTER;
                            viewParams.gravity = Gravity.CENTER;
                            // empty image keeps the text aligned with the other actions
                            subContainer.addView(new AppCompatImageView(mContext), containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                        }
                        container.addView(subContainer, layoutParams);
                    }
                }
            // After the loop, a row with no children is added with the same weight as the others,
            // so it takes one share of the height before the sharing row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
            layoutParams.gravity = Gravity.CENTER;

            LinearLayout subContainer = new LinearLayout(mContext);
            subContainer.setOrientation(LinearLayout.HORIZONTAL);
            subContainer.setGravity(Gravity.CENTER);
            subContainer.setId(View.generateViewId());
            // These params are used only for the share icon and share text in the sharing row
            // below.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            viewParams.gravity = Gravity.CENTER;
            container.addView(subContainer, layoutParams);
            // The sharing row holds the share icon and a label built from the card's sharing
            // reward. It is appended after every action row.
            LinearLayout sharingContainer = new LinearLayout(mContext);
            sharingContainer.setOrientation(LinearLayout.HORIZONTAL);
            sharingContainer.setGravity(Gravity.CENTER);
            sharingContainer.setId(View.generateViewId());
            CATextView tvShare = new CATextView(mContext);
            tvShare.setType(2);
            // The share_credits string is formatted with getSharingReward(), so that resource must
            // accept the reward's type as its format argument.
            tvShare.setText(mContext.getString(R.string.share_credits, richCard.getSharingReward()));
            tvShare.setGravity(4);
            tvShare.setPadding(padding, padding, padding, padding);
            tvShare.setFocusable(true);
            tvShare.setClickable(true);
            tvShare.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // The share label's color is set once, here. The THEME callback at the end of this
            // method recolors only the title, content and footer.
            tvShare.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

            AppCompatImageView shareIcon = new AppCompatImageView(mContext);
            shareIcon.setPadding(padding, padding, padding, padding);
            shareIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_share));
            shareIcon.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            sharingContainer.addView(shareIcon, containerParams);
            sharingContainer.addView(tvShare, viewParams);
            // The same LayoutParams instance serves both the blank row and the sharing row, so
            // both get full width and weight 1.
            container.addView(sharingContainer, layoutParams);

            } else {
                // No action has a thumbnail, so nothing is loaded from the network. Web, call and
                // message rows show a tinted icon followed by the label, and any other action is
                // added as a bare label.
                for(RichCardsActions action : richCardsActions){
                    if(action.getUrlToWebAction()!=null&&!action.getUrlToWebAction().isEmpty()){

                        // Same weighted row params as the thumbnail layout, so rows share the
                        // height equally in both layouts.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        containerParams.gravity = Gravity.CENTER;
                        viewParams.gravity = Gravity.CENTER;

                        LinearLayout subContainer = new LinearLayout(mContext);
                        subContainer.setOrientation(LinearLayout.HORIZONTAL);
                        subContainer.setGravity(Gravity.CENTER);
                        subContainer.setId(View.generateViewId());

                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        // The same first-letter capitalization as in the thumbnail layout, with
                        // the same requirement that the action text be non-empty.
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);


                            // The browser icon marks a web action. In this layout it is the only
                            // image the row ever gets.
                            AppCompatImageView onlyText = new AppCompatImageView(mContext);
                            onlyText.setPadding(padding, padding, padding, padding);
                            onlyText.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_browser_01));
                            onlyText.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            subContainer.addView(onlyText, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                            container.addView(subContainer, layoutParams);
                    } else if(action.getNumberToCallAction()!=null&&!action.getNumberToCallAction().isEmpty()){
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        containerParams.gravity = Gravity.CENTER;
                        viewParams.gravity = Gravity.CENTER;

                        LinearLayout subContainer = new LinearLayout(mContext);
                        subContainer.setOrientation(LinearLayout.HORIZONTAL);
                        subContainer.setGravity(Gravity.CENTER);
                        subContainer.setId(View.generateViewId());

                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);


                            AppCompatImageView onlyText = new AppCompatImageView(mContext);
                            onlyText.setPadding(padding, padding, padding, padding);
                            onlyText.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_call));
                            onlyText.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            subContainer.addView(onlyText, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                            container.addView(subContainer, layoutParams);
                    } else if(action.getNumberToMessageAction()!=null&&!action.getNumberToMessageAction().isEmpty()){
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        containerParams.gravity = Gravity.CENTER;
                        viewParams.gravity = Gravity.CENTER;

                        LinearLayout subContainer = new LinearLayout(mContext);
                        subContainer.setOrientation(LinearLayout.HORIZONTAL);
                        subContainer.setGravity(Gravity.CENTER);
                        subContainer.setId(View.generateViewId());

                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);


                            AppCompatImageView onlyText = new AppCompatImageView(mContext);
                            onlyText.setPadding(padding, padding, padding, padding);
                            onlyText.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chat));
                            onlyText.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            subContainer.addView(onlyText, containerParams);
                            subContainer.addView(actions[richCardsActions.indexOf(action)], viewParams);
                            container.addView(subContainer, layoutParams);

                    } else {
                        // An action with no URL and no numbers gets no wrapper row and no icon;
                        // only its label is added.
                        actions[richCardsActions.indexOf(action)] = new CATextView(mContext);
                        actions[richCardsActions.indexOf(action)].setText(String.format("%s%s",action.getTextAction().substring(0,1).toUpperCase(), action.getTextAction().substring(1)));


                        actions[richCardsActions.indexOf(action)].setType(2);
                        actions[richCardsActions.indexOf(action)].setGravity(Gravity.CENTER);
                        actions[richCardsActions.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actions[richCardsActions.indexOf(action)].setFocusable(true);
                        actions[richCardsActions.indexOf(action)].setClickable(true);
                        actions[richCardsActions.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                        layoutParams.gravity = Gravity.CENTER;

                        // The label is added straight to the container with the weighted row
                        // params, so it still takes its share of the height.
                        container.addView(actions[richCardsActions.indexOf(action)], layoutParams);
                    }
                }

                // Builds the same sharing row as the thumbnail layout, but here no blank row comes
                // before it.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
                layoutParams.gravity = Gravity.CENTER;

                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                containerParams.gravity = Gravity.CENTER;
                viewParams.gravity = Gravity.CENTER;
                LinearLayout subContainer = new LinearLayout(mContext);
                subContainer.setOrientation(LinearLayout.HORIZONTAL);
                subContainer.setGravity(Gravity.CENTER);
                subContainer.setId(View.generateViewId());
                CATextView tvShare = new CATextView(mContext);
                tvShare.setType(2);
                // Formats the reward into share_credits, the same way as the sharing row in the
                // thumbnail layout.
                tvShare.setText(mContext.getString(R.string.share_credits, richCard.getSharingReward()));
                tvShare.setGravity(4);
                tvShare.setPadding(padding, padding, padding, padding);
                tvShare.setFocusable(true);
                tvShare.setClickable(true);
                tvShare.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tvShare.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

                AppCompatImageView shareIcon = new AppCompatImageView(mContext);
                shareIcon.setPadding(padding, padding, padding, padding);
                shareIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_share));
                // The share icon is tinted through a mutated copy so other users of ic_share keep
                // their original color.
                shareIcon.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                subContainer.addView(shareIcon, containerParams);
                subContainer.addView(tvShare, viewParams);
                container.addView(subContainer, layoutParams);

            }

        }

        // The card's root view is captured for the callbacks below, which change its background
        // and its text colors.
        final View view = rootView.findViewById(R.id.rich_card_root);



        // The BACKGROUND callback is registered on rootView and repaints rich_card_root with the
        // received-bubble resource and color from ThemeManager.
        LiveViewManager.registerView(CAPreference.BACKGROUND, rootView, key -> {
            // The callback may run off the main thread. View changes must happen on the main
            // thread, so in that case the work is posted to a main-looper Handler, and it runs
            // directly otherwise.
            if(Looper.myLooper() != Looper.getMainLooper()){
                new Handler(Looper.getMainLooper()).post(() -> {
                    view.setBackgroundResource(ThemeManager.getReceivedBubbleRes());
                    try {
                        // setBackgroundResource can leave the view with no background drawable.
                        // getBackground() then returns null, and the NullPointerException is
                        // caught so the callback does not throw.
                        view.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                });
            } else {
                view.setBackgroundResource(ThemeManager.getReceivedBubbleRes());
                try {
                    view.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        });

        // The THEME callback is registered on the card root rather than rootView. It resets the
        // title to the primary text color and the content and footer to the secondary one.
        LiveViewManager.registerView(CAPreference.THEME, view, key -> {
            // The views are found under rich_card_root, so the three text views must be its
            // descendants, hidden or not. Otherwise findViewById returns null and setTextColor
            // throws.
            CATextView tvTitle = view.findViewById(R.id.link_title);
            tvTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

            CATextView tvContent = view.findViewById(R.id.link_content);
            tvContent.setTextColor(ThemeManager.getTextOnBackgroundSecondary());

            CATextView tvFooter = view.findViewById(R.id.link_footer);
            tvFooter.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        });
    }



    /**
     * Turns a pair of income bracket indexes into a "start - end" label. A start of 0 with an end
     * of 7 covers every bracket and returns only the localized "all" string.
     */
    public static String getIncomeText(int incomeStart, int incomeEnd) {
        if(incomeStart == 0 && incomeEnd == 7){
            return MessagingApp.application.getString(R.string.all);
        }
        String startIncome;
        String endIncome;

        // A start index maps to the lower bound of its bracket. Indexes outside 0 to 6 fall back
        // to the "all" string, which then appears as the left half of the label.
        switch(incomeStart){
            case 0:
                startIncome = "$0";
                break;
            case 1:
                startIncome = "$25,000";
                break;
            case 2:
                startIncome ="$50,000";
                break;
            case 3:
                startIncome ="$75,000";
                break;
            case 4:
                startIncome ="$100,000";
                break;
            case 5:
                startIncome ="$125,000";
                break;
            case 6:
                startIncome ="$150,000";
                break;
            default:
                startIncome  = MessagingApp.application.getString(R.string.all);
                break;
        }

        // An end index maps to the upper bound of its bracket, and there is no case 0. For
        // example, start 2 with end 4 gives "$50,000 - $99,999", while end 0 gives "... - "
        // followed by the "all" string.
        switch(incomeEnd){
            case 1:
                endIncome = "$25,000";
                break;
            case 2:
                endIncome = "$49,999";
                break;
            case 3:
                endIncome = "$74,999";
                break;
            case 4:
                endIncome = "$99,999";
                break;
            case 5:
                endIncome = "$124,999";
                break;
            case 6:
                endIncome = "$149,999";
                break;
            case 7:
                endIncome = "more than $150,000";
                break;
            default:
                endIncome  = MessagingApp.application.getString(R.string.all);
                break;
        }
        // Out-of-range values are not rejected, so a label can join a dollar amount with the "all"
        // text, such as "$0 - " plus that string when end is 9.
        return startIncome + " - "+endIncome;
    }

    /**
     * Returns the political_array entry at whatAnswer, using the part after the first '|'.
     * Out-of-range indexes throw IndexOutOfBoundsException.
     */
    public static String getPoliticalText(int whatAnswer) {
        List<String> native_language = getSecondPartAsAList(MessagingApp.application.getApplicationContext(),R.array.political_array);

        return native_language.get(whatAnswer);
    }



    /**
     * Returns the education_array entry at the given position, using the same pipe-splitting
     * lookup as the other answer methods.
     */
    public static String getEducationText(int education) {
        List<String> education_list = getSecondPartAsAList(MessagingApp.application.getApplicationContext(),R.array.education_array);

        return education_list.get(education);
    }

    /**
     * Returns the occupation_array entry at the given position, using the same pipe-splitting
     * lookup.
     */
    public static String getOccupationText(int occupation) {
        List<String> occupation_list = getSecondPartAsAList(MessagingApp.application.getApplicationContext(),R.array.occupation_array);

        return occupation_list.get(occupation);
    }

    /**
     * Returns the language_array entry at the given position. getLanguageCode and
     * getDisplayLanguage work with language names and ISO codes instead of these indexes.
     */
    public static String getLanguageText(int whatLaugnage) {
        List<String> native_language = getSecondPartAsAList(MessagingApp.application.getApplicationContext(),R.array.language_array);

        return native_language.get(whatLaugnage);
    }

    /**
     * Postal code levels 1, 2 and 3 show the stored postal code as given. Any other level,
     * including 0, shows the localized "all" string.
     */
    public static String getGeolocationValue(int postCodeGeoLevel, String postalCode) {
        switch(postCodeGeoLevel){
            case 1:
            case 2:
            case 3:
                return postalCode;
            default:
                return MessagingApp.application.getString(R.string.all);
        }
    }

    /**
     * Finds the ISO language code whose English display name matches language, ignoring case. For
     * example, "french" gives "fr". It checks every code from Locale.getISOLanguages() and returns
     * the localized "unknown" string when none matches. A null language throws
     * NullPointerException.
     */
    public static String getLanguageCode(String language) {
        // Display names are compared in English, so only English language names match, whatever
        // the device locale.
        Locale newLocale = new Locale("en");
        String[] languages = Locale.getISOLanguages();
        for (int i = 0; i < languages.length; i++) {
            Locale locale = new Locale(languages[i], "US");
            String iso3Name = locale.getDisplayLanguage(newLocale);
            // The first code whose name matches wins. A name that is not a single language, such
            // as one with a region added, never matches.
            if(language.equalsIgnoreCase(iso3Name.toLowerCase())){
                return locale.getLanguage();
            }
        }
        return MessagingApp.application.getString(R.string.unknown);
    }

    /**
     * The reverse of getLanguageCode: it takes an ISO code, matched against
     * Locale.getISOLanguages() ignoring case, and returns that language's name in the device's
     * current default locale. For example, "FR" gives "French" on an English device. A code not in
     * that list gives the localized "unknown" string.
     */
    public static String getDisplayLanguage(String language) {
        String[] languages = Locale.getISOLanguages();
        for (int i = 0; i < languages.length; i++) {
            Locale loc = Locale.getDefault();

            String iso3Name = languages[i];
            if(iso3Name.equalsIgnoreCase(language)){
                // A new Locale is built from the list's own entry rather than from the caller's
                // text, so the returned name does not depend on the case the caller used.
                return new Locale(languages[i]).getDisplayLanguage(loc);
            }

        }

        return MessagingApp.application.getString(R.string.unknown);
    }

    /**
     * Stores the application's survey JSON as a string under "state" in the private "surveyui"
     * preferences. commit() writes synchronously on the calling thread, and its success flag is
     * ignored. A null survey object throws NullPointerException in toString.
     */
    public static void saveAppState(Context context) {
        context.getSharedPreferences("surveyui", Context.MODE_PRIVATE)
                .edit()
                .putString("state", MessagingApp.application.getAppSurveyData().toString())
                .commit();
    }

    /**
     * Removes "state" with apply(), which writes in the background. The in-memory survey data is
     * then replaced with an empty JSONObject, so later reads on the application object see no
     * answers even before the disk write finishes.
     */
    public static void resetAppState(Context context){
        context.getSharedPreferences("surveyui", Context.MODE_PRIVATE)
            .edit()
            .remove("state")
            .apply();
    MessagingApp.application.setAppSurveyData(new JSONObject());
    }

    /**
     * Reads a string array and keeps, for each entry, the text after the first '|', or the whole
     * entry when there is no '|'. For example, a made-up entry "a|b" gives "b", and "b" alone also
     * gives "b". An entry like "a|b|c" gives "b".
     */
    public static List<String> getSecondPartAsAList(Context context, int stringRes){
        String[] result = context.getResources().getStringArray(stringRes);

        String[] newResult = new String[result.length];
        for(int i=0;i<result.length;i++){
            // The pipe is escaped because split takes a regular expression, where a bare '|' would
            // mean alternation and split between characters.
            String[] answer = result[i].split("\\|");

            // A trailing pipe, as in "a|", produces a single element because split drops trailing
            // empty strings, so the whole first part "a" is kept.
            if(answer.length>1){
                newResult[i] = answer[1];
            } else {
                newResult[i] = answer[0];
            }
        }

         // Arrays.asList returns a fixed-size list backed by newResult: set works, but add and
         // remove throw UnsupportedOperationException.
         return Arrays.asList(newResult);
    }


    /**
     * Keeps the text before the first '|' of each entry, or the whole entry when there is no pipe.
     * Together with getSecondPartAsAList, this gives the two halves of the same resource as
     * parallel lists with the same indexes.
     */
    public static List<String> getFirstPartAsAList(Context context, int stringRes){
        String[] result = context.getResources().getStringArray(stringRes);

        String[] newResult = new String[result.length];
        for(int i=0;i<result.length;i++){
            String[] answer = result[i].split("\\|");
            // split always returns at least one element, so index 0 is present. For an entry that
            // starts with '|', that element is the empty string.
            newResult[i] = answer[0];
        }

        return Arrays.asList(newResult);
    }

    /**
     * Splits every entry, then returns only the first part at position. A position outside the
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static String getFirstPartAsString(Context context, int stringRes, int position){
        String[] result = context.getResources().getStringArray(stringRes);

        String[] newResult = new String[result.length];
        for(int i=0;i<result.length;i++){
            String[] answer = result[i].split("\\|");
            newResult[i] = answer[0];
        }

        return newResult[position];
    }

    /**
     * Maps a checked radio button id to the ethnicity index that getEthnicityText uses, from
     * rbArab as 1 through rbOther as 7. Any other id, including -1 for no selection, leaves index
     * at 0.
     */
    public static int getEthnicityIndex(int rbValue) {
        int index = 0;
        // Switching on R.id values requires them to be compile-time constants, which holds for
        // resource ids in an application module.
        switch(rbValue){
            case R.id.rbArab:
                index = 1;
                break;
            case R.id.rbAsian:
                index = 2;
                break;
            case R.id.rbBlack:
                index = 3;
                break;
            case R.id.rbWhite:
                index = 4;
                break;
            case R.id.rbLatino:
                index = 5;
                break;
            case R.id.rbMultiracial:
                index = 6;
                break;
            case R.id.rbOther:
                index = 7;
                break;
        }

        return index;
    }
}
