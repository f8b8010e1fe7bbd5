package c0;

import java.util.Locale;

/** Stand-in for the media library's MIME type helper. */
public final class G_2 {
    private G_2() {}

    /** Normalises a MIME type: MIME types compare without case, so the lower-case form is kept. */
    public static String n(String mimeType) {
        return mimeType == null ? null : mimeType.trim().toLowerCase(Locale.US);
    }
}
