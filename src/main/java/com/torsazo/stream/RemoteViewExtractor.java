/*
 * Inflates a RemoteViews layout into a throwaway FrameLayout and walks the resulting view tree
 * depth-first, sorting the text of plain text views into a short title and a longer body. Both
 * parts collect in one MutableStringPair that the recursive calls share, and they are trimmed into
 * a Pair at the end.
 */
package com.torsazo.stream;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public final class RemoteViewExtractor {

    /**
     * Returns (title, body). If applying the views throws, the text gathered before the failure is
     * still returned, which may be two empty strings.
     */
    public static Pair<CharSequence, CharSequence> extractRemoteViewText(Context context,
            RemoteViews views) {
        MutableStringPair pair = new MutableStringPair();
        try {
            extractViewText(views.apply(context, new FrameLayout(context)), pair);

        } catch (Exception e) {
        }
        return pair.toPair();
    }

    private static void extractViewGroupText(ViewGroup group, MutableStringPair pair) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            extractViewText(group.getChildAt(i), pair);
        }
    }

    private static void extractViewText(View view, MutableStringPair pair) {
        if (view instanceof ViewGroup) {
            extractViewGroupText((ViewGroup) view, pair);
        } else if (isTextView(view)) {
            String text = ((TextView) view).getText().toString();
            // Only the first short text becomes the title. For example, "Alice" (5 chars) goes to
            // the title when it is still empty, while a 25-char first text goes to the body. Body
            // entries are joined by newlines.
            if (TextUtils.isEmpty(pair.title) && text.length() < 20) {
                pair.title.append(text);
            } else {
                pair.title.append(" ");
                if (pair.text.length() != 0) {
                    pair.text.append("\n");
                }
                pair.text.append(text);
            }
        }
    }

    /**
     * Buttons and DateTimeView are TextView subclasses, but they are skipped here. DateTimeView is
     * matched by its class name.
     */
    private static boolean isTextView(View view) {
        return (view instanceof TextView)
                && !(view instanceof Button)
                && !view.getClass().getName().equals("android.widget.DateTimeView");
    }

    public static boolean isTitleAppropriateLength(CharSequence sequence) {
        return sequence.length() < 20;
    }

    static class MutableStringPair {
        StringBuilder text = new StringBuilder();
        StringBuilder title = new StringBuilder();

        /**
         * The title comes back as a String and the body is wrapped in a SpannableString; both are
         * trimmed of surrounding whitespace.
         */
        public Pair<CharSequence, CharSequence> toPair() {
            return new Pair<CharSequence, CharSequence>(title.toString().trim(),
                    new SpannableString(text.toString().trim()));
        }
    }
}
