/*
 * Shows the delete-account screen, asks for confirmation and starts deletion of one or both remote
 * accounts. The button is enabled only if the whole database was uploaded once or the MEI login
 * flag is set. A confirmed click takes the WebService path when the upload flag is set, and the
 * direct MEI request otherwise. Both the fragment and its ProgressDialog are held in static
 * fields, so the hosting activity can reach them through getInstance. The dialog is shared across
 * both deletion steps, and only its message changes between them.
 */
package com.zenrilor.messaging.ui.delete_account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountFragment extends CAFragment {
    public static String TAG = "DeleteAccountFragment";
    @BindView(R.id.once_delete_list_help)
    CATextView onceDeleteList;
    @BindView(R.id.deleting_your_account_help)
    CATextView deletingAccountList;
    @BindView(R.id.btn_delete_account)
    AppCompatButton deleteAccountButton;
    @BindView(R.id.input_container)
    LinearLayout inputLayout;
    Unbinder unbinder;
    /**
     * Set in onCreate, so it always points at the most recently created instance and is null
     * before the first one.
     */
    public static DeleteAccountFragment deleteAccountFragment;
    /**
     * Static and recreated on every onCreateView, so the latest view's dialog replaces any earlier
     * one.
     */
    private static ProgressDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deleteAccountFragment = this;
        setHasOptionsMenu(true);
        mContext.setTitle(R.string.title_activity_delete_account);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_account, container, false);
        unbinder = ButterKnife.bind(this, view);

        // If neither flag is set there is no remote account to delete, so the button starts
        // disabled.
        deleteAccountButton.setEnabled(
                CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) || CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));

        // The dialog cannot be cancelled, so it stays up until code dismisses it.
        dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.deleting_wait));

        // The input container is tinted with a lightened theme color, drawn over its existing
        // background.
        inputLayout.getBackground().setColorFilter(ColorUtils.lighten(ThemeManager.getColor()), PorterDuff.Mode.SRC_ATOP);
        deleteAccountButton.setBackground(ThemeManager.getPressedColorRippleDrawableButton());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void bindBackground() {
    }

    @OnClick(R.id.btn_delete_account)
    public void onDeleteButtonClick() {
        onDelete();
    }

    void onDelete() {
        new CADialog()
                .setContext(mContext)
                .setTitle(R.string.delete_account_confirm)
                .setMessage(getText(R.string.delete_account_confirmation))
                .setPositiveButton(R.string.yes, v -> {
                    // The upload flag is checked first. In this branch the MEI request is not sent
                    // here; the activity's onDeleteSuccess sends it if the MEI flag is set.
                    if (CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
                        WebService webService = WebService.getInstance();
                        webService.init(mContext);
                        webService.deleteAccount();
                        // The dialog is shown only if it is not already up, so a second show is
                        // avoided.
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.setMessage(getString(R.string.deleting_mei_assistant_account));
                            dialog.show();
                        }
                    } else if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        deleteDataMessageAccount();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    /**
     * Reads the active user from ContactsDatabase and posts its userID and apiKey, with the hashed
     * and encrypted ids from preferences, to the delete endpoint.
     */
    public void deleteDataMessageAccount() {
        CUser cUser;
        ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
        cUser = contactsDatabase.getMyActiveUserInfo();
        String url = QuickCommonAPIs.DELETE_USER_ACCOUNT;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", cUser.getUserID());
        params.put("apiKey", cUser.getApiKey());
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        // When this follows the WebService step, the dialog may already be showing, and only its
        // message is changed.
        if (DeleteAccountFragment.dialog != null) {
            DeleteAccountFragment.dialog.setMessage(getString(R.string.deleting_mei_account));
            if (!DeleteAccountFragment.dialog.isShowing())
                DeleteAccountFragment.dialog.show();
        }
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is dismissed and the button disabled on every HTTP success, whatever
                // the returned state says.
                if (DeleteAccountFragment.dialog != null && DeleteAccountFragment.dialog.isShowing())
                    DeleteAccountFragment.dialog.dismiss();
                deleteAccountButton.setEnabled(false);
                try {
                    String str = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(str);
                    // getString and getInt throw JSONException when a key is missing or has the
                    // wrong type. The catch block below then shows the exception toast.
                    String state = jsonObject.getString("state");
                    // "data" and "errorCode" must be present, otherwise the response is treated as malformed
                    jsonObject.getString("data");
                    jsonObject.getInt("errorCode");
                    // The comparison is exact and case-sensitive. For example, "success" falls to
                    // the api-key failure toast.
                    if (state.equals("Success")) {
                        Intent resultIntent = new Intent();
                        mContext.setResult(Activity.RESULT_OK, resultIntent);

                        // A successful deletion logs out, marks the result OK, shows a toast and
                        // navigates back.
                        UploadUtil.logout(mContext, "deleteDataMessageAccount in " + TAG,true);
                        Toast.makeText(mContext, getString(R.string.account_deleted), Toast.LENGTH_SHORT).show();
                        mContext.onBackPressed();
                    } else {
                        Toast.makeText(mContext, getString(R.string.account_deletion_failed_api_key), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, getString(R.string.account_deletion_failed_exception), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (DeleteAccountFragment.dialog != null && DeleteAccountFragment.dialog.isShowing())
                    DeleteAccountFragment.dialog.dismiss();
                ApiErrorUtils apiErrorUtils = new ApiErrorUtils();
                // ApiErrorUtils builds the message from both the throwable and the HTTP status
                // code.
                String errorString = apiErrorUtils.getErrorMessage(error, statusCode);
                Toast.makeText(mContext, getString(R.string.account_deletion_failed_reason_) + errorString, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Called by the activity after the WebService step reports success or failure.
     */
    public void hideDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from staying on screen after the fragment is gone.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * This only works while the view is bound, because unbind sets deleteAccountButton to null.
     */
    public void disableButton() {
        deleteAccountButton.setEnabled(false);
    }


    public static DeleteAccountFragment getInstance() {
        return deleteAccountFragment;
    }
}
