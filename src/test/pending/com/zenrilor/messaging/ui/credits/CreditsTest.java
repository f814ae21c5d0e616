package com.zenrilor.messaging.ui.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenrilor.PartCTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** E4: the balance screen shows the server's balance; a redeem code adds its credits once. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    private static TextView withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void redeem(CreditBalanceActivity activity, String code) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_redeem));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CreditRedeemDialog) dialog = (DialogFragment) f;
        }
        View root = dialog.getDialog().getWindow().getDecorView();
        MAEditText edit = root.findViewById(R.id.edit_redeem_code);
        edit.setText(code);
        withText(root, activity.getString(R.string.redeem)).performClick();
    }

    @Test
    public void theBalanceIsTheServersAndARedeemCodeCountsOnce() {
        StandInServer.start();
        PartCTestingKt.signIn("credits-user");
        StandInServer.put("credits:credits-user", "50 welcome");
        StandInServer.put("redeem_codes", "ABC-DEF-123 20");

        CreditBalanceActivity activity = Robolectric.buildActivity(CreditBalanceActivity.class).setup().get();
        CATextView value = activity.findViewById(R.id.token_value);
        PartCTestingKt.awaitMain(5000, () -> "50".contentEquals(value.getText()));

        redeem(activity, "ABC-DEF-123");
        PartCTestingKt.awaitMain(5000, () -> StandInServer.get("credits:credits-user").size() == 2);
        // a used code is refused: the ledger stays as it is
        redeem(activity, "ABC-DEF-123");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.refresh_button).performClick();
        PartCTestingKt.awaitMain(5000, () -> "70".contentEquals(value.getText()));
        assertEquals(2, StandInServer.get("credits:credits-user").size());
    }
}
