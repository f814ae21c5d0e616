/*
 * Gives fragments a typed handle on their host screen and passes progress-dialog and ball-view
 * calls on to it. onAttach stores the host in mContext only when it is a CACompatActivity. Every
 * forwarding method checks mContext for null first, so before attach, or on any other kind of
 * host, those calls do nothing. isUiAlive lets late asynchronous callbacks test whether the views
 * may still be touched.
 */
package com.zenrilor.messaging.ui.base;

import android.content.Context;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The base of the app's fragments: mContext is the screen (a CACompatActivity) the fragment is
 * attached to.
 */
public class CAFragment extends Fragment {

    /**
     * Stays null before onAttach, and also when the context passed in is not a CACompatActivity.
     */
    public CACompatActivity mContext;

    public CAFragment() {
        super();
    }

    public CAFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof CACompatActivity) {
            mContext = (CACompatActivity) context;
        }
    }

    /** Sets the screen's background picture or colour; screens with a themed background override it. */
    public void bindBackground() {
    }

    /** The fragment still stands on a live screen, so a late callback may touch its views. */
    public boolean isUiAlive() {
        // Each check covers a different stage: isAdded is false after removal, getView is null
        // once the view is destroyed, and a finishing activity is on its way out; any one failing
        // gives false.
        return isAdded() && getView() != null && getActivity() != null && !getActivity().isFinishing();
    }

    public void showProgressDialog() {
        if (mContext != null) mContext.showProgressDialog();
    }

    public void hideProgressDialog() {
        if (mContext != null) mContext.hideProgressDialog();
    }

    /** The count on the screen's Mei ball. */
    public void setTextBallView(String text) {
        if (mContext != null) mContext.setBallViewText(text);
    }

    public void clearTextBallView() {
        // An empty string clears the ball's text through the same setter that setTextBallView
        // uses.
        if (mContext != null) mContext.setBallViewText("");
    }

    public void hideBallView() {
        if (mContext != null) mContext.showBallView(false);
    }

    public void startBallViewAnimation() {
        if (mContext != null) mContext.startBallViewAnimation();
    }

    public void stopBallLineAnimation() {
        if (mContext != null) mContext.stopBallViewAnimation();
    }
}
