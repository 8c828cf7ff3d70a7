/*
 * String helpers that derive a note title from its body and shorten text.
 */
package de.lorleren.android.noteeverything.util;

public class TextUtils {

    private static final int MAX_TITLE_LENGTH = 50;

    public static String ellipsize(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        } else {
            // The three dots count toward maxLength, so a limit of 10 keeps 7 characters plus the
            // dots.
            return text.substring(0, maxLength - 3) + "...";
        }
    }

    public static String getBodyWithoutTitle(String body, String title) {
        if (title.length() < body.length()) {
            // Skips the title and one separator character, so body "Shop\nmilk" with title "Shop"
            // gives "milk".
            return body.substring(title.length() + 1);
        } else {
            return "";
        }
    }

    public static String getTitleFromBody(String body) {
        String title = "";
        if (body != null) {
            int titleLength = MAX_TITLE_LENGTH;
            int firstNewLine = body.indexOf("\n");
            // A newline at index 0 is ignored. The title is then up to 50 characters with newlines
            // removed. "Buy milk\nnow" gives "Buy milk".
            if (firstNewLine > 0 && firstNewLine <= MAX_TITLE_LENGTH) {
                titleLength = firstNewLine;
            }
            if (body.length() < titleLength) {
                titleLength = body.length();
            }
            title = body.substring(0, titleLength).replace("\n", "");
        }
        return title;
    }
}
