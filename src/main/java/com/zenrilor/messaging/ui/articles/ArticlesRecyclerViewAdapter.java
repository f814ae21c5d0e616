/*
 * Binds a list of articles to rows that show a title and a 100 by 100 bitmap. For articles of type
 * blog, the image address is taken from the first img src in the HTML content, and
 * protocol-relative values get http: prepended. That address is stored back on the model before
 * Glide loads it. Other articles load their image resource directly. Row clicks report the row's
 * adapter position to an optional listener.
 */
package com.zenrilor.messaging.ui.articles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticlesRecyclerViewAdapter extends RecyclerView.Adapter<ArticlesRecyclerViewAdapter.ViewHolder>
{
    /**
     * The list passed to the constructor; the adapter reads it by position and does not copy it.
     */
    private List<ArticlesModel> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private final Context mContext;
    /**
     * One matcher field, replaced on each blog bind; only onBindViewHolder uses it.
     */
    private Matcher m;

    // data is passed into the constructor
    ArticlesRecyclerViewAdapter(Context context, List<ArticlesModel> data)
    {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
    }
    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.articles_list_item, parent, false);
        return new ViewHolder(view);
    }
    // binds the title and image of each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final ViewHolder finalHolder;
        finalHolder = holder;
        // Kept so the Glide callbacks can tell whether the holder still shows this position when
        // the bitmap arrives.
        final int boundPosition = position;
        ArticlesModel article = mData.get(position);
        // The type check ignores case, so Blog and BLOG also take this branch.
        if (article.getArticleType().equalsIgnoreCase("blog"))
        {

            String imgStr = article.getContent();
            article.getDescription();
            // Group 1 is "<img" or an empty continuation match, group 2 is the word src, group 3
            // is an optional opening quote, and group 4 is the value up to the next double quote,
            // with \3 requiring the closing quote to match the opening one.
            Pattern REGX_MATCH = Pattern.compile("(<img\\b|(?!^)\\G)[^>]*?\\b(src)=([\"']?)([^\"]*)\\3");
            finalHolder.myTextView.setText(article.getTitle());
            if (null != imgStr)
            {
                m = REGX_MATCH.matcher(imgStr);
                // Only the first match is used. With no match, the model keeps whatever imgsrc it
                // already had.
                if (m.find())
                {

                    // Group 1 is empty for continuation matches; it only decides whether the
                    // header line is printed.
                    if (!m.group(1).isEmpty())
                        System.out.println("\n--- NEW MATCH ---");
                    System.out.println(m.group(2) + ": " + m.group(4));
                    String val = m.group(4);
                    // contains checks anywhere in the value, not just at the start; a value
                    // beginning with two slashes becomes http: followed by that value.
                    if (val.contains("http:") || val.contains("https:"))
                        article.setImgsrc(m.group(4));
                    else
                        article.setImgsrc("http:"+m.group(4));

                }
            }

            // No disk caching and full 32-bit ARGB decoding; the 100, 100 target size asks Glide
            // for a bitmap of that size.
            RequestOptions requestOptions = new RequestOptions().
                    format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(mContext)
                    .asBitmap()
                    .load(article.getImgsrc())
                    .apply(requestOptions)
                    .into(new SimpleTarget<Bitmap>(100, 100)
                    {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                        {
                            // The target is not tied to the holder, so a late load is dropped
                            // once the row has been rebound to another position.
                            if (finalHolder.getBindingAdapterPosition() != boundPosition)
                                return;
                            finalHolder.myImageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                        {
                            // On failure nothing is set, so a recycled row keeps whatever bitmap
                            // its image view already showed.
                            super.onLoadFailed(errorDrawable);
                        }
                    });
        }
        else
        {
            holder.myTextView.setText(article.getTitle());
            RequestOptions requestOptions = new RequestOptions().
                    format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(mContext)
                    .asBitmap()
                    .load(article.getImageResource())
                    .apply(requestOptions)
                    .into(new SimpleTarget<Bitmap>(100, 100)
                    {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                        {
                            // Same stale-row check as in the blog branch.
                            if (finalHolder.getBindingAdapterPosition() != boundPosition)
                                return;
                            finalHolder.myImageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                        {
                            super.onLoadFailed(errorDrawable);
                        }
                    });
        }
    }
    // total number of rows
    @Override
    public int getItemCount()
    {
        // The row count follows the list size at call time.
        return mData.size();
    }
    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        CATextView myTextView;
        ImageView myImageView;
        ViewHolder(View itemView)
        {
            super(itemView);
            myTextView = itemView.findViewById(R.id.article_text);
            myImageView = itemView.findViewById(R.id.article_image);

            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view)
        {
            // getBindingAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
            // being removed, and that value is passed on as is.
            if (mClickListener != null) mClickListener.onItemClick(this.getBindingAdapterPosition());
        }
    }
    // convenience method for getting data at click position
    ArticlesModel getItem(int id)
    {
        // Reads straight from the list, so an index out of range throws.
        return mData.get(id);
    }
    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener)
    {
        this.mClickListener = itemClickListener;
    }
    // callback for clicks on a row
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }
}
