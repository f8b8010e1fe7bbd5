package c0;

/** Stand-in for the media library's metadata entry. */
public interface E_2 {
}
