package com.zenrilor.messaging.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers of the message views: the chat formatting marks (*bold*, _italic_, ~struck~ and
 * ```monospace```) and the escapes of texts that come from the server.
 */
public class TextUtils {

    private static final Pattern FORMAT = Pattern.compile(
            "```(.+?)```|(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])|(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])|(?<![\\w~])~(?!\\s)(.+?)(?<!\\s)~(?![\\w~])",
            Pattern.DOTALL);

    /**
     * The text with each formatting mark pair replaced by its style: the marks go, the text between
     * them keeps its place. Text without marks comes back as it is; null stays null.
     */
    public static CharSequence styleText(CharSequence text) {
        if (text == null) return null;
        Matcher matcher = FORMAT.matcher(text);
        if (!matcher.find()) return text;
        SpannableStringBuilder result = new SpannableStringBuilder();
        int last = 0;
        do {
            result.append(text.subSequence(last, matcher.start()));
            int group = 1;
            while (matcher.group(group) == null) group++;
            int start = result.length();
            result.append(styleText(text.subSequence(matcher.start(group), matcher.end(group))));
            Object span;
            switch (group) {
                case 1: span = new TypefaceSpan("monospace"); break;
                case 2: span = new StyleSpan(Typeface.BOLD); break;
                case 3: span = new StyleSpan(Typeface.ITALIC); break;
                default: span = new StrikethroughSpan(); break;
            }
            result.setSpan(span, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = matcher.end();
        } while (matcher.find());
        result.append(text.subSequence(last, text.length()));
        return result;
    }

    /**
     * Decodes the backslash escapes of a string written the Perl or Java way: \n \t \r \b \f \e \a,
     * \\ \' \", octal (\0 to \377), \xHH, \x{H...} and \\uHHHH. An unknown escape keeps its letter.
     */
    public static String unescape_perl_string(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i++);
            if (c != '\\' || i >= n) {
                out.append(c);
                continue;
            }
            char e = text.charAt(i++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'e': out.append('\u001b'); break;
                case 'a': out.append('\u0007'); break;
                case 'x': {
                    int end;
                    String hex;
                    if (i < n && text.charAt(i) == '{') {
                        end = text.indexOf('}', i);
                        if (end < 0) { out.append(e); break; }
                        hex = text.substring(i + 1, end);
                        end++;
                    } else {
                        end = i;
                        while (end < n && end < i + 2 && Character.digit(text.charAt(end), 16) >= 0) end++;
                        hex = text.substring(i, end);
                    }
                    if (hex.isEmpty()) { out.append(e); break; }
                    out.appendCodePoint(Integer.parseInt(hex, 16));
                    i = end;
                    break;
                }
                case 'u': {
                    int end = i;
                    while (end < n && end < i + 4 && Character.digit(text.charAt(end), 16) >= 0) end++;
                    if (end - i != 4) { out.append(e); break; }
                    out.append((char) Integer.parseInt(text.substring(i, end), 16));
                    i = end;
                    break;
                }
                default:
                    if (e >= '0' && e <= '7') {
                        int end = i;
                        int max = e <= '3' ? i + 2 : i + 1;
                        while (end < n && end < max && text.charAt(end) >= '0' && text.charAt(end) <= '7') end++;
                        out.append((char) Integer.parseInt(text.substring(i - 1, end), 8));
                        i = end;
                    } else {
                        out.append(e);
                    }
            }
        }
        return out.toString();
    }

    /** The text with its first letter in upper case ("male" gives "Male"); null and "" stay. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
