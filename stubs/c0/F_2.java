package c0;

/** Stand-in for the media library's metadata: a list of entries. */
public final class F_2 {
    public final E_2[] entries;

    public F_2(E_2[] entries) {
        this.entries = entries;
    }
}
