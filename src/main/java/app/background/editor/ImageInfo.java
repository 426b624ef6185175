/*
 * Value object for an image's width, height and MIME type, with equality and hashing over all
 * three fields and a null MIME type allowed.
 */
package app.background.editor;

public final class ImageInfo {

    public final int width;
    public final int height;
    public final String mimeType;

    public ImageInfo(int width, int height, String mimeType) {
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference is equal at once; otherwise all three fields must match, and two null
        // MIME types count as equal.
        if (this != o) {
            if (o instanceof ImageInfo) {
                ImageInfo other = (ImageInfo) o;
                if (width == other.width && height == other.height
                        && (mimeType == null ? other.mimeType == null : mimeType.equals(other.mimeType))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields in order with factor 31: width 2 and height 3 give (2*31+3)*31 =
        // 2015 before the MIME type's hash, or 0 for null, is added.
        int result = (width * 31 + height) * 31;
        String mimeType = this.mimeType;
        return result + (mimeType != null ? mimeType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("BasicImageInfo(width=").append(width).append(", height=").append(height)
                .append(", mimeType=").append(mimeType).append(")").toString();
    }
}
