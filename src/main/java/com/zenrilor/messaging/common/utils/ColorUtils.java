/*
 * Derives related colours from packed ARGB ints: lightening in RGB, darkening in HSV, hex-string
 * HSL conversion both ways, and loops that adjust a colour until it passes a brightness-difference
 * test. isGoodContrastColor ends those loops and isDark picks the direction to move. All methods
 * are static and keep no state.
 */
package com.zenrilor.messaging.common.utils;

import android.animation.ArgbEvaluator;
import android.graphics.Color;

import java.util.ArrayList;

public class ColorUtils {

    
    public static int lighten(int color) {
        return lighten(color, 0.10);
    }

    /**
     * Scales each channel by 1 + f and forces alpha to 255, so any input transparency is dropped.
     * With f = 0.10, (200, 100, 50) becomes (220, 110, 55), since no channel passes 255.999.
     */
    public static int lighten(int color, double f) {

        double alpha = 255;

        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);

        //Apply the lightning factor
        double r = red * (1.0 + f);
        double g = green * (1.0 + f);
        double b = blue * (1.0 + f);

        //Adjust any clipped values
        double mx = Math.max(r, Math.max(g,b));
        // On overflow, the channels are rescaled around a common offset so the brightest lands on
        // 255.999 and the channel sum is kept. Example: (250, 200, 100) with f = 0.10 scales to
        // (275, 220, 110) with sum 605. Then error = 162.997 / 220 ≈ 0.741 and offset ≈ 52.25,
        // which gives about (255, 215, 133).
        if (mx > 255.999) {
            double sum = r+g+b;
            // 767.997 is three times 255.999. A sum that large needs every channel at the top, so
            // white is returned.
            if (sum >= 767.997){
                return Color.WHITE;
            }
            double error = (767.997 - sum) / ((3*mx)-sum);
            double offset = 255.999 - mx * error;

            r = (r * error) + offset;
            g = (g * error) + offset;
            b = offset + (error * b);
        }

        return Color.argb((int)alpha,(int)r,(int)g,(int)b);
    }

    /**
     * Uses the same clipping as lighten with a fixed factor of 1.8, so (100, 50, 20) becomes (180,
     * 90, 36).
     */
    public static int doubleLighten(int color) {

        double alpha = 255;

        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);

        //Apply the lightning factor
        double r = red * 1.8;
        double g = green * 1.8;
        double b = blue * 1.8;

        //Adjust any clipped values
        double mx = Math.max(r, Math.max(g,b));
        if (mx > 255.999) {
            double sum = r+g+b;
            if (sum >= 767.997) {
                return Color.WHITE;
            }
            double error = (767.997 - sum) / ((3*mx)-sum);
            double offset = 255.999 - mx * error;

            r = (r * error) + offset;
            g = (g * error) + offset;
            b = offset + (error * b);
        }

        return Color.argb((int)alpha,(int)r,(int)g,(int)b);
    }

    /**
     * Scales the HSV value by 0.85 here and again inside darken(int, float), so the value ends at
     * 0.7225 of the original.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.85f; // value component
        return darken(Color.HSVToColor(hsv), 0.15f);
    }

    /**
     * Multiplies the HSV value by 1 - function: 0 keeps the colour and 1 gives black.
     * HSVToColor(float[]) returns an opaque colour, so the input alpha is lost.
     */
    public static int darken(int color, float function) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= (1.0f - function); // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    public static int doubleDarken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= (0.6f); // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unknown string. Returns {hue in
     * degrees 0 to 360, saturation, lightness}. For example, "#FF0000" gives chroma 1, hue 0,
     * lightness 0.5 and saturation 1. Greys keep hue and saturation at 0.
     */
    public static float[] colorToHsl(String hexColor) {

        int originalColor = Color.parseColor(hexColor);

        float redPrime = Color.red(originalColor) / 255.0F;
        float greenPrime = Color.green(originalColor) / 255.0F;
        float bluePrime = Color.blue(originalColor) / 255.0F;
        float chroma = 0, hue = 0, sat = 0, light = 0, c_min = 0, c_max = 0;

        c_min = Math.min(Math.min(redPrime, greenPrime), bluePrime);
        c_max = Math.max(Math.max(redPrime, greenPrime), bluePrime);
        chroma = c_max - c_min;

        if (chroma != 0)
        {
            if (c_max == redPrime)
            {
                hue = ((greenPrime - bluePrime) / chroma);
                if (hue < 0)
                    hue += 6;

            }
            else if (c_max == greenPrime)
            {
                hue = 2 + (bluePrime - redPrime) / chroma;
            }

            else if (c_max == bluePrime)
            {
                hue = 4 + (redPrime - greenPrime) / chroma;
            }

        }

        light = 0.5F * (c_max + c_min);
        sat = (chroma != 0) ? (chroma / (1 - Math.abs((2 * light) - 1))) : 0;
        hue = 60 * hue;


        return new float[]{hue,sat,light};
    }


    /**
     * Converts HSL to HSV with the lightness doubled, then halves the value. Alpha 0xff, hue 0,
     * sat 1 and light 0.5 give chroma 1, value 2, HSV saturation 1 and "#FFFF0000". The output is
     * always upper-case #AARRGGBB.
     */
    public static String hslToColor(int alpha, float hue, float sat, float light) {
        float doubledLight = light * 2;
        float chroma = sat * ((doubledLight <= 1) ? doubledLight : 2 - doubledLight);
        float value = doubledLight + chroma;
        float hsvSat = (value != 0) ? (chroma * 2 / value) : 0;

        int hexColor = Color.HSVToColor(alpha, new float[]{hue, hsvSat, value / 2});
        String hexa =  String.format("#%08x", hexColor);

        return hexa.toUpperCase();

    }

    /**
     * Raises the saturation and lightness of a dark background, or lowers those of a light one,
     * until isGoodContrastColor passes against the foreground. The step fraction grows 0.1, 0.3,
     * 0.5 and so on, and a zero component moves by 0.1 times the fraction. The list always holds
     * exactly one colour: the original if it already passes, otherwise the last one tried.
     */
    public static ArrayList<String> getTheBestBackgroundContrast(String wantedForeColor, String originalBackColor) {
        float variationContrast = 0.1f;
        String editedBackColor = originalBackColor;
        ArrayList<String> list = new ArrayList<String>();

        list.add(editedBackColor);

        while(!isGoodContrastColor(Color.parseColor(wantedForeColor),Color.parseColor(editedBackColor))) {

            float[] hsv = colorToHsl(editedBackColor);

            //Light the background if it is dark, darken it otherwise
            if(isDark(Color.parseColor(editedBackColor))) {
                editedBackColor = hslToColor(0xff,hsv[0],
                        hsv[1] + ((hsv[1] > 0) ? (hsv[1] * variationContrast) : ((0.1f) * variationContrast)),
                        hsv[2] + ((hsv[2] > 0) ? (hsv[2] * variationContrast) : (0.1f * variationContrast)));
            } else {

                editedBackColor = hslToColor(0xff,hsv[0],
                        hsv[1] - ((hsv[1] > 0) ? (hsv[1] * variationContrast) : ((0.1f) * variationContrast)),
                        hsv[2] - ((hsv[2] > 0) ? (hsv[2] * variationContrast) : (0.1f * variationContrast)));
            }

            hsv = colorToHsl(editedBackColor);

            list.clear();
            list.add(editedBackColor);



            variationContrast = variationContrast + 0.2f;
        }

        return list;
    }


    public static double colorDistance(int c1, int c2) {
        int red1 = Color.red(c1);
        int red2 = Color.red(c2);
        int rmean = (red1 + red2) >> 1;
        int r = red1 - red2;
        int g = Color.green(c1) - Color.green(c2);
        int b = Color.blue(c1) - Color.blue(c2);
        // Red and blue squared differences are weighted by the mean red, green counts four times,
        // and >> 8 divides by 256. Identical colours give 0.
        return Math.sqrt((((512+rmean)*r*r)>>8) + 4*g*g + (((767-rmean)*b*b)>>8));
    }

    public static boolean isDark(int color) {
        double luminance = (0.299*Color.red(color) + 0.587*Color.green(color) +
                0.114*Color.blue(color))/255;
        // Grey 127 gives about 0.498 and counts as dark; grey 128 gives about 0.502 and does not.
        return luminance <= 0.5;
    }

    public static boolean isGoodContrastColor(int a, int b) {
        // The brightness of a color is calculated by the following formula
        // (Red value x 299) + (Green value x 587) + (Blue value x 114) / 1000
        // The difference in perceived brightness between two colors can
        // be calculated by subtracting the two brightness values

        float aBrightness = ((Color.red(a) * 299) + (Color.green(a) * 587) +
                (Color.blue(a) * 114)) / 1000f;
        float bBrightness = ((Color.red(b) * 299) + (Color.green(b) * 587) +
                (Color.blue(b) * 114)) / 1000f;

        // White against grey 150 differs by 105 and passes; against grey 170 it differs by 85 and
        // fails.
        return Math.abs((double) aBrightness - bBrightness) > 95;
    }


    public static int autoContrast(int wantedForeColor, float variationContrast) {
        if(!isDark(wantedForeColor))
            return interpolateColor(wantedForeColor, Color.BLACK, variationContrast);
        else
            return interpolateColor(wantedForeColor, Color.WHITE, variationContrast);
    }

    /**
     * Each pass moves the colour 20 percent of its remaining way toward white over a dark
     * compareToColor, otherwise toward black. A colour that already passes is returned unchanged.
     */
    public static int autoContrast(int wantedForeColor, int compareToColor) {
        float variationContrast = 0.2f;
        int recommendedForeColor = wantedForeColor;
        int targetColor = isDark(compareToColor) ? Color.WHITE : Color.BLACK;

        while(!isGoodContrastColor(recommendedForeColor, compareToColor)) {
            recommendedForeColor = interpolateColor(recommendedForeColor, targetColor, variationContrast);
        }

        return recommendedForeColor;
    }

    /**
     * Unlike autoContrast, dark colours move toward black and light ones toward white.
     */
    public static int autoEnhance(int wantedForeColor, float variationContrast) {
        if(isDark(wantedForeColor))
            return interpolateColor(wantedForeColor, Color.BLACK, variationContrast);
        else
            return interpolateColor(wantedForeColor, Color.WHITE, variationContrast);
    }


    private static int interpolateColor(int colorFrom, int colorTo, float amount) {
        ArgbEvaluator evl = new ArgbEvaluator();
        return (int) evl.evaluate(amount,colorFrom,colorTo);
    }

}
