package companion.misc;

import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;

/**
 * Links of text made by Html.fromHtml.
 */
public class HtmlUtils {

    /**
     * Makes every link of the text open when tapped: an href written without a scheme
     * ("help.example/page.html") would find no activity to view it, so its span is replaced in
     * place by one with "http://" in front. Works on the Spannable that Html.fromHtml returns.
     */
    public static void fixLinks(Spanned spanned) {
        if (!(spanned instanceof Spannable)) {
            return;
        }
        Spannable text = (Spannable) spanned;
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            String url = span.getURL();
            if (url == null || Uri.parse(url).getScheme() != null) {
                continue;
            }
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan("http://" + url), start, end, flags);
        }
    }
}
