package H0;

/** Stand-in for the media library's position holder: where an extractor asks to read next. */
public final class PositionHolder {
    public long position;
}
