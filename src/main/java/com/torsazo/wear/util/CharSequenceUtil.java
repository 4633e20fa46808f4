package com.torsazo.wear.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Notification texts as HTML for the watch and back. Styled text keeps its spans through
 * Html.toHtml; plain text is escaped, with its line breaks as <br>.
 */
public class CharSequenceUtil {

    public static String charSequenceToHtml(CharSequence text) {
        return charSequenceToHtml(text, null);
    }

    public static String charSequenceToHtml(CharSequence text, String ifNull) {
        if (text == null) {
            return ifNull;
        }
        if (text instanceof Spanned) {
            return Html.toHtml((Spanned) text);
        }
        return TextUtils.htmlEncode(text.toString()).replace("\n", "<br>");
    }

    @SuppressWarnings("deprecation")
    public static CharSequence htmlToCharSequence(String html) {
        if (html == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
