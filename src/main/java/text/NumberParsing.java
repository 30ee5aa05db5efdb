/*
 * Java wrappers over Kotlin parsing that gives null for invalid or out-of-range text.
 */
package text;

import kotlin.text.StringsKt;

public final class NumberParsing {
    public static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
