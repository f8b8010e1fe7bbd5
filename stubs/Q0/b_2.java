package Q0;

import c0.E_2;

/** Stand-in for the media library's motion photo metadata entry. */
public final class b_2 implements E_2 {
    public final long photoStartPosition;
    public final long photoSize;
    public final long photoPresentationTimestampUs;
    public final long videoStartPosition;
    public final long videoSize;

    public b_2(long photoStartPosition, long photoSize, long photoPresentationTimestampUs,
            long videoStartPosition, long videoSize) {
        this.photoStartPosition = photoStartPosition;
        this.photoSize = photoSize;
        this.photoPresentationTimestampUs = photoPresentationTimestampUs;
        this.videoStartPosition = videoStartPosition;
        this.videoSize = videoSize;
    }
}
