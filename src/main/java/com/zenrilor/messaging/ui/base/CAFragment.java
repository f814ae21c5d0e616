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

    protected CACompatActivity mContext;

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

    /**
     * The fragment is attached, its view exists and its screen is not finishing: an answer that
     * arrives late (an image load, a server call) may still touch the views.
     */
    public boolean isUiAlive() {
        return isAdded() && getView() != null && getActivity() != null && !getActivity().isFinishing();
    }

    /** Sets the screen's background picture or colour; screens with a themed background override it. */
    public void bindBackground() {
    }
}
