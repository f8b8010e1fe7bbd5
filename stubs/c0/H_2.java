package c0;

import java.io.IOException;

/** Stand-in for the media library's parser exception: malformed or truncated input. */
public class H_2 extends IOException {
    public H_2(String message) {
        super(message);
    }
}
