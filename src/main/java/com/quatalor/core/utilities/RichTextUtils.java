package com.quatalor.core.utilities;

import android.text.SpannableString;
import android.text.Spanned;

/**
 * Span helpers for rich text.
 */
public class RichTextUtils {

    public interface SpanConverter<A, B> {
        B convert(A span);
    }

    /**
     * Copies the text with each span of type A replaced by its conversion, over the same range and
     * flags.
     */
    public static <A, B> CharSequence replaceAll(Spanned original, Class<A> sourceType, SpanConverter<A, B> converter) {
        SpannableString result = new SpannableString(original);
        for (A span : result.getSpans(0, result.length(), sourceType)) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }
}
