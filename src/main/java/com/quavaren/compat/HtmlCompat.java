/*
 * Turns an HTML string into a Spanned, calling Html.fromHtml with FROM_HTML_MODE_LEGACY on API 24
 * (N) and later and the one-argument form on older versions, so callers need no version check of
 * their own.
 */
package com.quavaren.compat;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * {@link Html#fromHtml(String)} without the deprecation on API 24 and later.
 */
public final class HtmlCompat {

    private HtmlCompat() {}

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
