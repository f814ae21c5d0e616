/*
 * Maps an appearance code and the user's font preferences to a text size, a text color and a
 * typeface. Size, family and weight are integer strings read from CAPreferences and parsed on
 * every call, so a non-numeric stored value makes Integer.parseInt throw NumberFormatException.
 * getFont joins the family with a weight that depends on whether the appearance counts as heavy,
 * and passes both to TypefaceManager.obtainTypeface. Colors come from ThemeManager, and
 * appearances 0 and 1 use a light or dark color resource when a context is given.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;

import androidx.appcompat.content.res.AppCompatResources;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.enums.CAPreference;

public class FontManager {
    private static int getFontFamily(Context context) {
        return Integer.parseInt(CAPreferences.getString(CAPreference.FONT_FAMILY));
    }

    // The font size preference is an index from 0 to 3; each appearance group scales from its own base size.
    public static int getTextSize(int appearance) {
        // If the index is outside 0 to 3, no branch returns and the method falls through to 14.
        // For example, appearance 3 with index 2 returns 14, and with index 3 it returns 16.
        int textSize = Integer.parseInt(CAPreferences.getString(CAPreference.FONT_SIZE));
        switch (appearance) {
            case 0:
            case 1:
            case 6:
            case 9:
                if (textSize == 0) return 14;
                else if (textSize == 1) return 16;
                else if (textSize == 2) return 18;
                else if (textSize == 3) return 22;
                break;
            case 2:
            case 4:
            case 7:
            case 10:
            case 12:
                if (textSize == 0) return 12;
                else if (textSize == 1) return 14;
                else if (textSize == 2) return 16;
                else if (textSize == 3) return 18;
                break;
            case 3:
            case 11:
                if (textSize == 0) return 10;
                else if (textSize == 1) return 12;
                else if (textSize == 2) return 14;
                else if (textSize == 3) return 16;
                break;
            case 5:
            case 8:
                if (textSize == 0) return 18;
                else if (textSize == 1) return 20;
                else if (textSize == 2) return 22;
                else if (textSize == 3) return 26;
                break;
            default:
                break;
        }

        // Reached for any appearance not listed above, and for any size index outside 0 to 3.
        return 14;
    }

    public static ColorStateList getTextColor(Context context, int appearance) {
        switch (appearance) {
            case 0:
            case 1:
                // Night mode picks the dark primary text resource, and day mode picks the light
                // one.
                int colorId = ThemeManager.isNightMode() ? R.color.text_primary_dark :
                    R.color.text_primary_light;
                if (context != null) {
                    return AppCompatResources.getColorStateList(context, colorId);
                }
                // With a null context, appearances 0 and 1 leave the switch and get the secondary
                // color below.
                break;
            case 2:
            case 3:
            case 6:
                // Appearances 2, 3 and 6 have no color of their own and take the secondary color
                // below.
                break;
            case 4:
                return ColorStateList.valueOf(ThemeManager.getColor());
            case 5:
            case 7:
                return ColorStateList.valueOf(ThemeManager.getTextOnBackgroundPrimary());
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return ColorStateList.valueOf(ThemeManager.getTextOnColorPrimary());
            default:
                return ColorStateList.valueOf(ThemeManager.getTextOnBackgroundPrimary());
        }
        // Only reached by breaking out of the switch, since every other case returns directly.
        return ColorStateList
            .valueOf(ThemeManager.getTextOnBackgroundSecondary());
    }

    /**
     * Non-heavy text uses the stored weight unchanged. Heavy text maps a stored weight of 2 to 0,
     * and any other weight to 3 when the family is 0, otherwise to 4. For example, weight 1 with
     * family 1 gives 4.
     */
    private static int getFontWeight(Context context, boolean isHeavy) {
        int weight = Integer.parseInt(CAPreferences.getString(CAPreference.FONT_WEIGHT));
        int font = getFontFamily(context);

        if (!isHeavy) return weight;

        return weight == 2 ? 0 : font == 0 ? 3 : 4;
    }

    public static Typeface getFont(Context context, int appearance) {
        return TypefaceManager.obtainTypeface(context,
            getFontFamily(context),
            getFontWeight(context, getIsFontHeavy(appearance)));
    }

    /**
     * Appearances 0, 4, 5, 7 and 12 get the heavy weight mapping, and all others use the stored
     * weight.
     */
    public static boolean getIsFontHeavy(int appearance) {
        return appearance == 0 ||
            appearance == 7 ||
            appearance == 12 ||
            appearance == 4 ||
            appearance == 5;
    }

    /**
     * With no appearance given, the font always uses the non-heavy path, so the stored weight
     * applies unchanged.
     */
    public static Typeface getFont(Context context) {
        return TypefaceManager.obtainTypeface(context,
            getFontFamily(context),
            getFontWeight(context, false));
    }
}
