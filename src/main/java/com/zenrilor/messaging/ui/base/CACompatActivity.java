/*
 * Wraps every screen's layout in a frame built on first use: a vertical LinearLayout with a shared
 * Toolbar above a content FrameLayout. A layout carrying its own R.id.toolbar switches the action
 * bar to that toolbar and rebinds the title, subtitle, avatar, ball and credits fields to its
 * included row. Toolbar helpers call ensureFrame first, so they work even before setContentView.
 * applyToolbarTheme colours the toolbars and is run again by LiveViewManager when the theme
 * changes. The static HTTP clients are built at class load and shared by every screen.
 */
package com.zenrilor.messaging.ui.base;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.DialogOnConfigurationChanged;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.CATextView;

/**
 * The base of the app's screens: a toolbar in the theme colour above the screen's own layout (with
 * a title, an optional back button and the credits balance), a progress dialog, and the shared
 * HTTP clients of the server calls.
 */
public class CACompatActivity extends AppCompatActivity {

    /**
     * Milliseconds: 20 s for the plain clients and 30 s for the ones numbered 2 and up. The
     * clients read these values only when built, so changing them later does not change their
     * timeouts.
     */
    public static int mConnectTimeout = 20000;
    public static int mResponseTimeout = 20000;
    public static int mConnectTimeout2 = 30000;
    public static int mResponseTimeout2 = 30000;

    /** Clients for calls made on the main thread (async) and on worker threads (sync). */
    public static AsyncHttpClient asyncHttpClient = newAsyncClient(mConnectTimeout, mResponseTimeout);
    public static AsyncHttpClient asyncHttpClient2 = newAsyncClient(mConnectTimeout2, mResponseTimeout2);
    /**
     * A SyncHttpClient runs the request on the calling thread, so it is for worker threads only.
     */
    public static AsyncHttpClient syncHttpClient = newSyncClient(mConnectTimeout, mResponseTimeout);
    public static AsyncHttpClient syncHttpClient2 = newSyncClient(mConnectTimeout2, mResponseTimeout2);
    /**
     * Two more clients with the 30 s timeouts, reachable through getSyncHttpClient3 and
     * getSyncHttpClient4.
     */
    private static AsyncHttpClient syncHttpClient3 = newSyncClient(mConnectTimeout2, mResponseTimeout2);
    private static AsyncHttpClient syncHttpClient4 = newSyncClient(mConnectTimeout2, mResponseTimeout2);

    /**
     * Null until onCreate.
     */
    protected CACompatActivity mContext;

    /**
     * The shared toolbar, null until ensureFrame builds it; it stays non-null after a screen's own
     * toolbar replaces it.
     */
    private Toolbar mToolbar;
    /** The toolbar in use: the shared one, or the one the screen's layout brings. */
    private Toolbar mActiveToolbar;
    /** The title shows in a CATextView of the toolbar in use (the shared one's, or view_main_toolbar's). */
    private boolean mTitleInBar = true;
    /**
     * Set only by bindIncludedToolbar; once set, ball() and setBallViewText prefer it to the
     * shared ball.
     */
    private BallView mIncludedBall;
    private LinearLayout mTitleContainer;
    private CATextView mToolbarTitle;
    private CATextView mToolbarSubtitle;
    private ImageView mProfileImage;
    private CATextView mBallView;
    private LinearLayout mTokenContainer;
    private CATextView mTokenValue;
    private FrameLayout mContentFrame;
    private AlertDialog mProgressDialog;
    private TextView mProgressMessage;
    private boolean mTitleCentered = false;
    private DialogOnConfigurationChanged mOnDialogConfigurationChanged;

    // Each request gets a context of its own over the client's: in the one shared context, requests
    // running at once read each other's connection, and one already released failed the other with
    // "Connection has been shut down".
    private static AsyncHttpClient newAsyncClient(int connect, int response) {
        AsyncHttpClient client = new AsyncHttpClient() {
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient http, HttpContext context, HttpUriRequest request,
                                                           String contentType, ResponseHandlerInterface handler, android.content.Context c) {
                // A BasicHttpContext over the client's context keeps this request's attributes to
                // itself, while lookups still fall back to the shared context.
                return super.newAsyncHttpRequest(http, new BasicHttpContext(context), request, contentType, handler, c);
            }
        };
        client.setConnectTimeout(connect);
        client.setResponseTimeout(response);
        return client;
    }

    private static AsyncHttpClient newSyncClient(int connect, int response) {
        AsyncHttpClient client = new SyncHttpClient() {
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient http, HttpContext context, HttpUriRequest request,
                                                           String contentType, ResponseHandlerInterface handler, android.content.Context c) {
                // The same per-request context as the async client, for the blocking clients.
                return super.newAsyncHttpRequest(http, new BasicHttpContext(context), request, contentType, handler, c);
            }
        };
        client.setConnectTimeout(connect);
        client.setResponseTimeout(response);
        return client;
    }

    public static AsyncHttpClient getAsyncHttpClient() { return asyncHttpClient; }
    public static AsyncHttpClient getAsyncHttpClient2() { return asyncHttpClient2; }
    public static AsyncHttpClient getSyncHttpClient() { return syncHttpClient; }
    public static AsyncHttpClient getSyncHttpClient2() { return syncHttpClient2; }
    public static AsyncHttpClient getSyncHttpClient3() { return syncHttpClient3; }
    public static AsyncHttpClient getSyncHttpClient4() { return syncHttpClient4; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen puts its own toolbar in as the action bar (ensureFrame), so the window
        // brings none, whatever the screen's theme.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against the frame resolves the root's layout attributes. The View overload
        // then attaches the view with MATCH_PARENT params.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, ensureFrame(), false));
    }

    @Override
    public void setContentView(View view) {
        ensureFrame();
        // A second setContentView replaces the previous layout rather than stacking on it.
        mContentFrame.removeAllViews();
        mContentFrame.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A screen that brings its own toolbar uses it instead of the shared one.
        View own = view.findViewById(R.id.toolbar);
        if (own instanceof Toolbar && own != mToolbar) {
            // The shared toolbar is hidden, not removed, so mToolbar stays non-null and
            // applyToolbarTheme still colours it.
            mToolbar.setVisibility(View.GONE);
            // Must run before setSupportActionBar, which checks whether the rebound title sits
            // inside the new toolbar.
            bindIncludedToolbar(view.findViewById(R.id.container_toolbar));
            setSupportActionBar((Toolbar) own);
        }
    }

    /** A layout that includes view_main_toolbar: its title, subtitle, avatar, ball and credits take the shared ones' place. */
    private void bindIncludedToolbar(View row) {
        // Without a container_toolbar row, the shared fields stay bound, and the screen's toolbar
        // falls back to its plain title.
        if (row == null) return;
        mToolbarTitle = row.findViewById(R.id.toolbar_title);
        // The types 5 and 12 match the ones ensureFrame gives the shared title and subtitle, so
        // both toolbars look alike.
        mToolbarTitle.setType(5);
        mToolbarSubtitle = row.findViewById(R.id.toolbar_subtitle);
        mToolbarSubtitle.setType(12);
        // setTitleCentered casts this container's layout params to Toolbar.LayoutParams, so it
        // must sit directly in a Toolbar.
        mTitleContainer = (LinearLayout) mToolbarTitle.getParent();
        mProfileImage = row.findViewById(R.id.profile_image);
        // From here on, ball() returns this ball. The shared mBallView remains and is still
        // coloured by applyToolbarTheme.
        mIncludedBall = row.findViewById(R.id.new_mei_message_gif_view);
        mTokenContainer = row.findViewById(R.id.token_container);
        mTokenValue = row.findViewById(R.id.mei_credits_value);
        ((CATextView) row.findViewById(R.id.mei_credits_title)).setType(12);
        for (CATextView text : new CATextView[]{mToolbarTitle, mToolbarSubtitle, mTokenValue,
                row.findViewById(R.id.mei_credits_title)}) text.setOnColorBackground(true);
        // onTitleChanged covers only later changes, so the current title is copied now.
        mToolbarTitle.setText(getTitle());
    }

    /** The toolbar in use shows the title (in its own title when it has no CATextView for it) and the theme colour. */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        mActiveToolbar = toolbar;
        // For the shared toolbar, the title's parent is mTitleContainer, whose parent is mToolbar,
        // so this is true and the ActionBar hides its own title. For a screen toolbar with no
        // container_toolbar row, the parent's parent is mToolbar, not that toolbar, so this is
        // false and toolbar.setTitle shows the title instead.
        mTitleInBar = toolbar != null && mToolbarTitle != null && mToolbarTitle.getParent() != null
                && mToolbarTitle.getParent().getParent() == toolbar;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(!mTitleInBar);
        if (toolbar != null && !mTitleInBar) toolbar.setTitle(getTitle());
        // applyToolbarTheme dereferences the title, subtitle and ball fields, so it runs only once
        // ensureFrame has built them.
        if (mToolbarTitle != null) applyToolbarTheme();
    }

    private void applyToolbarTheme() {
        int onColor = ThemeManager.getTextOnColorPrimary();
        // Both toolbars are coloured. While the shared toolbar is in use, both entries are the
        // same object.
        for (Toolbar toolbar : new Toolbar[]{mToolbar, mActiveToolbar}) {
            if (toolbar == null) continue;
            toolbar.setBackgroundColor(ThemeManager.getColor());
            toolbar.setTitleTextColor(onColor);
            toolbar.setSubtitleTextColor(onColor);
            // The navigation drawable is tinted in place.
            if (toolbar.getNavigationIcon() != null) toolbar.getNavigationIcon().setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
            colorMenuIcons(toolbar.getMenu(), onColor);
            // A CollapsingToolbarLayout draws the title itself, so its colours are set as well.
            if (toolbar.getParent() instanceof CollapsingToolbarLayout) {
                ((CollapsingToolbarLayout) toolbar.getParent()).setExpandedTitleColor(onColor);
                ((CollapsingToolbarLayout) toolbar.getParent()).setCollapsedTitleTextColor(onColor);
            }
        }
        mToolbarTitle.setTextColor(onColor);
        mToolbarSubtitle.setTextColor(onColor);
        mBallView.setTextColor(onColor);
        // Re-applies the current status bar tint setting after a colour change.
        ThemeManager.setStatusBarTintEnabled(this, ThemeManager.isStatusBarTintEnabled());
    }

    /** Builds the shared frame once: toolbar on top, the screen's layout below. */
    private FrameLayout ensureFrame() {
        // Every helper calls this; only the first call builds the frame.
        if (mContentFrame != null) return mContentFrame;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mToolbar = new Toolbar(this);
        mToolbar.setId(R.id.main_toolbar);
        // 36 dp in pixels, truncated: density 2.0 gives 72, and 2.625 gives 94.5, so 94.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        mProfileImage = new ImageView(this);
        mProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mProfileImage.setVisibility(View.GONE);
        // The avatar and the ball start hidden; setProfileImage and showBallView reveal them.
        mToolbar.addView(mProfileImage, new Toolbar.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        mBallView = new CATextView(this);
        mBallView.setGravity(Gravity.CENTER);
        mBallView.setBackgroundResource(R.drawable.bg_mei_indicator);
        mBallView.setVisibility(View.GONE);
        mToolbar.addView(mBallView, new Toolbar.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));

        mTitleContainer = new LinearLayout(this);
        mTitleContainer.setOrientation(LinearLayout.VERTICAL);
        mToolbarTitle = new CATextView(this);
        mToolbarTitle.setId(R.id.toolbar_title);
        mToolbarTitle.setType(5);
        mToolbarTitle.setOnColorBackground(true);
        mToolbarTitle.setSingleLine(true);
        mTitleContainer.addView(mToolbarTitle);
        mToolbarSubtitle = new CATextView(this);
        mToolbarSubtitle.setType(12);
        mToolbarSubtitle.setOnColorBackground(true);
        mToolbarSubtitle.setSingleLine(true);
        // Hidden until setSubTitle gets non-empty text.
        mToolbarSubtitle.setVisibility(View.GONE);
        mTitleContainer.addView(mToolbarSubtitle);
        mToolbar.addView(mTitleContainer, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        mTokenContainer = new LinearLayout(this);
        mTokenContainer.setId(R.id.token_container);
        mTokenContainer.setOrientation(LinearLayout.VERTICAL);
        CATextView tokenTitle = new CATextView(this);
        tokenTitle.setType(12);
        tokenTitle.setOnColorBackground(true);
        tokenTitle.setText(R.string.mei_credits);
        mTokenValue = new CATextView(this);
        mTokenValue.setId(R.id.mei_credits_value);
        mTokenValue.setOnColorBackground(true);
        mTokenContainer.addView(tokenTitle);
        mTokenContainer.addView(mTokenValue);
        // Hidden until showTokenBalance is called with true.
        mTokenContainer.setVisibility(View.GONE);
        mToolbar.addView(mTokenContainer, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

        root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mContentFrame = new FrameLayout(this);
        mContentFrame.setId(R.id.content_frame);
        // Zero height with weight 1 gives the content all the height left under the toolbar.
        root.addView(mContentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Uses the superclass's setContentView, because this class's overrides would place the
        // root inside its own frame.
        super.setContentView(root);

        // Called only after the root is attached. Here the title sits in mToolbar, so mTitleInBar
        // becomes true and the theme is applied.
        setSupportActionBar(mToolbar);
        mToolbarTitle.setText(getTitle());

        // Registered once, as this body runs once. The THEME listener re-colours the toolbars; the
        // BACKGROUND listener repaints the window behind the layout.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> applyToolbarTheme());
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key ->
                getWindow().getDecorView().setBackgroundColor(ThemeManager.getBackgroundColor()));
        return mContentFrame;
    }

    /** True once the shared toolbar stands. */
    public boolean isToolBarBindingInitialized() {
        // Stays true even after a screen's own toolbar has taken over.
        return mToolbar != null;
    }

    public Toolbar getToolbar() {
        // Null until the first setSupportActionBar.
        return mActiveToolbar;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The toolbar's own title is set only when the CATextView is not in that bar; otherwise
        // the title would appear twice.
        if (mToolbarTitle != null) mToolbarTitle.setText(title);
        if (mActiveToolbar != null && !mTitleInBar) mActiveToolbar.setTitle(title);
    }

    public void setTitleCentered() {
        mTitleCentered = true;
        if (mTitleContainer != null) {
            Toolbar.LayoutParams lp = (Toolbar.LayoutParams) mTitleContainer.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            mTitleContainer.setLayoutParams(lp);
        }
    }

    /** A second line under the title (a thread's numbers, a wizard's step); empty hides it. */
    public void setSubTitle(String subtitle) {
        ensureFrame();
        mToolbarSubtitle.setText(subtitle);
        // Null or "" hides the line; any other text, such as "2 of 5", shows it.
        mToolbarSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        // ensureFrame has already made mActiveToolbar non-null here.
        if (!mTitleInBar) mActiveToolbar.setSubtitle(subtitle);
    }

    /** The app's preferences. */
    public SharedPreferences getPrefs() {
        return CAPreferences.getPrefs();
    }

    public void showToolbar(boolean show) {
        ensureFrame();
        // Acts on the toolbar in use, which for a screen with its own toolbar is not the shared
        // one.
        mActiveToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showBackButton(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
            actionBar.setHomeButtonEnabled(show);
        }
        // Tints the up arrow that setDisplayHomeAsUpEnabled may have just created after the theme
        // was applied.
        if (mActiveToolbar != null && mActiveToolbar.getNavigationIcon() != null) {
            mActiveToolbar.getNavigationIcon().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /** Shows the user's credits balance in the toolbar. */
    public void showTokenBalance(boolean show, boolean animate) {
        ensureFrame();
        mTokenContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        // The stored balance is read again each time the container is shown.
        if (show) updateTokenBalance();
        if (animate && show) {
            // Fades in from transparent over 300 ms; without animate it appears at once.
            mTokenContainer.setAlpha(0f);
            mTokenContainer.animate().alpha(1f).setDuration(300).start();
        }
    }

    /** Opens the screen of the given activity class. */
    public void startActivity(Class<? extends android.app.Activity> activityClass) {
        startActivity(new android.content.Intent(this, activityClass));
    }

    /** The balance changed (credits spent, bought or redeemed, for the reason given): shows it again. */
    public void updateTransactionBalance(String reason) {
        // runOnUiThread lets worker threads, such as blocking HTTP calls, report a change.
        runOnUiThread(this::updateTokenBalance);
    }

    /** A debit of diff credits left currentValue: stores and shows the new balance. */
    public void updateTransactionBalance(double diff, String currentValue) {
        // A null currentValue keeps the stored balance and only shows it again.
        if (currentValue != null) CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, currentValue);
        runOnUiThread(this::updateTokenBalance);
    }

    /** Shows the stored balance again (after a purchase or a debit). */
    public void updateTokenBalance() {
        if (mTokenValue != null) {
            // Before the frame exists nothing is shown; showTokenBalance reads the value again
            // later.
            mTokenValue.setText(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE));
        }
    }

    /** Shows or hides the avatar of the toolbar. */
    public void showProfileView(boolean show) {
        ensureFrame();
        // Example: after setProfileImage(null, true, ...) has cleared the drawable, passing true
        // still leaves the avatar hidden.
        mProfileImage.setVisibility(show && mProfileImage.getDrawable() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The avatar of the toolbar: the thread's own picture when one is given; without one
     * (useDefault) the Mei ball stands in its place when showMei is set, and nothing otherwise.
     */
    public void setProfileImage(Bitmap image, boolean useDefault, boolean showMei) {
        ensureFrame();
        // Image given: the avatar shows and the ball hides. No image with useDefault: the avatar
        // is cleared and showMei decides the ball. No image without useDefault: nothing changes.
        if (image != null) {
            mProfileImage.setImageBitmap(image);
            mProfileImage.setVisibility(View.VISIBLE);
            ball().setVisibility(View.GONE);
        } else if (useDefault) {
            mProfileImage.setImageDrawable(null);
            mProfileImage.setVisibility(View.GONE);
            showBallView(showMei);
        }
    }

    /** The Mei ball of the toolbar, which counts the thread's unread Mei messages. */
    public void showBallView(boolean show) {
        ensureFrame();
        ball().setVisibility(show ? View.VISIBLE : View.GONE);
        // Stops any pulse started by startBallViewAnimation.
        if (!show) ball().clearAnimation();
    }

    /** The ball of the toolbar in use. */
    private View ball() {
        return mIncludedBall != null ? mIncludedBall : mBallView;
    }

    public void setBallViewText(String text) {
        ensureFrame();
        // The included BallView has its own count setter; the shared ball is a plain CATextView.
        if (mIncludedBall != null) mIncludedBall.setUnreadCountText(text);
        else mBallView.setText(text);
    }

    /** The ball pulses while Mei works on an answer. */
    public void startBallViewAnimation() {
        ensureFrame();
        // A hidden ball never starts pulsing.
        if (ball().getVisibility() != View.VISIBLE) return;
        // Scales from 1 to 1.2 about the centre, 500 ms each way, reversing forever until the
        // animation is cleared.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(500);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        ball().startAnimation(pulse);
    }

    public void stopBallViewAnimation() {
        // A null mBallView means the frame was never built, so there is nothing to stop.
        if (mBallView != null) ball().clearAnimation();
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.please_wait));
    }

    public void showProgressDialog(String message) {
        // No dialog is shown for a screen that is closing.
        if (isFinishing()) return;
        // The dialog is built once and reused; later calls only change its message.
        if (mProgressDialog == null) {
            LinearLayout layout = new LinearLayout(this);
            int pad = (int) (24 * getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(new ProgressBar(this));
            mProgressMessage = new TextView(this);
            mProgressMessage.setPadding(pad, 0, 0, 0);
            layout.addView(mProgressMessage);
            // Not cancelable, so back presses and outside taps leave it open; only
            // hideProgressDialog closes it.
            mProgressDialog = new AlertDialog.Builder(this).setView(layout).setCancelable(false).create();
        }
        mProgressMessage.setText(message);
        mProgressDialog.show();
    }

    public void setProgressMessage(String message) {
        // When no dialog is showing, the message opens a new one instead.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressMessage.setText(message);
        } else {
            showProgressDialog(message);
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public boolean isProgressDialogShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public void setOnDialogConfigurationChanged(DialogOnConfigurationChanged listener) {
        mOnDialogConfigurationChanged = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the change on so an open dialog can adjust itself to the new configuration.
        if (mOnDialogConfigurationChanged != null) mOnDialogConfigurationChanged.onConfigurationChanged();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints on every prepare, so icons a screen adds later also take the on-colour.
        colorMenuIcons(menu, ThemeManager.getTextOnColorPrimary());
        return super.onPrepareOptionsMenu(menu);
    }

    /** Tints the toolbar's menu icons. */
    public void colorMenuIcons(Menu menu, int color) {
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate keeps the tint from spreading to other users of the same drawable.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, through the dispatcher so registered back callbacks
            // receive it.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the superclass tears down the activity's windows.
        hideProgressDialog();
        super.onDestroy();
    }
}
