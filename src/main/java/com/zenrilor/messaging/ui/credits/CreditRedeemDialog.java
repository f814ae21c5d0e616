/*
 * Shows a dialog where the user types a credit redemption code and submits it to the server. An
 * AllCaps filter upper-cases the input, and a TextWatcher appends a hyphen after each group of
 * three characters. On a single backspace over a hyphen, the watcher also removes the character
 * before it. The positive button checks the code against a three-group pattern, then posts it with
 * the stored user ids. It reports the outcome through toasts and updates the main activity's
 * balance when the response reports success.
 */
package com.zenrilor.messaging.ui.credits;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditRedeemDialog extends CADialog
{
    /**
     * Set in onCreateDialog and read later by the redeem button listener, so it is only non-null
     * once the dialog has been created.
     */
    MAEditText editText;

    /**
     * Creates the dialog with an empty arguments bundle; no values are passed in.
     */
    public static CreditRedeemDialog newInstance()
    {
        CreditRedeemDialog dialog = new CreditRedeemDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with a null parent because the view is handed to the dialog through
        // setCustomView further down rather than attached here.
        final View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_redeem, null);

        editText = dialogView.findViewById(R.id.edit_redeem_code);

        editText.setHint("ABC-DEF-123");

        // AllCaps upper-cases typed and pasted letters as they enter the field, so the watcher and
        // the validation below see capitals.
        editText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // The watcher records in beforeTextChanged what kind of edit is about to happen and acts
        // on it in afterTextChanged; the delete and append it performs there fire the watcher
        // again, which isFormatting guards against.
        editText.addTextChangedListener(new TextWatcher() {

            // deletingBackward and deletingHyphen describe the pending edit, hyphenStart is the
            // index of the hyphen being removed, and isFormatting is true while afterTextChanged
            // is changing the text itself.
            private boolean deletingBackward;
            private boolean deletingHyphen;
            private int hyphenStart;
            private boolean isFormatting;

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
                if (isFormatting)
                {
                    return;
                }

                // Selection is read from the text before the change; equal start and end means a
                // caret with nothing selected.
                int selStart = Selection.getSelectionStart(text);
                int selEnd = Selection.getSelectionEnd(text);
                // Only a one-character removal at a caret counts as a backspace, for example count
                // 1 and after 0; deleting a selection, replacing text or typing clears both flags.
                if (after < count && selStart == selEnd && ((count - after) == 1))
                {
                    deletingBackward = true;
                    // Index of the last removed character; with count 1 and after 0 it is simply
                    // start.
                    int end = start + count - 1; // Because count > after
                    char delChar = text.charAt(end);
                    if (delChar == '-')
                    {
                        deletingHyphen = true;
                        // Example: in "ABC-", backspacing the hyphen gives start 3, so hyphenStart
                        // is 3.
                        hyphenStart = end;
                    }
                    else
                    {
                        deletingHyphen = false;
                    }
                }
                else
                {
                    deletingBackward = false;
                    deletingHyphen = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable text)
            {
                // Returns early when the text was changed by this method's own delete or append.
                if (isFormatting)
                {
                    return;
                }

                isFormatting = true;

                if (deletingBackward)
                {
                    // Removes the character just before the deleted hyphen as well: "ABC-" with
                    // its hyphen deleted becomes "ABC", then delete(2, 3) leaves "AB".
                    if (deletingHyphen && (text.length() > 1))
                    {
                        text.delete(hyphenStart - 1, hyphenStart);
                    }
                }

                // After each group of three characters add a hyphen
                if (text.length() == 3 || text.length() == 7)
                {
                    // Lengths 3 and 7 are the ends of the first and second groups; hyphens already
                    // present are counted, stopping at three.
                    int hyphenCount = 0;
                    for (int x = 0; x < text.length() && hyphenCount < 3; x++)
                    {
                        if (text.charAt(x) == '-')
                        {
                            hyphenCount++;
                        }
                    }

                    // A hyphen is appended only while fewer than two exist, so typing "ABC" gives
                    // "ABC-" and typing on to "ABC-DEF" gives "ABC-DEF-".
                    if (hyphenCount < 2)
                    {
                        text.append('-');
                    }
                }
                // Reset so the next user edit is processed again.
                isFormatting = false;
            }
        });

        setTitle(R.string.redeem_a_code);

        setPositiveButton(R.string.redeem, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Validate
                boolean valid = editText.getText().toString().toUpperCase().matches("[A-Z1-9]{3}-[A-Z1-9]{3}-[A-Z1-9]{3}");

                // The pattern accepts three groups of three characters from A–Z and 1–9 joined by
                // hyphens, such as "ABC-DEF-123"; anything else only shows the invalid-code toast
                // and sends nothing.
                if (valid)
                {
                    // User
                    RequestParams params = new RequestParams();
                    // Both ids come from stored preferences; the hashed id is sent as user_id and
                    // the encrypted one alongside it.
                    String hashed_user_id = CAPreferences.getString(CAPreference.HASHED_USER_ID);
                    String encrypted_user_id = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);

                    params.add("user_id", hashed_user_id);
                    params.put("encrypted_user_id", encrypted_user_id);
                    // The code is sent upper-cased, the same form that was validated.
                    params.put("redeem_code", editText.getText().toString().toUpperCase());

                    // The post is asynchronous; the handler callbacks below run when the server
                    // answers, and this listener returns without waiting.
                    CACompatActivity.getAsyncHttpClient2().post(WebService.REDEEM_CODE, params, new JsonHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            super.onSuccess(statusCode, headers, response);

                            if (response != null)
                            {

                                // Both checks search the whole JSON text, keys included, and are
                                // independent, so a response containing both words updates the
                                // balance and also shows the error.
                                if (response.toString().contains("SUCCESS"))
                                {
                                    MessagingApp.application.getMainActivity().updateTransactionBalance("Code Redeemed");
                                }

                                if (response.toString().contains("error"))
                                {
                                    try
                                    {
                                        // Shows the server's error value; if the "error" key
                                        // cannot be read, the JSONException path shows the generic
                                        // message instead.
                                        String err = response.get("error").toString();
                                        Toast.makeText(mContext,err,Toast.LENGTH_SHORT).show();
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, getString(R.string.error_redeeming_code), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                            else
                            {
                                // A null body on a success callback is treated as a failed
                                // redemption.
                                Toast.makeText(mContext, getString(R.string.error_redeeming_code), Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            super.onFailure(statusCode, headers, responseString, throwable);

                            // Shows a message distinct from the one used for a null or unreadable
                            // success response.
                            Toast.makeText(mContext, getString(R.string.unable_to_redeem_code), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                else
                {
                    Toast.makeText(mContext, getString(R.string.invalid_redemption_code), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The cancel listener does nothing itself.
        setNegativeButton(getString(R.string.cancel), v -> {
        });

        setCustomView(dialogView);

        // Returns the dialog built by the base class after the title, buttons and custom view have
        // been set on it.
        return super.onCreateDialog(savedInstanceState);
    }
}
