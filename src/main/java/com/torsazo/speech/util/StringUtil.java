package com.torsazo.speech.util;

public class StringUtil {
    /**
     * True when the text holds at least one character that is not white space.
     */
    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * The trimmed text, or "" for null.
     */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }
}
