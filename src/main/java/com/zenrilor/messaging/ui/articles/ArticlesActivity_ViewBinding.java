/*
 * Binds ArticlesActivity's five view fields by looking up their ids under a source view. Each
 * lookup uses ButterKnife's required-view helpers, which throw if the view is missing or of the
 * wrong type. unbind clears the same fields, and a second unbind throws.
 */
package com.zenrilor.messaging.ui.articles;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public class ArticlesActivity_ViewBinding implements Unbinder
{
    /**
     * Null after unbind; this is how a repeated unbind is detected.
     */
    private ArticlesActivity target;


    @UiThread
    public ArticlesActivity_ViewBinding(final ArticlesActivity target, final View source)
    {
        this.target = target;
        target.mPager = Utils.findRequiredViewAsType(source, R.id.articles_pager, "field 'mPager'", ViewPager.class);
        target.mPrevious = Utils.findRequiredViewAsType(source, R.id.leftArrow, "field 'mPrevious'", ImageView.class);
        target.mNext = Utils.findRequiredViewAsType(source, R.id.rightArrow, "field 'mNext'", ImageView.class);
        // mBackground is a plain View, so no type cast check is needed.
        target.mBackground = Utils.findRequiredView(source, R.id.root, "field 'mBackground'");
        target.mSkip = Utils.findRequiredViewAsType(source, R.id.articles_skip, "field 'mSkip'", CATextView.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        ArticlesActivity target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields, so any later unbind call hits the exception above.
        this.target = null;

        target.mPager = null;
        target.mPrevious = null;
        target.mNext = null;
        target.mBackground = null;
        target.mSkip = null;
    }
}
