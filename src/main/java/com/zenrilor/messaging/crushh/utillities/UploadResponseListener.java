/*
 * Receives the result of a whole-database backup upload and updates the shared upload state in
 * UploadUtil and the app preferences. Progress callbacks mark the upload as running and map bytes
 * written into the 70–80 percent band of the UI progress. Success clears the running flag and the
 * retry count, marks the database as uploaded and starts follow-up fetches and syncs. Failure
 * clears the flag and increments the retry count. The static UploadUtil.progressListener is told
 * of each step when it is set.
 */
package com.zenrilor.messaging.crushh.utillities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.personality.WebService;

import java.io.UnsupportedEncodingException;
import java.util.List;

class UploadResponseListener implements IAPIResponseListener {

    final Context context;

    UploadResponseListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(String jsonResponse, List<String> contactsToBlock) {
        // This overload only clears the uploading flag.
        UploadUtil.isUploading = false;
    }

    @Override
    public void onSuccess(String response) {
        Log.d(UploadUtil.TAG, "BackUp: onSuccess: " + response);
        UploadUtil.isUploading = false;
        // Successful upload — reset retry counter
        CAPreferences.setInt(CAPreference.WHOLE_UPLOAD_RETRY_COUNT, 0);
        // Mark the whole database as uploaded
        CAPreferences.setBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE, true);
        // The stats fetch is posted to the main looper, so it runs on the main thread whichever
        // thread delivered the response.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                UploadUtil.fetchMEIMessageUserLevelStats(context, false, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });
        // Theme data is sent only when the current colour differs from the default one.
        if (ThemeManager.getColor() != ThemeManager.DEFAULT_COLOR) {
            WebService.uploadThemeData(ThemeManager.getColorString(ThemeManager.getColor()));
        }
        // Both tag calls receive whether this callback runs off the main thread; the custom-tag
        // query computes the same value inline.
        boolean isBackgroundThread =  Looper.myLooper() != Looper.getMainLooper();
        UploadUtil.getAllTags(isBackgroundThread);
        UploadUtil.queryBackendForCustomTags(Looper.myLooper() != Looper.getMainLooper());
        // Reports the user state with two fixed true flags and the two polling preferences; both
        // result callbacks do nothing.
        WebService.updateUserState(context,
                true,
                CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE),
                true,
                CAPreferences.getBoolean(CAPreference.OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING),
                new OptPollingResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
        if (UploadUtil.progressListener != null) {
            // Success reports 99 percent with the success text, then calls the listener's
            // dedicated success callback.
            UploadUtil.progressListener.onProgressChanged(99, MessagingApp.application.getString(R.string.upload_success));
            UploadUtil.progressListener.onCsvUploadSuccess();
        }
    }

    @Override
    public void onFailure(String error) {

        UploadUtil.isUploading = false;
        // Increment retry counter
        String tag = UploadUtil.TAG;
        Log.d(tag, "BackUp: onFailure: " + error);
        // The count persists across attempts and only a successful upload resets it. For example,
        // three failures in a row store 3 and log attempt 3/5.
        int retryCount = CAPreferences.getInt(CAPreference.WHOLE_UPLOAD_RETRY_COUNT) + 1;
        CAPreferences.setInt(CAPreference.WHOLE_UPLOAD_RETRY_COUNT, retryCount);
        Log.w(tag, "BackUp: attempt " + retryCount + "/5 failed");
        // Notify UI
        if (UploadUtil.progressListener != null) {
            UploadUtil.progressListener.onProgressChanged(99, MessagingApp.application.getString(R.string.upload_failure));
            UploadUtil.progressListener.onCsvUploadFailure(error);
        }
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        Log.d(UploadUtil.TAG, "BackUp: onProgress: bytesWritten: " + bytesWritten);
        // Each progress report marks the upload as running again.
        UploadUtil.isUploading = true;
        int startPercentage = 70;
        int maxPercentage = 10;
        // Maps bytes written linearly onto 70–80. For example, 500 of 1000 bytes gives 500*10/1000
        // = 5, plus 70, which is 75. A zero or unknown total shows 70.
        int percentComplete = totalSize > 0 ? (int) ((bytesWritten * (float) maxPercentage) / (float) totalSize) + startPercentage : startPercentage;
        if (UploadUtil.progressListener != null) {
            UploadUtil.progressListener.onProgressChanged(percentComplete, String.format(MessagingApp.application.getApplicationContext().getString(R.string.upload_in_process_just_percent), totalSize > 0 ? percentComplete : startPercentage));
        }
    }

}
