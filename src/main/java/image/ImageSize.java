/*
 * Immutable value holder: the constructor sets all three ints once and they never change.
 */
package image;

// Two sizes and a third value, as the callers build it (width, height, rotation)
public final class ImageSize {

    public final int width;
    public final int height;
    public final int rotation;

    public ImageSize(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
